/*
 * Lets the user pick a city and then a hospital, each in a child screen started for a result, and
 * then opens the detail screen with both ids. One shared listener serves both pick rows and
 * refuses to act while Yygh_App.isConnectNetwork is false. The hospital picker opens only after a
 * city is set, and it is passed that city_id. onActivityResult tells the picks apart by result
 * code: 1 stores the city and clears the hospital, and 2 stores the hospital.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Zyy_Activity extends Activity {
	
	RelativeLayout rlxzcs,rlxzyy;
	TextView tvTitle;
	TextView tvcs,tvyy;
	String city_name,hos_name;
	/**
	 * An empty string means nothing has been chosen yet; onCreate sets both ids to "" before any
	 * listener can run.
	 */
	String city_id,hos_id;
	
	//获得一个Intent并携带数据进行Activity的切换
	Intent intent;
	Bundle bundle;
	
	//超时时间（毫秒）
	int TIMEOUT_MILLISEC = 10000; 
   
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
      //处理标题部分
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zyy);
        tvTitle =(TextView)findViewById(R.id.topbar_tvTitle);
        tvTitle.setText(R.string.zyy);
        
        //处理选择城市和医院部分
        rlxzcs =(RelativeLayout)findViewById(R.id.rlxzcs);
        rlxzcs.setOnClickListener(onClickListener);
        rlxzyy =(RelativeLayout)findViewById(R.id.rlxzyy);
        rlxzyy.setOnClickListener(onClickListener);
        tvcs =(TextView)findViewById(R.id.tv_cs);
        tvyy =(TextView)findViewById(R.id.tv_yy);
        
        //初始化市id
        city_id = "";
      //初始化医院id
        hos_id = "";
        
        //返回上一页面
        Button btnReturn = (Button)findViewById(R.id.topbar_btnReturn);
	        btnReturn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Zyy_Activity.this.finish();
				}
	        });
	       
	        //处理确定按钮部分
	        Button btn_ok = (Button)findViewById(R.id.btn_ok);
	        btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// City is checked before hospital, so the toast always names the first missing
					// choice.
					if(city_id.equals("")){
						Toast.makeText(getApplicationContext(), "请先选择城市", Toast.LENGTH_SHORT).show();
					}else{
						if(hos_id.equals("")){
							Toast.makeText(getApplicationContext(), "请先选择医院", Toast.LENGTH_SHORT).show();
						}else{
							Bundle bundle1 = new Bundle();
							bundle1.putString("city_id", city_id);
							bundle1.putString("hos_id", hos_id);
							
							Intent i = new Intent(Zyy_Activity.this,YyDetail_Activity.class);
							i.putExtras(bundle1);
							Zyy_Activity.this.startActivity(i);
						
						}
					}
				}
			});
	          
    }

    
    /**
     * Shared by the city row and the hospital row, so the network check applies to both before the
     * switch on the clicked view's id.
     */
    private View.OnClickListener onClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(!Yygh_App.isConnectNetwork){
				
				Toast.makeText(getApplicationContext(), "您的网络不给力啊，查查吧...", Toast.LENGTH_SHORT).show();
			
			}else{
				switch(v.getId()){
				
					case R.id.rlxzcs: //点击选择城市
						
						intent = new Intent(Zyy_Activity.this,Xzcs_Activity.class);
						// Both pickers use request code 1, so onActivityResult cannot tell them
						// apart by request code and switches on result code instead.
						startActivityForResult(intent, 1);	
						break;
							
					case R.id.rlxzyy://点击选择医院
						//判断是否选择城市
						if (city_id.equals("")) {
							Toast.makeText(getApplicationContext(), "请先选择城市", Toast.LENGTH_SHORT).show();
						} else {
							bundle = new Bundle();
							bundle.putString("city_id", city_id);
							
							intent = new Intent(Zyy_Activity.this, Xzyy_Activity.class);
							intent.putExtras(bundle);
							startActivityForResult(intent, 1);
						}	
						break;		
					default:
						break;	
				}
		    }					
		}	
    };

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data); 
 	   
    	//判断不能为空否则空指针异常
	    	if(data!=null){
	    	switch (resultCode) { 
	    	    case 1:{
	    	    	//存入城市信息
	    	    	city_name=data.getExtras().getString("city_name");
	    	    	city_id=data.getExtras().getString("city_id");
	    	    	
	    	    	tvcs.setText(city_name);
	    	    	
	    	    	//换城市时清空医院信息
	    	    	hos_name="";
	    	    	hos_id="";
	    	    	tvyy.setText(hos_name);
	    	    	
	    	    	break;
	    	    }
	    	    case 2:{
	    	    	//存入医院信息
	    	    	hos_name=data.getExtras().getString("hos_name");
	    	    	hos_id=data.getExtras().getString("hos_id");
	    	    	
	    	    	tvyy.setText(hos_name);
	    	    	
	    	    	break;
	    	    }
	    	    default:
	    	    	break;
	    	 } 
	    	 
	    }
   }  
}
