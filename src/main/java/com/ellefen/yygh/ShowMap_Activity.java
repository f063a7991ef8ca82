package com.ellefen.yygh;

import android.app.Activity;

public class ShowMap_Activity extends Activity {
}
