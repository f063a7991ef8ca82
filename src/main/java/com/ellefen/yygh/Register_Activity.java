package com.ellefen.yygh;

import android.app.Activity;

public class Register_Activity extends Activity {
}
