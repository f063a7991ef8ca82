package com.ellefen.yygh;

import android.app.Activity;

public class Hos_gg_Activity extends Activity {
}
