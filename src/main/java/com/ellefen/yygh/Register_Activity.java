/*
 * Collects a name, an ID card number, a mobile number and a password typed twice, and checks them
 * on the page. After a short delay it posts them as JSON to the register service while a progress
 * dialog shows. A reply of exactly success closes the page with a prompt to log in. Any other
 * reply is reported as the ID card or mobile number already being taken, and any exception as a
 * network fault.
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
import java.util.regex.Pattern;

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

/**
 * 
 * 会员注册界面
 *
 */
public class Register_Activity extends Activity {

	int TIMEOUT_MILLISEC = 10000;

	private RegisterHandler mRegisterHandler = new RegisterHandler();

	/**
	 * Shown on a valid submit and dismissed in the handler's finally block, so it closes whatever
	 * the outcome of the request.
	 */
	private ProgressDialog progressdialog;

	/**
	 * Filled from the fields on each tap and read later by the handler, so the request sends what
	 * was typed at the moment of the tap.
	 */
	String getUserName,getIdCard,getMobile,getPass,getPass2;
	EditText et_username,et_id_card,et_mobile,et_password,et_password2;
	Button btnReturn,btnRegister;
	TextView tvTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.register);
		btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnRegister = (Button) findViewById(R.id.btn_register);
		et_username = (EditText) findViewById(R.id.et_username);
		et_id_card = (EditText) findViewById(R.id.et_id_card);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password2 = (EditText) findViewById(R.id.et_password2);

		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//注册
		btnRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getUserName = et_username.getText().toString();
				getIdCard = et_id_card.getText().toString();
				getMobile = et_mobile.getText().toString();
				getPass = et_password.getText().toString();
				getPass2 = et_password2.getText().toString();
				// Checks run in order and stop at the first failure: empty fields, then a mobile
				// of 1 followed by ten digits (12345678901 passes, 2345678901 fails), then
				// matching passwords. The second password is not tested for emptiness here. An
				// empty one fails the equality test unless the first is also empty, and this first
				// test already rejects that.
				if (getUserName.equals("") || getIdCard.equals("") || getMobile.equals("") || getPass.equals("")) {
					Toast.makeText(getApplicationContext(), "请填写完整的注册信息！", Toast.LENGTH_SHORT).show();
				} else if (!Pattern.matches("^1\\d{10}$", getMobile)) {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
				} else if (!getPass.equals(getPass2)) {
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
				} else {
					progressdialog = ProgressDialog.show(Register_Activity.this, "请等待...", "正在提交注册信息...");
					// The 500 ms delay lets the progress dialog appear before the handler sends
					// the request.
					mRegisterHandler.sleep(500);
				}
			}
		});
	}

	//注册的Handler
	class RegisterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				// The same JSON is sent both as the request body and in a json header.
				json.put("user_name", getUserName);
				json.put("id_card", getIdCard);
				json.put("mobile", getMobile);
				json.put("password", getPass);

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParams);

				String url = "http://www.booking.example/App/Android/Php/register.php";
				HttpPost httppost = new HttpPost(url);
				ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes("UTF8"));
				httppost.setEntity(entity);
				httppost.setHeader("json", json.toString());
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity1 = response.getEntity();
				// With no response entity nothing is shown, and only the dialog is dismissed.
				if (entity1 != null) {
					InputStream instream = entity1.getContent();
					String result = RestClient.convertStreamToString(instream);
					// Line breaks added while reading are removed, so a bare success reply
					// compares equal.
					result = result.replace("\n", "");
					if (result.equals("success")) {
						Toast.makeText(getApplicationContext(), "注册成功，请登录！", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "注册失败，身份证号码或手机号码已被注册！", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "您的网络连接有故障，查查吧...", Toast.LENGTH_SHORT).show();
			} finally {
				progressdialog.dismiss();
			}
		}

		/**
		 * Keeps only one pending submit message; a second call within the delay replaces the
		 * first.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
