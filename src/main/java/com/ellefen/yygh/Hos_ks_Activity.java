/*
 * Reuses the department list from Xzks_Activity under its own title, and replaces the row click. A
 * tap opens KsDetail_Activity with the hospital id and name from the inherited bundle, plus the
 * dept_id of the row that was tapped.
 */
package com.ellefen.yygh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * 医院的科室列表：与选择科室是同一个列表，点一行打开科室介绍。
 */
public class Hos_ks_Activity extends Xzks_Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		tvTitle.setText(R.string.ks);
	}

	@Override
	public void getKsList(JSONArray jArray) {
		super.getKsList(jArray);
		ListView list = (ListView) findViewById(android.R.id.list);
		// Set after super.getKsList so it replaces any listener the parent installed; a ListView
		// holds only one item click listener.
		list.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int location, long id) {
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(location);
				Intent intent = new Intent(Hos_ks_Activity.this, KsDetail_Activity.class);
				intent.putExtra("hos_id", bundle.getString("hos_id"));
				intent.putExtra("hos_name", bundle.getString("hos_name"));
				intent.putExtra("dept_id", map.get("dept_id"));
				startActivity(intent);
			}
		});
	}
}
