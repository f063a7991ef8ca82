/*
 * Shows one doctor's profile. onCreate reads hos_id and doc_id from the launching intent, sets up
 * the top bar, and then does one of two things: it shows the no-connection view, or it asks
 * YsDetailHandler to load the data 500 ms later. The handler fetches the doctor record as JSON and
 * fills in the name, sex, title, specialty, biography, photo, department, hospital and three
 * rating bars. It also stores the hospital and booking fields in the activity's fields. The
 * booking and review buttons read those fields when clicked, so booking does nothing until the
 * handler has set pbsjtype.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class YsDetail_Activity extends Activity {
	/**
	 * default_image holds the drawable resource id used when no doctor photo can be shown.
	 */
	int default_image,j;
	TextView tvTitle;
	String hos_id,dept_id,doc_id,doc_name,city_id;
	/**
	 * These are filled in by handleMessage from the JSON response and read later by the button
	 * listeners.
	 */
	String hos_name,dept_name,doc_duty,doc_spec,doc_detail,img_url,full_img_url,yhq_pic,doc_sex,cardflag,ordertype,pbsjtype;
	RatingBar rb_yssp,rb_fwtd,rb_ylhj;
	String s_yssp,s_fwtd,s_ylhj;
	/**
	 * The float values feed the RatingBars, and the s_ strings feed the score labels.
	 */
	float yssp,fwtd,ylhj;
	LinearLayout llrecommend;
	/**
	 * The handler is created while the activity is constructed, so it binds to that thread's
	 * looper and handleMessage runs on the UI thread, where the view updates below are allowed.
	 */
	private YsDetailHandler mYsDetailHandler = new YsDetailHandler();
	private ImageView imageView;
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The caller must supply extras carrying hos_id and doc_id, because getExtras() returning
        // null would fail here.
        Bundle bundle=this.getIntent().getExtras();  //先从getExtras中 get一个bundle再能get到想要的东西
        hos_id=bundle.getString("hos_id");
        doc_id=bundle.getString("doc_id");
        setContentView(R.layout.ysdetail);
        tvTitle=(TextView)findViewById(R.id.topbar_tvTitle);
        tvTitle.setText(R.string.ysjs);
        Button btnReturn=(Button)findViewById(R.id.topbar_btnReturn);
        btnReturn.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		finish();
        	}
        });
        // When the app flag reports no network, no load is scheduled and neither button gets a
        // listener.
        if (!Yygh_App.isConnectNetwork) {
     	   	findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
   			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
   		    findViewById(R.id.loadingText).setVisibility(View.GONE);
   		    findViewById(R.id.connText).setVisibility(View.VISIBLE);
        }else{
        	// The empty view stays up as a loading overlay until handleMessage hides it.
        	findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        	mYsDetailHandler.sleep(500);	//延时500毫秒去加载前台layout		
        	Button btn_yygh=(Button)findViewById(R.id.btn_yygh);
            btn_yygh.setOnClickListener(new OnClickListener(){
       			@Override
       			public void onClick(View v) {
       				// pbsjtype is only assigned while the hospital array is parsed, so a click
       				// before that finishes, or after that parse fails, is ignored.
       				if (pbsjtype == null) return;//医院信息还未取得时不能预约
       				Intent intent;
       				Bundle bundle=new Bundle();
       				bundle.putString("hos_id", hos_id);
       				bundle.putString("ordertype", ordertype);
       				bundle.putString("pbsjtype", pbsjtype);
       				bundle.putString("cardflag",cardflag);
       				bundle.putString("dept_id", dept_id);
       				bundle.putString("doc_id", doc_id);
       				bundle.putString("hos_name", hos_name);
       				bundle.putString("dept_name", dept_name);
       				bundle.putString("doc_name", doc_name);
       				// A pbsjtype of "1" opens Pb_Week_Ss_Activity, and any other value opens
       				// Pb_Week_Activity. Both get the same nine-key bundle.
       				if (pbsjtype.equals("1")){
       					intent=new Intent(YsDetail_Activity.this,Pb_Week_Ss_Activity.class);
       				    intent.putExtras(bundle);  //intent直接到bundle
       				    startActivity(intent);
       				}else{
       					intent=new Intent(YsDetail_Activity.this,Pb_Week_Activity.class);
       				    intent.putExtras(bundle);
       				    startActivity(intent);
       				}     				
       			}
       		});
            Button btn_pj=(Button)findViewById(R.id.btn_pj);
            // This button has no load guard, so an early click passes doc_name as null.
            btn_pj.setOnClickListener(new OnClickListener(){
       			@Override
       			public void onClick(View v) {
       				Intent intent;
       				Bundle bundle=new Bundle();
       				bundle.putString("hos_id", hos_id);
       				bundle.putString("doc_id", doc_id);
       				bundle.putString("doc_name", doc_name);
       				intent=new Intent(YsDetail_Activity.this,Wypj_Activity.class);
       				intent.putExtras(bundle);
       				startActivity(intent);
       			}
       		});
        }
    	
    }
    /**
     * handleMessage ignores msg.what and the payload, and each delivered message runs a full fetch
     * and redraw.
     */
    class YsDetailHandler extends  Handler{
    	@Override
    	public void handleMessage(Message msg) {
    		try {  
    			HttpClient httpclient = new DefaultHttpClient();
    			StringBuilder builder = new StringBuilder();
    			String resultString=null;
    			// Both ids are URL-encoded as UTF-8. String.valueOf turns a missing id into the
    			// text "null" instead of failing.
    			String url = "http://www.booking-service.example/App/Yygh/Android/Php/ysdetail.php?hos_id="+URLEncoder.encode(String.valueOf(hos_id), "UTF-8")+"&doc_id="+URLEncoder.encode(String.valueOf(doc_id), "UTF-8");
    			HttpPost httppost = new HttpPost(url);
    			HttpResponse response = httpclient.execute(httppost);
    			HttpEntity entity = response.getEntity();
    			// With no entity nothing is parsed, but the overlay is still hidden below.
    			if(entity!=null)
    			{
    				resultString= RestClient.convertStreamToString(entity.getContent());
    				// Spaces and newlines are stripped so that a padded "error" reply still
    				// compares equal.
    				resultString=resultString.replace(" ", "");
    				resultString=resultString.replace("\n", "");
    				//判断如果返回error就不执行以下代码
    				if (!resultString.equals("error")) {
    					// The JSON is read from the body of a new execution of the same POST, and
    					// the first body serves only the error check.
    					response=httpclient.execute(httppost);	
    					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));    	
    					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
    		                builder.append(line);
    		            }                     
    		            //通过上面的程序取得的data是一个长字符串，
    		            //先通过JSONObject将这个字符串形式的JSON，转化成real JSON的格式，		    		              
    		            JSONObject jobj = new JSONObject(builder.toString()); 
    		            // getString throws when a key is absent, which falls through to the outer
    		            // catch and shows the connection-error view.
    		            doc_name = jobj.getString("doc_name");
    		            TextView tv_ys=(TextView)findViewById(R.id.tv_ys);
    		            tv_ys.setText(doc_name);
    		            
    		            doc_sex=jobj.getString("doc_sex");
    		            // A JSON null comes back from getString as the text "null", which hides
    		            // the sex label.
    		            if (doc_sex.equals("null")||doc_sex==null){
    		            	findViewById(R.id.tv_sex).setVisibility(View.GONE);
    		            }
    		            // An empty sex is shown as "未知". Any value is wrapped in parentheses, e.g.
    		            // "男" becomes " (男)".
    		            if(doc_sex.equals(""))
    		            	doc_sex="未知";
    		            TextView tv_sex=(TextView)findViewById(R.id.tv_sex);
    		            tv_sex.setText(" ("+doc_sex+")");
    		            
    		            dept_id=jobj.getString("dept_id");
    		            
    		            
    		            doc_duty=jobj.getString("doc_duty");
    		            // Title, specialty and biography rows follow one rule: the whole row
    		            // layout is hidden when the value is "null" or empty.
    		            if (doc_duty.equals("null")||doc_duty.equals("")){
    		            	findViewById(R.id.llzc).setVisibility(View.GONE);
    		            }else{
    		            	TextView tv_zc=(TextView)findViewById(R.id.tv_zc);
        		            tv_zc.setText(doc_duty);
    		            }
    		            
    		            
    		            doc_spec=jobj.getString("doc_spec");
    		            if (doc_spec.equals("null")||doc_spec.equals("")){
    		            	findViewById(R.id.lltc).setVisibility(View.GONE);
    		            }else{
    		            	TextView tv_tc=(TextView)findViewById(R.id.tv_tc);
        		            tv_tc.setText(doc_spec);
    		            }
    		            
    		            
    		            doc_detail=jobj.getString("doc_detail");
    		            if (doc_detail.equals("null")||doc_detail.equals("")){
    		            	findViewById(R.id.lljl).setVisibility(View.GONE);
    		            }else{
    		            	TextView tv_jl=(TextView)findViewById(R.id.tv_jl);
        		            tv_jl.setText(doc_detail);
    		            }
    		            // With no photo, the placeholder is picked by sex: male, female, or a
    		            // generic image for anything else.
    		            if (jobj.getString("doc_photo").equals("") || jobj.getString("doc_photo").equals("null")){
    		            	if (doc_sex.equals("男")){
    						   //如果为男医生
    		            		default_image=R.drawable.male;
    						}else if (doc_sex.equals("女")){
    						   //如果为女医生
    						   default_image=R.drawable.female;
    						}else{
    						   //性别未分辨医生
    						   default_image=R.drawable.temp_image;
    						}
    		            	imageView=(ImageView)findViewById(R.id.doc_photo);
    		            	imageView.setImageResource(default_image);
    		            }else{
    		            	// The path uses the hos_id from the response plus the encoded file
    		            	// name. URLEncoder turns spaces into '+', which are then rewritten to
    		            	// %20 for a path segment, e.g. "a b.jpg" becomes "a%20b.jpg".
    		            	img_url = "http://www.booking-service.example/images/hospital_img/doctor_img/"+jobj.getString("hos_id")+"/"+URLEncoder.encode(jobj.getString("doc_photo")).replace("+", "%20");//这个是网络图片的路径  
    		                try{  
    		                    URL aryURI = new URL(img_url);  
    		                    // The download runs inline on this thread, so the screen waits for
    		                    // it to finish.
    		                    HttpURLConnection conn = (HttpURLConnection)aryURI.openConnection();  
    		                    conn.setDoInput(true);  
    		                    conn.connect();  
    		                    //将得到的数据转化成Bitmap类型的,并显示在UI上  
    		                    Bitmap bmap = BitmapFactory.decodeStream(conn.getInputStream());  
    		                    imageView=(ImageView)findViewById(R.id.doc_photo);
    		                    imageView.setImageBitmap(bmap);
    		                }catch(Exception e)
    		                { 
    		                	// Any exception while opening or reading the image falls back to
    		                	// the same sex-based placeholder. Undecodable data makes
    		                	// decodeStream return null without throwing, which leaves the view
    		                	// blank.
    		                	if (doc_sex.equals("男")){
    							   //如果为男医生
    			            		default_image=R.drawable.male;
    							}else if (doc_sex.equals("女")){
    							   //如果为女医生
    							   default_image=R.drawable.female;
    							}else{
    							   //性别未分辨医生
    							   default_image=R.drawable.temp_image;
    							}
    		                	imageView=(ImageView)findViewById(R.id.doc_photo);
    		    				imageView.setImageResource(default_image);
    		                } 
    		            }
    		            
    		            //下面代码取得科室信息
    		            String deptjson = jobj.getString("dept_name");
    		          	try{
    		          		// dept_name holds a JSON array in string form. Each element overwrites
    		          		// tv_ks, so the last one is shown, and an empty array leaves the label
    		          		// unchanged. A parse error is only logged, and loading carries on.
    		          		JSONArray rankdeptjo = new JSONArray(deptjson);    		          		
    		          		for(int i=0;i<rankdeptjo.length();i++){    		          			
    		          			JSONObject jobjdept = rankdeptjo.getJSONObject(i);
    		          			dept_name = jobjdept.getString("dept_name");
    		          			TextView tv_ks=(TextView)findViewById(R.id.tv_ks);
    		          			tv_ks.setText(dept_name);
    		          		}
    		          	}catch(Exception e){
    		          		Log.e("log_tag", "Error parsing data "+e.toString());
    		 	      	}
    		          	
    		          	//下面代码取得医院信息
    		            String hosjson = jobj.getString("hos_name");
    		          	try{
    		          		// The last element supplies hos_name, ordertype, cardflag and
    		          		// pbsjtype. If the array is empty or fails to parse, pbsjtype stays
    		          		// null and booking stays disabled.
    		          		JSONArray rankhosjo = new JSONArray(hosjson);    		          		
    		          		for(int i=0;i<rankhosjo.length();i++){    		          			
    		          			JSONObject jobjhos = rankhosjo.getJSONObject(i);
    		          			hos_name = jobjhos.getString("hos_name");
    		          			TextView tv_yy=(TextView)findViewById(R.id.tv_yy);
    		          			tv_yy.setText(hos_name);
    		          			ordertype = jobjhos.getString("ordertype");
    		          			cardflag=jobjhos.getString("cardflag");
    		          			pbsjtype=jobjhos.getString("pbsjtype");
    		          		}
    		          	}catch(Exception e){
    		          		Log.e("log_tag", "Error parsing data "+e.toString());
    		 	      	}


    		          	// doc_rate is parsed the same way, and each element updates all three bars
    		          	// and labels, so the last element wins.
    		          	String ratejson = jobj.getString("doc_rate");
    		          	try{
    		          		JSONArray rankratejo = new JSONArray(ratejson);    		          		
    		          		for(int i=0;i<rankratejo.length();i++){    		          			
    		          			JSONObject jobjrate = rankratejo.getJSONObject(i);
    		          			if (jobjrate.getString("yssp").equals(null)) {
    		          				yssp=(float)(5.0);
    		          				s_yssp="5";
    		          			}else{
    		          				// A "null" score defaults to 5 for both the bar and the label.
    		          				if (jobjrate.getString("yssp").equals("null")) {
    		          					yssp=(float)(5.0);
    		          					s_yssp="5";
    		          				}else{
    		          				    // For yssp the bar gets the raw value and only the label
    		          				    // is rounded to one decimal: "4.26" gives 42.6, rounds to
    		          				    // 43, and shows 4.3.
    		          				    yssp=Float.parseFloat(jobjrate.getString("yssp"));
    		          				    s_yssp=String.valueOf((Math.round(Float.parseFloat(jobjrate.getString("yssp")) * 10) / 10f));
    		          				}
    		          			}
    		          			if (jobjrate.getString("fwtd").equals(null)) {
    		          				fwtd=(float)(5.0);
    		          				s_fwtd="5";
    		          			}else{
    		          				if (jobjrate.getString("fwtd").equals("null")) {
    		          					fwtd=(float)(5.0);
    		          					s_fwtd="5";
    		          				}else{
    		          				    // fwtd and ylhj use the rounded value for both bar and
    		          				    // label: "3.84" gives 38.4, rounds to 38, and becomes 3.8.
    		          				    // Non-numeric text throws, is logged by the catch below,
    		          				    // and leaves earlier values in place.
    		          				    fwtd=(Math.round(Float.parseFloat(jobjrate.getString("fwtd")) * 10) / 10f);
    		          				    s_fwtd=String.valueOf(fwtd);
    		          				}
    		          			}
    		          			if (jobjrate.getString("ylhj").equals(null)) {
    		          				ylhj=(float)(5.0);
    		          				s_ylhj="5";
    		          			}else{
    		          				if (jobjrate.getString("ylhj").equals("null")) {
    		          					ylhj=(float)(5.0);
    		          					s_ylhj="5";
    		          				}else{
    		          				    ylhj=(Math.round(Float.parseFloat(jobjrate.getString("ylhj")) * 10) / 10f);   
    		          				    s_ylhj=String.valueOf(ylhj);
    		          				}
    		          			}

    		          			// Each RatingBar is re-fetched and set on every array element.
    		          			rb_yssp=(RatingBar) findViewById(R.id.rb_yssp);    		    		        
    		    		        rb_yssp.setRating(yssp);
    		    		        
    		    		        rb_fwtd=(RatingBar) findViewById(R.id.rb_fwtd);    		    		        
    		    		        rb_fwtd.setRating(fwtd);
    		    		        
    		    		        rb_ylhj=(RatingBar) findViewById(R.id.rb_ylhj);    		    		        
    		    		        rb_ylhj.setRating(ylhj);
    		    		        
    		    		        TextView tv_yssp=(TextView)findViewById(R.id.tv_yssp);
    		          			tv_yssp.setText(s_yssp+"分");
    		          			
    		          			TextView tv_fwtd=(TextView)findViewById(R.id.tv_fwtd);
    		          			tv_fwtd.setText(s_fwtd+"分");
    		          			
    		          			TextView tv_ylhj=(TextView)findViewById(R.id.tv_ylhj);
    		          			tv_ylhj.setText(s_ylhj+"分");
    		          		}
    		          	}catch(Exception e){
    		          		Log.e("log_tag", "Error parsing data "+e.toString());
    		 	      	}
    		          	
    				}else{
    					// This runs only when the stripped body is exactly "error". The overlay is
    					// still hidden afterwards.
    					Toast.makeText(getApplicationContext(), "查无此记录！", Toast.LENGTH_SHORT).show();
    				}  
    			}
    			// This is reached after a parsed record, an "error" reply or a missing entity,
    			// which ends the loading state.
    			findViewById(android.R.id.empty).setVisibility(View.GONE);
    		} 
    		 catch (Exception e) {
    	   			// Any failure in the request or the main JSON shows the same no-connection
    	   			// state as the offline branch in onCreate.
    	   			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    	   			findViewById(R.id.emptyProgress).setVisibility(View.GONE);
    	   		    findViewById(R.id.loadingText).setVisibility(View.GONE);
    	   		    findViewById(R.id.connText).setVisibility(View.VISIBLE);
    	   	}
    	}
    	
        public void sleep(long delayMillis){
            // Pending what=0 messages are cleared first, so repeated calls within the delay still
            // cause only one load.
            this.removeMessages(0);
            this.sendMessageDelayed(obtainMessage(0), delayMillis);
        }
	}
}
