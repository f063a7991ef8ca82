/*
 * Lists the bookable time slots for one doctor. The hospital, department and doctor ids and the
 * display names arrive in the intent extras, and a delayed handler message posts the ids as URL
 * parameters. The JSON reply fills the list, one row per slot, with the date, weekday and time and
 * a status icon. A tap sends a user who is not logged in to Login_Activity, shows a toast when the
 * slot's status is not 0, and otherwise opens Yyqr_Activity with the carried extras and the slot's
 * details.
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

public class Pb_Week_Ss_Activity extends ListActivity {

	int TIMEOUT_MILLISEC=10000;
	/**
	 * Copied from the intent extras and passed on unchanged to the confirm page; ordertype also
	 * decides how slot times are labelled.
	 */
	String hos_id,ordertype,pbsjtype,cardflag,dept_id,doc_id;
	String hos_name,dept_name,doc_name;
	/**
	 * Icon resource for the row being built. It is kept as a field, so a status other than 0, 1 or
	 * 9 reuses the previous row's icon.
	 */
	int pic_status;
	TextView tvTitle;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// getExtras is used without a null check, so this page has to be started with extras.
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
    	tvTitle.setText(R.string.sel_sj);
    	
    	//返回事件监听
    	Button btnReturn =(Button) this.findViewById(R.id.topbar_btnReturn);
    	btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Pb_Week_Ss_Activity.this.finish();
			}
        });

    	findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    	// mSsListHandler is a field initialised with the object, so it exists before onCreate runs
    	// even though it is declared further down.
    	mSsListHandler.sleep(500);//设置延时确保进度条显示
	}
    
	//写一个方法转换 返回的JSONArray
   	public void getSsList(JSONArray jArray){

        try{
        	ListView list = (ListView) findViewById(android.R.id.list);
        	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();  

            // Counts morning slots seen so far, so afternoon slots are numbered from 1 within
            // their own half. With times 08:00, 09:00 and 14:00 the rows read morning 1, morning 2
            // and afternoon 3 - 2 + 1 = 1. Morning rows use i + 1, which counts correctly while
            // the morning slots come first in the array.
            int swhy = 0;
		    for (int i = 0; i < jArray.length(); i++) {

		    	HashMap<String, Object> map = new HashMap<String, Object>(); 
		    	JSONObject jObject = new JSONObject(jArray.getJSONObject(i).getString("post"));
		    	
		    	//判断排班时间是 按时间还是按时间段预约
		    	if (ordertype.equals("1")){
			    	// Type 1 shows the exact time with a minute suffix and sets show_time to 1
			    	// instead of a half-day label.
			    	map.put("show_order_time", jObject.getString("order_time") + "分");
			    	map.put("show_time", "1");
		    	}
		    	else{
		    	    // Times are parsed as HH:mm; an order_time that cannot be parsed throws, and
		    	    // the outer catch then drops the whole list.
		    	    DateFormat df = new SimpleDateFormat("HH:mm"); 
		    	    Date d1 = df.parse(jObject.getString("order_time"));
		    	    //定义分界时间
		    	    Date d2 = df.parse("12:30");
		    	    // Only times strictly before 12:30 count as morning, so a slot at exactly
		    	    // 12:30 is labelled afternoon.
		    	    if(d2.getTime()-d1.getTime()>0){
		    	    	map.put("show_order_time", "上午预约号源 " + String.valueOf(i+1));
		    	        swhy += 1;
		    	    	map.put("show_time", "上午");
		    	    }else{
		    	    	map.put("show_order_time", "下午预约号源 " + String.valueOf(i-swhy+1));
		    	    	map.put("show_time", "下午");
		    	    }
		    	}

		    	// The visible row text joins order_date, the weekday name in brackets and
		    	// order_time. Only this text and the icon are bound to views; the other keys are
		    	// read by the click handler.
		    	map.put("show_row", jObject.getString("order_date") + " 【" + jObject.getString("weekname") + "】 " + jObject.getString("order_time"));
		    	map.put("scode", jObject.getString("scode"));
		    	map.put("order_date", jObject.getString("order_date"));
		    	map.put("order_time", jObject.getString("order_time"));
		    	map.put("is_expert", jObject.getString("is_expert"));
		        map.put("status", jObject.getString("status"));
		        if (jObject.getString("status").equals("0"))
		        	pic_status = R.drawable.kyy;
		        else if (jObject.getString("status").equals("1"))
		        	pic_status = R.drawable.yyy;
		        else if (jObject.getString("status").equals("9"))
		        	pic_status = R.drawable.tz;
		        // The Bitmap goes into the map and is drawn by the ViewBinder below, because
		        // SimpleAdapter's default ImageView binding handles only resource ids and URI
		        // text.
		        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), pic_status);
		        map.put("iv_status", bitmap);
		        map.put("doc_regfee", jObject.getString("doc_regfee"));

		        listItem.add(map);  
		    }
	        
	        SimpleAdapter listItemAdapter = new SimpleAdapter(Pb_Week_Ss_Activity.this,listItem,R.layout.pb_date_list_text,
	        		new String[]{"show_row","iv_status"},
	        		new int[]{R.id.tv_order_time,R.id.iv_status});  
	        list.setAdapter(listItemAdapter);
	        //绑定图片使用
	        listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() 
	        {  
	                // Returning true claims the view for Bitmap data; returning false hands the
	                // text view back to the adapter's default binding.
	                public boolean setViewValue(View view, Object data,String textRepresentation) 
	                {
	                    if(view instanceof ImageView  &&  data instanceof Bitmap)  
	                    {  
	                        ((ImageView) view).setImageBitmap((Bitmap)data);
	                        return true;
	                    }
	                    return false;  
	                }
	        }); 

	        //绑定监听   
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int location, long id) {

					//如果没有登入系统 跳到用户登入页面，如果已经登入，就进入预约流程
					if (Login_Activity.isLogin){
						// The row map is declared with Object values, but every key read below
						// holds a String, so reading them as String values holds at runtime.
						@SuppressWarnings("unchecked")
						HashMap<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(location);

			            // Carries forward everything the confirm page needs: the ids and names
			            // from this page's extras, plus the slot's date, time, labels, fee and
			            // scode.
			            Bundle bundle1=new Bundle();
			            bundle1.putString("hos_id", hos_id);
			            bundle1.putString("ordertype", ordertype);
			            bundle1.putString("pbsjtype", pbsjtype);
			            bundle1.putString("cardflag", cardflag);
			            bundle1.putString("dept_id", dept_id);
			            bundle1.putString("doc_id", doc_id);
			            bundle1.putString("is_expert", map.get("is_expert"));
			            bundle1.putString("order_date", map.get("order_date"));
			            bundle1.putString("order_time", map.get("order_time"));
			            bundle1.putString("show_order_time", map.get("show_order_time"));
			            bundle1.putString("show_time", map.get("show_time"));
			            bundle1.putString("hos_name", hos_name);
			            bundle1.putString("dept_name", dept_name);
			            bundle1.putString("doc_name", doc_name);
			            bundle1.putString("doc_regfee", map.get("doc_regfee"));
			            bundle1.putString("scode", map.get("scode"));
			          
			            //当号源状况 不是0的时候，说明该号源不可以预约，请选择另外的号源
			            if (!map.get("status").equals("0")){
			            	Toast.makeText(getApplicationContext(),"该号源不可预约，请尝试其他号源...",Toast.LENGTH_SHORT).show();
			            }
			            else{
							Intent i = new Intent(Pb_Week_Ss_Activity.this, Yyqr_Activity.class);
							i.putExtras(bundle1);
							startActivity(i);
			            }
					}else{
						// Not logged in: Login_Activity is started for a result with request code
						// 1 and a gotoActivity extra of 1.
						Bundle bundle=new Bundle();
		            	bundle.putInt("gotoActivity", 1);
		            	
		            	//调用登入页面
		        		Intent myIntent = new Intent(Pb_Week_Ss_Activity.this, Login_Activity.class);
		        		myIntent.putExtras(bundle);
		        		startActivityForResult(myIntent, 1);
					}
		        }
	        });
			
        }
        catch(Exception e){
            Log.e("log_tag", "Error parsing data "+e.toString());
        }
    }

	/**
	 * String.valueOf turns a null extra into the text null before encoding, and the encoding is
	 * form style, so a space becomes a plus sign.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	//延时加载时间 便于图形展示  
    private SsListHandler mSsListHandler = new SsListHandler();  
    class SsListHandler extends Handler  
    {     
        @Override  
        public void handleMessage(Message msg) {
        	//提交方式： post方法提交数据
        	//返回方式： json字符串
	        try { 
	        	// An empty JSON object goes in both the body and the json header; the ids travel
	        	// only in the query string.
	        	JSONObject json = new JSONObject();
				HttpParams httpParameters = new BasicHttpParams();  
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);  
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC); 
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				//实时号源的ws路径，提交： 1、医院ID 2、科室ID  3、专家ID
				String url = "http://api.clinic-booking.example/App/Yygh/Android/Php/xzsj_ss_list.php?hos_id="+encodeParam(hos_id)+"&dept_id="+encodeParam(dept_id)+"&doc_id="+encodeParam(doc_id);
				HttpPost httppost = new HttpPost(url);
	
			    try {
					httppost.setEntity(new ByteArrayEntity( 
					  json.toString().getBytes("UTF8")));
				    httppost.setHeader("json", json.toString());
				 	
				    HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
			            InputStream instream = entity.getContent();
			            String result= RestClient.convertStreamToString(instream);
			            result = result.replace("\n", "");
				        // A reply containing error anywhere shows the no-result view and leaves
				        // the list unfilled.
				        if (result.indexOf("error") >= 0)
				        	Pb_Week_Ss_Activity.this.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
				        else{
				            Pb_Week_Ss_Activity.this.findViewById(R.id.no_result).setVisibility(View.GONE);
							ResponseHandler<String> responseHandler = new BasicResponseHandler();
							// The same POST is executed a second time here, and this second body
							// is the one parsed for the posts array.
							String responseBody= httpclient.execute(httppost, responseHandler);
			                JSONArray jArray = new JSONObject(responseBody).getJSONArray("posts");
			                //数据填充listview
			                getSsList(jArray);
			            }
				    }
		            // Reached after any handled reply, error or not, to hide the loading view; an
		            // exception thrown before this point leaves it visible.
		            findViewById(android.R.id.empty).setVisibility(View.GONE);
		            
				} catch (ClientProtocolException e) {
					// Caught ahead of IOException, its superclass; it is only printed, so the
					// loading view stays up.
					e.printStackTrace();
				} catch (IOException e) {
				    // On a connection or read failure, the spinner and loading text give way to
				    // the connection message.
				    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                    findViewById(R.id.emptyProgress).setVisibility(View.GONE);
                    findViewById(R.id.loadingText).setVisibility(View.GONE);
                    findViewById(R.id.connText).setVisibility(View.VISIBLE);
				}
			} catch (Throwable t) {
	        	// JSON and any other failures end here and leave the views as they were.
	        	t.printStackTrace();
	        }
        }  

        /**
         * Removing message 0 first keeps at most one pending load, even if this is called again
         * within the delay.
         */
        public void sleep(long delayMillis) {  
             this.removeMessages(0);  
             sendMessageDelayed(obtainMessage(0), delayMillis);  
        }  
    };
}
