/*
 * Shows the bookable time slots of one doctor on one date and starts booking a chosen slot.
 * onCreate copies the hospital, department, doctor and date values from the incoming extras into
 * fields, shows the progress view and queues a delayed message. TimeListHandler then posts the
 * query to the server and hands the reply's "posts" array to getTimeList. getTimeList turns each
 * entry into a row with a label and a status icon. Its click listener checks the login state, the
 * slot status and a notice dialog before starting Yyqr_Activity with all values in one Bundle.
 */
package com.ellefen.yygh;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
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

public class Pb_Date_Activity extends ListActivity {

	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds.
	 */
	int TIMEOUT_MILLISEC=10000;
	/**
	 * Filled once in onCreate from the extras and copied unchanged into the Bundle sent onward, so
	 * the next screen receives the same keys.
	 */
	String hos_id,ordertype,pbsjtype,cardflag,dept_id,doc_id,order_date;
	String hos_name,dept_name,doc_name;
	/**
	 * A field, not a local, so a status other than 0, 1 or 9 keeps whatever icon id it last held.
	 */
	int pic_status;
	/**
	 * Replaced each time the notice dialog is built; the confirm callback reads the checkbox of
	 * the latest dialog.
	 */
	CheckBox chkread;
	TextView tvTitle;
	/**
	 * Built on each click and read later by the dialog's confirm button, which is why it lives in
	 * a field instead of a local.
	 */
	Bundle bundle1;
    View Readme;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// getExtras() returns null when the intent has no extras, so this screen must be started
		// with a Bundle such as the one Pb_Week_Activity sends; each missing key leaves its field
		// null.
		Bundle bundle = this.getIntent().getExtras();
		hos_id = bundle.getString("hos_id");
		ordertype = bundle.getString("ordertype");
		pbsjtype = bundle.getString("pbsjtype");
		cardflag = bundle.getString("cardflag");
		dept_id = bundle.getString("dept_id");
		doc_id = bundle.getString("doc_id");
		order_date=bundle.getString("order_date");
		hos_name = bundle.getString("hos_name");
		dept_name = bundle.getString("dept_name");
		doc_name = bundle.getString("doc_name");

    	setContentView(R.layout.item_list);
    	tvTitle = (TextView) this.findViewById(R.id.topbar_tvTitle);
    	tvTitle.setText(R.string.sel_sj);
    	
