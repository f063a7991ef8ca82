/*
 * Robolectric tests for doctor reviews and member consultations: reading and paging the lists,
 * writing new entries, and the login gate in front of writing. Login state lives in static fields
 * on Login_Activity and the network flag on Yygh_App, so tests set them directly through logIn and
 * the @After method restores them. Screens open through open(), which idles 600 ms. Writers finish
 * after a 600 ms idle. The lists reload only after a test hands the writer's result back by hand
 * and idles 1100 ms.
 */
package com.ellefen.yygh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellefen.yygh.server.ServerRule;
import com.ellefen.yygh.view.XListView;

import java.time.Duration;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewJobTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * These statics outlive each test; without resetting them, a test that logs in or goes offline
	 * would change the outcome of whichever test runs next.
	 */
	@After
	public void reset() {
		Login_Activity.isLogin = false;
		Login_Activity.member_id = Login_Activity.member_user_name = Login_Activity.member_mobile = null;
		Yygh_App.isConnectNetwork = true;
	}

	/**
	 * Advances the main looper's clock so delayed posts and results delivered to the main thread
	 * run. The tests use 600 ms after opening or submitting, and 1100 ms after a reload.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Marks a member as logged in without going through the login screen; the mobile number is
	 * fixed.
	 */
	static void logIn(String id, String name) {
		Login_Activity.isLogin = true;
		Login_Activity.member_id = id;
		Login_Activity.member_user_name = name;
		Login_Activity.member_mobile = "13700000003";
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle(600);
		return a;
	}

	static Intent doctor(String hos, String doc, String name) {
		return new Intent().putExtra("hos_id", hos).putExtra("doc_id", doc).putExtra("doc_name", name);
	}

	static XListView list(Activity a) {
		return (XListView) a.findViewById(R.id.xListView);
	}

	/**
	 * XListView adds a header row and a footer row, so the adapter count is the number of entries
	 * plus two.
	 */
	static int rows(Activity a) {
		return list(a).getAdapter().getCount() - 2;
	}

	/**
	 * row + 1 skips the header; a fresh row view is built each time because no view is passed in
	 * for reuse.
	 */
	static String cell(Activity a, int row, int id) {
		XListView lv = list(a);
		return ((TextView) lv.getAdapter().getView(row + 1, null, lv).findViewById(id)).getText().toString();
	}

	/**
	 * The footer content is visible only while another page can be loaded, as
	 * pagingLoadsOlderAndNewer checks.
	 */
	static boolean footerShown(Activity a) {
		return list(a).findViewById(R.id.xlistview_footer_content).getVisibility() == View.VISIBLE;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Consumes the next intent started for result and checks its target class; if nothing was
	 * started, reading .intent throws. Each call consumes one intent, so repeated calls see
	 * successive starts.
	 */
	static Intent started(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void rate(Activity a, int id, float r) {
		((RatingBar) a.findViewById(id)).setRating(r);
	}

	@Test
	public void reviewJob() {
		// No doctor name is passed in, yet the review screen's title shows one, so the name must
		// come from the fetched data.
		YsDetail_Activity detail = open(YsDetail_Activity.class, doctor("201", "25", null));
		assertEquals("4.5分", ((TextView) detail.findViewById(R.id.tv_yssp)).getText().toString());
		click(detail, R.id.btn_pj);
		Wypj_Activity pj = open(Wypj_Activity.class, shadowOf(detail).getNextStartedActivity());
		assertEquals("林海医生的评价", ((TextView) pj.findViewById(R.id.topbar_tvTitle)).getText().toString());
		assertEquals(2, rows(pj));
		assertEquals("李*", cell(pj, 0, R.id.docnote_user_name));
		assertEquals("心电图当场就出结果了。", cell(pj, 0, R.id.docnote_content));

		// While logged out, the comment button sends the user to login for a result; the login
		// screen finishes after a successful sign-in.
		click(pj, R.id.btn_comment);
		Intent l = started(pj, Login_Activity.class);
		Login_Activity login = open(Login_Activity.class, l);
		text(login, R.id.et_id_card, "440101197803033456");
		text(login, R.id.et_password, "888888");
		click(login, R.id.btn_login);
		idle(600);
		assertTrue(login.isFinishing());
		// Robolectric does not route results between activities, so the login result is delivered
		// to the review list by hand.
		shadowOf(pj).receiveResult(l, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		idle(1100);

		click(pj, R.id.btn_comment);
		Intent w = started(pj, Wypj_Write_Activity.class);
		Wypj_Write_Activity write = open(Wypj_Write_Activity.class, w);
		assertEquals("请对“林海”医生做出评价：", ((TextView) write.findViewById(R.id.tv_pj_title)).getText().toString());
		// After this entry, with ratings of 1, 2 and 3, the detail screen's first score moves from
		// 4.5分 to 3.3分.
		rate(write, R.id.rb_yssp, 1);
		rate(write, R.id.rb_fwtd, 2);
		rate(write, R.id.rb_ylhj, 3);
		text(write, R.id.et_docnote, "候诊时间太长了。");
		click(write, R.id.btn_tjpj);
		idle(600);
		assertEquals("评价成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(write.isFinishing());

		// Even a cancelled result makes the list reload. The new entry comes first, with the
		// member's name masked.
		shadowOf(pj).receiveResult(w, Activity.RESULT_CANCELED, null);
		idle(1100);
		assertEquals(3, rows(pj));
		assertEquals("王*", cell(pj, 0, R.id.docnote_user_name));
		assertEquals("候诊时间太长了。", cell(pj, 0, R.id.docnote_content));
		assertEquals("李*", cell(pj, 1, R.id.docnote_user_name));

		detail = open(YsDetail_Activity.class, doctor("201", "25", null));
		assertEquals("3.3分", ((TextView) detail.findViewById(R.id.tv_yssp)).getText().toString());
	}

	@Test
	public void consultationJob() {
		logIn("3", "王五");
		Wyzx_Activity zx = open(Wyzx_Activity.class, new Intent());
		assertEquals(5, rows(zx));
		assertFalse(footerShown(zx));
		assertEquals("李*", cell(zx, 0, R.id.membernote_user_name));
		assertEquals("客服回复：地铁二号线人民广场站。", cell(zx, 0, R.id.membernote_note_res));
		assertEquals("客服回复：正在回复中....", cell(zx, 1, R.id.membernote_note_res));

		click(zx, R.id.btn_comment);
		Intent w = started(zx, Wyzx_Write_Activity.class);
		Wyzx_Write_Activity write = open(Wyzx_Write_Activity.class, w);
		// The note type starts as "02". Choosing the second spinner item gives "99", but only
		// after idle(1) lets the spinner's selection callback run.
		assertEquals("02", write.get_note_type);
		((Spinner) write.findViewById(R.id.spnotetype)).setSelection(1);
		idle(1);
		assertEquals("99", write.get_note_type);
		click(write, R.id.chksecurity);
		text(write, R.id.et_note_req, "请问周日有门诊吗？");
		click(write, R.id.btn_tjzx);
		idle(600);
		assertEquals("提交留言成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(write.isFinishing());

		shadowOf(zx).receiveResult(w, Activity.RESULT_CANCELED, null);
		idle(1100);
		assertEquals(6, rows(zx));
		assertEquals("王*", cell(zx, 0, R.id.membernote_user_name));
		assertEquals("请问周日有门诊吗？", cell(zx, 0, R.id.membernote_note_req));
		assertEquals("客服回复：正在回复中....", cell(zx, 0, R.id.membernote_note_res));

		// The first back press on the list screen only shows a toast and does not finish the
		// screen.
		zx.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出预约挂号", ShadowToast.getTextOfLatestToast());
		assertFalse(zx.isFinishing());
	}

	@Test
	public void pagingLoadsOlderAndNewer() {
		// The first page holds 20 reviews, and the footer shows because more reviews exist.
		Wypj_Activity pj = open(Wypj_Activity.class, doctor("101", "1", "王建国"));
		assertEquals(20, rows(pj));
		assertEquals("这次复查结果很好。", cell(pj, 0, R.id.docnote_content));
		assertTrue(footerShown(pj));

		logIn("3", "王五");
		click(pj, R.id.btn_comment);
		Intent w = started(pj, Wypj_Write_Activity.class);
		Wypj_Write_Activity write = open(Wypj_Write_Activity.class, w);
		for (int bar : new int[] { R.id.rb_yssp, R.id.rb_fwtd, R.id.rb_ylhj }) rate(write, bar, 5);
		text(write, R.id.et_docnote, "复诊也很顺利。");
		click(write, R.id.btn_tjpj);
		idle(600);
		shadowOf(pj).receiveResult(w, Activity.RESULT_CANCELED, null);
		idle(1100);
		// After the reload the list holds 21 rows, the new entry first, and the footer still
		// shows.
		assertEquals(21, rows(pj));
		assertEquals("复诊也很顺利。", cell(pj, 0, R.id.docnote_content));
		assertTrue(footerShown(pj));

		XListView lv = list(pj);
		// Clicking the footer view at the last adapter position loads the older page. That gives
		// 24 rows, with the oldest last, and hides the footer because nothing remains.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		idle(1100);
		assertEquals(24, rows(pj));
		assertEquals("王医生很耐心，讲得很清楚。", cell(pj, 23, R.id.docnote_content));
		assertFalse(footerShown(pj));

		// A pull-down gesture from y 0 to 500 triggers a refresh. The 24 rows stay, with the
		// newest first.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 500, 0));
		idle(1100);
		assertEquals(24, rows(pj));
		assertEquals("复诊也很顺利。", cell(pj, 0, R.id.docnote_content));
		assertEquals(View.GONE, pj.findViewById(R.id.no_result).getVisibility());

		// A doctor with no reviews shows no_result and hides the loading empty view.
		Wypj_Activity none = open(Wypj_Activity.class, doctor("101", "2", "李秀英"));
		assertEquals(View.VISIBLE, none.findViewById(R.id.no_result).getVisibility());
		assertEquals(View.GONE, none.findViewById(android.R.id.empty).getVisibility());

		// With the flag off, the list shows connText and hides its progress.
		Yygh_App.isConnectNetwork = false;
		Wyzx_Activity off = open(Wyzx_Activity.class, new Intent());
		assertEquals(View.VISIBLE, off.findViewById(R.id.connText).getVisibility());
		assertEquals(View.GONE, off.findViewById(R.id.emptyProgress).getVisibility());
	}

	@Test
	public void writeButtonsNeedLogin() {
		// Each list screen pairs with its own writer, and both buttons are tried on each screen.
		Activity[] screens = { open(Wypj_Activity.class, doctor("101", "1", "王建国")),
				open(Wyzx_Activity.class, new Intent()) };
		Class<?>[] writers = { Wypj_Write_Activity.class, Wyzx_Write_Activity.class };
		for (int s = 0; s < 2; s++)
			for (int id : new int[] { R.id.btn_comment, R.id.btn_ok }) {
				// Logged out, the button asks for login with gotoActivity 1. Logged in, it opens
				// the writer, and the review writer receives the doctor's name.
				Login_Activity.isLogin = false;
				click(screens[s], id);
				assertEquals(1, started(screens[s], Login_Activity.class).getIntExtra("gotoActivity", 0));
				Login_Activity.isLogin = true;
				click(screens[s], id);
				Intent i = started(screens[s], writers[s]);
				if (s == 0) assertEquals("王建国", i.getStringExtra("doc_name"));
			}
	}

	@Test
	public void writesAreRefused() throws Exception {
		Wypj_Write_Activity pj = open(Wypj_Write_Activity.class, doctor("101", "1", "王建国"));
		String[] refusals = { "请对医术水平做出评价", "请对服务态度做出评价", "请对医疗环境做出评价", "请多写几句吧..." };
		int[] bars = { R.id.rb_yssp, R.id.rb_fwtd, R.id.rb_ylhj };
		text(pj, R.id.et_docnote, "很好");
		// Checks run in a fixed order: the three ratings, then the text length. Each pass rates
		// the bar just refused, so the next click reaches the next check; "很好" fails the length
		// check.
		for (int i = 0; i < 4; i++) {
			click(pj, R.id.btn_tjpj);
			assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
			if (i < 3) rate(pj, bars[i], 5);
		}
		// This entry passes the local checks, but the server answers with a failure, so the writer
		// stays open.
		text(pj, R.id.et_docnote, "医生很好。");
		click(pj, R.id.btn_tjpj);
		idle(600);
		assertEquals("评价失败，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertFalse(pj.isFinishing());
		// With the server stopped the network-fault toast appears; finally restarts the server so
		// later tests in the class still have it.
		server.stop();
		try {
			click(pj, R.id.btn_tjpj);
			idle(600);
			assertEquals("您的网络连接有故障，查查吧...", ShadowToast.getTextOfLatestToast());
		} finally {
			server.start();
		}

		logIn("3", "王五");
		Wyzx_Write_Activity zx = open(Wyzx_Write_Activity.class, new Intent());
		text(zx, R.id.et_note_req, "在吗");
		click(zx, R.id.btn_tjzx);
		assertEquals("请多写几句吧...", ShadowToast.getTextOfLatestToast());
		text(zx, R.id.et_note_req, "请问几点开门？");
		// Member id 99 makes the server refuse the message, which produces the failure toast.
		Login_Activity.member_id = "99";
		click(zx, R.id.btn_tjzx);
		idle(600);
		assertEquals("提交留言失败，请重新输入！", ShadowToast.getTextOfLatestToast());
	}
}
