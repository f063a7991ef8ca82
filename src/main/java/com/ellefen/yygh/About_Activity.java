/*
 * Shows an about page: a top bar whose return button closes the page, and a text area with the app
 * name and the installed version name read from the package manager.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class About_Activity extends Activity {

	TextView tvTitle, text_content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can only be requested before
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.about);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.about);
		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Stays empty if the package lookup fails, so the text then ends with the version label
		// and nothing after it.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		text_content = (TextView) findViewById(R.id.text_content);
		text_content.setText(getString(R.string.app_name) + "\n版本：" + versionName);
	}
}
