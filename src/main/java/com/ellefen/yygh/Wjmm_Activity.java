/*
 * Lets a user reset a forgotten password with a phone number in two steps. Tapping the code button
 * makes a four-digit code on the device and stores it with the number it was made for. After a
 * short delay, smsValidHandler posts the number and code to the SMS service. Tapping reset checks
 * the typed number and code against those stored values. CzmmHandler then posts to the reset
 * service and shows the returned password, closing the screen on confirm. Both handlers read the
 * fields the click listeners wrote, and both dismiss the progress dialog the listener opened.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 
 * 用户忘记密码界面
 *
 */
public class Wjmm_Activity extends Activity {
	
	/**
	 * Used by both handlers as the connection timeout and the socket read timeout, in
	 * milliseconds.
	 */
	int TIMEOUT_MILLISEC = 10000;
	
	/**
	 * Both handlers are built during field setup on the main thread, so their messages run on the
	 * UI thread; that is why handleMessage can show toasts and dialogs directly.
	 */
	private CzmmHandler mCzmmHandler = new CzmmHandler();
	private smsValidHandler msmsValidHandler = new smsValidHandler();
	
	public static String member_id;//用户member_id
	
	public static boolean isLogin = false;//用户是否登录
	
	private ProgressDialog progressdialog;
	