    	//返回事件监听
    	Button btnReturn =(Button) this.findViewById(R.id.topbar_btnReturn);
    	btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Pb_Date_Activity.this.finish();
			}
        });

    	// The empty view with its progress indicator stays up until the handler has loaded the
    	// list or reported a connection error.
    	findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    	mTimeListHandler.sleep(500);//设置延时确保进度条显示
	}
    
	//写一个方法转换 返回的JSONArray
   	public void getTimeList(JSONArray jArray){

        // Each array element is an object whose "post" field is itself a JSON string, so it is
        // parsed a second time; any parse failure aborts the whole build and is only logged.
        try{
        	//获取listview  
        	ListView list = (ListView) findViewById(android.R.id.list);
        	
        	//各个键值对数据类型不一致，所以这里选择hashmap<String,Object>  
        	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();  

		    //循环获取数组内容 并转换成json格式的数据
            int swhy = 0;
		    // swhy counts the morning rows seen so far, so afternoon rows can be numbered from 1.
		    for (int i = 0; i < jArray.length(); i++) {

		    	HashMap<String, Object> map = new HashMap<String, Object>(); 

		    	JSONObject json_data = jArray.getJSONObject(i);
		    	
		    	String s = json_data.getString("post");
		    	JSONObject jObject = new JSONObject(s);
		    	
		    	//判断排班时间是 按时间还是按时间段预约
		    	if (ordertype.equals("1")){
			    	// With ordertype "1" the label is the server's order_time followed by a
			    	// minutes suffix, and show_time holds the marker "1" instead of a morning or
			    	// afternoon word.
			    	map.put("show_order_time", jObject.getString("order_time") + "分");
			    	map.put("show_time", "1");
		    	}
		    	else{
		    	    //获取时间
		    	    DateFormat df = new SimpleDateFormat("HH:mm"); 
		    	    // order_time must be in HH:mm form, or parse throws and no rows appear; a time
		    	    // earlier than 12:30 counts as morning, while exactly 12:30 or later counts as
		    	    // afternoon.
		    	    Date d1 = df.parse(jObject.getString("order_time"));
		    	    //定义分界时间
		    	    Date d2 = df.parse("12:30");
		    	    //判断
		    	    if(d2.getTime()-d1.getTime()>0){
		    	    	// Morning rows are numbered i+1 and afternoon rows i-swhy+1; for 08:00,
		    	    	// 09:00, 13:00 this gives morning 1, morning 2 and afternoon 2-2+1 = 1.
		    	    	// Numbers start at 1 in each half only while all morning entries come
		    	    	// before the afternoon ones.
		    	    	map.put("show_order_time", "上午预约号源 " + String.valueOf(i+1));
		    	        swhy += 1;
		    	    	map.put("show_time", "上午");
		    	    }else{
		    	    	map.put("show_order_time", "下午预约号源 " + String.valueOf(i-swhy+1));
		    	    	map.put("show_time", "下午");
		    	    }	    	    
		    	}
		
		    	// These raw values ride along in the row map so the click listener can read them
		    	// back by key.
		    	map.put("order_time", jObject.getString("order_time"));
		    	map.put("is_expert", jObject.getString("is_expert"));
		        map.put("status", jObject.getString("status"));
		        // Status "0" is the only value the click listener lets through to booking; 1 and 9
		        // only select a different icon.
		        if (jObject.getString("status").equals("0"))
		        	pic_status = R.drawable.kyy;
		        else if (jObject.getString("status").equals("1"))
		        	pic_status = R.drawable.yyy;
		        else if (jObject.getString("status").equals("9"))
		        	pic_status = R.drawable.tz;
		        // The Bitmap is kept in the row map and shown by the ViewBinder below, since
		        // SimpleAdapter's default binding does not accept a Bitmap.
		        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), pic_status);
		        map.put("iv_status", bitmap);
		        map.put("doc_regfee", jObject.getString("doc_regfee"));

		        listItem.add(map);  

		    }
	        
	        //获取adaper  
	        SimpleAdapter listItemAdapter = new SimpleAdapter(Pb_Date_Activity.this,listItem,R.layout.pb_date_list_text,
	        		new String[]{
			        		//主标题
			        		"show_order_time",
			        		//图片
			        		"iv_status"},
			        		//对应pb_date_list_text的id（在R文件里面）  
			        		new int[]{R.id.tv_order_time,
			        				  R.id.iv_status});  
	        //绑定数据与视图  
	        list.setAdapter(listItemAdapter);
	        //绑定图片使用
	        listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() 
	        {  
	                // Returning true claims the view; returning false leaves the label's TextView
	                // to SimpleAdapter's default text binding.
	                public boolean setViewValue(View view, Object data,String textRepresentation) 
	                {
	                    boolean bSetValue=false;
	                    if(view instanceof ImageView  &&  data instanceof Bitmap)  
	                    {  
	                        ImageView iv = (ImageView) view;
	                        iv.setImageBitmap((Bitmap)data);
	                        bSetValue= true;
	                    }
	                    
	                    return bSetValue;  
	                }
	        }); 

	        //绑定监听   
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				// Booking needs a logged-in user; without one, a click opens Login_Activity
				// instead.
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int location, long id) {

					//如果没有登入系统 跳到用户登入页面，如果已经登入，就进入预约流程
					if (Login_Activity.isLogin){
						//获取监听对象  
						ListView listView = (ListView) parent;
						// The row is the map built above; only its String-valued keys are read
						// here, so the Bitmap under iv_status is never touched.
						@SuppressWarnings("unchecked")
						HashMap<String, String> map = (HashMap<String, String>)listView.getItemAtPosition(location);

			            String ordertime=map.get("order_time");
			            String show_ordertime=map.get("show_order_time");
			            String show_time=map.get("show_time");
			            String doc_regfee = map.get("doc_regfee");
			            String is_expert = map.get("is_expert");
						
			            //Bundle保存值
			            bundle1=new Bundle();
			            // Every value the confirmation screen needs is gathered before the status
			            // check, so bundle1 is ready when the dialog's confirm button runs.
			            bundle1.putString("hos_id", hos_id);
			            bundle1.putString("ordertype", ordertype);
			            bundle1.putString("pbsjtype", pbsjtype);
			            bundle1.putString("cardflag", cardflag);
			            bundle1.putString("dept_id", dept_id);
			            bundle1.putString("doc_id", doc_id);
			            bundle1.putString("is_expert", is_expert);
			            bundle1.putString("order_date", order_date);
			            bundle1.putString("order_time", ordertime);
			            bundle1.putString("show_order_time", show_ordertime);
			            bundle1.putString("show_time", show_time);
			            bundle1.putString("hos_name", hos_name);
			            bundle1.putString("dept_name", dept_name);
			            bundle1.putString("doc_name", doc_name);
			            bundle1.putString("doc_regfee", doc_regfee);
			          
			            String status = map.get("status");
			            //当号源状况 不是0的时候，说明该号源不可以预约，请选择另外的号源,
			            if (!status.equals("0")){
			            	// Any status other than "0", including 1 and 9, only shows this
			            	// message and books nothing.
			            	Toast.makeText(getApplicationContext(),"该号源不可预约，请尝试其他号源...",Toast.LENGTH_SHORT).show();
			            }
			            else{
			            	
			            	//预约须知
			            	Context mContext=Pb_Date_Activity.this; 	
			            	//为LayoutInflater实例化View做准备
			            	LayoutInflater inflater = (LayoutInflater) 
			            	mContext.getSystemService(LAYOUT_INFLATER_SERVICE); 
			            	//从Xml中加载View的布局
			            	Readme = inflater.inflate(R.layout.yyxz_text, null); 
			            	//从上下文获得AlertDialog的Builder
			            	AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
			            	//设置自定义的View
			            	builder.setView(Readme); 
			            	//设置Dialog的Title
			            	builder.setTitle("预约须知"); 
			            	
			            	//已阅读预约须知的复选框，默认选中
			            	chkread = (CheckBox) Readme.findViewById(R.id.chkread);
			            	// Because the box starts checked, pressing confirm without touching it
			            	// goes straight to Yyqr_Activity.
			            	chkread.setChecked(true);
			            	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            	
			            		public void onClick(DialogInterface dialog, int which) {
			            			// With the box unchecked, confirm only shows a reminder; the
			            			// dialog still closes, as AlertDialog buttons dismiss it.
			            			if (chkread.isChecked()) {
										Intent i = new Intent(Pb_Date_Activity.this, Yyqr_Activity.class);
										i.putExtras(bundle1);
										startActivity(i);
			            			} else {
			            				Toast.makeText(getApplicationContext(),"请仔细阅读预约须知，并确定提交。",Toast.LENGTH_SHORT).show();
			            			}
			            			
			            		}
		            		});
			            	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			            		public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); 
			            		} 
		            		}); 
			            	builder.create().show();
			            }
					}else{
						// Login_Activity receives gotoActivity = 1 in its extras and is started
						// for a result with request code 1.
						Bundle bundle=new Bundle();
		            	bundle.putInt("gotoActivity", 1);
		            	
		            	//调用登入页面
		        		Intent myIntent = new Intent(Pb_Date_Activity.this, Login_Activity.class);
		        		myIntent.putExtras(bundle);
		        		startActivityForResult(myIntent, 1);
					}
		        }
	        });
			
        }
        catch(Exception e){
            // Errors are only logged under "log_tag" and are not shown to the user, so a bad reply
            // leaves the list without rows.
            Log.e("log_tag", "Error parsing data "+e.toString());
        }
    
        return;
    }
	

	/**
	 * String.valueOf turns a null id into the text "null" before encoding, so a missing extra is
	 * sent as that word instead of throwing.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	//延时加载时间 便于图形展示  
    private TimeListHandler mTimeListHandler = new TimeListHandler();  
    /**
     * Created as a field initializer while the activity is built on the main thread, so
     * handleMessage, including its HTTP calls, runs on the UI thread.
     */
    class TimeListHandler extends Handler  
    {     
        @Override  
        public void handleMessage(Message msg) {
        	JSONObject jObject;
        	//提交方式： post方法提交数据
        	//返回方式： json字符串
	        try { 
	        	JSONObject json = new JSONObject();
				
				// Both timeouts use TIMEOUT_MILLISEC, so an unreachable server fails with an
				// IOException after about 10 seconds at the connect or read stage.
				HttpParams httpParameters = new BasicHttpParams();  
				// Set the timeout in milliseconds until a connection is established.  
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);  
				// Set the default socket timeout (SO_TIMEOUT)   
				// in milliseconds which is the timeout for waiting for data.  
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC); 
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				//时间的ws路径，提交： 1、医院ID 2、科室ID  3、专家ID 4、预约日期
				String url = "http://api.clinic-booking.example/App/Yygh/Android/Php/xzsj_list.php?hos_id="+encodeParam(hos_id)+"&dept_id="+encodeParam(dept_id)+"&doc_id="+encodeParam(doc_id)+"&order_date="+encodeParam(order_date);
				// All four values travel in the query string; the POST body only carries an empty
				// JSON object.
				HttpPost httppost = new HttpPost(url);
	
			    try {
					// The body and the "json" header both carry the string form of the empty
					// object, "{}".
					httppost.setEntity(new ByteArrayEntity( 
					  json.toString().getBytes("UTF8")));
					
				    httppost.setHeader("json", json.toString());
				 	
				    HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
			            InputStream instream = entity.getContent();
			            // The first response is read in full only to search it for "error";
			            // newlines are stripped first.
			            String result= RestClient.convertStreamToString(instream);
			            result = result.replace("\n", "");
				        // Any occurrence of "error" anywhere in the text shows the no-result view
				        // and leaves the list unfilled.
				        if (result.indexOf("error") >= 0)
				        	Pb_Date_Activity.this.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
				        else{
				            Pb_Date_Activity.this.findViewById(R.id.no_result).setVisibility(View.GONE);
	    				    // Create a JSON object that hold the information from the server
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// The rows come from a second execution of the same POST;
							// BasicResponseHandler returns its body as a string and throws for a
							// status of 300 or above, which lands in the ClientProtocolException
							// catch.
							String responseBody= httpclient.execute(httppost, responseHandler);

					        jObject = new JSONObject(responseBody);
	
			                // The reply must be an object with a "posts" array; otherwise a JSON
			                // exception reaches the outer Throwable catch.
			                JSONArray jArray = jObject.getJSONArray("posts");
			                
			                //数据填充listview
			                getTimeList(jArray);
			                
			                }
					    }
			               
			            // Reached whenever the request returned without an exception, even with no
			            // entity, so the progress view is hidden in every such case.
			            findViewById(android.R.id.empty).setVisibility(View.GONE);
			            
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
					    // On a network failure the empty view stays up but swaps its spinner and
					    // loading text for the connection message.
					    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
	                    findViewById(R.id.emptyProgress).setVisibility(View.GONE);
	                    findViewById(R.id.loadingText).setVisibility(View.GONE);
	                    findViewById(R.id.connText).setVisibility(View.VISIBLE);
					}
				    
			} catch (Throwable t) {
	        	t.printStackTrace();
	        }
        }  
        
        
        
        /**
         * Dropping any pending message first keeps at most one load queued; a repeated call
         * restarts the wait.
         */
        public void sleep(long delayMillis) {  
             this.removeMessages(0);  
             sendMessageDelayed(obtainMessage(0), delayMillis);  
        }  
    };
}
