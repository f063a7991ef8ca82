/*
 * Shows a single news article in a WebView, loading a page whose address is built from the "aid"
 * and "title" extras. A loading overlay stays up until the page finishes. After a load error it
 * switches to a connection message and stays visible.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class ZiXunDetail_Activity extends Activity {

		TextView tvTitle;
		Button btnReturn;
		String aid, title, zxurl;
		final Activity activity = this;
		Boolean Nettag = true;
		/** Called when the activity is first created. */
		 @Override
		 public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 Bundle bundle = this.getIntent().getExtras();
		 aid = bundle.getString("aid");
		 title = bundle.getString("title");
		 // The title is percent-encoded so spaces and non-ASCII text fit in the query string; aid
		 // is inserted unchanged.
		 zxurl = "http://203.0.113.10/healthtripcenter/App/Yygh/Android/Php/zxdetail_APP.php?aid="+aid+"&title="+Uri.encode(title);
		 setContentView(R.layout.gg_detail);
		 tvTitle = (TextView) this.findViewById(R.id.topbar_tvTitle);
		 tvTitle.setText("资讯详情");
		 
		 // 监听返回按钮
		 Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		 btnReturn.setOnClickListener(new Button.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 finish();
			 }
		 });
	
		 final WebView webView =(WebView)this.findViewById(R.id.webView2);
		 // The zoom and light-touch settings are each applied twice with the same values, so the
		 // repeats have no extra effect.
		 webView.getSettings().setJavaScriptEnabled(true); // 启用js
		 webView.getSettings().setBuiltInZoomControls(true); // 显示放大缩小 controler
		 webView.getSettings().setLightTouchEnabled(true);
		 webView.getSettings().setBuiltInZoomControls(true); // 显示放大缩小 controler
		 webView.getSettings().setLightTouchEnabled(true);
		 this.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		 webView.setWebViewClient(new WebViewClient() {// 不打开系统浏览器
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 // Loads every followed link in this same view and returns true, so no external
				 // browser opens.
				 view.loadUrl(url);
				 return true;
			 }
			 @Override
			 public void onPageFinished(WebView view, String url){
				 // Nettag is set to false only by onReceivedError and never reset, so after one
				 // error later finished pages do not hide the error overlay.
				 if(Nettag){
					 findViewById(android.R.id.empty).setVisibility(View.GONE);
				 }
			 }
			 @Override
			 public void onReceivedError(WebView view, int errorCode,String description, String failingUrl){
				 findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				 findViewById(R.id.emptyProgress).setVisibility(View.GONE);
				 findViewById(R.id.loadingText).setVisibility(View.GONE);
				 findViewById(R.id.connText).setVisibility(View.VISIBLE);
				 Nettag = false;
			 }
		 });
		 webView.loadUrl(zxurl);
	 }

}
