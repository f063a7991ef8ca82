package com.ellefen.yygh;

import android.app.Activity;

public class Usercenter_zxzx_Activity extends Activity {
}
