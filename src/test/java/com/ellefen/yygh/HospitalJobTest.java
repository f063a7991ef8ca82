/*
 * Robolectric tests that walk the hospital flow: choosing a city and a hospital, then opening the
 * hospital screen and, from it, the map, department, doctor and news screens. Each click records a
 * started intent, and next() from SearchJobTest launches that intent and idles the looper 600 ms
 * so the screen's loads land before the assertions read it. The class rule supplies the data every
 * screen fetches, so the asserted strings depend on what it serves.
 */
package com.ellefen.yygh;

import static com.ellefen.yygh.SearchJobTest.next;
import static com.ellefen.yygh.SearchJobTest.pick;
import static com.ellefen.yygh.SearchJobTest.start;
import static com.ellefen.yygh.SearchJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.ellefen.yygh.server.ServerRule;

import java.net.URLEncoder;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HospitalJobTest {
	/**
	 * Applied once around the whole class, so every test here shares one server instance.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Opens the hospital screen directly by hospital id, skipping the chooser.
	 */
	static Activity hospital(String hos) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), YyDetail_Activity.class).putExtra("hos_id", hos));
	}

	/**
	 * If the click started nothing, start receives a null intent and throws, so this also asserts
	 * that a screen was opened.
	 */
	static Activity click(Activity a, int button) throws Exception {
		a.findViewById(button).performClick();
		return next(a);
	}

	/**
	 * Clicks with a null view and id 0; only the position matters to the list's listener, which
	 * starts the next screen.
	 */
	static Activity row(ListActivity a, int position) throws Exception {
		ListView l = a.getListView();
		l.performItemClick(null, position, 0);
		return next(a);
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void hospitalJob() throws Exception {
		// Both OK and the hospital row are refused until a city is chosen; OK is refused again
		// until a hospital is chosen.
		Zyy_Activity z = Robolectric.setupActivity(Zyy_Activity.class);
		z.findViewById(R.id.btn_ok).performClick();
		assertEquals("请先选择城市", ShadowToast.getTextOfLatestToast());
		z.findViewById(R.id.rlxzyy).performClick();
		assertNull(shadowOf(z).getNextStartedActivity());
		pick(z, R.id.rlxzcs, 0);
		z.findViewById(R.id.btn_ok).performClick();
		assertEquals("请先选择医院", ShadowToast.getTextOfLatestToast());
		pick(z, R.id.rlxzyy, 0);
		Activity h = click(z, R.id.btn_ok);
		assertEquals("北京第一人民医院 北京市东城区样例路100号", text(h, R.id.tv_yy) + " " + text(h, R.id.tv_dz));
		assertTrue(text(h, R.id.tv_jj).startsWith("一所综合性医院"));
		// The photo must be a decoded bitmap rather than a plain resource drawable.
		assertNotNull(((BitmapDrawable) ((ImageView) h.findViewById(R.id.hos_photo)).getDrawable()).getBitmap());

		MapView map = (MapView) click(h, R.id.btn_bus_routes).findViewById(R.id.bmapView);
		GeoPoint c = map.getMapCenter();
		// The map centre is in microdegrees, as getLatitudeE6 and getLongitudeE6 report it.
		assertEquals("39915000 116404000", c.getLatitudeE6() + " " + c.getLongitudeE6());

		ListActivity depts = (ListActivity) click(h, R.id.btn_dept);
		assertEquals(3, depts.getListView().getCount());
		Activity k = row(depts, 0);
		assertEquals("北京第一人民医院 内科 内科负责常见病、慢性病的诊治。",
				text(k, R.id.tv_yy) + " " + text(k, R.id.tv_ks) + " " + text(k, R.id.tv_ksdetail));
		Activity docs = click(k, R.id.btn_yslist);
		// count() subtracts the list's header and footer, so 20 is one full page; row 19 is its
		// last entry.
		assertEquals(20, SearchJobTest.count(docs));
		assertEquals("内科", SearchJobTest.rowText(SearchJobTest.row(docs, 19), R.id.tv_ks));

		ListActivity news = (ListActivity) click(h, R.id.btn_news);
		assertEquals(3, news.getListView().getCount());
		Activity gg = row(news, 0);
		WebView web = (WebView) gg.findViewById(R.id.webView2);
		assertEquals("http://203.0.113.10/healthtripcenter/App/Yygh/Android/Php/zxdetail_APP.php?aid=3&title="
				+ URLEncoder.encode("内科专家门诊调整", "UTF-8"),
				shadowOf(web).getLastLoadedUrl());
		// Robolectric does not run page loads, so the client's finish callback is invoked by hand
		// to hide the empty view.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, visibility(gg, android.R.id.empty));
	}

	@Test
	public void mapIsRefusedWithoutAReadableAddrBz() throws Exception {
		// Hospital 102 is refused on the hospital screen itself. Hospital 202 gets through to the
		// map screen, which shows the same toast and finishes.
		Activity h = hospital("102");
		h.findViewById(R.id.btn_bus_routes).performClick();
		assertEquals("暂无地图信息!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h).getNextStartedActivity());

		// Clears the first toast so the next assertion can only see the map screen's toast.
		ShadowToast.reset();
		Activity map = click(hospital("202"), R.id.btn_bus_routes);
		assertEquals("暂无地图信息!", ShadowToast.getTextOfLatestToast());
		assertTrue(map.isFinishing());
	}

	@Test
	public void emptyAddressAndIntroShowDefaults() throws Exception {
		Activity h = hospital("102");
		assertEquals("暂无医院简介", text(h, R.id.tv_jj));
		assertEquals(View.VISIBLE, visibility(h, R.id.lldz));
		assertNotNull(((BitmapDrawable) ((ImageView) h.findViewById(R.id.hos_photo)).getDrawable()).getBitmap());
		// The address row is shown for hospital 102 but hidden for hospital 202.
		assertEquals(View.GONE, visibility(hospital("202"), R.id.lldz));

		Activity k = start(new Intent(RuntimeEnvironment.getApplication(), KsDetail_Activity.class)
				.putExtra("hos_id", "101").putExtra("dept_id", "1012"));
		assertEquals("外科 暂无科室介绍", text(k, R.id.tv_ks) + " " + text(k, R.id.tv_ksdetail));
	}

	@Test
	public void hospitalDoctorsSpanItsDepartments() throws Exception {
		// The hospital-wide doctor list fills a full first page of 20 across its departments.
		Activity docs = click(hospital("101"), R.id.btn_doc);
		assertEquals("本院医生", text(docs, R.id.topbar_tvTitle));
		assertEquals(20, SearchJobTest.count(docs));
	}

	@Test
	public void articleLoadErrorKeepsTheConnText() throws Exception {
		Activity gg = start(new Intent(RuntimeEnvironment.getApplication(), ZiXunDetail_Activity.class)
				.putExtra("aid", "4").putExtra("title", "t"));
		WebView web = (WebView) gg.findViewById(R.id.webView2);
		// An error reported before the page finishes leaves both the empty view and connText
		// visible, unlike the normal load in hospitalJob.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "", "");
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		assertEquals(View.VISIBLE, visibility(gg, android.R.id.empty));
		assertEquals(View.VISIBLE, visibility(gg, R.id.connText));
	}
}
