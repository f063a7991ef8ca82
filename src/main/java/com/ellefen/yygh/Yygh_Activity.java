/*
 * Walks the user through picking a city, then a hospital, then a department, plus an optional
 * typed doctor name, before opening the doctor search screen. Each row click starts a picker
 * activity with startActivityForResult and passes it the id chosen one level up. onActivityResult
 * stores the returned name and id and clears every lower level. The confirm button requires a city
 * and a hospital id, then forwards all chosen values in a Bundle. The fromHome extra sets the
 * title, whether a return button shows, and how Back behaves.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Yygh_Activity extends Activity {
	// 声明控件
	TextView tvTitle;
	RelativeLayout rlxzcs, rlxzyy, rlxzks, rlxzys;
	TextView tvcs, tvyy, tvks, tvys;
	EditText et_ys;
	String city_id, hos_id, dept_id, doc_id;
	String city_name, hos_name, dept_name, doc_name;

	/**
	 * Stays 0 when the launching intent has no extras or no such key, since getInt returns 0 for a
	 * missing key.
	 */
	int fromHome; // 1:从其他页面进入，显示返回按钮

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Uses the shared bundle field, which row clicks later overwrite with picker arguments.
		bundle = getIntent().getExtras();
		if (bundle != null) {
			fromHome = bundle.getInt("fromHome");
		}

		setContentView(R.layout.yygh_step1);

		// 初始化顶部
		tvTitle = (TextView) this.findViewById(R.id.topbar_tvTitle);
		// Only 0 hides the return button; any other value shows it, and it simply finishes this
		// screen.
		if (fromHome == 0) {
			tvTitle.setText(R.string.yygh);
			findViewById(R.id.topbar_btnReturn).setVisibility(View.GONE);
		} else {
			tvTitle.setText("\u627e\u533b\u751f");
			findViewById(R.id.topbar_btnReturn).setVisibility(View.VISIBLE);
			Button btnReturn = (Button) this
					.findViewById(R.id.topbar_btnReturn);
			btnReturn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// 初始化控件
		rlxzcs = (RelativeLayout) findViewById(R.id.rlxzcs);
		rlxzcs.setOnClickListener(onClickListener);

		rlxzyy = (RelativeLayout) findViewById(R.id.rlxzyy);
		rlxzyy.setOnClickListener(onClickListener);

		rlxzks = (RelativeLayout) findViewById(R.id.rlxzks);
		rlxzks.setOnClickListener(onClickListener);

		rlxzys = (RelativeLayout) findViewById(R.id.rlxzys);
		rlxzys.setOnClickListener(onClickListener);

		tvcs = (TextView) findViewById(R.id.tv_cs);
		tvyy = (TextView) findViewById(R.id.tv_yy);
		tvks = (TextView) findViewById(R.id.tv_ks);
		tvys = (TextView) findViewById(R.id.tv_ys);

		//全置为空
		city_id = "";
		hos_id = "";
		dept_id = "";
		doc_name = "";

		// 初始化导航按钮
		Button btn_ok = (Button) this.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The bundle is filled before validation, so department and doctor name may go out
				// empty.
				Bundle bundle = new Bundle();
				bundle.putString("city_id", city_id);
				bundle.putString("hos_id", hos_id);
				bundle.putString("dept_id", dept_id);
				bundle.putString("doc_name", doc_name);

				// City is checked before hospital, so with a city but no hospital the second toast
				// shows and nothing is started.
				if (city_id.equals("")) {
					Toast.makeText(getApplicationContext(), "\u8bf7\u5148\u9009\u62e9\u57ce\u5e02",
							Toast.LENGTH_SHORT).show();
				} else if (hos_id.equals("")) {
					Toast.makeText(getApplicationContext(), "\u8bf7\u5148\u9009\u62e9\u533b\u9662",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(Yygh_Activity.this, Xzys_Activity.class);
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		});
	}

	// 接收选择页面返回的数据
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// data is null when a picker closes without setting a result, for example on Back, and
			// the current selection is then kept.
			if (data != null) {
				// Every picker is started with request code 1, so the level is told apart by the
				// result code each picker returns: 1 city, 2 hospital, 3 department.
				switch (resultCode) {
				case 1:
					city_name = data.getExtras().getString("city_name");
					city_id = data.getExtras().getString("city_id");
					tvcs.setText(city_name);

					// A new city makes the old hospital and department invalid, so both are
					// cleared; the typed doctor name is kept.
					hos_name = "";
					hos_id = "";
					tvyy.setText(hos_name);// 自动回到未选状态

					dept_name = "";
					dept_id = "";
					tvks.setText(dept_name);
					break;
				case 2:
					hos_name = data.getExtras().getString("hos_name");
					hos_id = data.getExtras().getString("hos_id");
					tvyy.setText(hos_name);

					// A new hospital clears only the department.
					dept_name = "";
					dept_id = "";
					tvks.setText(dept_name);
					break;
				case 3:
					dept_name = data.getExtras().getString("dept_name");
					dept_id = data.getExtras().getString("dept_id");
					tvks.setText(dept_name);
					break;
				}
			
			}
		}
	
		// 传给下一个页面的数据
		Bundle bundle;
		Intent intent;
		
		// 超时时间（毫秒）
	int TIMEOUT_MILLISEC = 10000; // = 10 seconds

	/**
	 * Shared by the city, hospital, department and doctor rows, which it tells apart by view id.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {

			// The flag is kept current by the connectivity receiver in Yygh_App; while it is false
			// no row reacts, including the doctor dialog.
			if (Yygh_App.isConnectNetwork == false) {
				Toast.makeText(Yygh_Activity.this.getApplicationContext(),"\u60a8\u7684\u7f51\u7edc\u4e0d\u7ed9\u529b\u554a\uff0c\u67e5\u67e5\u5427...", Toast.LENGTH_SHORT).show();
				return;
			}

			switch (v.getId()) {
			case R.id.rlxzcs:
				intent = new Intent(Yygh_Activity.this, Xzcs_Activity.class);
				startActivityForResult(intent, 1);
				break;

			case R.id.rlxzyy:
				// The hospital picker needs a city id, so it cannot open before a city has been
				// chosen.
				if (city_id.equals("")) {
					Toast.makeText(getApplicationContext(), "\u8bf7\u5148\u9009\u62e9\u57ce\u5e02",
							Toast.LENGTH_SHORT).show();
				} else {
					bundle = new Bundle();
					bundle.putString("city_id", city_id);
					intent = new Intent(Yygh_Activity.this, Xzyy_Activity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}

				break;

			case R.id.rlxzks:
				// The department picker likewise needs a hospital id.
				if (hos_id.equals("")) {
					Toast.makeText(getApplicationContext(), "\u8bf7\u5148\u9009\u62e9\u533b\u9662",
							Toast.LENGTH_SHORT).show();
				} else {
					bundle = new Bundle();
					bundle.putString("hos_id", hos_id);
					intent = new Intent(Yygh_Activity.this, Xzks_Activity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
				break;

			case R.id.rlxzys:

				showYsDialog();

				break;
			}
		}
	};
	/**
	 * Time of the last Back press that showed the exit prompt; starting at 0 makes the first press
	 * always prompt.
	 */
	private long exitTime = 0;

	

	/**
	 * Inflates a new layout on each call and rebinds et_ys to it, so the OK handler reads the
	 * field of the dialog currently shown.
	 */
	public void showYsDialog() {

		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 得到分析之后的View
		final View Vys = factory.inflate(R.layout.inputys, null);
		// 得到自定义的dialog里面的EditText 控件
		et_ys = (EditText) Vys.findViewById(R.id.et_ys);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 需要setView 就是把自定义的对话框扔进alertDialog
		builder.setView(Vys);
		builder.setTitle("\u67e5\u627e\u533b\u751f\uff1a");
		builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty entry stores "" and so clears an earlier doctor name.
				doc_name = et_ys.getText().toString();
				tvys.setText(doc_name);
			}
		});
		builder.setNegativeButton("\u53d6\u6d88",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// 双击退出(Activity内的方法)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back; every other key goes to the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 如果是从其他页面进来的，就直接关闭；否则提示双击退出
			if (fromHome == 1) {
				finish();
			} else {
				// Example: Back at 10000 ms with exitTime 0 prompts and sets exitTime to 10000;
				// Back at 11500 gives 1500, which is at most 2000, so the activity finishes and
				// the process exits; Back at 13000 would prompt again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u6df1\u5ea6\u9884\u7ea6\u6302\u53f7",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
			}

		} else {
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}

}
