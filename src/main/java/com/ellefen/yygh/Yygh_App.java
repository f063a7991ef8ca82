/*
 * Holds process-wide state for the app. onCreate stores a static reference to itself, initialises
 * the Baidu map manager with a key and a listener, and registers a connectivity receiver. That
 * receiver keeps the static isConnectNetwork flag current, and Yygh_Activity checks the flag
 * before opening its pickers. onTerminate releases the map manager, the receiver and the location
 * client.
 */
package com.ellefen.yygh;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKGeneralListener;

public class Yygh_App extends Application {

	// 全局的Context，供非activity的类使用
	static Yygh_App mO2oApp;

	// 记录当前位置
	public static String mylocation;

	/**
	 * 记Key值的变量，不会被改变
	 */
	String mStrKey = "YOUR_BAIDU_MAP_KEY";

	/**
	 * Key值是否正确
	 * true 正确，否则不正确
	 */
	boolean m_bKeyRight = true;

	/**
	 * 网络连接监听
	 */
	chkNetwork receiver = null;

	/**
	 * 记录当前的网络状况 默认网络连接，如果某个class改变了网络状况要记得改变这个
	 */
	public static Boolean isConnectNetwork = true;
	public static Boolean isConnectInternet = true;

	/**
	 * 百度Executor管理员，所有的定位服务，地图绘制都由这个人交办给正确的控件
	 */
	BMapManager mBMapMan = null;

	/**
	 * 位置监听
	 */
	LocationListener mLocationListener = null;

	/**
	 * 实例化这个Application子类的时候，初始化变量
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mO2oApp = this; // 指定mO2oApp为当前的Application

		// 初始化全局管理者，百度地图的所有东西都那家伙管
		mBMapMan = new BMapManager(this);

		// Location notify settings are applied only when init succeeds; on failure the manager
		// still exists, unconfigured.
		boolean isSuccess = mBMapMan.init(mStrKey, new MyGeneralListener());
		if (isSuccess) {
			mBMapMan.getLocationManager().setNotifyInternal(10, 5);
		}
		super.onCreate();

		// Initialize receiver
		// 第一次启动程序，要更新当前的网络状况
		receiver = new chkNetwork();
		IntentFilter filter = new IntentFilter();
		// The receiver is registered from code here, so it listens only while this process runs.
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiver, filter);
	}

	/**
	 * 释放百度地图管理者、网络监听和定位服务
	 */
	@Override
	public void onTerminate() {
		// 不用的时候回收这个管理者
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}

		unregisterReceiver(receiver);

		// The client is stopped and cleared only when it is non-null and already started.
		if (mLocationClient != null) {
			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
				mLocationClient = null;
			}
		}

		super.onTerminate();
	}

	// 监听百度地图引擎的网络状态和Key授权结果
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// iError is not inspected, so every reported network error shows the same toast.
			Toast.makeText(mO2oApp.getApplicationContext(), "\u60a8\u7684\u7f51\u7edc\u51fa\u9519\u5566\uff01",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			// 300：授权Key错误
			if (iError == 300) {
				// Key 错误，这个是权限认证错误，直接告诉用户即可
				Toast.makeText(mO2oApp.getApplicationContext(), "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6388\u6743Key\uff01",
						Toast.LENGTH_LONG).show();
				mO2oApp.m_bKeyRight = false;
			}
		}
	}

	public class chkNetwork extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 返回系统服务
			// ConnectivityManager是一个管理网络连接的一个类，可以通过Context.getSystemService
			// (Context.CONNECTIVITY_SERVICE)
			// 来实例化，管理所有网络连接，通过它执行背景数据、研究联网、网络的请求等等，主要方法是getActiveNetworkInfo和getNetworkInfo
			ConnectivityManager mConnectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 返回当前活动的网络状态信息
			NetworkInfo mNetworkInfo = mConnectivity.getActiveNetworkInfo();
			// 判断是否有网络状态信息 并且能够连接上 并且有效
			if (mNetworkInfo != null && mNetworkInfo.isConnected()
					&& mNetworkInfo.isAvailable()) {
				isConnectNetwork = true;
			} else {
				isConnectNetwork = false;
			}
		}
	}

	/**
	 * 百度地图定位的服务
	 */
	private LocationClient mLocationClient = null;

}
