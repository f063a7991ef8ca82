package com.ellefen.yygh;

import android.app.Activity;

public class Help_Activity extends Activity {
}
