/*
 * Shows a paged list of user consultation notes with their replies: pull-down fetches newer notes
 * and pull-up fetches older ones. onCreate checks a network flag. When offline it shows only the
 * connection message; otherwise it wires two buttons that open the write screen (or the login
 * screen first), builds the adapter over listItem and schedules the first load. ZxListHandler
 * requests a page chosen by optype and either first_id or last_id, and getCpList adds the rows and
 * moves those ids. optype, first_id, last_id and listItem are shared between the list callbacks
 * and the handler, and returning from any started activity triggers a refresh.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class Wyzx_Activity extends Activity implements XListView.IXListViewListener{
	
	TextView tvTitle; // 页面title文本框
	Bundle bundle = new Bundle();
	SimpleAdapter listItemAdapter;
	Button btn_comment;
	private Button btn_ok;
	HttpPost httppost;
	/**
	 * 1 means fetch rows newer than first_id and insert them at the top; 2 means fetch rows after
	 * last_id and append them. It starts at 2 so the first load sends sendid 0.
	 */
	Integer optype =2;
	ArrayList<HashMap<String, Object>> listItem;
	String zxid,zxtype;
	int TIMEOUT_MILLISEC = 10000;// 10s
	/**
	 * number is the page size sent as limitnum, and getCpList compares it with the page length to
	 * decide whether more pages exist. Ids of 0 mean nothing has been loaded yet.
	 */
	Integer number = 20,first_id=0,last_id=0;
	
	private Handler mHandler;
	private XListView mListView;
	
    Boolean adapter_tag = true;  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bundle = this.getIntent().getExtras();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wyzx_list);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.wyzx_list);
		
			if (!Yygh_App.isConnectNetwork) {
			
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				findViewById(R.id.emptyProgress).setVisibility(View.GONE);
				findViewById(R.id.loadingText).setVisibility(View.GONE);
				findViewById(R.id.connText).setVisibility(View.VISIBLE);				
			
			} else {
				// This button and btn_ok run identical logic: go to the write screen if logged in,
				// else to login with gotoActivity 1.
				btn_comment= (Button) findViewById(R.id.btn_comment);
				btn_comment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Login_Activity.isLogin){
							Bundle bundle = new Bundle();
							Intent i = new Intent(Wyzx_Activity.this, Wyzx_Write_Activity.class);
							i.putExtras(bundle); // 记得把捆绑好的“捆包” 放 到i 这个“意图”里面哦，打包完成
							// onActivityResult ignores the request and result codes, so returning
							// from either screen refreshes the list.
							startActivityForResult(i, 1);
						}else{
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1);
							Intent intent = new Intent(Wyzx_Activity.this, Login_Activity.class);
							intent.putExtras(bundle);
							startActivityForResult(intent,1);			
						}
					}
				});
				
				btn_ok= (Button) findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Login_Activity.isLogin){
							Bundle bundle = new Bundle();
							Intent i = new Intent(Wyzx_Activity.this, Wyzx_Write_Activity.class);
							i.putExtras(bundle); // 记得把捆绑好的“捆包” 放 到i 这个“意图”里面哦，打包完成
							startActivityForResult(i, 1);
						}else{
							Bundle bundle = new Bundle();
							bundle.putInt("gotoActivity", 1);
							Intent intent = new Intent(Wyzx_Activity.this, Login_Activity.class);
							intent.putExtras(bundle);
							startActivityForResult(intent,1);			
						}
					}
				});
				
							
				
				
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				listItem = new ArrayList<HashMap<String, Object>>();
				// The first load is queued before mListView and the adapter are assigned. This
				// works because the message is delivered on this same thread only after onCreate
				// has finished assigning them.
				mZxListHandler.sleep(500);

				mListView = (XListView)findViewById(R.id.xListView);
		        listItemAdapter = new SimpleAdapter(this,listItem,//数据源 
		                R.layout.wyzx_list_text,//ListItem的XML实现
		                new String[] {"membernote_user_name", "membernote_note_req","membernote_note_res","membernote_req_date"},
		                new int[] {R.id.membernote_user_name,R.id.membernote_note_req,R.id.membernote_note_res,R.id.membernote_req_date}
		            );
		        mListView.setAdapter(listItemAdapter);

		        mListView.setPullRefreshEnable(true);
		        mListView.setXListViewListener(this);
		        mHandler = new Handler();
			
			}
		
	}
    
	@Override
	public void onRefresh() {
    	//下拉刷新回调函数
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
    			// The fetch is only queued, so onLoad stops the spinner and stamps the time before
    			// the new rows arrive.
    			optype=1;
    			mZxListHandler.sleep(1);
            	onLoad();
            }
        }, 1000);
    }

	@Override
	public void onLoadMore() {
		//上拉加载更多回调函数
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
			// This sets optype 2 so the handler sends last_id and getCpList appends the page.
			optype=2;
			mZxListHandler.sleep(1);

            	// 数据刷新完成，调用此函数停止刷新
            	mListView.stopRefresh();
            	mListView.stopLoadMore();
            }
        }, 1000);
	}
	
	private void onLoad() {
		// 数据刷新完成，调用此函数停止刷新
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// 修改刷新时间
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = dateFormat.format(new Date());
		mListView.setRefreshTime(date);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//从其他页面返回后刷新列表
		super.onActivityResult(requestCode, resultCode, data);
		onRefresh();
    }
	private ZxListHandler mZxListHandler = new ZxListHandler();
	class ZxListHandler extends Handler {  
		 @Override  
		 public void handleMessage(Message msg) {  
		  try {   
			   JSONObject json = new JSONObject();  
			   //定义HttpParams对象
			   HttpParams httpParams = new BasicHttpParams();
			   //设置连接超时时间
			   HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
			   //设置请求超时时间
			   HttpConnectionParams.setSoTimeout(httpParams,TIMEOUT_MILLISEC);
				   HttpClient httpclient = new DefaultHttpClient(httpParams);
				   int sendid;
				   // For example, if the first page holds note ids 120 down to 101, then first_id
				   // is 120 and last_id is 101. A refresh sends 120 and load-more sends 101.
				   if(optype.intValue()==1){
					   sendid=first_id;
				   }else{
					   sendid=last_id;
				   }
				   // Paging is passed only in the query string; the JSON body is an empty object.
				   String my_url = "http://www.hospital-booking.example/App/Android/Php/wyzx_list.php?optype=" + optype  + "&limitnum="+number+"&sendid="+sendid;  
				   httppost = new HttpPost(my_url);  
				   try {  
					    httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));  
					    httppost.setHeader("json", json.toString());  
					    HttpResponse response = httpclient.execute(httppost);  
					    HttpEntity entity = response.getEntity();  
					    if (entity != null) {  
					    	InputStream instream = entity.getContent();  
					    	String result= RestClient.convertStreamToString(instream).replace("\n", ""); 
					    	
					    	// A reply of "error" means no rows. no_result is shown only if nothing
					    	// has ever loaded (first_id 0), so an empty refresh or final page
					    	// keeps the existing rows.
					    	if(result.equals("error")){
					    		if(first_id==0)findViewById(R.id.no_result).setVisibility(View.VISIBLE);
					    		findViewById(android.R.id.empty).setVisibility(View.GONE);
					    	}else{
					    		findViewById(R.id.no_result).setVisibility(View.GONE);
					    		
					    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
					    		// The body that gets parsed comes from a second execution of the
					    		// same post, not from the result read above. It must be an object
					    		// holding a "posts" array.
					    		String responseBody = httpclient.execute(httppost, responseHandler);  
					    		JSONObject json1 = new JSONObject(responseBody);  
					    		JSONArray jArray1= json1.getJSONArray("posts");
		 					   	getCpList(jArray1);
		 					   	findViewById(android.R.id.empty).setVisibility(View.GONE);
					    	}
					    	
					   }  
				  } catch (ClientProtocolException e) {  
				   e.printStackTrace();  
				  } catch (IOException e) { 
					   // IOException, which includes timeouts, switches the empty view to the
					   // connection message.
					   findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
					   findViewById(R.id.emptyProgress).setVisibility(View.GONE);
					   findViewById(R.id.loadingText).setVisibility(View.GONE);
					   findViewById(R.id.connText).setVisibility(View.VISIBLE);				
				  }   
			  }  
		  
		  catch (Throwable t) {  
		   // Any other failure, such as malformed JSON, is only printed, and the list stays as it
		   // was.
		   t.printStackTrace();  
		  }  
		 }  
		   
		 public void sleep(long delayMillis) {  
		  this.removeMessages(0);  
		  sendMessageDelayed(obtainMessage(0), delayMillis);  
		 }  
	}  
	
	 public void getCpList(JSONArray jArray){  
		    try {
		   	 for (int i = 0; i < jArray.length(); i++) {
			    HashMap<String, Object> map = new HashMap<String, Object>();
		   		JSONObject json_data = jArray.getJSONObject(i);
		   		// Each array element holds a "post" value that is itself JSON text, so it is
		   		// parsed a second time.
		   		json_data = new JSONObject(json_data.getString("post"));
		   		//user_name  
		   		String user_name = json_data.getString("user_name");
		   		Integer user_name_len = user_name.length();
		   		// The last character of the name is replaced by an asterisk, so "abcd" becomes
		   		// "abc*". An empty name makes substring throw, which ends the loop and skips
		   		// notifyDataSetChanged, but rows already added stay in listItem.
		   		user_name = user_name.substring(0,user_name_len-1);
		   		user_name = user_name + "*";
		   		map.put("membernote_user_name", user_name);  
		   		map.put("membernote_req_date", "( "+json_data.getString("req_date")+" )");  
		   		map.put("membernote_note_req", json_data.getString("note_req"));
		   		String note_res;
		   		// An empty reply, or the text "null" that getString yields for a JSON null, shows
		   		// a pending placeholder instead.
		   		if(json_data.getString("note_res").equals("") || json_data.getString("note_res").equals(null)|| json_data.getString("note_res").equals("null")){
		   			note_res = "正在回复中....";
		   		}else{
		   			note_res = json_data.getString("note_res");
		   		}
		   		map.put("membernote_note_res", "客服回复："+note_res);  
		   		
		   		if(optype==2){
		   			// When appending, first_id is set only from the very first row ever loaded,
		   			// and last_id is set from the last row of each page.
		   			if(first_id==0 && i==0){
		   				first_id = Integer.valueOf(json_data.getString("note_id"));
		   			}
		   			if(i == jArray.length()-1){
		   				last_id = Integer.valueOf(json_data.getString("note_id"));
		   			}			
		   			listItem.add(map);
		   		}else{
		   			// A refresh inserts rows at positions 0, 1, 2…, keeping the page's order above
		   			// the existing rows, and first_id moves to the page's first row.
		   			if(i == 0){
		   				first_id = Integer.valueOf(json_data.getString("note_id"));
		   			}
		   			listItem.add(i,map);
		   		}
		   			
			  }
		   	
		    // A short page, such as 12 rows against 20, disables pull-up; a full page re-enables
		    // it. Refreshes leave the setting unchanged.
		    if(optype==2 && jArray.length() < number){
		    	mListView.setPullLoadEnable(false);
	   		   }else if(optype==2){
	   			  mListView.setPullLoadEnable(true);
	   		   }
		    listItemAdapter.notifyDataSetChanged();
		    }catch (Exception e) {  
		     Log.e("log_tag", "Error parsing data "+e.toString());  
		  }  
	 }  

	
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
	                   // The first press shows a toast and records the time, and a second press
	                   // within 2000 ms exits the process. Presses at 0 ms and 1500 ms exit;
	                   // presses at 0 ms and 2500 ms only show the toast again.
	                   if((System.currentTimeMillis()-exitTime) > 2000  ){ 
	                                   Toast.makeText(getApplicationContext(), "再按一次退出预约挂号", Toast.LENGTH_SHORT).show();
	                                   exitTime = System.currentTimeMillis();
	           } else {
	               finish();
	               System.exit(0);
	           }
	           return true;
	       }
	       return super.onKeyDown(keyCode, event);
	   }
	
}
