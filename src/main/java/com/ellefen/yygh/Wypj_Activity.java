/*
 * Shows a paged list of comments on one doctor, chosen by hos_id, doc_id and doc_name from the
 * launching intent. PjListHandler fetches a page through URL query parameters, and optype picks
 * the direction. With 2, rows after last_id are appended; with 1, rows from first_id are inserted
 * at the top. getCpList turns each post into a map for the SimpleAdapter and moves first_id and
 * last_id forward. Pull-to-refresh and load-more set optype and then trigger the handler. The
 * comment buttons open the writing screen, or login first, and coming back from either refreshes
 * the list.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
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

import com.ellefen.yygh.view.XListView;
import com.ellefen.yygh.view.XListView.IXListViewListener;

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

/**
 * 
 * 留言评价页面
 *
 */
public class Wypj_Activity extends Activity implements IXListViewListener {
	/**
	 * Kept as a field because the list handler executes the same request object twice.
	 */
	HttpPost httppost;
	String hos_id,doc_id,doc_name;
	SimpleAdapter listItemAdapter;
	ArrayList<HashMap<String, Object>> listItem;
	TextView tvTitle;
	Button btn_comment;
	Bundle bundle=new Bundle();
	
	/**
	 * Starts at 2 so the first load appends rows and sets both ids.
	 */
	Integer optype=2;
	int TIMEOUT_MILLISEC = 10000;
	/**
	 * Page size, sent as limitnum; an append page with fewer rows than this turns off load-more.
	 */
	Integer number = 20;
	/**
	 * Zero means no row has been recorded yet, which the handler uses to decide whether to show
	 * the no-result view.
	 */
	Integer first_id = 0;
	Integer last_id = 0;
	Boolean adapter_tag = true;
	
	String zxid,zxtype;
	
	private XListView mListView;
	private Button btn_ok;
	private Handler mHandler;
	
	private PjListHandler mPjListHandler = new PjListHandler();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The launching intent must carry extras; hos_id and doc_id are put into every list
		// request URL.
		Bundle bundle = this.getIntent().getExtras();
		hos_id = bundle.getString("hos_id");
		doc_id = bundle.getString("doc_id");
		doc_name = bundle.getString("doc_name");
		
