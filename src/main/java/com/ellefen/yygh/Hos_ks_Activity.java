package com.ellefen.yygh;

import android.app.Activity;

public class Hos_ks_Activity extends Activity {
}
