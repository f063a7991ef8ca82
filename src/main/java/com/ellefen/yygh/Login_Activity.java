/*
 * Logs a user in by ID card number or card number, plus a password. A radio group sets login_type
 * to "0" or "1" and swaps which input is visible. The login button checks that the chosen field
 * and the password are non-empty, shows a progress dialog and schedules LoginHandler1. The handler
 * posts the fields as JSON, stores the returned member id, name and mobile in static fields, sets
 * isLogin, and finishes with a result carrying the gotoActivity value received at launch.
 * SharedPreferences under PREFS_NAME hold the entered fields when the save box is checked, and
 * these are loaded into the inputs at startup.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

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

public class Login_Activity  extends TabGroupActivity {
	/**
	 * Used for both the connect timeout and the socket-read timeout, in milliseconds.
	 */
	int TIMEOUT_MILLISEC = 10000;
	/**
     * 保存用户登录信息所用的偏好文件名。
     */
    private static final String PREFS_NAME = "YYGHUserInfo";
    
	TextView tvTitle;
	/**
	 * Static, so the values outlive this activity instance; they are filled only from a successful
	 * login response.
	 */
	public static String member_id;
    public static String member_user_name;
    public static String member_mobile;
    public static String guest_id;
    /**
     * Dialog id handled by onCreateDialog.
     */
    public static final int PROGRESS = 0;
    /**
     * Computed from the external storage root when the class is loaded.
     */
    public static String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/yyghdb";
    public static String DATABASE_FILENAME = "yygh_view_history";
	public static boolean isLogin=false;
	EditText et_id_card;
	EditText et_cardno;
	EditText et_password;
	/**
	 * Launch extra that selects which result is returned after login; it stays 0 when extras are
	 * absent, which leads to a plain finish.
	 */
	int goActivity;
	Button btnLogin;
	Button btn_register;
	Button btnWjmm;	
	String getid_card;
	String getcardno;
	String getPass;
	String login_type;
	CheckBox chkSaveInfo;
	/**
	 * Created on the UI thread during construction, so its handleMessage runs there and can update
	 * views and dismiss the dialog.
	 */
	private LoginHandler1 mLoginHandler1 = new LoginHandler1();
    private ProgressDialog progressdialog;
    private RadioGroup radio_logintype;
	private RadioButton radio_idcard;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	goActivity = extras.getInt("gotoActivity");
        }
        //加载视图
        setContentView(R.layout.login);
        
    	btnLogin = (Button)findViewById(R.id.btn_login);  
    	btn_register = (Button)findViewById(R.id.btn_register);
    	btnWjmm = (Button)findViewById(R.id.btn_wjmm);    	
    	tvTitle = (TextView)this.findViewById(R.id.topbar_tvTitle);
    	tvTitle.setText(R.string.login);
    	et_id_card = (EditText)findViewById(R.id.et_id_card);
    	et_cardno = (EditText)findViewById(R.id.et_cardno);
    	et_password = (EditText)findViewById(R.id.et_password);
    	
    	radio_logintype = (RadioGroup) this.findViewById(R.id.radio_logintype);
    	
        //获取单选按钮的引用      
        radio_idcard = (RadioButton) this.findViewById(R.id.radio_idcard);
        // ID-card mode is the default, matching the login_type "0" set next; the listener below
        // keeps the two in step.
        radio_idcard.setChecked(true);
        this.login_type="0";
        radio_logintype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == radio_idcard.getId()) {
					Login_Activity.this.findViewById(R.id.et_id_card).setVisibility(View.VISIBLE);
					Login_Activity.this.findViewById(R.id.et_cardno).setVisibility(View.GONE);
	            	login_type="0";
				}else{
					Login_Activity.this.findViewById(R.id.et_id_card).setVisibility(View.GONE);
					Login_Activity.this.findViewById(R.id.et_cardno).setVisibility(View.VISIBLE);
	            	login_type="1";
				}
				
			}
        });
    	
    	chkSaveInfo = (CheckBox)findViewById(R.id.chkSaveInfo); 
    	
 		// Must run after the EditTexts and the checkbox are found, since it writes into them.
 		LoadUserData();
        
        final Button btnReturn = (Button)findViewById(R.id.topbar_btnReturn);
    	btnReturn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});
    	
    	//登陆
    	btnLogin.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (Yygh_App.isConnectNetwork == false){
	    			Toast.makeText(getApplicationContext(), "您的网络不给力啊,查查看吧...",Toast.LENGTH_SHORT).show();
	    		}else{
	    			getid_card = et_id_card.getText().toString();
	    			getcardno = et_cardno.getText().toString();
	 	            getPass = et_password.getText().toString();
	 	            
	 	            // Only the field for the current mode is required; the hidden field is still
	 	            // read and later sent.
	 	            if (login_type.equals("0")) {
	 	            	
	 	            	if (getid_card.equals("")){
		 	            	Toast.makeText(getApplicationContext(), "请输入身份证号码...",Toast.LENGTH_SHORT).show();
		 	            }
		 	            else if(getPass.equals("")){
		 	            	Toast.makeText(getApplicationContext(), "请输入登录密码...",Toast.LENGTH_SHORT).show();
		 	            }else{
		 					// The dialog is kept in a field so the handler's finally block can
		 					// dismiss it; the request starts 500 ms later.
		 					progressdialog = ProgressDialog.show(Login_Activity.this, "请等待...", "正在验证身份...");
		 	    			mLoginHandler1.sleep(500);
		 	             }
	 	            }else{
	 	            	if (getcardno.equals("")){
		 	            	Toast.makeText(getApplicationContext(), "请输入卡号...",Toast.LENGTH_SHORT).show();
		 	            }
		 	            else if(getPass.equals("")){
		 	            	Toast.makeText(getApplicationContext(), "请输入登录密码...",Toast.LENGTH_SHORT).show();
		 	            }else{
		 					progressdialog = ProgressDialog.show(Login_Activity.this, "请等待...", "正在验证身份...");
		 	    			mLoginHandler1.sleep(500);
		 	             }
	 	            }
	    			
		        }     	    	
    		}
    	});
    	//忘记密码
    	btnWjmm.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (Yygh_App.isConnectNetwork == false){
	    			Toast.makeText(getApplicationContext(), "您的网络不给力啊,查查看吧...",Toast.LENGTH_SHORT).show();
	    		}else{
	    			Intent i = new Intent(Login_Activity.this,Wjmm_Activity.class);
	                startActivity(i);
	            }  		
    		}
    	});
    	//注册
    	btn_register.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (Yygh_App.isConnectNetwork == false){
	    			Toast.makeText(getApplicationContext(), "您的网络不给力啊,查查看吧...",Toast.LENGTH_SHORT).show();
	    		}else{
	    			Intent i = new Intent(Login_Activity.this,Register_Activity.class);
	                startActivity(i);
	            }  
    		}
    	});
    	
    }	
	
	 /**
	  * Any returning child causes this activity to finish with RESULT_OK and gotoActivity "1",
	  * whatever the request and result codes are.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	Intent resultIntent = new Intent();
	    	resultIntent.putExtra("gotoActivity", "1");
	    	this.setResult(Activity.RESULT_OK, resultIntent);
	    	this.finish();
	    }
	/**
     * 按键事件交由父类处理。
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * 声明进度条。
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Returns a progress dialog for PROGRESS and null for any other id.
        switch (id) {
	        case PROGRESS:
	            dialog = new ProgressDialog(this);
	            
	            ((ProgressDialog) dialog).setMessage("请求中,请稍等...");
	            break;
        }
        return dialog;
    }
    
    /**
     * Shows msg in a scrollable dialog; nothing is shown while the activity is finishing, and an
     * exception from show is only logged.
     */
    public void showMessage(String title, String msg) {
    	Dialog dialog = new Dialog(this);
        ScrollView rootView = new ScrollView(this);
        TextView view = new TextView(this);
        view.setText(msg);
        rootView.addView(view);
        dialog.setContentView(rootView);
        dialog.setTitle(title);
        if (!isFinishing()) {
            if (!dialog.isShowing()) {
                try {
                    dialog.show();
                } catch (Exception e) {
                    Log.d("tauthdemo", "activity is finished.");
                }
            }
        }
    }
    
    
    /**
     * Fills the inputs only when an earlier save set isSave. If both the stored user name and
     * password are empty, nothing is filled and the box stays unchecked.
     */
    private void LoadUserData() {
        //取得存储数据的对象  
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);  
    	if (sp.getBoolean("isSave", false)) { 
	    	/// 读取字符串参数   
	    	String userName = sp.getString("userName", "");
	    	String cardno = sp.getString("cardno", "");
	    	String userPassword = sp.getString("userPassword", "");      
	    	if ("".equals(userName) && "".equals(userPassword)) {
	    		//不显示任何值。
	    	}else{
	    		et_id_card.setText(userName);
	    		et_cardno.setText(cardno);
	    		et_password.setText(userPassword);
	    		chkSaveInfo.setChecked(true);
	    	}
    	}   	    	
    }  
    
    /**
     * Called only after a successful login. An unchecked box writes isSave false and blanks the
     * stored values, so the next start shows empty fields.
     */
    private void SaveUserData() {
    	//存储数据的对象   
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);    	    
    	SharedPreferences.Editor  spEd = sp.edit();
    	if (chkSaveInfo.isChecked()) {
    		spEd.putBoolean("isSave", true);
    		spEd.putString("userName", et_id_card.getText().toString());
    		spEd.putString("cardno", et_cardno.getText().toString());
    		spEd.putString("userPassword",et_password.getText().toString());  	 		    		    		
    	}else{       			
    		spEd.putBoolean("isSave", false);
    		spEd.putString("userName", "");
    		spEd.putString("cardno", "");
    		spEd.putString("userPassword","");
    	}    	
    	// commit writes synchronously and returns whether it succeeded; that result is ignored
    	// here.
    	spEd.commit();  	 
    }
    
    /**
     * Back finishes the activity; returning false for every key leaves all keys unconsumed here.
     */
    public  boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        return false;
    }
    /**
     * Runs the login request when its delayed message arrives; the message's contents are ignored.
     */
    class LoginHandler1 extends Handler { 
        @Override
        public void handleMessage(Message msg) { 
        	try{
        		// Both identifier fields go into every request, and login_type tells the server
        		// which one applies.
        		JSONObject json=new JSONObject(); 
            	json.put("login_type", login_type);
              	json.put("cardno", getcardno); 
            	json.put("id_card", getid_card); 
            	json.put("password", getPass); 
              	
    	        HttpParams httpParams = new BasicHttpParams();  
    	        HttpConnectionParams.setConnectionTimeout(httpParams,  
    	                TIMEOUT_MILLISEC);  
    	        HttpConnectionParams.setSoTimeout(httpParams,TIMEOUT_MILLISEC);  
    	        HttpClient httpclient = new DefaultHttpClient(httpParams); 
    	        
        		String url;
    	        StringBuilder builder = new StringBuilder();  
    	        url = "http://www.booking.example/App/Android/Php/chklogin.php";  
    	        HttpPost httppost = new HttpPost(url);
    	        
    	        //后台入参json
    	        ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes("UTF8")); 
    	        httppost.setEntity(entity);
    	        httppost.setHeader("json",json.toString());
    	        
    	        //后台接收出参json
    	        HttpResponse response = httpclient.execute(httppost); 
    	        
    	        HttpEntity entity1 = response.getEntity();
    	        if (entity1 != null) {
	               InputStream instream = entity1.getContent();
	                String result= RestClient.convertStreamToString(instream);
	                // Only line breaks are removed here, so the "error" comparison is otherwise
	                // exact.
	                result=result.replace("\n", "");
	               
	    		if(!result.equals("error")){
	    			//后台入参验证通过，以下是后台传过来的一些参数。
	    			SaveUserData();
	    			isLogin=true;
	    			// Executes the same POST again; its body, joined line by line, is the JSON
	    			// carrying id, user_name and mobile.
	    			HttpResponse response1 = httpclient.execute(httppost);    
	    	        BufferedReader reader = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()));    
	    	        String line = reader.readLine();
	    	        while (line != null) { 
	    		           builder.append(line);    
	    		           line = reader.readLine();
	    	        }
	                JSONObject json2=new JSONObject(builder.toString());
	                //保存用户信息
	                member_id=json2.getString("id");
	                member_user_name=json2.getString("user_name");
	                member_mobile=json2.getString("mobile");
	                
	                // A gotoActivity of 1, 2 or 3 is echoed back as a string extra with RESULT_OK.
	                // Any other value, including the default 0, finishes with no result set.
	                switch (goActivity){
	                	case 1:
	                		Intent resultIntent1 = new Intent();
	                    	resultIntent1.putExtra("gotoActivity", "1");
	                    	Login_Activity.this.setResult(Activity.RESULT_OK, resultIntent1);
	                    	Login_Activity.this.finish();
	                    	break;
	                    case 2:
	                    	Intent resultIntent = new Intent();
	                    	resultIntent.putExtra("gotoActivity", "2");
	                    	Login_Activity.this.setResult(Activity.RESULT_OK, resultIntent);
	                    	Login_Activity.this.finish();
	                    	break;
	                    case 3:
	                    	Intent resultIntent3 = new Intent();
	                    	resultIntent3.putExtra("gotoActivity", "3");
	                    	Login_Activity.this.setResult(Activity.RESULT_OK, resultIntent3);
	                    	Login_Activity.this.finish();
	                    	break;
	                    default:
	                    	Login_Activity.this.finish();
	                    	break;
	                }
	                
		            }else{
		            	Toast.makeText(getApplicationContext(), "验证失败，请重试!", Toast.LENGTH_SHORT).show();
		            }
    		        }
	            } catch (Exception e) { 
	            	//出现错误
	            	Toast.makeText(getApplicationContext(), "您的网络连接有故障，查查吧...", Toast.LENGTH_SHORT).show();
	            }finally{
	            	// Dismisses the dialog opened by the login button in every outcome; the
	            	// handler is only scheduled right after that dialog is shown.
	            	progressdialog.dismiss();
	            }
            }
	        /**
	         * Cancels any pending message 0 before queueing a new one, so repeated taps within 500
	         * ms send a single request.
	         */
	        public void sleep(long delayMillis) {  
		        this.removeMessages(0);  
		        sendMessageDelayed(obtainMessage(0), delayMillis);  
		    }
        }
	
}