		setContentView(R.layout.yspj_list);
		
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(doc_name+"医生的评价");
		
		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// When offline, only the connection-failure empty view is shown and the list, buttons and
		// mHandler are never set up.
		if (!Yygh_App.isConnectNetwork) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			findViewById(R.id.loadingText).setVisibility(View.GONE);
			findViewById(R.id.connText).setVisibility(View.VISIBLE);
		}else {
		
			
			btn_comment = (Button) findViewById(R.id.btn_comment);
			btn_comment.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Both buttons behave the same way. A logged-in user goes to the writing
					// screen; otherwise login opens with gotoActivity 1. Either result comes back
					// through onActivityResult with request code 1.
					if (Login_Activity.isLogin) {
						Bundle bundle = new Bundle();
						bundle.putString("hos_id", hos_id);
						bundle.putString("doc_id", doc_id);
						bundle.putString("doc_name", doc_name);
						Intent i = new Intent(Wypj_Activity.this,Wypj_Write_Activity.class);
						i.putExtras(bundle);
						startActivityForResult(i, 1);
					}else {
						Bundle bundle = new Bundle();
						bundle.putInt("gotoActivity", 1);
						Intent intent = new Intent(Wypj_Activity.this,Login_Activity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				}
			});
			
			btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (Login_Activity.isLogin) {
						Bundle bundle = new Bundle();
						bundle.putString("hos_id", hos_id);
						bundle.putString("doc_id", doc_id);
						bundle.putString("doc_name", doc_name);
						Intent i = new Intent(Wypj_Activity.this,Wypj_Write_Activity.class);
						i.putExtras(bundle);
						startActivityForResult(i, 1);
					}else {
						Bundle bundle = new Bundle();
						bundle.putInt("gotoActivity", 1);
						Intent intent = new Intent(Wypj_Activity.this,Login_Activity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				}
			});
			
			//显示"获取数据中..."
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			listItem = new ArrayList<HashMap<String, Object>>();
		
			// Scheduled before the adapter exists. Because the handler runs on this same thread
			// after onCreate returns, listItemAdapter and mListView are ready by the time it
			// fires.
			mPjListHandler.sleep(500);
			
			mListView = (XListView) findViewById(R.id.xListView);
			listItemAdapter = new SimpleAdapter(this, listItem,// 数据源
					R.layout.yspj_list_text, // ListItem的XML实现
					// 动态数组与ListItem对应的子项
					new String[] { "docnote_user_name", "docnote_content","docnote_input_date"},
					// ListItem的XML文件里面的三个TextView ID
					new int[] { R.id.docnote_user_name, R.id.docnote_content,R.id.docnote_input_date});
					// 添加并且显示
			mListView.setAdapter(listItemAdapter);
			// 设置下拉刷新和上拉加载更多的监听
			mListView.setPullRefreshEnable(true);
			mListView.setXListViewListener(this);
			mHandler = new Handler();
		}
	}
	
	@Override
	public void onRefresh() {
		// After one second this switches to top-insert mode and schedules a fetch. onLoad then
		// stops the indicator at once, before the fetch has run.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				optype = 1;
				//显示数据变化
				mPjListHandler.sleep(1);
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Switches back to append mode, so the fetch uses last_id and may change the
				// load-more state.
				optype = 2;
				//显示数据变化
				mPjListHandler.sleep(1);
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		}, 1000);
	}
	
	/**
	 * Stops both indicators and stamps the header with the current time, for example 2024年01月05日
	 * 09:30 (the format keeps two spaces).
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat formatter   =   new   SimpleDateFormat   ("yyyy年MM月dd日  HH:mm");
		Date  curDate =  new  Date(System.currentTimeMillis());//获取当前时间   
		String  str  =  formatter.format(curDate);
		mListView.setRefreshTime(str);
	}
	
	//从评价或登录页面返回后刷新列表
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes for any result code, including a cancelled login or comment.
		onRefresh();
	}
	
	//获取列表中的数据
	public void getCpList(JSONArray jArray){
        // Each array element holds a "post" field whose value is itself a JSON string, parsed a
        // second time below.
        String result = null;
        
        try{	    
            for(int i=0;i<jArray.length();i++){
            	HashMap<String, Object> map = new HashMap<String, Object>();
            	//链接成功获取数据
	            result = jArray.getJSONObject(i).getString("post");
	            JSONObject jObject = new JSONObject(result);
	            //用户名特殊处理
	            Integer len = jObject.getString("user_name").length();
	            // Replaces the last character of the user name with an asterisk, so "abc" becomes
	            // "ab*". An empty name throws here, and the catch below skips the rest of the
	            // batch.
	            String getUserName = jObject.getString("user_name").substring(0, len-1);
	            getUserName +="*";
	            map.put("docnote_user_name", getUserName);
	            map.put("docnote_input_date", "( "+jObject.getString("input_date")+" )");
	            map.put("docnote_content", jObject.getString("content"));
	            
	            // In append mode, first_id is set only once, from the very first row ever loaded,
	            // and last_id takes the id of this batch's last row.
	            if (optype == 2) {
					if (first_id==0&&i==0) {
			            first_id = Integer.valueOf(jObject.getString("id"));
			        }
					if (i==jArray.length()-1) {
			            last_id = Integer.valueOf(jObject.getString("id"));
			        }
					listItem.add(map);
				}else {
		        	if (i==0) {
			            first_id = Integer.valueOf(jObject.getString("id"));
			        }
		        	// Inserting at index i keeps the batch in order at the top: [A,B] plus the new
		        	// [X,Y] gives [X,Y,A,B].
		        	listItem.add(i, map);
				}
	        }
	        // Only append loads change load-more; a refresh leaves it as it was.
	        if(optype == 2 && jArray.length() < number) mListView.setPullLoadEnable(false);
	        else if(optype == 2) mListView.setPullLoadEnable(true);
	        listItemAdapter.notifyDataSetChanged();
        }catch(Exception e){
            Log.e("log_tag", "Error parsing data "+e.toString());
        }
    }
	
	class PjListHandler extends Handler {
			public void handleMessage(Message msg) {
				try {
					JSONObject json = new JSONObject();
					HttpParams httpParameters = new BasicHttpParams();
				    HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
				    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
				    HttpClient httpclient = new DefaultHttpClient(httpParameters);
				    
				    Integer sendid;
				    // A refresh asks relative to the top row and a load-more relative to the
				    // bottom row.
				    if (optype == 1) {
				    	sendid = first_id;
					} else {
						sendid = last_id;
					}
				    // All parameters travel in the query string; the body below is just the empty
				    // JSON object "{}".
				    String url = "http://hospital.example/App/Android/Php/wypj_list.php?hos_id="+hos_id+"&doc_id="+doc_id+"&optype="+optype+"&limitnum="+number+"&sendid="+sendid;
		        	httppost = new HttpPost(url);
					try {
				        httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
				        httppost.setHeader("json", json.toString());
				        HttpResponse response = httpclient.execute(httppost);
				        HttpEntity entity = response.getEntity();
			            if (entity != null) {
			            	InputStream instream = entity.getContent();
			            	String result = RestClient.convertStreamToString(instream);
			            	// A body of "error" means no rows. The no-result view appears only if
			            	// nothing has been loaded yet, so an empty load-more keeps the
			            	// existing list visible.
			            	result = result.replace("\n", "");
			            	//判断是否有评价数据
			            	if (result.equals("error")) {
			            		if (first_id == 0) {
			            			findViewById(R.id.no_result).setVisibility(View.VISIBLE);
			    				}
								findViewById(android.R.id.empty).setVisibility(View.GONE);
			        		}else {
			        			findViewById(R.id.no_result).setVisibility(View.GONE);
			        			ResponseHandler<String> responseHandler = new BasicResponseHandler();
								// The same POST is executed again. The list is parsed from this
								// second response, which must be an object with a "posts" array.
								String response2 = httpclient.execute(httppost, responseHandler);
								JSONObject json1 = new JSONObject(response2);
								JSONArray jArray1 = json1.getJSONArray("posts");
					            getCpList(jArray1);
								findViewById(android.R.id.empty).setVisibility(View.GONE);
							}
			            }  
					} catch (ClientProtocolException e) {
						// Protocol errors are only logged, so the loading view stays as it was.
						e.printStackTrace();
					} catch (IOException e) {
						//显示连接失败
						findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
						// On an I/O failure the empty view changes from the spinner and loading
						// text to the connection message.
						findViewById(R.id.emptyProgress).setVisibility(View.GONE);
						findViewById(R.id.loadingText).setVisibility(View.GONE);
						findViewById(R.id.connText).setVisibility(View.VISIBLE);
					}
				} catch (Throwable t) {
					// JSON and other failures are only printed, and the list is left unchanged.
					t.printStackTrace();
				}
			}

			/**
			 * Removing pending messages first means refresh and load-more requests issued close
			 * together collapse into one fetch, using whichever optype is current when it runs.
			 */
			public void sleep(long delayMillis) {
				this.removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMillis);
			}
		};
}
