/*
 * Centres a Baidu map view on a hospital location, given as a longitude,latitude string extra, and
 * zooms to level 16. If the string cannot be parsed, the page shows a toast and closes.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;

public class ShowMap_Activity extends Activity {
	TextView tvTitle;
	MapView mMapView;
	String addr_bz;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing addr_bz fails inside the try below as a null split, so it also ends in the
		// toast.
		addr_bz = getIntent().getExtras().getString("addr_bz");
		setContentView(R.layout.showmap);
		tvTitle = (TextView) findViewById(R.id.topbar_tvTitle);
		tvTitle.setText(R.string.showmap);
		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mMapView = (MapView) findViewById(R.id.bmapView);
		try {
			// addr_bz 为 "经度,纬度"
			String[] lnglat = addr_bz.split(",");
			// GeoPoint takes latitude first, in millionths of a degree, so the second part goes
			// first: 116.5,39.5 gives GeoPoint(39500000, 116500000).
			GeoPoint point = new GeoPoint((int) (Double.parseDouble(lnglat[1]) * 1E6),
					(int) (Double.parseDouble(lnglat[0]) * 1E6));
			MapController mMapController = mMapView.getController();
			mMapController.setCenter(point);
			mMapController.setZoom(16);
		} catch (Exception e) {
			Toast.makeText(this, "暂无地图信息!", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
