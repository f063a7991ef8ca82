package com.ellefen.yygh;

import android.app.Activity;

public class Usercenter_xgmm_Activity extends Activity {
}
