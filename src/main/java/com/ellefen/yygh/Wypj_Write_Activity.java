/*
 * Collects a three-part star rating and a written comment for one doctor, and posts them to the
 * server as JSON. onCreate reads the hospital id, doctor id and doctor name from the launching
 * intent's extras. The submit button checks the ratings and the text, stores them in fields, shows
 * a progress dialog and schedules a message on CommentHandler. The handler then builds the JSON
 * from those fields and sends it. It closes the screen only when the reply body reads "success",
 * so the click path must fill the fields before the handler fires.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 *
 * 文字评价编写...
 *
 */
public class Wypj_Write_Activity extends Activity {

	TextView tvTitle; // 页面title文本框
	private Button btnReturn;
	private Button btn_ok;
	RatingBar rb1,rb_yssp,rb_fwtd,rb_ylhj;
	EditText et_docnote;
	TextView tv_pj_title;
	HttpPost httppost;
	JSONArray jArray1;
	ListView listView;
	int TIMEOUT_MILLISEC = 10000;// 10s
	String hos_id,doc_id,doc_name;
	float yssp,fwtd,ylhj;
	String content;

	private ProgressDialog progressdialog;



	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getExtras returns null when the intent carries no extras, so opening this screen without
		// them throws on the next line.
		Bundle bundle = getIntent().getExtras();
		hos_id = bundle.getString("hos_id");
		doc_id = bundle.getString("doc_id");
		doc_name = bundle.getString("doc_name");
		
		setContentView(R.layout.wypj_write);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.wypj_write);
		tv_pj_title=(TextView) findViewById(R.id.tv_pj_title);
		tv_pj_title.setText("请对“"+doc_name+"”医生做出评价：");
		//顶部要返回的按钮
		btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//提交评价按钮
		btn_ok = (Button) findViewById(R.id.btn_tjpj);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rb_yssp = (RatingBar) findViewById(R.id.rb_yssp);
				yssp =  rb_yssp.getRating();
				rb_fwtd = (RatingBar) findViewById(R.id.rb_fwtd);
				fwtd =  rb_fwtd.getRating();
				rb_ylhj = (RatingBar) findViewById(R.id.rb_ylhj);
				ylhj =  rb_ylhj.getRating();
				et_docnote=(EditText) findViewById(R.id.et_docnote);
				content = et_docnote.getText().toString();
				// An untouched RatingBar reads 0, so the scores are checked in order: skill, then
				// service, then environment. Only the first missing score is reported.
				if(yssp==0){
					Toast.makeText(getApplicationContext(),"请对医术水平做出评价", Toast.LENGTH_SHORT).show();
				}else if(fwtd==0){
					Toast.makeText(getApplicationContext(),"请对服务态度做出评价", Toast.LENGTH_SHORT).show();	
				}else if(ylhj==0){
					Toast.makeText(getApplicationContext(),"请对医疗环境做出评价", Toast.LENGTH_SHORT).show();		
				}else{
					// Text shorter than four characters is rejected, so "ok" fails and a
					// four-character note passes.
					if(content.length()<4){
						Toast.makeText(getApplicationContext(),"请多写几句吧...", Toast.LENGTH_SHORT).show();
					}else{
						progressdialog = ProgressDialog.show(Wypj_Write_Activity.this,"请等待...","正在提交评价...");
						// The 500 ms delay lets the dialog appear before the request runs on the
						// handler's thread.
						mCommentHandler.sleep(500);
					}
				}

			}
		});
		

	}
	
	
	private CommentHandler mCommentHandler = new CommentHandler();
	/**
	 * The handler is created as a field initializer while the activity is being constructed, so it
	 * binds to that thread's looper and handleMessage runs there.
	 */
	class CommentHandler extends Handler {  
		 @Override  
		 public void handleMessage(Message msg) {  
		  try {   
		 	   JSONObject json = new JSONObject();  
				   json.put("hos_id", hos_id); // 医院ID  
			 	   json.put("doc_id", doc_id); // 医生ID 
			   	json.put("member_id", Login_Activity.member_id); // 用户ID 
			    json.put("yssp", yssp); // 医术水平 
			    json.put("fwtd", fwtd); // 服务态度
			    json.put("ylhj", ylhj); // 医疗环境  
			    json.put("content", content); // 评论内容
		 	   
			    //定义HttpParams对象
			    HttpParams httpParams = new BasicHttpParams();
			  //设置连接超时时间
			    HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
			    //设置请求超时时间
			    HttpConnectionParams.setSoTimeout(httpParams,TIMEOUT_MILLISEC);
				 HttpClient httpclient = new DefaultHttpClient(httpParams);  
					String my_url = "http://www.hospital-booking.example/App/Android/Php/wypj_write.php";
				 HttpPost httppost = new HttpPost(my_url);  
				 // The same JSON goes both into the UTF-8 body and into a header named json.
				 httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));  
				 httppost.setHeader("json", json.toString());  
				 HttpResponse response = httpclient.execute(httppost);  
				 HttpEntity entity = response.getEntity();  
				 if (entity != null) {  
					InputStream instream = entity.getContent();  
					// Newlines are stripped so that a reply of "success" followed by a line break
					// still matches.
					String result= RestClient.convertStreamToString(instream).replace("\n", "");
					if(result.equals("success")){    
					   	 Toast.makeText(getApplicationContext(),"评价成功！", Toast.LENGTH_SHORT).show();
					   	 finish();
					}else{
						 Toast.makeText(getApplicationContext(),"评价失败，请重新输入！", Toast.LENGTH_SHORT).show();
					}		
			 }  
		  }
		  catch (Exception e) {  
		   // JSON, I/O and timeout failures all end here with the same network message. The
		   // finally block then dismisses the dialog on every path, including after finish().
		   e.printStackTrace();
		   Toast.makeText(getApplicationContext(),"您的网络连接有故障，查查吧...", Toast.LENGTH_SHORT).show();
		  }finally{  
       	  progressdialog.dismiss();  
		  }  
		 }  
		   
		 /**
		  * Any pending message 0 is removed first, so repeated taps within the delay collapse into
		  * one submission.
		  */
		 public void sleep(long delayMillis) {  
		  this.removeMessages(0);  
		  sendMessageDelayed(obtainMessage(0), delayMillis);  
		 }  
	} 	

}
