/*
 * Lists a hospital's announcements. The hospital id comes from the intent extras, a delayed
 * handler message posts to the server with that id in the query, and the JSON reply fills the list
 * with titles. The loading view shows first and is hidden once a reply is handled. An error reply
 * shows the no-result view, and an IO failure swaps the progress and loading text for the
 * connection message. Tapping a row opens ZiXunDetail_Activity with that row's aid and title.
 */
package com.ellefen.yygh;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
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

public class Hos_gg_Activity extends ListActivity {

	TextView tvTitle;
	Bundle bundle;
	String hos_id;
	int TIMEOUT_MILLISEC = 10000;
	/**
	 * Created along with the activity object, so it is tied to that thread's looper and the
	 * request in handleMessage runs there.
	 */
	private ListHandler mListHandler = new ListHandler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = getIntent().getExtras();
		// Without extras hos_id stays null, and the URL then carries the text null as the id.
		if (bundle != null) {
			hos_id = bundle.getString("hos_id");
		}
		setContentView(R.layout.item_list);

		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.yygg);

		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		// The 500 ms delay lets the loading view draw before the handler sends the request.
		mListHandler.sleep(500);
	}

	/**
	 * Each element's post field is itself a JSON string, so it is parsed a second time before aid
	 * and title are taken. Only title is bound to the row; aid stays in the map for the click
	 * handler. A missing key or bad JSON is logged and leaves the list without an adapter.
	 */
	public void getList(JSONArray jArray) {
		try {
			ListView list = (ListView) findViewById(android.R.id.list);
			ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < jArray.length(); i++) {
				String post = jArray.getJSONObject(i).getString("post");
				JSONObject jObject = new JSONObject(post);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("aid", jObject.getString("aid"));
				map.put("title", jObject.getString("title"));
				listItem.add(map);
			}

			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.item_list_text,
					new String[] { "title" }, new int[] { R.id.item_value });
			list.setAdapter(listItemAdapter);
			list.setOnItemClickListener(new OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int location, long id) {
					HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(location);
					Bundle bundle1 = new Bundle();
					bundle1.putString("aid", map.get("aid"));
					bundle1.putString("title", map.get("title"));
					Intent intent = new Intent(Hos_gg_Activity.this, ZiXunDetail_Activity.class);
					intent.putExtras(bundle1);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}

	class ListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				String url = "http://www.hospital-booking.example/App/Yygh/Android/Php/hos_gg_list.php?hos_id=" + hos_id;
				HttpPost httppost = new HttpPost(url);
				try {
					// The body and the json header both carry an empty JSON object; the hospital
					// id travels only in the query string.
					httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
					httppost.setHeader("json", json.toString());
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream is = entity.getContent();
						String result = RestClient.convertStreamToString(is);
						result = result.replace("\n", "");
						// A reply containing the word error anywhere counts as no results, and the
						// list is not filled.
						if (result.indexOf("error") >= 0) {
							findViewById(R.id.no_result).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.no_result).setVisibility(View.GONE);
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// For a non-error reply the same POST is sent again, and this second
							// body is the one parsed for the posts array.
							String response1 = httpclient.execute(httppost, responseHandler);
							JSONObject json1 = new JSONObject(response1);
							JSONArray jArray = json1.getJSONArray("posts");
							getList(jArray);
						}
					}
					findViewById(android.R.id.empty).setVisibility(View.GONE);
				} catch (ClientProtocolException e) {
					// ClientProtocolException is caught ahead of IOException, its superclass; it
					// is only printed, so the loading view stays up.
					e.printStackTrace();
				} catch (IOException e) {
					// On a connection or read failure the spinner and loading text are hidden and
					// the connection message is shown instead.
					findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
					findViewById(R.id.emptyProgress).setVisibility(View.GONE);
					findViewById(R.id.loadingText).setVisibility(View.GONE);
					findViewById(R.id.connText).setVisibility(View.VISIBLE);
				}
			} catch (Throwable t) {
			}
		}

		/**
		 * Dropping pending message 0 first keeps only one load scheduled if this is called again
		 * within the delay.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
