/*
 * Lets a member change their password. The OK button checks the input, shows a progress dialog and
 * schedules a message on XgmmHandler. Its handleMessage posts member_id with the old and new
 * password as JSON and reads the reply. The click listener stores password and password_new in
 * fields, and the handler reads them later, so it always sends the values from the last accepted
 * click. The dialog created in the click is dismissed in the handler's finally block.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Usercenter_xgmm_Activity extends Activity {

	String member_id, password, password_new;
	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds.
	 */
	int TIMEOUT_MILLISEC = 10000;

	EditText et_password, et_password_new, et_password2;
	Button btnReturn, btn_ok;
	TextView tvTitle;

	private ProgressDialog progressdialog;
	private XgmmHandler mXgmmHandler = new XgmmHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.usercenter_changepassword);
		// member_id comes from the launching intent's extras, so the caller must put a "member_id"
		// string there.
		member_id = this.getIntent().getExtras().getString("member_id");
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.usercenter_xgmm);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password_new = (EditText) findViewById(R.id.et_password_new);
		et_password2 = (EditText) findViewById(R.id.et_password2);

		btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				password = et_password.getText().toString();
				password_new = et_password_new.getText().toString();
				// The checks stop at the first failure: network flag, empty old password, empty
				// new password, then a new password that differs from the confirmation field. A
				// request is scheduled only when all of them pass.
				if (!Yygh_App.isConnectNetwork) {
					Toast.makeText(getApplicationContext(), "您的网络不给力啊,查查看吧...",
							Toast.LENGTH_SHORT).show();
				} else if (password.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入原密码...",
							Toast.LENGTH_SHORT).show();
				} else if (password_new.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入新密码...",
							Toast.LENGTH_SHORT).show();
				} else if (!password_new.equals(et_password2.getText().toString())) {
					Toast.makeText(getApplicationContext(), "两次输入的新密码不一致，请重新输入！",
							Toast.LENGTH_SHORT).show();
				} else {
					progressdialog = ProgressDialog.show(
							Usercenter_xgmm_Activity.this, "请等待...", "正在修改密码...");
					// The 500 ms delay lets the progress dialog appear before the handler's work
					// runs.
					mXgmmHandler.sleep(500);
				}
			}
		});
	}

	/**
	 * Created as a field with the no-argument Handler constructor, so it is bound to the looper of
	 * the thread that builds the activity, and handleMessage runs there.
	 */
	class XgmmHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				json.put("member_id", member_id);
				json.put("password", password);
				json.put("password_new", password_new);

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParameters,
						TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				String URL = "http://www.appointment-service.example/App/Booking/Android/Php/usercenter/xgmm.php";
				HttpPost request = new HttpPost(URL);

				// The same JSON text goes out twice: as the UTF-8 request body and as a "json"
				// header.
				ByteArrayEntity entity = new ByteArrayEntity(json.toString()
						.getBytes("UTF8"));
				request.setEntity(entity);
				request.setHeader("json", json.toString());
				HttpResponse response = httpclient.execute(request);
				HttpEntity results = response.getEntity();

				// With no response entity, neither toast is shown, but the finally block still
				// dismisses the dialog.
				if (results != null) {
					InputStream instream = results.getContent();
					// Newlines are removed and the text is trimmed before comparing, so
					// "success\n" counts as success. Any other body, including an empty one, is
					// reported as a wrong old password.
					if (RestClient.convertStreamToString(instream)
							.replace("\n", "").trim().equals("success")) {
						Toast.makeText(getApplicationContext(), "密码修改成功！",
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(getApplicationContext(),
								"原密码错误，请重新输入！", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// Any exception in building, sending or reading the request ends here, and the
				// user sees the network-trouble toast.
				Toast.makeText(getApplicationContext(), "您的网络连接有故障，查查吧...",
						Toast.LENGTH_SHORT).show();
			} finally {
				progressdialog.dismiss();
			}
		}

		/**
		 * removeMessages(0) drops a request that is still pending, so several taps within 500 ms
		 * send only one request.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
