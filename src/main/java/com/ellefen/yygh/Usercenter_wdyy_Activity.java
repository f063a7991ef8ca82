/*
 * Lists a member's appointments. member_id comes from the extras, a delayed handler message posts
 * it in the URL, and each returned post becomes a row with the hospital, doctor, department, a
 * time label and a status text. An error reply shows the no-result view, and an IO failure shows
 * the connection message. No click handler is set on the rows.
 */
package com.ellefen.yygh;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Usercenter_wdyy_Activity extends ListActivity {

	TextView tvTitle;
	Bundle bundle;
	/**
	 * status is a field, not a per-row local, so a row whose code matches neither known pair shows
	 * the previous row's text, or an empty text on the first row.
	 */
	String member_id, status;
	int TIMEOUT_MILLISEC = 10000;
	private WdyyListHandler mWdyyListHandler = new WdyyListHandler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = getIntent().getExtras();
		// Without extras member_id stays null, and the URL then carries the text null.
		if (bundle != null) {
			member_id = bundle.getString("member_id");
		}
		setContentView(R.layout.item_list);

		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.wdyy);

		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		// The delay lets the loading view draw before the request runs in the handler.
		mWdyyListHandler.sleep(500);
	}

	public void getWdyyList(JSONArray jArray) {
		try {
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Each post field is a JSON string and is parsed a second time.
				JSONObject jObject = new JSONObject(jArray.getJSONObject(i).getString("post"));
				map.put("tv_yy", jObject.getString("hos_name"));
				map.put("tv_ys", jObject.getString("doc_name"));
				map.put("tv_ks", jObject.getString("dept_name"));
				// Type 1 shows the exact date and time with day and minute suffixes; other types
				// show only the date and a part of the day.
				if (jObject.getString("ordertype").equals("1")) {
					map.put("tv_time", jObject.getString("order_date") + "日 " + jObject.getString("order_time") + "分");
				} else {
					String sjd;
					// This is plain string comparison, which orders HH:mm correctly only with
					// two-digit hours. 09:30 is morning, 14:00 is afternoon and 19:00 is evening,
					// while 9:30 sorts after 18:00 and reads as evening.
					if (jObject.getString("order_time").compareTo("12:00") < 0) {
						sjd = "上午";
					} else if (jObject.getString("order_time").compareTo("18:00") < 0) {
						sjd = "下午";
					} else {
						sjd = "晚上";
					}
					map.put("tv_time", jObject.getString("order_date") + sjd);
				}
				String getstatus = jObject.getString("status").trim();
				// Codes 11 and 41 show the confirming text, and 12 and 42 show the success text;
				// the trim tolerates spaces around the code.
				if (getstatus.equals("11") || getstatus.equals("41")) status = "正在确认...";
				if (getstatus.equals("12") || getstatus.equals("42")) status = "预约成功";
				map.put("tv_status", status);
				listItem.add(map);
			}
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.usercenter_jzjl_list_text, new String[] {"tv_yy", "tv_ys", "tv_ks", "tv_time", "tv_status"}, new int[] {R.id.tv_yy, R.id.tv_ys, R.id.tv_ks, R.id.tv_time, R.id.tv_status});
			// setListAdapter binds to the ListActivity's own list, the android.R.id.list view in
			// item_list.
			setListAdapter(listItemAdapter);
		} catch (Exception e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}

	class WdyyListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				String url = "http://www.hospital-booking.example/App/Booking/Android/Php/usercenter/wdyy.php?member_id=" + member_id;
				HttpPost httppost = new HttpPost(url);
				try {
					// Body and header carry an empty JSON object; the member id travels only in
					// the query.
					httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
					httppost.setHeader("json", json.toString());
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						String result = RestClient.convertStreamToString(is);
						result = result.replace("\n", "");
						// Any reply containing error is treated as having no appointments.
						if (result.indexOf("error") >= 0) {
							findViewById(R.id.no_result).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.no_result).setVisibility(View.GONE);
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// The POST is repeated, and this second body is the one parsed for the
							// posts array.
							String response1 = httpclient.execute(httppost, responseHandler);
							JSONObject json1 = new JSONObject(response1);
							JSONArray jArray = json1.getJSONArray("posts");
							getWdyyList(jArray);
						}
					}
					findViewById(android.R.id.empty).setVisibility(View.GONE);
				} catch (ClientProtocolException e) {
					// Caught before its superclass IOException; it is only printed, so the loading
					// view stays up.
					e.printStackTrace();
				} catch (IOException e) {
					// On a connection failure, the spinner and loading text give way to the
					// connection message.
					findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
					findViewById(R.id.emptyProgress).setVisibility(View.GONE);
					findViewById(R.id.loadingText).setVisibility(View.GONE);
					findViewById(R.id.connText).setVisibility(View.VISIBLE);
				}
			} catch (Throwable t) {
			}
		}

		/**
		 * Keeps at most one pending load message.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
