/*
 * Lets the user pick a hospital in a city and returns the choice to the caller. onCreate reads
 * city_id, shows the loading view and schedules YyListHandler to run after 500 ms. The handler
 * posts to xzyy_list.php, treats any body containing "error" as no results, otherwise sends the
 * request again and gives the "posts" array to getYyList. getYyList binds hospital names to the
 * list, and a tap returns hos_id and hos_name with result code 2.
 */
package com.ellefen.yygh;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class Xzyy_Activity extends ListActivity {
	/**
	 * Used for both the connect timeout and the read timeout.
	 */
	int TIMEOUT_MILLISEC = 10000;
	private YyListHandler mYyListHandler = new YyListHandler();
	TextView tvTitle;
	String city_id;
	Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = getIntent().getExtras();
		if (bundle != null) {
			city_id = bundle.getString("city_id");
		}
		setContentView(R.layout.item_list);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.sel_yy);
		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("hos_id", "");
				intent.putExtra("hos_name", "");
				// Cancelling uses the same result code 2 as a selection, so the caller can tell
				// the two apart only by the empty hos_id.
				setResult(2, intent);
				Xzyy_Activity.this.finish();
			}
		});
		findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		// Queued on this thread's looper, so the fetch runs after onCreate has set the content
		// view.
		mYyListHandler.sleep(500);
	}

	class YyListHandler extends Handler {
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						TIMEOUT_MILLISEC);
				HttpConnectionParams
						.setSoTimeout(httpParams, TIMEOUT_MILLISEC);

				HttpClient httpclient = new DefaultHttpClient(httpParams);
				// A missing city_id is sent as the text "null".
				String url = "http://www.api-host.example/App/Yygh/Android/Php/xzyy_list.php?city_id=" + encodeParam(city_id);
				HttpPost httppost = new HttpPost(url);

				try {
					// Execute HTTP Post Request
					httppost.setEntity(new ByteArrayEntity(json.toString()
							.getBytes("UTF8")));
					httppost.setHeader("json", json.toString());
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = entity.getContent();
						String result = RestClient
								.convertStreamToString(instream);
						result = result.replace("\n", "");
						if (result.indexOf("error") >= 0) {
							findViewById(R.id.no_result).setVisibility(
									View.VISIBLE);
						} else {
							findViewById(R.id.no_result).setVisibility(
									View.GONE);
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// The request is sent again; only this second response is parsed, and
							// a status of 300 or above throws a ClientProtocolException, which is
							// only printed.
							String response1 = httpclient.execute(httppost,
									responseHandler);
							JSONObject myObject = new JSONObject(response1);
							JSONArray jArray = myObject.getJSONArray("posts");
							getYyList(jArray);

						}
					}
					// Reached after both the error branch and the success branch, and when there
					// is no entity; it is skipped if either request throws.
					findViewById(android.R.id.empty).setVisibility(
							View.GONE);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					findViewById(android.R.id.empty).setVisibility(
							View.VISIBLE);
					findViewById(R.id.emptyProgress).setVisibility(View.GONE);
					findViewById(R.id.loadingText).setVisibility(View.GONE);
					findViewById(R.id.connText).setVisibility(View.VISIBLE);
				}

			} catch (Throwable t) {

			}
		}

		/**
		 * Drops any pending fetch first, so that only one request is queued.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(0), delayMillis);
		}
	};

	private static String encodeParam(String value)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Builds a new list and adapter on each call, replacing any earlier rows rather than appending
	 * to them.
	 */
	public void getYyList(JSONArray jArray) {
		try {
			ListView list = (ListView) findViewById(android.R.id.list);
			ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject oneObject = jArray.getJSONObject(i);
				String jsondata = oneObject.getString("post");
				// Genral and parse the JsonString to an object
				JSONObject myObject2 = new JSONObject(jsondata);
				map.put("hos_id", myObject2.getString("hos_id"));
				map.put("hos_name", myObject2.getString("hos_name"));
				listItem.add(map);
			}// end for

			// Only hos_name is shown in item_value; hos_id stays in the map for the click handler.
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,// 数据源
					R.layout.item_list_text,// ListItem的XML实现
					new String[] { "hos_name" }, new int[] { R.id.item_value });
			list.setAdapter(listItemAdapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int location, long id) {
					ListView listView = (ListView) parent;

					// Get map-object from ListView
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) listView
							.getItemAtPosition(location);

					String hos_id = map.get("hos_id");
					String hos_name = map.get("hos_name");
					Intent intent = new Intent();
					intent.putExtra("hos_id", hos_id);
					intent.putExtra("hos_name", hos_name);
					setResult(2, intent);
					Xzyy_Activity.this.finish();
				}
			});

		} catch (Exception e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}

}
