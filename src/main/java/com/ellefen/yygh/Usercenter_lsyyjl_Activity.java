/*
 * Shows the logged-in member's appointment history as a paged list with pull-to-refresh and
 * load-more. onCreate binds a SimpleAdapter to listItem and schedules the first load through
 * LsyyjlListHandler. The handler posts a request built from optype and the first_id/last_id
 * cursors, then passes the returned "posts" array to getLsyyjlList. getLsyyjlList adds rows and
 * moves the cursors. onRefresh and onLoadMore set optype before triggering the handler, and that
 * field decides both the request and where new rows are inserted.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ellefen.yygh.view.XListView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class Usercenter_lsyyjl_Activity extends Activity implements XListView.IXListViewListener {

	Bundle bundle = new Bundle();
	TextView tvTitle;
	ArrayList<HashMap<String, Object>> listItem;// 存放文字
	SimpleAdapter listItemAdapter;// 适配器
	HttpPost httppost;
	/**
	 * Both the request and the parser read this shared mode, so it must be set before each handler
	 * message is sent.
	 */
	Integer optype = 2;//optype=1|下拉刷新，optype=2|上拉加载更多
	String log_id;
	int TIMEOUT_MILLISEC = 10000; // = 10 seconds
	Integer number = 20;//每页显示个数
	/**
	 * Zero means nothing has been loaded yet. The error branch relies on this to decide whether to
	 * show the no-result view.
	 */
	Integer first_id = 0;//第一条id
	/**
	 * This is the id of the last row of the most recent load-more page, sent as sendid on the next
	 * load-more.
	 */
	Integer last_id = 0;//最后一条id
	Boolean adapter_tag = true;
	String status;
	
	// 下拉刷新
	private XListView mListView;
	private Handler mHandler;
	TextView sort_all;
	TextView sort_zx;
	TextView sort_gg;
	TextView sort_hd;
	/**
	 * The handler is created with no looper argument while the activity is constructed, so
	 * handleMessage runs on the main looper and can change views directly.
	 */
	private LsyyjlListHandler mLsyyjlListHandler = new LsyyjlListHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.usercenter_jzjl_list);
		
		// TextView
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.lsyyjl);
		
		// button
		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 检查网络是否可用
		if (!Yygh_App.isConnectNetwork) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			findViewById(R.id.loadingText).setVisibility(View.GONE);
			findViewById(R.id.connText).setVisibility(View.VISIBLE);
		} else {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			listItem = new ArrayList<HashMap<String, Object>>();
			// The first load starts 500 ms later with optype 2 and last_id 0, so it requests the
			// first page with sendid 0. listItem is created before this call, and the adapter is
			// attached before the delay ends.
			mLsyyjlListHandler.sleep(500);
			
			// 下拉刷新
			mListView = (XListView) findViewById(R.id.xListView);
			listItemAdapter = new SimpleAdapter(this, listItem, R.layout.usercenter_jzjl_list_text, new String[] {"tv_yy", "tv_ys", "tv_ks", "tv_time", "tv_status"}, new int[] {R.id.tv_yy, R.id.tv_ys, R.id.tv_ks, R.id.tv_time, R.id.tv_status});
			mListView.setAdapter(listItemAdapter);
			mListView.setXListViewListener(this);
			// mHandler is set only when the network is available. The list listener that uses it
			// is also registered only in this branch.
			mHandler = new Handler();
		}
	}
	
	/*
	 * 数据加载线程
	 */
	class LsyyjlListHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				// 提交请求
				JSONObject json = new JSONObject();
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				Integer sendid = 0;
				// A refresh sends the newest known id, and load-more sends the id of the last
				// loaded row.
				if (optype == 1) {
					sendid = first_id;
				} else {
					sendid = last_id;
				}
				String url = "http://www.hospital-booking.example/App/Booking/Android/Php/usercenter/lsyyjl.php?member_id=" + Login_Activity.member_id + "&optype=" + optype + "&limitnum=" + number + "&sendid=" + sendid;
				httppost = new HttpPost(url);
				try {
					// 提交json
					httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
					httppost.setHeader("json", json.toString());
					
					// 返回提交后信息
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = entity.getContent();
						String result = RestClient.convertStreamToString(instream);
						
						// 去掉换行
						result = result.replace("\n", "");
						if (result.indexOf("error") >= 0) {
							if (first_id == 0) {
								findViewById(R.id.no_result).setVisibility(View.VISIBLE);
							}
							findViewById(android.R.id.empty).setVisibility(View.GONE);
						} else {
							findViewById(R.id.no_result).setVisibility(View.GONE);
							// 读取返回的json数据
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// The list is parsed from a second execute of the same post. result is
							// used only for the error check.
							String responseBody = httpclient.execute(httppost, responseHandler);
							JSONObject json1 = new JSONObject(responseBody);
							JSONArray jArray1 = json1.getJSONArray("posts");
							getLsyyjlList(jArray1);
							findViewById(android.R.id.empty).setVisibility(View.GONE);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
					findViewById(R.id.emptyProgress).setVisibility(View.GONE);
					findViewById(R.id.loadingText).setVisibility(View.GONE);
					findViewById(R.id.connText).setVisibility(View.VISIBLE);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		public void sleep(long delayMillis) {
			// Clearing any pending what-0 message collapses rapid triggers into a single load.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};
	
	/*
	 * 下拉刷新，刷新数据
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				optype = 1;
				// onLoad stops both spinners and stamps the refresh time. The 1 ms load itself
				// runs later.
				mLsyyjlListHandler.sleep(1);
				onLoad();
			}
		}, 1000);
	}
	
	/*
	 * 上拉加载更多数据
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				optype = 2;
				mLsyyjlListHandler.sleep(1);
				// Load-more stops the spinners but leaves the last refresh time unchanged.
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		}, 1000);
	}
	
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// For example, the label reads "2024年03月05日  14:07", with two spaces before the time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = sdf.format(new Date());
		mListView.setRefreshTime(date);
	}
	
	/*
	 * 处理数据
	 */
	public void getLsyyjlList(JSONArray jArray) {

		try {
			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Each array element holds a JSON string under "post", which has to be parsed a
				// second time.
				String s = jArray.getJSONObject(i).getString("post");
				JSONObject jObject = new JSONObject(s);
				map.put("log_id", jObject.getString("log_id"));
				map.put("tv_yy", jObject.getString("hos_name"));
				map.put("tv_ys", jObject.getString("doc_name"));
				map.put("tv_ks", jObject.getString("dept_name"));
				map.put("tv_input_date", jObject.getString("input_date"));
				if (jObject.getString("ordertype").equals("1")) {
					map.put("tv_time", jObject.getString("order_date") + "日 " + jObject.getString("order_time") + "分");
				} else {
					String sjd;
					// Comparing strings works for zero-padded HH:mm. "09:30" gives 上午, "14:00"
					// gives 下午 and "19:00" gives 晚上.
					if (jObject.getString("order_time").compareTo("12:00")<0){
						sjd = "上午";
					}else if(jObject.getString("order_time").compareTo("18:00")<0){
						sjd = "下午";
					}else{
						sjd = "晚上";
					}
					map.put("tv_time", jObject.getString("order_date") + sjd);
				}
				String getstatus = jObject.getString("status").trim();
				status = "";//未列出的状态不沿用上一条记录的状态
				// Each label covers two status codes. Any code not listed leaves the label empty.
				if(getstatus.equals("11")||getstatus.equals("41")) status = "正在确认...";
				if(getstatus.equals("12")||getstatus.equals("42")) status = "预约成功";
				if(getstatus.equals("19")||getstatus.equals("49")) status = "预约失败";
				if(getstatus.equals("21")||getstatus.equals("31")) status = "正在取消...";
				if(getstatus.equals("22")||getstatus.equals("32")) status = "已取消";
				if(getstatus.equals("13")||getstatus.equals("43")) status = "按时就诊";
				if(getstatus.equals("14")||getstatus.equals("44")) status = "未按时就诊";
				map.put("tv_status", status);

				// 当是上拉加载时，first_id赋值为第一条，last_id赋值为最后一条
				if (optype == 2) {
					if (first_id == 0 && i == 0) {
						first_id = Integer.valueOf(jObject.getString("log_id"));
					}
					if (i == jArray.length() - 1) {
						last_id = Integer.valueOf(jObject.getString("log_id"));
					}
					listItem.add(map);
				//当下拉刷新的时候，添加到第一个，同时将first_id赋值为第一条
				} else {
					// Inserting at index i keeps the batch in server order above the existing
					// rows. For example, three new rows land at positions 0, 1 and 2, and row 0
					// becomes first_id.
					if (i == 0) {
						first_id = Integer.valueOf(jObject.getString("log_id"));
					}
					listItem.add(i, map);
				}
			}
			//当上拉加载时且返回的数据少于请求的数据，就不显示“加载更多”
			if (optype == 2 && jArray.length() < number) {
				mListView.setPullLoadEnable(false);
			//上拉加载是且返回条件满足时，或者不是上拉加载就显示“加载更多”
			} else {
				mListView.setPullLoadEnable(true);
			}
			listItemAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			// If a row fails to parse, the rows added before it remain in listItem, but
			// notifyDataSetChanged is skipped for this batch.
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}
}
