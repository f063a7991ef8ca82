/*
 * Shows a static help page under a top bar titled with the help string; its return button finishes
 * the activity.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Help_Activity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView because a window feature cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		TextView tvTitle = (TextView) this.findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.help);

		//返回事件监听
		Button btnReturn = (Button) this.findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Help_Activity.this.finish();
			}
		});
	}
}
