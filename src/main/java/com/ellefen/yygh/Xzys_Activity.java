/*
 * Shows a paged list of doctors loaded from a server, where each row opens a doctor detail screen.
 * onCreate reads the filter extras and, when the app reports a network connection, binds an empty
 * shared listItem to the list and schedules ListHandler. ListHandler posts to xzys_list.php with
 * the current offset, checks the body for "error", then sends the request again and passes its
 * "posts" array to getYsList. getYsList appends rows to listItem, turns load-more on or off and
 * advances offset, and onLoadMore schedules ListHandler again for the next page.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellefen.yygh.view.XListView;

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

public class Xzys_Activity extends Activity implements
		XListView.IXListViewListener {
	ListViewAdapter adapter;
	String img_url;
	/**
	 * 0 (also the value when the extra is absent) means a search filtered by city, department and
	 * doctor name; any other value lists only the given hospital's doctors.
	 */
	int fromHos;

	
	private Handler mHandler;
	ArrayList<HashMap<String, String>> listItem;
	HttpPost httppost;
	String url;
	String dept_name;
	String zxtype;
	String zxid;
	int TIMEOUT_MILLISEC = 20000;
	/**
	 * Page size: compared with the returned row count to decide whether more pages exist, and
	 * added to offset after each parsed page.
	 */
	Integer number = 20;
	/**
	 * Row offset sent to the server; it goes 0, 20, 40 as pages are parsed.
	 */
	private int offset = 0; // 开始

	TextView tvTitle;
	private ListHandler mListHandler = new ListHandler();
	String city_id;
	String hos_id;
	String dept_id;
	String doc_name;
	Boolean adapter_tag = true;
	private XListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			city_id = b.getString("city_id");
			hos_id = b.getString("hos_id");
			dept_id = b.getString("dept_id");
			doc_name = b.getString("doc_name");
			fromHos =  b.getInt("fromHos");
		}
		setContentView(R.layout.ys_list);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		if(fromHos ==0){
			tvTitle.setText(R.string.sel_ys);
		}else{
			tvTitle.setText("本院医生");
		}

		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("city_id", "");
				intent.putExtra("city_name", "");
				// Back returns result code 1 with empty city fields.
				setResult(1, intent);
				Xzys_Activity.this.finish();
			}
		});
		// Offline, only the connection message is shown; the list, adapter and mHandler are never
		// created.
		if (!Yygh_App.isConnectNetwork) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			findViewById(R.id.loadingText).setVisibility(View.GONE);
			findViewById(R.id.connText).setVisibility(View.VISIBLE);
		} else {

			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			listItem = new ArrayList<HashMap<String, String>>();
			// The fetch is queued on this thread's looper, so it runs only after onCreate returns,
			// by which point mListView and adapter below are assigned.
			mListHandler.sleep(500);
			mListView = (XListView) findViewById(R.id.xListView);
			adapter = new ListViewAdapter(this, listItem);
			mListView.setAdapter(adapter);
			mListView.setPullRefreshEnable(false);
			mListView.setXListViewListener(this);
			mHandler = new Handler();
		}
	}

	/**
	 * 下拉刷新
	 */

	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {

			public void run() {
			}
		}, 1000);

	}

	/**
	 * 上拉加载
	 */
	
	public void onLoadMore() {
		// After one second a single page fetch is queued and both list indicators are stopped;
		// stopping happens before that fetch runs, because the message is only handled after this
		// runnable returns.
		mHandler.postDelayed(new Runnable() {

			public void run() {
				mListHandler.sleep(1);
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		}, 1000);

	}

	/**
	 * Handles the fetch on the thread that created the activity, which lets it change views
	 * directly.
	 */
	class ListHandler extends Handler {
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject();
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						TIMEOUT_MILLISEC);
				HttpConnectionParams
						.setSoTimeout(httpParams, TIMEOUT_MILLISEC);

				HttpClient httpclient = new DefaultHttpClient(httpParams);
				// In hospital mode, city_id, dept_id and doc_name are sent empty and only hos_id
				// and offset carry values.
				if(fromHos == 0){
					url = "http://www.api-host.example/App/Yygh/Android/Php/xzys_list.php?city_id="
							+ encodeParam(city_id) + "&hos_id=" + encodeParam(hos_id) + "&dept_id="
							+ encodeParam(dept_id) + "&doc_name=" + encodeParam(doc_name) + "&offset="
							+ offset;
				}else{
					url = "http://www.api-host.example/App/Yygh/Android/Php/xzys_list.php?city_id="
							+ "&hos_id=" + encodeParam(hos_id) + "&dept_id="
							+ "&doc_name=" + "&offset="
							+ offset;
				}
				httppost = new HttpPost(url);

				try {
					// Execute HTTP Post Request
					httppost.setEntity(new ByteArrayEntity(json.toString()
							.getBytes("UTF8")));
					// The body and the "json" header both hold an empty JSON object, "{}"; all
					// parameters travel in the query string.
					httppost.setHeader("json", json.toString());
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = entity.getContent();
						String result = RestClient.convertStreamToString(instream);
						result = result.replace("\n", "");
						// A body that contains "error" anywhere counts as no results: no_result is
						// shown and the loading view is hidden.
						if (result.indexOf("error") >= 0) {
							findViewById(R.id.no_result).setVisibility(
									View.VISIBLE);
							findViewById(android.R.id.empty).setVisibility(
									View.GONE);
						} else {
							findViewById(R.id.no_result).setVisibility(
									View.GONE);
							// The same request is sent a second time and only this second response
							// is parsed. BasicResponseHandler throws an HttpResponseException, a
							// ClientProtocolException, for a status of 300 or above; that
							// exception lands in the first catch, which only prints it.
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							String response1 = httpclient.execute(httppost,
									responseHandler);
							JSONObject myObject = new JSONObject(response1);
							JSONArray jArray = myObject
									.getJSONArray("posts");
							getYsList(jArray);

							findViewById(android.R.id.empty).setVisibility(
									View.GONE);
						}
					}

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
				t.printStackTrace();
			}
		}

		/**
		 * Removing any pending message 0 first means that repeated calls within the delay lead to
		 * a single fetch.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(0), delayMillis);
		}
	};

	/**
	 * String.valueOf turns a null extra into the text "null" before it is encoded; the value is
	 * UTF-8 percent-encoded and spaces become '+'.
	 */
	private static String encodeParam(String value)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Each array element carries its doctor record as a JSON string under "post", which is parsed
	 * a second time.
	 */
	public void getYsList(JSONArray jArray) {
		try {
			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject oneObject = jArray.getJSONObject(i);
				String jsondata = oneObject.getString("post");
				// Genral and parse the JsonString to an object
				JSONObject myObject2 = new JSONObject(jsondata);
				// With no photo, a stock image is chosen by doc_sex: male, female, or a default
				// image for any other value.
				if (myObject2.getString("doc_photo").equals("")|| myObject2.getString("doc_photo").equals("null")) {
					// 根据性别填入
					if (myObject2.getString("doc_sex").equals("男")) {
						img_url = "http://www.api-host.example/images/hospital_img/doctor_img/male.png";
					} else if (myObject2.getString("doc_sex").equals("女")) {
						img_url = "http://www.api-host.example/images/hospital_img/doctor_img/female.png";
					} else {
						img_url = "http://www.api-host.example/images/hospital_img/doctor_img/default.png";
					}
				} else {
					// '+' is replaced because the name forms a URL path segment, so "a b.jpg"
					// becomes "a%20b.jpg".
					String doc_photo = URLEncoder.encode(myObject2
							.getString("doc_photo")).replace("+", "%20");
					img_url = "http://www.api-host.example/images/hospital_img/doctor_img/"
							+ myObject2.getString("hos_id") + "/" + doc_photo;
				}
				map.put("hos_id", myObject2.getString("hos_id"));
				map.put("doc_id", myObject2.getString("doc_id"));
				map.put("doc_photo", img_url);
				map.put("hos_name", myObject2.getString("hos_name"));
				map.put("doc_name", myObject2.getString("doc_name"));
				map.put("yystatus", myObject2.getString("yystatus"));
				// Both null spellings are stored as "", because getView calls equals on doc_duty
				// and needs a non-null value.
				if (!myObject2.getString("doc_duty").equals("null") && !myObject2.getString("doc_duty").equals("NULL")) {
					map.put("doc_duty", myObject2.getString("doc_duty"));
				} else {
					map.put("doc_duty", "");
				}

				// dept_name is itself a JSON array; each entry overwrites the key, so
				// [{"dept_name":"A"},{"dept_name":"B"}] stores "B". If it fails to parse, the row
				// has no department.
				String deptjson = myObject2.getString("dept_name");
				try {
					JSONArray jsonArray = new JSONArray(deptjson);
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject oneobj = jsonArray.getJSONObject(j);
						dept_name = oneobj.getString("dept_name");
						map.put("dept_name", dept_name);
					}
				} catch (Exception e1) {
					Log.e("log_tag", "Error parsing data " + e1.toString());
				}

				listItem.add(map);
			}// end for
			// A short page marks the end: 13 rows gives 13 < 20, which turns load-more off.
			if (jArray.length() < number) {
				mListView.setPullLoadEnable(false);
			}else{
				mListView.setPullLoadEnable(true);
			}
			adapter.notifyDataSetChanged();
			// offset advances by the page size, not by the rows received, and only when the whole
			// page parsed without an exception.
			offset = offset + number;

		} catch (Exception e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}

	/**
	 * Holds the same listItem reference the activity appends to, so notifyDataSetChanged shows the
	 * new rows.
	 */
	class ListViewAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		ArrayList<HashMap<String, String>> data;
		ImageLoader imageLoader;

		public ListViewAdapter(Context context,
				ArrayList<HashMap<String, String>> arraylist) {
			this.context = context;
			data = arraylist;
			imageLoader = new ImageLoader(context);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Declare Variables
			TextView tv_yy;
			TextView tv_ks;
			TextView tv_ys;
			TextView tv_zc;
			TextView tv_yystatus;
			String show_status;
			ImageView doc_photo;
			String show_duty;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call; convertView is not reused.
			View itemView = inflater.inflate(R.layout.ys_list_text, parent,
					false);
			HashMap<String, String> resultp = data.get(position);
			tv_yy = (TextView) itemView.findViewById(R.id.tv_yy);
			tv_ks = (TextView) itemView.findViewById(R.id.tv_ks);
			tv_ys = (TextView) itemView.findViewById(R.id.tv_ys);
			tv_zc = (TextView) itemView.findViewById(R.id.tv_zc);
			tv_yystatus = (TextView) itemView.findViewById(R.id.tv_yystatus);
			doc_photo = (ImageView) itemView.findViewById(R.id.doc_photo);

			// Capture position and set results to the TextViews
			tv_yy.setText(resultp.get("hos_name"));
			tv_ks.setText(resultp.get("dept_name"));
			tv_ys.setText(resultp.get("doc_name"));

			if (resultp.get("doc_duty").equals("")) {
				show_duty = "";
			} else {
				show_duty = "(" + resultp.get("doc_duty") + ")";
			}
			tv_zc.setText(show_duty);
			// The code "99" shows "view slots" in green, "0" shows "available" in green, "1" shows
			// "full" in red, and any other value shows "stopped" in blue.
			if (resultp.get("yystatus").equals("99")) {
				tv_yystatus.setTextColor(Color.rgb(51, 181, 6));
				show_status = "【查看号源】";
			} else if (resultp.get("yystatus").equals("0")) {
				tv_yystatus.setTextColor(Color.rgb(51, 181, 6));
				show_status = "【有号源】";
			} else if (resultp.get("yystatus").equals("1")) {
				tv_yystatus.setTextColor(Color.RED);
				show_status = "【预约已满】";
			} else {
				tv_yystatus.setTextColor(Color.BLUE);
				show_status = "【停诊】";
			}

			tv_yystatus.setText(show_status);
			imageLoader.DisplayImage(resultp.get("doc_photo"), doc_photo);

			itemView.setOnClickListener(new View.OnClickListener() {

				// Reads the row again through the captured position and opens YsDetail_Activity
				// with that row's hos_id and doc_id.
				public void onClick(View view) {

					HashMap<String, String> resultp = data.get(position);
					String docid = resultp.get("doc_id");
					String hosid = resultp.get("hos_id");
					// Send single item click data to YsDetail_Activity
					Bundle bundle1 = new Bundle();
					bundle1.putString("hos_id", hosid);
					bundle1.putString("doc_id", docid);
					Intent i = new Intent(Xzys_Activity.this,
							YsDetail_Activity.class);
					i.putExtras(bundle1);
					context.startActivity(i);
				}
			});
			return itemView;
		}

	}

}
