/*
 * Lets a logged-in member view and edit their profile. If the network flag is set, onCreate posts
 * a delayed message to UserinfoHandler, which fetches the profile as JSON over HTTP and fills the
 * form. The OK button shows a progress dialog and posts to ModiUserinfoHandler, which sends the
 * edited fields as JSON. On a "success" reply it updates the cached name and mobile in
 * Login_Activity, returns RESULT_OK with an Intent so the user center refreshes, and closes. Both
 * handlers are built with the activity on the main thread, so they handle their messages there and
 * can touch views directly.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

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

public class Usercenter_grzlwh_Activity extends Activity {

	/**
	 * Filled from the server reply; saving reads the edit fields, not these strings.
	 */
	String user_id, user_name, id_card, mobile, mailaddress, telephone, post,
			address;
	int TIMEOUT_MILLISEC = 10000;

	/**
	 * Account id and ID card are shown read-only and are not included in the save request.
	 */
	TextView et_user_id, et_id_card;
	EditText et_username, et_mobile, et_mailaddress, et_telephone, et_post,
			et_address;
	Button btnReturn, btn_ok;
	TextView tvTitle;

	private ProgressDialog progressdialog;
	private UserinfoHandler mUserinfoHandler = new UserinfoHandler();
	private ModiUserinfoHandler mModiUserinfoHandler = new ModiUserinfoHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.usercenter_grzlwh);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.grzlwh);
		btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Offline, the empty panel shows the connection text instead of the spinner, and no
		// listener is attached to the OK button.
		if (!Yygh_App.isConnectNetwork) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			findViewById(R.id.loadingText).setVisibility(View.GONE);
			findViewById(R.id.connText).setVisibility(View.VISIBLE);

		} else {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			// The 500 ms delay lets the loading panel appear before the fetch starts.
			mUserinfoHandler.sleep(500);
			btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						if (!Yygh_App.isConnectNetwork) {
							Toast.makeText(getApplicationContext(),
									"您的网络不给力啊,查查看吧...",
									Toast.LENGTH_SHORT).show();
						} else {
							// The dialog must exist before the message is posted, because the save
							// handler dismisses it in its finally block.
							progressdialog = ProgressDialog.show(
									Usercenter_grzlwh_Activity.this,
									"请等待...", "正在修改个人信息...");
							mModiUserinfoHandler.sleep(500);
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	class UserinfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			try {
				HttpClient httpClient = new DefaultHttpClient();
				StringBuilder builder = new StringBuilder(); // 工具类StringBuilder:可以当做是一个String对象的容器，对字符串的内容经常要修改时
				String requestURL = "http://www.appointment-service.example/App/Booking/Android/Php/usercenter/grzlwh.php?member_id="
						+ Login_Activity.member_id;
				HttpPost httpRequest = new HttpPost(requestURL);
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					// The first body is read only to test for the "error" marker after removing
					// spaces and newlines. That stream is then used up, so a non-error reply makes
					// the request run a second time and the second body is the one parsed.
					if (RestClient.convertStreamToString(instream)
							.replace(" ", "").replace("\n", "").equals("error")) {
						// On this path the form stays empty, and the loading panel is still hidden
						// further down.
						Toast.makeText(getApplicationContext(), "查无此记录！",
								Toast.LENGTH_SHORT).show();
					} else {
						httpResponse = httpClient.execute(httpRequest);

						BufferedReader reader = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent()));

						String line = reader.readLine();
						while (line != null) {
							builder.append(line);
							line = reader.readLine();
						}

						JSONObject jsonObject = new JSONObject(builder
								.toString());

						// 患者帐户
						user_id = jsonObject.getString("user_id");
						// getString turns a JSON null into the text "null", and "NULL" covers a
						// literal value; either one hides the whole account row.
						if (user_id == null || user_id.equals("NULL")
								|| user_id.equals("null")) {
							findViewById(R.id.rlhyzh).setVisibility(View.GONE);
						} else {
							et_user_id = (TextView) findViewById(R.id.et_user_id);
							et_user_id.setText(user_id);
						}
						// 姓名
						user_name = jsonObject.getString("user_name");
						et_username = (EditText) findViewById(R.id.et_username);
						et_username.setText(user_name);
						// 身份证
						id_card = jsonObject.getString("id_card");
						et_id_card = (TextView) findViewById(R.id.et_id_card);
						et_id_card.setText(id_card);
						// 手机
						mobile = jsonObject.getString("mobile");
						et_mobile = (EditText) findViewById(R.id.et_mobile);
						et_mobile.setText(mobile);

						// 邮箱
						mailaddress = jsonObject.getString("mailaddress");
						et_mailaddress = (EditText) findViewById(R.id.et_mailaddress);
						// The same check shows an empty input instead of the word "null" for
						// optional fields the member never filled in.
						if (mailaddress == null || mailaddress.equals("NULL")
								|| mailaddress.equals("null")) {
							et_mailaddress.setText("");
						} else {
							et_mailaddress.setText(mailaddress);
						}
						// 电话
						telephone = jsonObject.getString("telephone");
						et_telephone = (EditText) findViewById(R.id.et_telephone);
						if (telephone == null || telephone.equals("NULL")
								|| telephone.equals("null")) {
							et_telephone.setText("");
						} else {
							et_telephone.setText(telephone);
						}

						// 邮编
						post = jsonObject.getString("post");
						et_post = (EditText) findViewById(R.id.et_post);
						if (post == null || post.equals("NULL")
								|| post.equals("null")) {
							et_post.setText("");
						} else {
							et_post.setText(post);
						}

						// 地址
						address = jsonObject.getString("address");
						et_address = (EditText) findViewById(R.id.et_address);
						if (address == null || address.equals("NULL")
								|| address.equals("null")) {
							et_address.setText("");
						} else {
							et_address.setText(address);
						}
					}
				}
				// Reached after the error reply too, so the loading panel is hidden in both cases.
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			} catch (Exception e) {
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				findViewById(R.id.emptyProgress).setVisibility(View.GONE);
				findViewById(R.id.loadingText).setVisibility(View.GONE);
				findViewById(R.id.connText).setVisibility(View.VISIBLE);
			}

		}

		/**
		 * Removing any pending message first means calls made within the delay produce one
		 * request: two calls 200 ms apart run the handler once, 500 ms after the second.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

	}

	class ModiUserinfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json_modi = new JSONObject();
				json_modi.put("member_id", Login_Activity.member_id);
				json_modi.put("user_name", et_username.getText()
						.toString());
				json_modi.put("mobile", et_mobile.getText().toString());
				json_modi.put("mailaddress", et_mailaddress.getText()
						.toString());
				json_modi.put("telephone", et_telephone.getText()
						.toString());
				json_modi.put("post", et_post.getText().toString());
				json_modi.put("address",et_address.getText().
						toString());

				// Only the save request sets limits: 10000 ms each for connecting and for waiting
				// on the socket.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParameters,
						TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				String URL = "http://www.appointment-service.example/App/Booking/Android/Php/usercenter/grzlwh_modi.php?member_id="
						+ Login_Activity.member_id;
				HttpPost request = new HttpPost(URL);

				// The body is encoded as UTF-8 so non-ASCII names keep their text; the same JSON
				// is also sent in a "json" header.
				ByteArrayEntity entity = new ByteArrayEntity(json_modi
						.toString().getBytes("UTF8"));

				request.setEntity(entity);
				request.setHeader("json", json_modi.toString());
				HttpResponse response = httpclient.execute(request);
				HttpEntity results = response.getEntity();

				if (results != null) {
					InputStream instream = results.getContent();
					// The reply counts as success only if it equals "success" after removing
					// newlines and trimming; anything else keeps the screen open so the user can
					// try again.
					if (RestClient.convertStreamToString(instream)
							.replace("\n", "").trim().equals("success")) {
						// Updating the cached name lets the user center show the new name when it
						// receives the result.
						Login_Activity.member_user_name=et_username.getText().toString();
						Login_Activity.member_mobile=et_mobile.getText().toString();
						Toast.makeText(getApplicationContext(),
								"个人资料修改成功！", Toast.LENGTH_SHORT)
								.show();
						Intent resoutIntent = new Intent();
						// The user center only checks that the returned Intent is non-null, so the
						// value of this extra does not change what it shows.
						resoutIntent.putExtra("gotoActivity", "1");// 用于更新用户中心
						setResult(RESULT_OK, resoutIntent);
						finish();
					} else {
						Toast.makeText(getApplicationContext(),
								"个人资料修改失败，请重新输入！", Toast.LENGTH_SHORT)
								.show();
					}

				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "您的网络连接有故障，查查吧...",
						Toast.LENGTH_SHORT).show();
			} finally {
				// Runs on success, failure and exceptions alike, so the dialog never stays on
				// screen.
				progressdialog.dismiss();

			}
		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

	}

}
