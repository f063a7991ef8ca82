/*
 * Builds the launch screen as a TabHost with four tabs. Each tab starts a separate activity, is
 * labelled from a string resource and is keyed by a short tag.
 */
package com.ellefen.yygh;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

/**
 * 启动页：预约挂号、找医院、我要咨询、个人中心四个标签。
 */
public class MainActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_tab);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "yygh", R.string.category_yygh, Yygh_Activity.class);
		addTab(tabHost, "zyy", R.string.zyy, Zyy_Activity.class);
		addTab(tabHost, "wyzx", R.string.category_wyzx, Wyzx_Activity.class);
		addTab(tabHost, "mine", R.string.category_mine, Usercenter_Main_Activity.class);
	}

	/**
	 * Each tab gets a text indicator and, as its content, an Intent for the given activity class.
	 */
	private void addTab(TabHost tabHost, String tag, int label, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
				.setContent(new Intent(this, cls)));
	}
}
