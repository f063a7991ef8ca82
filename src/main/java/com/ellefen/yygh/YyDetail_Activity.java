/*
 * Shows one record's details, looked up by the hos_id extra, and links to four related screens.
 * onCreate reads hos_id and wires the return button. When Yygh_App.isConnectNetwork is true, it
 * also queues handler message 0 for 500 ms later and wires four buttons. The handler runs on the
 * main looper once onCreate has returned. It posts hos_id to the server, fills the name, address,
 * introduction and photo views, and stores hos_name and addr_bz for the button listeners to read.
 * The android.R.id.empty view is a loading overlay: it stays up until the handler ends, and an
 * exception turns it into the connection message.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellefen.yygh.Function.GetHttpImage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class YyDetail_Activity extends Activity {
	private ImageView imageView;
	TextView tvTitle;
	String full_img_url;
	String img_url;
    String hos_id,hos_name;
    
    /**
     * Filled by the handler from the reply; stays null if loading fails or the server answers
     * "error".
     */
    String hos_addr;
    String hos_intro;
    String addr_bz;
    int j;
    
    LinearLayout llrecommend;
    
    /**
     * Created as a field, so it binds to the looper of the thread that builds the activity;
     * sleep() must be called before any load happens.
     */
    private YyDetailHandler mYyDetailHandler = new YyDetailHandler();
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The launching intent must carry extras; getExtras() returns null otherwise, and reading
        // hos_id on the next line would throw.
        Bundle bundle=this.getIntent().getExtras();
        hos_id=bundle.getString("hos_id");
        
        setContentView(R.layout.yydetail);
        tvTitle = (TextView)findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.yyjs);
        // Starts empty so that a tap on the map button before or without a successful load shows
        // the no-map toast instead of opening the map.
        addr_bz="";
        Button btnReturn = (Button)findViewById(R.id.topbar_btnReturn);
        btnReturn.setOnClickListener(new Button.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		YyDetail_Activity.this.finish();
        	}
        });
        // Offline path: the overlay switches to the connection text, no request is queued and none
        // of the four buttons gets a listener.
        if(Yygh_App.isConnectNetwork == false){
        	findViewById(android.R.id.empty).setVisibility(View.VISIBLE); 
			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			findViewById(R.id.loadingText).setVisibility(View.GONE);
			findViewById(R.id.connText).setVisibility(View.VISIBLE);
        } else {
        	findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        	// The load runs 500 ms later, after onCreate has returned, so every listener below is
        	// already in place when the fields get filled.
        	mYyDetailHandler.sleep(500);
        	Button btn_bus_routes = (Button)findViewById(R.id.btn_bus_routes);
            btn_bus_routes.setOnClickListener(new Button.OnClickListener(){

     			@Override
     			public void onClick(View arg0) {
     				
     				// An empty string, or the literal text "NULL" or "null" from the server,
     				// counts as no location data.
     				if(addr_bz.equals("")||addr_bz.equals("NULL")||addr_bz.equals("null")){
     					Toast.makeText(YyDetail_Activity.this,
								"暂无地图信息!",
								Toast.LENGTH_LONG).show();
     				}else{
     				Bundle bundle=new Bundle();
     				bundle.putString("addr_bz",addr_bz);
     				Intent i = new Intent(YyDetail_Activity.this,ShowMap_Activity.class);
     	 			i.putExtras(bundle);
     	 			startActivity(i); 	 			
     				}
     			}
             	
             });
            Button btn_dept = (Button)findViewById(R.id.btn_dept);
            btn_dept.setOnClickListener(new Button.OnClickListener(){

     			@Override
     			public void onClick(View arg0) {
     				Bundle bundle=new Bundle();
     				// hos_name is still null here if the handler has not finished or failed.
     				bundle.putString("hos_id",hos_id);
     				bundle.putString("hos_name",hos_name);
     				Intent i = new Intent(YyDetail_Activity.this,Hos_ks_Activity.class);
     	 			i.putExtras(bundle);
     	 			startActivity(i); 
     			}
             	
             });
            Button btn_doc = (Button)findViewById(R.id.btn_doc);
            btn_doc.setOnClickListener(new Button.OnClickListener(){

     			@Override
     			public void onClick(View arg0) {
     				Bundle bundle=new Bundle();
     				bundle.putString("hos_id",hos_id);
     				bundle.putInt("fromHos", 1);
     				Intent i = new Intent(YyDetail_Activity.this,Xzys_Activity.class);
     	 			i.putExtras(bundle);
     	 			startActivity(i); 
     			}
             	
             });
            Button btn_news = (Button)findViewById(R.id.btn_news);
            btn_news.setOnClickListener(new Button.OnClickListener(){

     			@Override
     			public void onClick(View arg0) {
     				Bundle bundle=new Bundle();
     				bundle.putString("hos_id",hos_id);
     				Intent i = new Intent(YyDetail_Activity.this,Hos_gg_Activity.class);
     	 			i.putExtras(bundle);
     	 			startActivity(i); 
     			}
             	
             });
        }
      
    }   
    
	class YyDetailHandler extends Handler {
	    
		@Override
		public void handleMessage(Message msg) {
			try	{
				HttpClient httpclient = new DefaultHttpClient();
				StringBuilder builder=new StringBuilder();
				// hos_id is appended to the query string without encoding, even though the request
				// is sent as a POST.
				String urlString="http://www.hospital-booking.example/App/Yygh/Android/Php/yydetail.php?hos_id="+hos_id;
				HttpPost request = new HttpPost(urlString);
				
				HttpResponse response = httpclient.execute(request);

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					// Spaces and newlines are removed before the comparison, so a body of "
					// error\n" still matches "error".
					String result= RestClient.convertStreamToString(instream).replace(" ", "").replace("\n", "");
				
					if(!result.equals("error")){
						// The same request object is executed a second time, and the JSON is
						// parsed from this second response; the first body is read only for the
						// error check.
						HttpResponse response2 = httpclient.execute(request);
						BufferedReader reader = new BufferedReader(new InputStreamReader(response2.getEntity().getContent()));
						for (String s = reader.readLine();s != null;s = reader.readLine()) {
						    builder.append(s);
						}	
						JSONObject jsonObject = new JSONObject(builder.toString());
						// getString throws JSONException for a missing key, which lands in the
						// catch block and shows the connection message.
						hos_name=jsonObject.getString("hos_name");
						TextView tv_yy = (TextView)YyDetail_Activity.this.findViewById(R.id.tv_yy);
						tv_yy.setText(hos_name);
						
						hos_addr=jsonObject.getString("hos_addr");
						// A missing address hides the whole address row instead of showing an
						// empty label.
						if(hos_addr.equals("null")||hos_addr.equals("")){
							findViewById(R.id.lldz).setVisibility(View.GONE);
						}else{
							TextView tv_dz = (TextView)YyDetail_Activity.this.findViewById(R.id.tv_dz);
							tv_dz.setText(hos_addr);
						}
						// Stored as received; the map button checks it for empty or "null" at
						// click time.
						addr_bz=jsonObject.getString("addr_bz");
						hos_intro=jsonObject.getString("hos_intro");
						if(hos_intro.equals("null")||hos_intro.equals("")){
							hos_intro="暂无医院简介";
						}
						TextView tv_jj = (TextView)YyDetail_Activity.this.findViewById(R.id.tv_jj);
						tv_jj.setText(hos_intro);
						
						// getString is called twice for the same key here, and both calls read the
						// same value.
						if(jsonObject.getString("hos_tp").equals("")||jsonObject.getString("hos_tp").equals("null")){
							img_url="http://www.hospital-booking.example/images/hospital_img/default_hos.png";
						}else{
						// The file name is URL-encoded and each "+" becomes "%20". For example,
						// "front gate.jpg" encodes to "front+gate.jpg" and then becomes
						// "front%20gate.jpg". The folder name uses the hos_id from the JSON, not
						// the field.
						img_url="http://www.hospital-booking.example/images/hospital_img/"+jsonObject.getString("hos_id")+"/"+URLEncoder.encode(jsonObject.getString("hos_tp")).replace("+", "%20");
						}
				    	Bitmap bitmap=GetHttpImage.getHttpBitmap(img_url);		
						imageView = (ImageView)findViewById(R.id.hos_photo);		    
					    imageView.setImageBitmap(bitmap);
					
					}else{
						// On the "error" reply the views stay unfilled, but the overlay is still
						// hidden below.
						Toast.makeText(getApplicationContext(),"查无此记录！", Toast.LENGTH_SHORT).show();
					}					
				}
				// Reached on both the filled and the "error" paths, and also when the response has
				// no entity.
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			} catch (Exception e) {
				// Any failure, whether network, JSON or a missing view, shows the same connection
				// text.
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE); 
				findViewById(R.id.emptyProgress).setVisibility(View.GONE);
				findViewById(R.id.loadingText).setVisibility(View.GONE);
				findViewById(R.id.connText).setVisibility(View.VISIBLE);
			}
		}
		
		// 延迟后发送消息 0，触发加载
		public void sleep(long delayMillis) {
	        // Dropping any pending message 0 first means repeated calls leave one load queued,
	        // timed from the latest call.
	        this.removeMessages(0);
	        sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	}
}
