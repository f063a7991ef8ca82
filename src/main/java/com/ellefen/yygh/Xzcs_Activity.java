/*
 * Shows a list of cities fetched from a server and returns the chosen city's id and name to the
 * caller through setResult with code 1. onCreate shows the loading view and schedules
 * CsListHandler for 500 ms later. The handler posts an empty JSON object and checks the reply for
 * "error". If the word is absent, it sends the same POST again through BasicResponseHandler, reads
 * the "posts" array and hands it to getCsList, which builds the adapter rows and the click
 * listener. The back button returns empty strings with the same result code.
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

public class Xzcs_Activity extends ListActivity {
    
    TextView tvTitle;
    int TIMEOUT_MILLISEC = 10000;
    /**
     * Created along with the activity, so its delayed message is delivered on the looper of the
     * thread that constructed the activity.
     */
    private CsListHandler mCsListHandler = new CsListHandler();
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.item_list);
        
    	/* 获取Title控件的对象*/
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.sel_cs);
		
		Button btnReturn = (Button)findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Cancelling also returns code 1, so an empty city_id and city_name are the only
				// way the caller can tell it apart from a real selection.
				intent.putExtra("city_id", "");
				intent.putExtra("city_name", "");
				setResult(1, intent);
				finish();
			}
		});

        // The empty area holds the loading views (emptyProgress, loadingText, connText) and stays
        // visible until the handler finishes or fails.
        findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        mCsListHandler.sleep(500);
    }
    
    /**
     * Each array element wraps its data in a "post" string that is itself JSON text and is parsed
     * a second time; for example, {"post":"{\"city_id\":\"7\",\"cityname\":\"A\"}"} becomes the
     * row map {city_id=7, cityname=A}.
     */
    public void getCsList (JSONArray jArray) {
    	try {
        ListView list = (ListView) findViewById(android.R.id.list); 
   		ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
   		
   		for(int i=0;i<jArray.length();i++){
   			String post = jArray.getJSONObject(i).getString("post");
   			JSONObject jObject = new JSONObject(post);
   			HashMap<String, String> map = new HashMap<String, String>();
       		map.put("city_id", jObject.getString("city_id"));
       		map.put("cityname", jObject.getString("cityname"));
       		listItem.add(map);
   		}
   		
   		// Only cityname is bound to the item_value view, while city_id travels in the same row map
   		// for the click listener.
   		SimpleAdapter listItemAdapter = new SimpleAdapter(this, 
   																											listItem, 
   																											R.layout.item_list_text, 
   																											new String[] {"cityname"}, 
   																											new int[] {R.id.item_value}
   																										);
   		list.setAdapter(listItemAdapter);
   		list.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int location, long id) {
				ListView listview = (ListView)parent;
				//拿到listview选项的对象
				HashMap<String,String> map = (HashMap<String, String>) listview.getItemAtPosition(location);
				String city_id = map.get("city_id");
				String city_name = map.get("cityname");
				Intent intent = new Intent();
				intent.putExtra("city_id",city_id);
				intent.putExtra("city_name", city_name);
				// Same result code as cancelling, but with the selected id and name filled in.
				setResult(1, intent);
  				finish();
			}
  		});
		} catch(Exception e) {
			// A malformed element stops the whole loop: rows built so far are dropped, no adapter
			// is set, and the error is only logged.
			Log.e("log_tag", "Error parsing data "+e.toString());
		}
    }
    
    class CsListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
		    	// No parameters are sent, so the body and the "json" header both carry "{}".
		    	JSONObject json = new JSONObject();
		    	HttpParams httpParameters = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established.
		        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
		        // Set the default socket timeout (SO_TIMEOUT) 
		        // in milliseconds which is the timeout for waiting for data.
		        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
		        HttpClient httpclient = new DefaultHttpClient(httpParameters);
		        String url = "http://www.hospital-booking.example/App/Booking/Android/Php/xzcs_list.php";
		        HttpPost httppost = new HttpPost(url);
	    		try {
	                    httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
	                    httppost.setHeader("json", json.toString());
	                    // Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					//Process the response
					HttpEntity entity = response.getEntity();
					if (entity != null) {
		                InputStream is = entity.getContent();
		                // convert response to string
		                String result = RestClient.convertStreamToString(is);
		                // remove the change-line
		                result = result.replace("\n", "");
	                    // Any occurrence of "error" anywhere in the reply, even inside a city
	                    // name, shows the no-result view and skips parsing.
	                    if (result.indexOf("error") >= 0) {
	                    	findViewById(R.id.no_result).setVisibility(View.VISIBLE);
	                    } else {
		                    findViewById(R.id.no_result).setVisibility(View.GONE);
		                    // Response Handler
		                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		                    // A second POST with the same request reads the body as a string,
		                    // since the first response's text was used only for the error check;
		                    // BasicResponseHandler throws for status codes of 300 and above.
		                    String response1 = httpclient.execute(httppost, responseHandler);
		                    // JSON Response Read 
		                    JSONObject json1 = new JSONObject(response1);
		                    // array node of cs
		                    JSONArray jArray = json1.getJSONArray("posts");
		                    // call the function to show the find cs list
		                    getCsList(jArray);
	                    }
					}
					// Hides the loading area after any completed exchange, including the "error"
					// and null-entity cases.
					findViewById(android.R.id.empty).setVisibility(View.GONE);
				} catch (ClientProtocolException e) {
					// writing exception to log
					e.printStackTrace();
				} catch (IOException e) {
					// ClientProtocolException is a subclass of IOException and is caught above, so
					// only other I/O failures, such as timeouts, switch the empty area to the
					// connection message.
					findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
					findViewById(R.id.emptyProgress).setVisibility(View.GONE);
					findViewById(R.id.loadingText).setVisibility(View.GONE);
					findViewById(R.id.connText).setVisibility(View.VISIBLE);
				}
			} catch (Throwable t) {
			}
		}
		/**
		 * Removing the pending message 0 before sending means that calling this again restarts the
		 * delay rather than running a second fetch.
		 */
		public void sleep(long delayMillis) { 
			this.removeMessages(0); 
			sendMessageDelayed(obtainMessage(0), delayMillis); 
		}
	}
}
