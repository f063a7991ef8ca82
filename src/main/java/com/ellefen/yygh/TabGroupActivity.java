package com.ellefen.yygh;

import android.app.ActivityGroup;

/**
 * 可以在标签页中承载子页面的页面基类（登录页继承它）。
 */
public class TabGroupActivity extends ActivityGroup {
}
