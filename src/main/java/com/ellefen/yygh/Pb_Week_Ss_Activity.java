package com.ellefen.yygh;

import android.app.Activity;

public class Pb_Week_Ss_Activity extends Activity {
}
