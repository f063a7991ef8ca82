/*
 * Lists the dates on which a doctor can be booked and opens the time-slot screen for a chosen
 * date. It follows the same path as the time screen: onCreate stores the extras and queues a
 * delayed message, and WeekListHandler posts the hospital, department and doctor ids to the
 * server. getWeekList then fills the list from the reply's "posts" array and wires row clicks. A
 * click on a date with slots left starts Pb_Date_Activity, passing the date as order_date together
 * with every value received here.
 */
package com.ellefen.yygh;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class Pb_Week_Activity extends ListActivity {

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	int TIMEOUT_MILLISEC=10000;
	/**
	 * Read once from the extras and forwarded unchanged to Pb_Date_Activity under the same keys.
	 */
	String hos_id,ordertype,pbsjtype,cardflag,dept_id,doc_id;
	String hos_name,dept_name,doc_name;
	/**
	 * A field reused across rows; each row here sets it on both branches, so no value carries
	 * over.
	 */
	int pic_status;
	TextView tvTitle;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The starting intent must carry extras, since getExtras() returns null otherwise and the
		// next line would throw.
		Bundle bundle = this.getIntent().getExtras();
		hos_id = bundle.getString("hos_id");
		ordertype = bundle.getString("ordertype");
		pbsjtype = bundle.getString("pbsjtype");
		cardflag = bundle.getString("cardflag");
		dept_id = bundle.getString("dept_id");
		doc_id = bundle.getString("doc_id");
		hos_name = bundle.getString("hos_name");
		dept_name = bundle.getString("dept_name");
		doc_name = bundle.getString("doc_name");
		
    	setContentView(R.layout.item_list);
    	tvTitle = (TextView) this.findViewById(R.id.topbar_tvTitle);
    	tvTitle.setText(R.string.sel_rq);
    	
    	//返回事件监听
    	Button btnReturn =(Button) this.findViewById(R.id.topbar_btnReturn);
    	btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Pb_Week_Activity.this.finish();
			}
        });

    	// The empty view and its progress stay up until the handler fills the list or reports a
    	// network error.
    	findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    	mWeekListHandler.sleep(500);//设置延时确保进度条显示
	}
    
	//写一个方法转换 返回的JSONArray
   	public void getWeekList(JSONArray jArray){
        // Each element's "post" field holds a JSON string that is parsed again; a failure anywhere
        // stops building the list and is only logged.
        try{
        	//获取listview  
        	ListView list = (ListView) findViewById(android.R.id.list);
        	
        	//各个键值对数据类型不一致，所以这里选择hashmap<String,Object>  
        	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();  

		    //循环获取数组内容 并转换成json格式的数据
		    for (int i = 0; i < jArray.length(); i++) {

		    	HashMap<String, Object> map = new HashMap<String, Object>(); 

		    	JSONObject json_data = jArray.getJSONObject(i);
		    	
		    	String s = json_data.getString("post");
		    	JSONObject jObject = new JSONObject(s);
		    	
			    map.put("date", jObject.getString("date"));
			    // The week name is wrapped in full-width brackets, so a weekname of X shows as
			    // 【X】.
			    map.put("weekname", "【" + jObject.getString("weekname") + "】");

		        //号源数为0或jjrflag为1时显示无号图标，否则显示有号图标
		        if (jObject.getString("statusnum").equals("0") || jObject.getString("jjrflag").equals("1"))
		        	pic_status = R.drawable.why;
		        else
		        	pic_status = R.drawable.yhy;
			    // The no-slot icon is shown when statusnum is "0" or jjrflag is "1", otherwise the
			    // slot-available icon; the ViewBinder below puts the Bitmap on screen.
			    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), pic_status);        
			    map.put("iv_status", bitmap);
		        // The click listener decides on yynum alone, so a jjrflag of "1" changes only the
		        // icon, not whether the date can be opened.
		        map.put("yynum", jObject.getString("statusnum"));
	 	        
	 	        listItem.add(map);  
		    }
	        
	        //获取adaper  
	        SimpleAdapter listItemAdapter = new SimpleAdapter(Pb_Week_Activity.this,listItem,R.layout.pb_week_list_text,
	        		new String[]{
			        		//主标题
			        		"date","weekname",
			        		//图片
			        		"iv_status"},
			        		//对应pb_week_list_text的id（在R文件里面）  
			        		new int[]{R.id.tv_date,R.id.tv_weekname,
			        				  R.id.iv_status});  
	        //绑定数据与视图  
	        list.setAdapter(listItemAdapter);
	        //绑定图片
	        listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() 
	        {  
	                // Only an ImageView given a Bitmap is handled here; returning false leaves the
	                // date and week name to SimpleAdapter's text binding.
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

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int location, long id) {
					//获取监听对象  
					ListView listView = (ListView) parent;
					// Only String values are read from the row map, so the Bitmap under iv_status
					// is not accessed.
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>)listView.getItemAtPosition(location);
		            String vDate = map.get("date");

		            // The same date is sent as both "date" and "order_date"; Pb_Date_Activity
		            // reads order_date for its query.
		            Bundle bundle1=new Bundle();
		            bundle1.putString("date", vDate);
		            bundle1.putString("hos_id", hos_id);
		            bundle1.putString("ordertype", ordertype);
		            bundle1.putString("pbsjtype", pbsjtype);
		            bundle1.putString("cardflag", cardflag);
		            bundle1.putString("dept_id", dept_id);
		            bundle1.putString("doc_id", doc_id);
		            String order_date=map.get("date");
		            bundle1.putString("order_date", order_date);
		            bundle1.putString("hos_name", hos_name);
		            bundle1.putString("dept_name", dept_name);
		            bundle1.putString("doc_name", doc_name);
		          
		            String yys = map.get("yynum");
		            //当可预约号源数为0的时候，说明该日期不可以预约，请选择另外的日期
		            if (yys.equals("0")){
		            	// A slot count of "0" only shows a toast naming the date and stays on this
		            	// screen.
		            	Toast.makeText(getApplicationContext(),vDate + "日已无可预约的号源...",Toast.LENGTH_SHORT).show();
		            }
		            else{
		            	//调用
		        		Intent myIntent = new Intent(Pb_Week_Activity.this, Pb_Date_Activity.class);
		        		myIntent.putExtras(bundle1);//Bundle对象不能为null
		        		startActivity(myIntent);
		            }

		        }
	        });
			
        }
        catch(Exception e){
            // Only logged under "log_tag", so a malformed reply leaves the list without rows.
            Log.e("log_tag", "Error parsing data "+e.toString());
        }
    
        
        return;
    }
	
	/**
	 * String.valueOf turns a null id into the text "null" before it is URL-encoded.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	//延时加载时间 便于图形展示  
    private WeekListHandler mWeekListHandler = new WeekListHandler();  
    /**
     * Created along with the activity on the main thread, so its message and the HTTP calls in
     * handleMessage run on the UI thread.
     */
    class WeekListHandler extends Handler  
    {     
        @Override  
        public void handleMessage(Message msg) {
        	JSONObject jObject;
        	//提交方式： post方法提交数据
        	//返回方式： json字符串
	        try { 
	        	JSONObject json = new JSONObject();
				
				HttpParams httpParameters = new BasicHttpParams();  
				// Set the timeout in milliseconds until a connection is established.  
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);  
				// Set the default socket timeout (SO_TIMEOUT)   
				// in milliseconds which is the timeout for waiting for data.  
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC); 
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				//预约日期查询的ws路径，日期提交： 1、医院ID 2、科室ID  3、专家ID
				String url = "http://api.clinic-booking.example/App/Yygh/Android/Php/xzrq_list.php?hos_id="+encodeParam(hos_id)+"&dept_id="+encodeParam(dept_id)+"&doc_id="+encodeParam(doc_id);
				// Only the three ids are sent, in the query string; unlike the time screen, no
				// date is included.
				HttpPost httppost = new HttpPost(url);
	
			    try {
					httppost.setEntity(new ByteArrayEntity( 
					  json.toString().getBytes("UTF8")));
					
				    httppost.setHeader("json", json.toString());
				 	
				    HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
			            InputStream instream = entity.getContent();
			            // The first response is scanned for "error" after its newlines are
			            // removed; any match shows the no-result view.
			            String result= RestClient.convertStreamToString(instream);
			            result = result.replace("\n", "");
				        if (result.indexOf("error") >= 0)
				        	Pb_Week_Activity.this.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
				        else{
				            Pb_Week_Activity.this.findViewById(R.id.no_result).setVisibility(View.GONE);
	    				    // Create a JSON object that hold the information from the server
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// Rows come from a second run of the same POST; BasicResponseHandler
							// throws for a status of 300 or above, which lands in the
							// ClientProtocolException catch.
							String responseBody= httpclient.execute(httppost, responseHandler);

					        jObject = new JSONObject(responseBody);
	
			                // A missing or non-array "posts" throws a JSON exception that reaches
			                // the outer Throwable catch.
			                JSONArray jArray = jObject.getJSONArray("posts");
			                
			                //数据填充listview
			                getWeekList(jArray);
			                
			                }
					    }
			               
			            // Reached after any request that returned without an exception, so the
			            // progress view is hidden even when the entity was null.
			            findViewById(android.R.id.empty).setVisibility(View.GONE);
			            
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
					    // A network failure keeps the empty view up but swaps the spinner and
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
        
        
        
        public void sleep(long delayMillis) {  
             // Removing pending messages first keeps at most one load queued; a second call
             // restarts the 500 ms wait.
             this.removeMessages(0);  
             sendMessageDelayed(obtainMessage(0), delayMillis);  
        }  
    };
}
