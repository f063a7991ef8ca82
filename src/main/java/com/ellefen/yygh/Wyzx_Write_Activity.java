/*
 * Collects a consultation note from a form and posts it as JSON to a server script, adding member
 * details read from static fields on Login_Activity. The spinner listener stores a note-type code,
 * and the submit button reads the checkbox and note text into fields, validates the length, shows
 * a progress dialog and schedules CommentHandler for 500 ms later. When the handler's message
 * arrives it builds the JSON from those shared fields, posts it with 10 s timeouts, treats an
 * exact "success" reply as success, and always dismisses the dialog.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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

public class Wyzx_Write_Activity extends Activity {

	private Button btnReturn;
	TextView tvTitle;
	EditText et_username,et_mobile,et_email,et_note_req;
	CheckBox chksecurity;
	/**
	 * get_security, get_note_type and get_note_req are written by the UI listeners and read later
	 * by CommentHandler when it builds the request body.
	 */
	String get_username,get_mobile,get_email,get_security,get_note_type,get_note_req;
	Spinner s1;
	private Button btn_ok;
	ListView listView;
	HttpPost httppost;
	JSONArray jArray1;
	/**
	 * Used for both the connect timeout and the socket read timeout, so each phase can wait up to
	 * 10 000 ms before an exception is raised.
	 */
	int TIMEOUT_MILLISEC = 10000;
	private ProgressDialog progressdialog;
	private CommentHandler mCommentHandler = new CommentHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wyzx_write);

		/* 获取Title控件的对象*/
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.wyzx_write);

		btnReturn = (Button)findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Wyzx_Write_Activity.this.finish();
			}
		});
		
		//实例化spinner对象
		s1 = (Spinner) findViewById(R.id.spnotetype);
        //设置数据源
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.note_type, 
                android.R.layout.simple_spinner_item);
        //设置显示UI
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //设置适配器
        s1.setAdapter(adapter);     
        //对选项进行监听，第一项为"02"，其余为"99"
        s1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {  
	           public void onItemSelected(  
	                   AdapterView<?> parent, View view, int position, long id) {
	        	   // Position 0 maps to "02" and every other position to "99"; for example,
	        	   // choosing the third entry (position 2) stores "99".
	        	   if (position == 0) {
	        		   get_note_type = "02";
	        	   } else {
	        		   get_note_type = "99";
	        	   }
	           }
	           public void onNothingSelected(AdapterView<?> parent) {  
	           }
        }); 
		//提交
		btn_ok = (Button)findViewById(R.id.btn_tjzx);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					//是否公开
					chksecurity = (CheckBox)findViewById(R.id.chksecurity);             
					// Checked becomes "1" and unchecked becomes "0", and the value is sent as the
					// security field.
					if(chksecurity.isChecked())
						get_security = "1"; 
					else 
						get_security = "0";             
							//留言内容
							et_note_req = (EditText)findViewById(R.id.et_note_req);
							get_note_req = et_note_req.getText().toString();
							// Notes shorter than four characters are rejected with a toast and
							// nothing is sent; a 3-character note stops here, while a 4-character
							// note proceeds.
							if (get_note_req.length() < 4)
							{
								Toast.makeText(getApplicationContext(), "请多写几句吧...", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// The dialog stays up until the finally block in CommentHandler
								// dismisses it.
								progressdialog = ProgressDialog.show(Wyzx_Write_Activity.this, "请等待...", "正在提交留言...");
								// Queues the upload for 500 ms later; because sleep first removes
								// any pending message 0, taps repeated within that window lead to
								// a single request.
								mCommentHandler.sleep(500);
							}
			}
		});
	}
	/**
	 * Performs the upload when its message arrives; handleMessage ignores the message contents, so
	 * any delivered message triggers one submission.
	 */
	class CommentHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json1 = new JSONObject();
				// Member identity comes from static fields on Login_Activity, so a login must have
				// filled them before a note is submitted.
				json1.put("member_id", Login_Activity.member_id);
				json1.put("username", Login_Activity.member_user_name);
				json1.put("mobile", Login_Activity.member_mobile);
				json1.put("security", get_security);
				json1.put("note_type", get_note_type);
				json1.put("note_req", get_note_req);
				
				HttpParams httpParameters = new BasicHttpParams();
				
				// Set the timeout in milliseconds until a connection is established.
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
				
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				String url1 = "http://www.hospital-booking.example/App/Booking/Android/Php/wyzx_write.php";
				HttpPost httppost = new HttpPost(url1);
				
				// The same JSON text is sent twice: as the UTF-8 request body and as a "json"
				// header.
				httppost.setEntity(new ByteArrayEntity(json1.toString().getBytes("UTF8")));
				httppost.setHeader("json", json1.toString());
				// Make the request
				HttpResponse response = httpclient.execute(httppost);

				// Process the response
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					// convert response to string
					String result = RestClient.convertStreamToString(instream);
					// Newlines are stripped before the exact comparison, so a body of "success\n"
					// counts as success; any other text, including surrounding spaces, counts as
					// failure.
					result = result.replace("\n", "");
					if (result.equals("success"))
					{
						Toast.makeText(getApplicationContext(), "提交留言成功！", Toast.LENGTH_SHORT).show();
						// The form closes only on success; on failure it stays open with the
						// user's text so they can try again.
						Wyzx_Write_Activity.this.finish();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "提交留言失败，请重新输入！", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// Any exception, whether from JSON building, encoding or the network, ends here
				// with the same connection-problem toast.
				Toast.makeText(getApplicationContext(), "您的网络连接有故障，查查吧...", Toast.LENGTH_SHORT).show();
			} finally {
				// Runs on every path, including a null entity where no toast appears, so the
				// dialog opened by the submit button is always closed.
				progressdialog.dismiss();
			}
		}
		/**
		 * Replacing the pending message restarts the delay instead of queueing a second upload.
		 */
		public void sleep(long delayMillis) { 
			this.removeMessages(0); 
			sendMessageDelayed(obtainMessage(0), delayMillis); 
		}
	}
}
