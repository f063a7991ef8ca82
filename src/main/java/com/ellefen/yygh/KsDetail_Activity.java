/*
 * Shows a hospital department's name and introduction. onCreate reads the hospital and department
 * ids from the launching intent. When the app-wide network flag is set, it schedules a handler
 * message for 500 ms later. The handler posts the ids to the server, parses the JSON reply into
 * the department fields and fills the text views, or shows a not-found toast when the reply body
 * is "error". Any exception switches the empty view to its connection-message state, and a button
 * forwards the ids to the doctor-selection activity.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class KsDetail_Activity extends Activity {
	/**
	 * Created during construction, so it binds to the main thread's looper; handleMessage
	 * therefore runs on the UI thread and may touch views directly.
	 */
	private KsDetailHandler mKsDetailHandler = new KsDetailHandler();
	String hos_id;
    String hos_name;
    String dept_id;
    String dept_name;
    String dept_intro;
    int j;
    LinearLayout llrecommend;
    TextView tvTitle;
    String ordertype;
    
    String city_id;
    String doc_id;
    String doc_name;
    String doc_sex;
    String img_url;
    String full_img_url;
    String doc_duty;
    String doc_detail;
    String doc_spec;
    String cardflag;
    String yhq_pic;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	// Requires the intent to carry extras: getExtras returns null otherwise and the next line
    	// throws. hos_name is only displayed, while hos_id and dept_id go into the request URL.
    	Bundle extras = getIntent().getExtras();
    	hos_id = extras.getString("hos_id");
    	hos_name = extras.getString("hos_name");
    	dept_id = extras.getString("dept_id");
    	
        setContentView(R.layout.ksdetail);
        /**
    	 * 得到TopBar，并初始化标题
    	 */
    	tvTitle = (TextView)this.findViewById(R.id.topbar_tvTitle);
    	tvTitle.setText(R.string.ksjs);
    	final Button btnReturn = (Button)findViewById(R.id.topbar_btnReturn);
    	btnReturn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	}); 
    	//判断当前网络环境
    	if (Yygh_App.isConnectNetwork == false){
    		findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
	    	findViewById(R.id.emptyProgress).setVisibility(View.GONE);
	    	findViewById(R.id.loadingText).setVisibility(View.GONE);
	    	findViewById(R.id.connText).setVisibility(View.VISIBLE);
    	}else{
    		findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    		// Queues message 0 to run after 500 ms; the empty view stays visible until
    		// handleMessage hides it.
    		mKsDetailHandler.sleep(500);
    		
    		//转到选择医生视图
	        Button btn_yslist = (Button)findViewById(R.id.btn_yslist);
	        // Forwards the hospital and department with empty city_id and doc_name values.
	        btn_yslist.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	Bundle bundle = new Bundle();
	           	     bundle.putString("hos_name", hos_name);
	           	     bundle.putString("hos_id", hos_id);
	           	   bundle.putString("dept_id", dept_id);
	           	   bundle.putString("hos_name", hos_name);
	           	   bundle.putString("city_id", "");
	           	   bundle.putString("doc_name", "");
		           	Intent i = new Intent(KsDetail_Activity.this,Xzys_Activity.class);
		           	i.putExtras(bundle);
	                startActivity(i);
	            }
	        });
    	}
    }
    /**
     * Performs the department lookup when its message arrives; the message's contents are ignored.
     */
    class KsDetailHandler extends Handler {
    	 @Override
         public void handleMessage(Message msg){
    		 try{
    		String url;
    		HttpClient httpclient = new DefaultHttpClient();  
	        StringBuilder builder = new StringBuilder();  
	        url = "http://www.booking.example/App/Android/Php/ksdetail.php?hos_id="+hos_id+"&dept_id="+dept_id;  
	        HttpPost httppost = new HttpPost(url);  
	        HttpResponse response = httpclient.execute(httppost); 
	        HttpEntity entity = response.getEntity();
	        if (entity != null) {
               InputStream instream = entity.getContent();
                String result= RestClient.convertStreamToString(instream);
                // Spaces and newlines are stripped only for the "error" comparison; the JSON
                // parsed below comes from a second response.
                result=result.replace(" ", "");
                result=result.replace("\n", "");
    		 if(!result.equals("error")){
    			 
    	        // Sends the same POST again and reads that body line by line; lines are joined
    	        // without separators before JSON parsing.
    	        HttpResponse response1 = httpclient.execute(httppost);    
    	        BufferedReader reader = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()));    
	            String line = reader.readLine();
	 		    while (line != null) { 
	 		           builder.append(line);    
	 		           line = reader.readLine();
	 		    }
	            JSONObject json=new JSONObject(builder.toString());
	            //显示医院名称
	            TextView tv_yy = (TextView)findViewById(R.id.tv_yy);
	            tv_yy.setText(hos_name);
	            //加载科室数据
	            dept_id=json.getString("dept_id");
	            dept_name=json.getString("dept_name");
	            TextView tv_ks = (TextView)findViewById(R.id.tv_ks);
	            tv_ks.setText(dept_name);
	            dept_intro=json.getString("dept_intro");
	            // An empty string or the literal text "null" is replaced by a placeholder saying
	            // no introduction is available.
	            if(dept_intro.equals("")||dept_intro.equals("null")||dept_intro==null){
	            	dept_intro="暂无科室介绍";
	            }
	            TextView tv_ksdetail = (TextView)findViewById(R.id.tv_ksdetail);
	            tv_ksdetail.setText(dept_intro);
    		 }else{
    			 Toast.makeText(getApplicationContext(), "查无此记录！", Toast.LENGTH_SHORT).show();
    		 }
    		}
            // Reached after success, after the not-found toast, and when the entity is null,
            // hiding the loading view in all three cases.
            findViewById(android.R.id.empty).setVisibility(View.GONE);
    		 }catch (Exception e) {
    			 findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
    			findViewById(R.id.loadingText).setVisibility(View.GONE);
    			findViewById(R.id.connText).setVisibility(View.VISIBLE);
		    } 
    	 }
    	 /**
    	  * Removing any pending message 0 first means repeated calls leave only one scheduled
    	  * load.
    	  */
    	 public void sleep(long delayMillis) {  
    	        this.removeMessages(0);  
    	        sendMessageDelayed(obtainMessage(0), delayMillis);  
    	    }  
    }
}
