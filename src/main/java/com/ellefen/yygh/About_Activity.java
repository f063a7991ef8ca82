package com.ellefen.yygh;

import android.app.Activity;

public class About_Activity extends Activity {
}
