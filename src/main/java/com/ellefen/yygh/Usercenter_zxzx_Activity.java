/*
 * Shows the current member's consultation questions and staff replies in a list. onCreate makes
 * the empty view visible and schedules ZxListHandler after 500 ms. handleMessage posts with
 * Login_Activity.member_id in the query string. Unless the body is "error", it reads the "posts"
 * array and hands it to getZxList, which builds the SimpleAdapter. An IOException switches the
 * empty view from its loading text to the connection message.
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

public class Usercenter_zxzx_Activity extends ListActivity {

	TextView tvTitle;
	int TIMEOUT_MILLISEC = 10000;
	private ZxListHandler mZxListHandler = new ZxListHandler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_list);

		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.myzx_list);

		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The empty view stays up as the loading placeholder until the handler hides it after a
		// handled response.
		findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		mZxListHandler.sleep(500);
	}

	/**
	 * Each element of jArray carries a "post" string, which is itself JSON and is parsed a second
	 * time to get the fields.
	 */
	public void getZxList(JSONArray jArray) {
		try {
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject json_data = new JSONObject(jArray.getJSONObject(i).getString("post"));
				String user_name = json_data.getString("user_name");
				// The last character of the user name is replaced with "*": "abc" becomes "ab*",
				// and a one-character name becomes "*".
				user_name = user_name.substring(0, user_name.length() - 1) + "*";
				map.put("membernote_user_name", user_name);
				map.put("membernote_req_date", "( " + json_data.getString("req_date") + " )");
				map.put("membernote_note_req", json_data.getString("note_req"));
				String note_res;
				// An empty value or the text "null" shows the "still replying" placeholder instead
				// of a reply.
				if (json_data.getString("note_res").equals("") || json_data.getString("note_res").equals("null")) {
					note_res = "正在回复中....";
				} else {
					note_res = json_data.getString("note_res");
				}
				map.put("membernote_note_res", "客服回复：" + note_res);
				listItem.add(map);
			}
			// The key array and the view-id array pair up by position, so their order must stay
			// aligned.
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.wyzx_list_text, new String[] {"membernote_user_name", "membernote_note_req", "membernote_note_res", "membernote_req_date"}, new int[] {R.id.membernote_user_name, R.id.membernote_note_req, R.id.membernote_note_res, R.id.membernote_req_date});
			setListAdapter(listItemAdapter);
		} catch (Exception e) {
			// A parse error is only logged; if it happens before setListAdapter, the list keeps
			// its previous adapter.
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}

	class ZxListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				// The member id comes from static login state, not from an intent, so
				// Login_Activity.member_id must be set before this screen loads.
				String url = "http://www.hospital-booking.example/App/Booking/Android/Php/usercenter/zxzx.php?member_id=" + Login_Activity.member_id;
				HttpPost httppost = new HttpPost(url);
				try {
					httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
					httppost.setHeader("json", json.toString());
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						String result = RestClient.convertStreamToString(is);
						result = result.replace("\n", "");
						// The "error" check removes newlines but does not trim, so surrounding
						// spaces make it fail and the list branch runs.
						if (result.equals("error")) {
							findViewById(R.id.no_result).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.no_result).setVisibility(View.GONE);
							// The request is executed again to read the body as a string.
							// BasicResponseHandler throws an HttpResponseException for a status of
							// 300 or more, and that exception is a ClientProtocolException, which
							// the first catch below only prints.
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							String response1 = httpclient.execute(httppost, responseHandler);
							JSONObject json1 = new JSONObject(response1);
							JSONArray jArray = json1.getJSONArray("posts");
							getZxList(jArray);
						}
					}
					// Reached only when the calls above finished without an exception, so the
					// loading view stays visible after other failures.
					findViewById(android.R.id.empty).setVisibility(View.GONE);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// An I/O failure keeps the empty view but swaps the progress and loading text
					// for the connection message.
					findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
					findViewById(R.id.emptyProgress).setVisibility(View.GONE);
					findViewById(R.id.loadingText).setVisibility(View.GONE);
					findViewById(R.id.connText).setVisibility(View.VISIBLE);
				}
			} catch (Throwable t) {
			}
		}

		public void sleep(long delayMillis) {
			// Cancels a pending load before queueing a new one, so at most one message waits at a
			// time.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
