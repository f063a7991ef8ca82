package com.ellefen.yygh;

import android.app.Activity;

public class Usercenter_wdyy_Activity extends Activity {
}
