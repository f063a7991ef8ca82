/*
 * Robolectric tests for finding a doctor: the search screen's city, hospital and department
 * pickers and its name dialog, the paged doctor list, and the doctor screen with its booking
 * button. This class also holds helpers that the other two test classes import. start launches the
 * activity named by an intent's component and idles. next follows the last started intent. pick
 * and back run a picker started for result and hand its result back to the host by hand, because
 * Robolectric does not deliver results between activities.
 */
package com.ellefen.yygh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellefen.yygh.server.ServerRule;

import java.time.Duration;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Class.forName yields an untyped class, hence the unchecked cast; the intent must name a
	 * component explicitly, and a null intent throws.
	 */
	@SuppressWarnings("unchecked")
	static Activity start(Intent i) throws Exception {
		Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i)
				.setup().get();
		idle(600);
		return a;
	}

	/**
	 * Consumes the most recent plain start recorded for a, so each call follows a different
	 * intent.
	 */
	static Activity next(Activity a) throws Exception {
		return start(shadowOf(a).getNextStartedActivity());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a picker row of host, then the picker's row at position; returns the picker. */
	static ListActivity pick(Activity host, int row, int position) throws Exception {
		host.findViewById(row).performClick();
		IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
		// A start for result is also queued as a plain start; draining it here keeps a later
		// next() from reopening the picker.
		shadowOf(host).getNextStartedActivity();
		ListActivity p = (ListActivity) start(req.intent);
		ListView l = p.getListView();
		// An empty picker gets no click, and the host receives no result, so the host's choices
		// stay as they were.
		if (l.getCount() > 0) {
			l.performItemClick(null, position, 0);
			shadowOf(host).receiveResult(req.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		}
		return p;
	}

	/** Leaves host's picker with 返回 and hands the result back as Android does: each string a new String. */
	static void back(Activity host, int row) throws Exception {
		host.findViewById(row).performClick();
		IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
		shadowOf(host).getNextStartedActivity();
		Activity p = start(req.intent);
		p.findViewById(R.id.topbar_btnReturn).performClick();
		Bundle b = shadowOf(p).getResultIntent().getExtras();
		Intent copy = new Intent();
		// Every extra is read as a string, so a picker that returns a non-string extra would make
		// new String throw.
		for (String k : b.keySet()) copy.putExtra(k, new String(b.getString(k)));
		shadowOf(host).receiveResult(req.intent, shadowOf(p).getResultCode(), copy);
	}

	/**
	 * position + 1 skips the XListView header row.
	 */
	static View row(Activity xzys, int position) {
		ListView l = (ListView) xzys.findViewById(R.id.xListView);
		return l.getAdapter().getView(position + 1, null, l);
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Subtracts the header and footer rows that XListView adds.
	 */
	static int count(Activity xzys) {
		ListAdapter a = ((ListView) xzys.findViewById(R.id.xListView)).getAdapter();
		return a.getCount() - 2;
	}

	@Test
	public void searchJob() throws Exception {
		Yygh_Activity y = Robolectric.setupActivity(Yygh_Activity.class);
		pick(y, R.id.rlxzcs, 0);
		pick(y, R.id.rlxzyy, 0);
		pick(y, R.id.rlxzks, 0);
		y.findViewById(R.id.rlxzys).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_ys)).setText("王");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("北京 北京第一人民医院 内科 王", text(y, R.id.tv_cs) + " " + text(y, R.id.tv_yy) + " "
				+ text(y, R.id.tv_ks) + " " + text(y, R.id.tv_ys));
		y.findViewById(R.id.btn_ok).performClick();
		Activity list = next(y);
		assertEquals(3, count(list));
		View r = row(list, 0);
		assertEquals("王建国(主任医师) 北京第一人民医院内科", rowText(r, R.id.tv_ys) + rowText(r, R.id.tv_zc) + " "
				+ rowText(r, R.id.tv_yy) + rowText(r, R.id.tv_ks));
		r.performClick();
		Activity doc = next(list);
		assertEquals("王建国 (男) 主任医师 高血压、冠心病 北京第一人民医院 内科 4.5分 4.4分 4.1分",
				text(doc, R.id.tv_ys) + text(doc, R.id.tv_sex) + " " + text(doc, R.id.tv_zc) + " " + text(doc, R.id.tv_tc)
						+ " " + text(doc, R.id.tv_yy) + " " + text(doc, R.id.tv_ks) + " " + text(doc, R.id.tv_yssp)
						+ " " + text(doc, R.id.tv_fwtd) + " " + text(doc, R.id.tv_ylhj));
		// For this doctor, booking opens the weekly schedule with the chosen ids and pbsjtype "0".
		doc.findViewById(R.id.btn_yygh).performClick();
		Intent pb = shadowOf(doc).getNextStartedActivity();
		assertEquals(Pb_Week_Activity.class.getName(), pb.getComponent().getClassName());
		assertEquals("101 1011 1 0", pb.getStringExtra("hos_id") + " " + pb.getStringExtra("dept_id") + " "
				+ pb.getStringExtra("doc_id") + " " + pb.getStringExtra("pbsjtype"));
	}


	/**
	 * The footer sits at the last adapter position; clicking it requests the next page, and 1100
	 * ms of looper time lets the page arrive.
	 */
	static void more(Activity xzys) {
		ListView l = (ListView) xzys.findViewById(R.id.xListView);
		l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).performClick();
		idle(1100);
	}

	static Intent doctors(String hos, String dept, String name) {
		return new Intent(RuntimeEnvironment.getApplication(), Xzys_Activity.class).putExtra("city_id", "")
				.putExtra("hos_id", hos).putExtra("dept_id", dept).putExtra("doc_name", name);
	}

	static Activity doctor(String hos, String doc) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), YsDetail_Activity.class).putExtra("hos_id", hos)
				.putExtra("doc_id", doc));
	}

	/**
	 * Robolectric reports -1 when the drawable was not created from a resource, which is how a
	 * downloaded photo is told apart from a fallback.
	 */
	static int photo(Activity a, View v) {
		return shadowOf(((ImageView) v.findViewById(R.id.doc_photo)).getDrawable()).getCreatedFromResId();
	}

	static void status(Activity list, int position, String text, int color) {
		TextView t = (TextView) row(list, position).findViewById(R.id.tv_yystatus);
		assertEquals(text, t.getText().toString());
		assertEquals(color, t.getCurrentTextColor());
	}

	@Test
	public void pickersKeepTheirOrderAndANewCityVoidsTheRest() throws Exception {
		Yygh_Activity y = Robolectric.setupActivity(Yygh_Activity.class);
		y.findViewById(R.id.btn_ok).performClick();
		assertEquals("请先选择城市", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		y.findViewById(R.id.rlxzyy).performClick();
		assertEquals("请先选择城市", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(y).getNextStartedActivityForResult());
		pick(y, R.id.rlxzcs, 0);
		y.findViewById(R.id.rlxzks).performClick();
		assertEquals("请先选择医院", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(y).getNextStartedActivityForResult());
		pick(y, R.id.rlxzyy, 0);
		pick(y, R.id.rlxzks, 0);
		pick(y, R.id.rlxzcs, 1);
		assertEquals("上海||", text(y, R.id.tv_cs) + "|" + text(y, R.id.tv_yy) + "|" + text(y, R.id.tv_ks));
		ShadowToast.reset();
		y.findViewById(R.id.btn_ok).performClick();
		assertEquals("请先选择医院", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(y).getNextStartedActivity());
	}

	@Test
	public void pickerReturnChoosesNothing() throws Exception {
		for (Class<? extends Activity> c : List.of(Yygh_Activity.class, Zyy_Activity.class)) {
			Activity a = Robolectric.setupActivity(c);
			back(a, R.id.rlxzcs);
			a.findViewById(R.id.rlxzyy).performClick();
			assertEquals("请先选择城市", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			a.findViewById(R.id.btn_ok).performClick();
			assertEquals("请先选择城市", ShadowToast.getTextOfLatestToast());
			pick(a, R.id.rlxzcs, 0);
			back(a, R.id.rlxzyy);
			a.findViewById(R.id.btn_ok).performClick();
			assertEquals("请先选择医院", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void doctorListPagesStatusesAndPhotos() throws Exception {
		Activity list = start(doctors("101", "1011", ""));
		assertEquals(20, count(list));
		// Available rows are green, suspended rows blue and full rows red. Photo tags end either
		// in a per-hospital path or in a gender or default fallback name.
		int green = Color.rgb(51, 181, 6);
		status(list, 0, "【有号源】", green);
		status(list, 4, "【停诊】", Color.BLUE);
		status(list, 5, "【预约已满】", Color.RED);
		String[] tags = { "101/d1.png", "female.png", "101/d3.png", "default.png", "male.png" };
		for (int i = 0; i < tags.length; i++)
			assertTrue(((ImageView) row(list, i).findViewById(R.id.doc_photo)).getTag().toString()
					.endsWith("/doctor_img/" + tags[i]));
		// The download runs off the main thread, so the test polls in real time, up to 50 times
		// 100 ms, with idle(0) delivering each result; until it lands, the row shows a resource
		// placeholder.
		for (int i = 0; i < 50 && photo(list, row(list, 0)) != -1; i++) {
			Thread.sleep(100);
			idle(0);
		}
		assertEquals(-1, photo(list, row(list, 0)));
		assertEquals(R.drawable.temp_image, photo(list, row(list, 6)));

		// The second page adds 2 rows, 20 + 2 = 22, and the footer hides because no page remains.
		more(list);
		assertEquals(22, count(list));
		assertEquals("许诺", rowText(row(list, 21), R.id.tv_ys));
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());

		status(start(doctors("201", "", "")), 0, "【查看号源】", green);
	}

	@Test
	public void doctorDetailHidesEmptyRowsAndFallsBackToDefaults() throws Exception {
		// Empty detail rows are hidden, missing ratings default to 5分, and a missing photo falls
		// back to a gender or placeholder drawable. An unknown sex shows (未知).
		Activity d = doctor("101", "2");
		assertEquals(View.VISIBLE, d.findViewById(R.id.lltc).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.lljl).getVisibility());
		assertEquals("5分 5分 5分", text(d, R.id.tv_yssp) + " " + text(d, R.id.tv_fwtd) + " " + text(d, R.id.tv_ylhj));
		assertEquals(R.drawable.female, photo(d, d.getWindow().getDecorView()));

		d = doctor("101", "4");
		assertEquals(" (未知)", text(d, R.id.tv_sex));
		assertEquals(View.GONE, d.findViewById(R.id.llzc).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.lltc).getVisibility());
		assertEquals(R.drawable.temp_image, photo(d, d.getWindow().getDecorView()));

		d = doctor("101", "7");
		assertEquals(R.drawable.female, photo(d, d.getWindow().getDecorView()));
		d = doctor("101", "1");
		assertEquals(-1, photo(d, d.getWindow().getDecorView()));

		// A doctor at hospital 201 books through a different schedule screen, and an unknown
		// doctor id starts nothing.
		d = doctor("201", "25");
		d.findViewById(R.id.btn_yygh).performClick();
		assertEquals(Pb_Week_Ss_Activity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		d = doctor("101", "99");
		d.findViewById(R.id.btn_yygh).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void emptyListsShowNoResultAndNoServerShowsConnText() throws Exception {
		Yygh_Activity y = Robolectric.setupActivity(Yygh_Activity.class);
		// The city at position 2 has no hospitals: the picker is empty, shows no_result, and
		// returns nothing. A name with no matches also shows no_result.
		pick(y, R.id.rlxzcs, 2);
		ListActivity hospitals = pick(y, R.id.rlxzyy, 0);
		assertEquals(0, hospitals.getListView().getCount());
		assertEquals(View.VISIBLE, hospitals.findViewById(R.id.no_result).getVisibility());
		assertEquals(View.VISIBLE, start(doctors("101", "", "无此人")).findViewById(R.id.no_result).getVisibility());

		// While the server is stopped, both the city picker and the doctor list show connText;
		// finally restarts the server for later tests.
		server.stop();
		try {
			Activity cities = start(new Intent(RuntimeEnvironment.getApplication(), Xzcs_Activity.class));
			assertEquals(View.VISIBLE, cities.findViewById(R.id.connText).getVisibility());
			assertEquals(View.VISIBLE, start(doctors("101", "", "")).findViewById(R.id.connText).getVisibility());
		} finally {
			server.start();
		}
	}
}
