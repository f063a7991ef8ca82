/*
 * Shows the user-center menu and sends each tapped row to another screen, reading the static login
 * flag and user name kept in Login_Activity and the network flag in Yygh_App. onCreate picks one
 * of two layouts from the "isReturn" extra, and only the value 1 gives a return button and a plain
 * back key. Most rows open their screen only when logged in and otherwise open Login_Activity for
 * a result. onResume and onActivityResult redraw the welcome text and the login/logout row from
 * that shared state. In the default mode, back must be pressed twice within 2000 ms to end the
 * process.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Usercenter_Main_Activity extends Activity {
	static final int Reg_ID = 0;
	static final int Login_ID = 1;
	static final int Lqyhq_ID = 2;
	int TIMEOUT_MILLISEC = 10000;
	TextView tv_logout, tv_myinfo;
	RelativeLayout rllogout, rlgrzlwh, rlxgmm, rlyyjrcx, rljzjlcx, rlzxzx,
			rlhelp, rlabout;

	Button butReturnl;
	TextView tvTitle;
	String member_id;
	/**
	 * Shared by the password and appointment rows, which both put "member_id" under the same key,
	 * so each tap replaces the value rather than adding one.
	 */
	Bundle bundle = new Bundle();// 存储要传递的数据
	/**
	 * 1 means the screen was opened from another screen and can be closed; 0, the default, is the
	 * top-level mode with the double-back exit.
	 */
	int isReturn = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		Bundle bundle_other = this.getIntent().getExtras();// 获取传递过来的Bundle

		if (bundle_other != null) {

			// getInt gives 0 when the key is absent, so only an explicit 1 selects the returnable
			// layout.
			isReturn = bundle_other.getInt("isReturn");
		}
		if (isReturn == 1) {
			setContentView(R.layout.usercenter_main1);
			Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
			btnReturn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			setContentView(R.layout.usercenter_main);
		}
		// Both layouts must hold the title and every row looked up below; a missing id makes
		// findViewById return null and the next call throw.
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.usercenter);

		tv_myinfo = (TextView) findViewById(R.id.tv_myinfo);
		tv_logout = (TextView) findViewById(R.id.tv_logout);

		rllogout = (RelativeLayout) findViewById(R.id.rllogout);
		rllogout.setOnClickListener(onClickListener);

		rlgrzlwh = (RelativeLayout) findViewById(R.id.rlgrzlwh);
		rlgrzlwh.setOnClickListener(onClickListener);

		rlxgmm = (RelativeLayout) findViewById(R.id.rlxgmm);
		rlxgmm.setOnClickListener(onClickListener);

		rlyyjrcx = (RelativeLayout) findViewById(R.id.rlyyjrcx);
		rlyyjrcx.setOnClickListener(onClickListener);

		rljzjlcx = (RelativeLayout) findViewById(R.id.rljzjlcx);
		rljzjlcx.setOnClickListener(onClickListener);

		rlzxzx = (RelativeLayout) findViewById(R.id.rlzxzx);
		rlzxzx.setOnClickListener(onClickListener);

		rlabout = (RelativeLayout) findViewById(R.id.rlabout);
		rlabout.setOnClickListener(onClickListener);

	}

	/* 每次显示时按登录状态刷新欢迎语和登录行 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reading the static fields on every resume picks up a login or logout made on another
		// screen while this one was hidden.
		if (Login_Activity.isLogin) {
			tv_myinfo.setText("欢迎您:" + Login_Activity.member_user_name);
			tv_logout.setText(R.string.showlogout);
		} else {
			tv_myinfo.setText(R.string.myinfo);
			tv_logout.setText(R.string.showlogin);
		}
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The check covers every row, including logout and about, so nothing on this screen
			// responds while offline.
			if (!Yygh_App.isConnectNetwork) {
				Toast.makeText(getApplicationContext(), "您的网络不给力啊，查查吧...",
						Toast.LENGTH_SHORT).show();
			} else {

				switch (v.getId()) {

					// Logging out only clears the static flag and resets the labels here.
					case R.id.rllogout:
						if (Login_Activity.isLogin) {
							tv_myinfo.setText(R.string.myinfo);
							tv_logout.setText(R.string.showlogin);
							Login_Activity.isLogin = false;
							Toast.makeText(getApplicationContext(), "您已退出登录",
									Toast.LENGTH_SHORT).show();
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1); // 未登录去登录
							Intent intent_login = new Intent(
									Usercenter_Main_Activity.this,
									Login_Activity.class);
							intent_login.putExtras(bundle);
							// Request code 1 brings the login result back to onActivityResult,
							// which switches the labels to the logged-in state.
							startActivityForResult(intent_login, 1);
						}
						break;
					case R.id.rlgrzlwh:
						if (Login_Activity.isLogin) {
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1); // 用于更新用户中心
							Intent grzlwhIntent = new Intent(
									Usercenter_Main_Activity.this,
									Usercenter_grzlwh_Activity.class);
							grzlwhIntent.putExtras(bundle);
							startActivityForResult(grzlwhIntent, 1);
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1); // 未登录去登录
							Intent intent_login = new Intent(
									Usercenter_Main_Activity.this,
									Login_Activity.class);
							intent_login.putExtras(bundle);
							startActivityForResult(intent_login, 1);
						}
						break;
					case R.id.rlxgmm:
						if (Login_Activity.isLogin) {
							// The id comes from the static login state, not from this class's own
							// member_id field.
							bundle.putString("member_id", Login_Activity.member_id);
							Intent xgmmIntent = new Intent(
									Usercenter_Main_Activity.this,
									Usercenter_xgmm_Activity.class);
							xgmmIntent.putExtras(bundle);
							startActivity(xgmmIntent);
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1); // 未登录去登录
							Intent intent_login = new Intent(
									Usercenter_Main_Activity.this,
									Login_Activity.class);
							intent_login.putExtras(bundle);
							startActivityForResult(intent_login, 1);
						}
						break;
					case R.id.rlyyjrcx:
						if (Login_Activity.isLogin) {
							bundle.putString("member_id", Login_Activity.member_id);
							Intent wdyyIntent = new Intent(
									Usercenter_Main_Activity.this,
									Usercenter_wdyy_Activity.class);
							wdyyIntent.putExtras(bundle);
							startActivity(wdyyIntent);
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1); // 未登录去登录
							Intent intent_login = new Intent(
									Usercenter_Main_Activity.this,
									Login_Activity.class);
							intent_login.putExtras(bundle);
							startActivityForResult(intent_login, 1);
						}
						break;

					case R.id.rljzjlcx:
						if (Login_Activity.isLogin) {
							// Unlike the rows above, these two screens are started with no extras.
							Intent lsyyjlIntent = new Intent(
									Usercenter_Main_Activity.this,
									Usercenter_lsyyjl_Activity.class);
							startActivity(lsyyjlIntent);
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1); // 未登录去登录
							Intent intent_login = new Intent(
									Usercenter_Main_Activity.this,
									Login_Activity.class);
							intent_login.putExtras(bundle);
							startActivityForResult(intent_login, 1);
						}
						break;

					case R.id.rlzxzx:
						if (Login_Activity.isLogin) {
							Intent zxzxIntent = new Intent(
									Usercenter_Main_Activity.this,
									Usercenter_zxzx_Activity.class);
							startActivity(zxzxIntent);
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1); // 未登录去登录
							Intent intent_login = new Intent(
									Usercenter_Main_Activity.this,
									Login_Activity.class);
							intent_login.putExtras(bundle);
							startActivityForResult(intent_login, 1);
						}
						break;

					// The only row that opens without a login.
					case R.id.rlabout:
						Intent aboutIntent = new Intent(
								Usercenter_Main_Activity.this,
								About_Activity.class);
						startActivity(aboutIntent);
						break;
				}
			}
		}
	};

	/* 登录或修改个人资料后返回 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any returned Intent is taken as a completed login or profile change, whatever the
		// request or result code; a child that returns no data leaves the labels as they are.
		if (data != null) {
			tv_myinfo.setText("欢迎您:" + Login_Activity.member_user_name);
			tv_logout.setText(R.string.showlogout);
		}
	}

	/**
	 * Time of the last hint. Starting at 0 makes the first press always show the hint: a second
	 * press 1500 ms later exits, while one 2500 ms later only shows the hint again.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isReturn == 1) {
				finish();
			} else if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						"再按一次退出深度预约挂号", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// System.exit ends the whole process, not just this activity.
				System.exit(0);
			}
			// Consuming the key stops the default back handling from closing the screen on the
			// first press.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