	/**
	 * validNumber and validMobile are written together when a code is requested. Until then
	 * validNumber is null, so equals() fails for any typed code and reset is refused.
	 */
	String getPass_Reg,getMobile_Reg,getvaildNum,validNumber,validMobile;
	EditText et_mobile,et_vaildNum;
	Button btnReturn,btnCzmm,btnsmsValid;
	TextView tvTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wjmm);
		
		btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnCzmm = (Button) findViewById(R.id.btn_czmm);
		btnsmsValid = (Button) findViewById(R.id.btnsmsValid);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		
		tvTitle.setText(R.string.wjmm);
		
		
		et_mobile = (EditText) findViewById(R.id.et_mobile);//手机号码
		et_vaildNum = (EditText) findViewById(R.id.et_vaildNum);//短信验证码
		
		
		//监听返回事件
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//监听重置密码事件
		btnCzmm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					getMobile_Reg = et_mobile.getText().toString();
					getvaildNum = et_vaildNum.getText().toString();
					// The dialog and request happen only when the check passes; on failure
					// checkAccountinput has already shown its toast.
					if (checkAccountinput( getMobile_Reg, getvaildNum)) {
						//显示“请等待...正在重置密码...”提示信息
						progressdialog = ProgressDialog.show(Wjmm_Activity.this, "请等待...", "正在重置密码...");
						//发送一条消息，等待连接
						mCzmmHandler.sleep(500);						
					}
		    	} catch (SecurityException e) {
		    	    e.printStackTrace();
		    	} catch (IllegalArgumentException e) {
		    	    e.printStackTrace();
		    	}
			}
		});
		
		//监听获取验证码
		btnsmsValid.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					getMobile_Reg = et_mobile.getText().toString();
						//生成四位数的短信验证码
						SecureRandom rom=new SecureRandom();
						// nextDouble() is in [0,1), so the value lies in [1000,10000) and always
						// has four digits before the point. For example, 0.5 gives 5500.0, then
						// "5500.0", then "5500" after the substring.
						validNumber=String.valueOf(rom.nextDouble()*9000+1000);
						validNumber=validNumber.substring(0,4);
						// Accepts exactly 11 digits starting with 1. The code above is regenerated
						// before this check, so a rejected number still replaces the previously
						// sent code.
						Pattern p=Pattern.compile("^1\\d{10}$");
						Matcher m=p.matcher(getMobile_Reg);
						if (!m.matches()) {
							Toast.makeText(getApplicationContext(), "手机号码输入有误！", Toast.LENGTH_SHORT).show();
						}else {
							//显示“请等待...正在获取验证码...”提示信息
							progressdialog = ProgressDialog.show(Wjmm_Activity.this, "请等待...", "正在获取验证码...");
							validMobile = getMobile_Reg;//验证码只对收到它的手机号码有效
							//发送一条消息，等待连接
							msmsValidHandler.sleep(500);							
						}
		    	} catch (SecurityException e) {
		    	    e.printStackTrace();
		    	} catch (IllegalArgumentException e) {
		    	    e.printStackTrace();
		    	}
			}
		});
	}
	//判断手机号码和短信验证码输入是否正确
	public boolean checkAccountinput(String getmobi, String getvalidnum) {  
		// Returns true only when the number matches the pattern and both the code and the number
		// equal those stored at the last code request. Otherwise it shows one toast, and a bad
		// number format is reported before a code mismatch.
		boolean isValid = false;  
		Pattern p=Pattern.compile("^1\\d{10}$");
		Matcher m=p.matcher(getmobi);
		if(!m.matches()){
	    	Toast.makeText(getApplicationContext(), "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();     
	    }else if(!getvalidnum.equals(validNumber) || !getmobi.equals(validMobile)){
	    	Toast.makeText(getApplicationContext(), "请输入正确的短信验证码！", Toast.LENGTH_SHORT).show(); 
	    }else{
	    	isValid = true;
	    }
	    return isValid;  
	}
	
	//重置密码的Handler
	class CzmmHandler extends Handler {
		/**
		 * Runs once when the delayed message from sleep() fires, and sends the reset request for
		 * getMobile_Reg.
		 */
		public void handleMessage(Message msg) {
			try{
				JSONObject json = new JSONObject();
				json.put("mobile", getMobile_Reg);
				json.put("password", getPass_Reg);
			    HttpParams httpParameters = new BasicHttpParams();
			    HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
			    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
			    HttpClient httpclient = new DefaultHttpClient(httpParameters);
			    /** 
				 * How to send json to the Rest API 
				 * URL + POST params
				 */
	    		String url = "http://service.example/app/user/android/phpWebservice_V2/czmm.php";
	        	HttpPost httppost = new HttpPost(url);
     	        httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		        // The same JSON text goes both as the UTF-8 body and as a header named "json".
		        httppost.setHeader("json", json.toString());
		        HttpResponse response = httpclient.execute(httppost);
		        HttpEntity entity = response.getEntity();
	            if (entity != null) {
	            	InputStream instream = entity.getContent();
	            	String result = RestClient.convertStreamToString(instream);
	            	// Newlines are stripped so the literal comparison below works. A body of
	            	// "error" means the number is not registered, and any other body is shown as
	            	// the new password.
	            	result = result.replace("\n", "");
	            	//判断手机号码是否已注册
	            	if (result.equals("error")) {
	        			Toast.makeText(getApplicationContext(), "该手机号码并未注册过，请重新输入！", Toast.LENGTH_SHORT).show(); 
	        		}else {
	        			new AlertDialog.Builder(Wjmm_Activity.this)
	        			.setTitle("提示")
	        			.setMessage("密码已重置为:"+result)
	        			.setPositiveButton("确定",
	        					new DialogInterface.OnClickListener() {
	        						public void onClick(DialogInterface dialog,int which) {
        								// Closing the screen happens only after the user
        								// acknowledges the new password.
        								finish();
	        						}
	        					}).show();
					}
	            }  
			}catch (Exception e) {
				/** 
				 * Alert user that the network has a fault
				 */
				Toast.makeText(getApplicationContext(), "您的网络连接有故障，查查吧...", Toast.LENGTH_SHORT).show();
			}finally{
				// The dialog is dismissed on every outcome, including exceptions. This relies on
				// the listener having assigned progressdialog before scheduling the message.
				progressdialog.dismiss();			
			}
		}
		/**
		 * Removing pending what=0 messages first means repeated taps within the delay collapse
		 * into a single request.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};
	
	
	//短信验证码的Handler
	class smsValidHandler extends Handler {
		/**
		 * Sends the number and the locally generated code so the service can deliver that exact
		 * code.
		 */
		public void handleMessage(Message msg) {
			try{
				JSONObject json = new JSONObject();
				json.put("mobile", getMobile_Reg);
				json.put("validnumber", validNumber);
				
			    HttpParams httpParameters = new BasicHttpParams();
			    HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
			    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
			    HttpClient httpclient = new DefaultHttpClient(httpParameters);
			    /** 
				 * How to send json to the Rest API 
				 * URL + POST params
				 */
				String url = "http://service.example/app/user/android/phpWebservice_V2/sendValidsms_wjmm.php";
	        	HttpPost httppost = new HttpPost(url);
		        httppost.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		        httppost.setHeader("json", json.toString());
		        HttpResponse response = httpclient.execute(httppost);
		        HttpEntity entity = response.getEntity();
	            if (entity != null) {
	            	InputStream instream = entity.getContent();
	            	String result = RestClient.convertStreamToString(instream);
	            	result = result.replace("\n", "");
	            	
	            	// Only an exact "success" body counts as sent; every other body is reported as
	            	// an unregistered number.
	            	if (result.equals("success")) {
	        			Toast.makeText(getApplicationContext(),"短信验证码发送成功！", Toast.LENGTH_SHORT).show(); 
	        		}else {
	        			Toast.makeText(getApplicationContext(),"该手机号码并未注册过，请重新输入！" , Toast.LENGTH_SHORT).show();
					}
	            }  
			}catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "您的网络连接有故障，查查吧...", Toast.LENGTH_SHORT).show();
			}finally{
				progressdialog.dismiss();			
			}
		}
		/**
		 * Same collapsing of pending messages as in the reset handler, so quick repeated taps send
		 * one SMS request.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};
}
