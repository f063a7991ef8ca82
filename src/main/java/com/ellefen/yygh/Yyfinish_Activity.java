/*
 * Sends a booking request made from the launching intent's extras to the yy_finish endpoint and
 * reports the server's answer. onCreate stores the extras. When online, it queues handler message
 * 0 for 500 ms later and sets up an OK button and a help link; when offline, it shows the
 * connection message instead. The handler posts the fields as JSON with 10-second timeouts. It
 * then turns "success" and "wait" into fixed messages and shows any other reply as received.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URLEncoder;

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

public class Yyfinish_Activity extends Activity {

	TextView tvTitle, tv_bdhz, tv_fzlx, tv_sfcz, tv_bq;
	String id, hos_id, dept_id, doc_id, cardflag, order_date, order_time,
			fzflag, bdflag, fztype, is_expert, ic_card,
			illness;
	String dept_name, hos_name, doc_name, doc_regfee, show_order_time,
			show_time;
	String ordertype;
	/**
	 * Milliseconds, applied to both connecting and reading, so a stalled server fails after about
	 * 10 s per stage.
	 */
	int TIMEOUT_MILLISEC = 10000;

	private YystatusHandler mYystatusHandler = new YystatusHandler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The activity expects extras; getExtras() is null without them and the reads below would
		// throw.
		Bundle bundle = this.getIntent().getExtras();

		// 随预约请求提交的数据
		id = bundle.getString("id");
		hos_id = bundle.getString("hos_id");
		dept_id = bundle.getString("dept_id");
		doc_id = bundle.getString("doc_id");
		cardflag = bundle.getString("cardflag");
		order_date = bundle.getString("order_date");
		order_time = bundle.getString("order_time");
		fzflag = bundle.getString("fzflag");
		bdflag = bundle.getString("bdflag");
		fztype = bundle.getString("fztype");
		is_expert = bundle.getString("is_expert");
		ic_card = bundle.getString("ic_card");
		illness = bundle.getString("illness");

		// These display values are kept in fields but are not part of the JSON sent to the server.
		hos_name = bundle.getString("hos_name");
		dept_name = bundle.getString("dept_name");
		doc_name = bundle.getString("doc_name");
		doc_regfee = bundle.getString("doc_regfee");
		show_order_time = bundle.getString("show_order_time");
		show_time = bundle.getString("show_time");

		setContentView(R.layout.yyfinish);

		if (Yygh_App.isConnectNetwork == false) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			findViewById(R.id.loadingText).setVisibility(View.GONE);
			findViewById(R.id.connText).setVisibility(View.VISIBLE);
		} else {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			// The message is queued before tvTitle is assigned below; it cannot run until onCreate
			// returns, so tvTitle is set by then.
			mYystatusHandler.sleep(500);
			tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
			tvTitle.setText(R.string.yyjg);

			Button btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {

					Intent i = new Intent(Yyfinish_Activity.this,
							MainActivity.class);
					// Returns to an existing MainActivity and finishes everything above it, this
					// screen included.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

				}
			});

			LinearLayout llreadme = (LinearLayout) findViewById(R.id.llreadme);
			llreadme.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Yyfinish_Activity.this,
							Help_Activity.class);
					startActivity(i);
				}
			});
		}
	}

	class YystatusHandler extends Handler {

		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				json.put("id", id);
				json.put("hos_id", hos_id);
				json.put("dept_id", dept_id);
				json.put("doc_id", doc_id);
				json.put("cardflag", cardflag);
				json.put("order_date", order_date);
				json.put("order_time", order_time);
				json.put("fzflag", fzflag);
				json.put("bdflag", bdflag);
				json.put("fztype", fztype);
				json.put("is_expert", is_expert);
				json.put("ic_card", ic_card);
				// illness is URL-encoded before going into the JSON, so "chest pain" becomes
				// "chest+pain". A null illness throws and ends in the catch block.
				json.put("illness", URLEncoder.encode(illness, "UTF-8"));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParameters,
						TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				String urlString = "http://www.hospital-booking.example/App/Yygh/Android/Php/yy_finish.php";
				HttpPost request = new HttpPost(urlString);
				// The serialized JSON is sent twice over: once as the UTF-8 request body and once
				// as the "json" header.
				request.setEntity(new ByteArrayEntity(json.toString().getBytes(
						"UTF8")));
				request.setHeader("json", json.toString());
				HttpResponse response = httpclient.execute(request);

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// 将输入流读取到字符串
					InputStream instream = entity.getContent();
					// Newlines are stripped here, and trim() in the checks below removes any
					// remaining surrounding spaces.
					String yystatus = RestClient.convertStreamToString(
							instream).replace("\n", "");

					// The section llyyxz stays visible only for "success"; every other reply hides
					// it before the "wait" check runs.
					if (yystatus.trim().equals("success")) {
						tvTitle.setText("预约结果");
						yystatus = "预约已成功！";
					} else {
						tvTitle.setText("预约结果");
						findViewById(R.id.llyyxz).setVisibility(View.GONE);
					}

					// A reply that is neither "success" nor "wait" reaches the label unchanged,
					// apart from the removed newlines.
					if (yystatus.trim().equals("wait")) {
						yystatus = "预约请求还在处理中，请稍候查看结果或者联系客服！";
					}

					TextView tvyystatus = (TextView) Yyfinish_Activity.this
							.findViewById(R.id.tvyystatus);
					tvyystatus.setText(yystatus);
				}
				// Also reached when the response has no entity, so the overlay hides while the
				// status label keeps its layout text.
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			} catch (Exception e) {
				// Any exception, from timeouts to JSON errors, shows the connection text in place
				// of the loading text.
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				findViewById(R.id.emptyProgress).setVisibility(View.GONE);
				findViewById(R.id.loadingText).setVisibility(View.GONE);
				findViewById(R.id.connText).setVisibility(View.VISIBLE);
			}
		}

		public void sleep(long delayMillis) {
			// Clearing pending message 0 first means only one submission stays queued, timed from
			// the latest call.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
