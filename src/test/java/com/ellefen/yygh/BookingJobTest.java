/*
 * Robolectric tests that walk the booking flow: doctor detail, weekly schedule, day slots, notice
 * dialog, confirm screen and finish screen. Login state is set directly in the static
 * Login_Activity fields. Each next activity is opened from the intent the previous one started,
 * and the main looper is advanced 600 ms after each step so handler-delayed loads finish. Hospital
 * and doctor id pairs pick fixtures on the server run by ServerRule.
 */
package com.ellefen.yygh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellefen.yygh.server.ServerRule;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookingJobTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Tomorrow in ISO yyyy-MM-dd form, computed once when the class loads and matched against the
	 * schedule rows' "date" values.
	 */
	static final String DAY1 = LocalDate.now().plusDays(1).toString();

	@Before
	public void logIn() {
		// Every test starts logged in as member "1" unless it calls logInAs again.
		logInAs("1", "张三", "13800000001");
	}

	@After
	public void logOut() {
		logInAs(null, null, null);
		Login_Activity.isLogin = false;
	}

	static void logInAs(String id, String name, String mobile) {
		Login_Activity.isLogin = true;
		Login_Activity.member_id = id;
		Login_Activity.member_user_name = name;
		Login_Activity.member_mobile = mobile;
	}

	@Test
	public void booksFromDoctorToSuccessAndTheSlotIsRefusedAfter() {
		Pb_Week_Activity week = schedule("101", "1", Pb_Week_Activity.class);
		click(week, "date", DAY1);
		Pb_Date_Activity date = open(week, Pb_Date_Activity.class);
		click(date, "order_time", "14:00");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shows(notice.getWindow().getDecorView(), date.getString(R.string.yyxz)));
		confirm(0, null);
		Yyqr_Activity qr = open(date, Yyqr_Activity.class);
		assertEquals("MZK1010001", text(qr, R.id.tv_card));
		assertEquals(DAY1 + "日 下午", text(qr, R.id.tv_sj));
		assertEquals("14元", text(qr, R.id.tv_fy));
		choose(qr, R.id.rlbdhz, 1);
		choose(qr, R.id.rlsfcz, 0);
		qr.findViewById(R.id.rlbq).performClick();
		confirm(R.id.et_bq, "头痛 三天");
		assertEquals("头痛 三天", text(qr, R.id.tv_bq));
		qr.findViewById(R.id.btn_ok).performClick();
		Yyfinish_Activity done = open(qr, Yyfinish_Activity.class);
		assertEquals("预约已成功！", text(done, R.id.tvyystatus));
		assertEquals(View.VISIBLE, done.findViewById(R.id.llyyxz).getVisibility());
		done.findViewById(R.id.llreadme).performClick();
		Help_Activity help = open(done, Help_Activity.class);
		assertEquals(help.getString(R.string.help), text(help, R.id.topbar_tvTitle));
		assertTrue(shows(help.getWindow().getDecorView(), help.getString(R.string.yyxz)));
		help.findViewById(R.id.topbar_btnReturn).performClick();
		assertTrue(help.isFinishing());
		done.findViewById(R.id.btn_ok).performClick();
		Intent main = shadowOf(done).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Masking leaves only the CLEAR_TOP bit, so other flags on the intent do not affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// A stale confirm screen of another member is refused with the reason.
		logInAs("2", "李四", "13900000002");
		qr.findViewById(R.id.btn_ok).performClick();
		Yyfinish_Activity refused = open(qr, Yyfinish_Activity.class);
		assertEquals("该号源已被预约，请选择其他号源", text(refused, R.id.tvyystatus));
		assertEquals(View.GONE, refused.findViewById(R.id.llyyxz).getVisibility());
	}

	@Test
	public void realTimeScheduleBooksBySlotCode() {
		Pb_Week_Ss_Activity ss = schedule("201", "25", Pb_Week_Ss_Activity.class);
		assertEquals(ss.getString(R.string.sel_sj), text(ss, R.id.topbar_tvTitle));
		LocalDate today = LocalDate.now();
		// getValue runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the seven
		// weekday characters; Wednesday, value 3, picks index 2.
		String week = "星期" + "一二三四五六日".charAt(today.getDayOfWeek().getValue() - 1);
		assertEquals(today + " 【" + week + "】 08:00", row(ss, 0));
		click(ss, "order_time", "09:00");
		assertEquals("该号源不可预约，请尝试其他号源...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ss).getNextStartedActivity());
		Login_Activity.isLogin = false;
		click(ss, "order_time", "08:00");
		assertLoginGate(ss);
		Login_Activity.isLogin = true;
		click(ss, "order_time", "14:00");
		Yyqr_Activity qr = open(ss, Yyqr_Activity.class);
		String scode = qr.getIntent().getStringExtra("scode");
		assertNotNull(scode);
		assertEquals(today + "日 14:00分", text(qr, R.id.tv_sj));
		assertEquals("MZK2010001", text(qr, R.id.tv_card));
		choose(qr, R.id.rlbdhz, 0);
		choose(qr, R.id.rlsfcz, 1);
		choose(qr, R.id.rlfzlx, 2);
		qr.findViewById(R.id.btn_ok).performClick();
		Yy_ss_finish_Activity done = open(qr, Yy_ss_finish_Activity.class);
		assertEquals(scode, done.getIntent().getStringExtra("scode"));
		assertEquals("预约已成功！", text(done, R.id.tvyystatus));
		done.findViewById(R.id.llreadme).performClick();
		open(done, Help_Activity.class);
	}

	@Test
	public void daysSlotsLoginGateAndNotice() {
		Pb_Week_Activity full = schedule("101", "6", Pb_Week_Activity.class);
		click(full, "date", DAY1);
		assertEquals(DAY1 + "日已无可预约的号源...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(full).getNextStartedActivity());

		Pb_Week_Activity week = schedule("101", "1", Pb_Week_Activity.class);
		String day2 = LocalDate.now().plusDays(2).toString();
		click(week, "date", day2);
		Pb_Date_Activity date = open(week, Pb_Date_Activity.class);
		assertEquals(Arrays.asList("上午预约号源 1", "上午预约号源 2", "上午预约号源 3", "上午预约号源 4", "下午预约号源 1",
				"下午预约号源 2", "下午预约号源 3"), rows(date));
		click(date, "order_time", "10:00");
		assertEquals("该号源不可预约，请尝试其他号源...", ShadowToast.getTextOfLatestToast());

		click(date, "order_time", "08:00");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) notice.findViewById(R.id.chkread)).setChecked(false);
		confirm(0, null);
		assertEquals("请仔细阅读预约须知，并确定提交。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(date).getNextStartedActivity());

		Login_Activity.isLogin = false;
		click(date, "order_time", "08:00");
		assertLoginGate(date);
		// Logged out, the slot click starts login instead of opening a new notice, so the latest
		// dialog is still the earlier one.
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());

		Login_Activity.isLogin = true;
		Pb_Week_Activity byTime = schedule("102", "24", Pb_Week_Activity.class);
		click(byTime, "date", DAY1);
		assertEquals(Arrays.asList("08:00分", "08:15分", "13:45分", "16:00分"), rows(open(byTime, Pb_Date_Activity.class)));
	}

	@Test
	public void confirmRefusesInOrderAndHidesCardRow() {
		logInAs("3", "王五", "13700000003");
		Yyqr_Activity qr = confirmScreen("101", "1");
		assertEquals(View.VISIBLE, qr.findViewById(R.id.rlcard).getVisibility());
		assertEquals("", text(qr, R.id.tv_card));
		assertEquals(View.GONE, qr.findViewById(R.id.rlfzlx).getVisibility());
		String[] toasts = { "请先选择是否为本地患者？", "请先选择是否为初诊？", "请先选择复诊类型", "请选择就诊卡号" };
		int[][] steps = { { R.id.rlbdhz, 1 }, { R.id.rlsfcz, 1 }, { R.id.rlfzlx, 0 }, { R.id.rlcard, 0 } };
		for (int i = 0; i < toasts.length; i++) {
			qr.findViewById(R.id.btn_ok).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(qr).getNextStartedActivity());
			if (steps[i][0] == R.id.rlcard) {
				qr.findViewById(R.id.rlcard).performClick();
				confirm(R.id.et_mzk, "MZK9");
			} else {
				choose(qr, steps[i][0], steps[i][1]);
			}
			if (steps[i][0] == R.id.rlsfcz)
				assertEquals(View.VISIBLE, qr.findViewById(R.id.rlfzlx).getVisibility());
		}
		qr.findViewById(R.id.btn_ok).performClick();
		Intent fin = shadowOf(qr).getNextStartedActivity();
		assertEquals(Yyfinish_Activity.class.getName(), fin.getComponent().getClassName());
		// The expected extras follow from the member id and the choices made in the loop above.
		assertEquals(Arrays.asList("3", "1", "2", "1", "MZK9"), Arrays.asList(fin.getStringExtra("id"),
				fin.getStringExtra("bdflag"), fin.getStringExtra("fzflag"), fin.getStringExtra("fztype"),
				fin.getStringExtra("ic_card")));

		// Hospital "102" hides the card row and shows an unknown fee, and two choices are enough
		// to proceed.
		Yyqr_Activity noCard = confirmScreen("102", "24");
		assertEquals(View.GONE, noCard.findViewById(R.id.rlcard).getVisibility());
		assertEquals("未知", text(noCard, R.id.tv_fy));
		choose(noCard, R.id.rlbdhz, 1);
		choose(noCard, R.id.rlsfcz, 0);
		noCard.findViewById(R.id.btn_ok).performClick();
		assertEquals(Yyfinish_Activity.class.getName(),
				shadowOf(noCard).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Goes to DAY1 08:00 and accepts the notice with the read box as it was shown.
	 */
	static Yyqr_Activity confirmScreen(String hos, String doc) {
		Pb_Week_Activity week = schedule(hos, doc, Pb_Week_Activity.class);
		click(week, "date", DAY1);
		Pb_Date_Activity date = open(week, Pb_Date_Activity.class);
		click(date, "order_time", "08:00");
		confirm(0, null);
		return open(date, Yyqr_Activity.class);
	}

	static void assertLoginGate(Activity a) {
		// The login screen must be started for a result, with gotoActivity 1 so the caller can
		// resume after login.
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Login_Activity.class.getName(), login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("gotoActivity", 0));
	}

	/**
	 * Builds the doctor detail screen from the hos_id and doc_id extras, lets it load, presses the
	 * booking button, and opens the schedule class c that it started.
	 */
	static <T extends Activity> T schedule(String hos, String doc, Class<T> c) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), YsDetail_Activity.class);
		YsDetail_Activity ys = Robolectric.buildActivity(YsDetail_Activity.class,
				i.putExtra("hos_id", hos).putExtra("doc_id", doc)).setup().get();
		idle();
		ys.findViewById(R.id.btn_yygh).performClick();
		return open(ys, c);
	}

	static <T extends Activity> T open(Activity from, Class<T> c) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// opened only once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Clicks the first row whose adapter map holds value under key, passing a null view and the
	 * position as id. It fails with "key=value" when no row matches. The adapter items must be
	 * Maps.
	 */
	static void click(ListActivity a, String key, String value) {
		ListView l = a.getListView();
		for (int i = 0; i < l.getCount(); i++)
			if (value.equals(((Map<?, ?>) l.getItemAtPosition(i)).get(key))) {
				l.performItemClick(null, i, i);
				idle();
				return;
			}
		fail(key + "=" + value);
	}

	static String row(ListActivity a, int i) {
		ListView l = a.getListView();
		// Builds a fresh row view from the adapter, with no recycled view, and reads its
		// tv_order_time text.
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.tv_order_time)).getText().toString();
	}

	static List<String> rows(ListActivity a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getListView().getCount(); i++)
			out.add(row(a, i));
		return out;
	}

	/**
	 * Clicking the row opens a choice dialog; item is the index picked in it.
	 */
	static void choose(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static void confirm(int field, String value) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A field of 0 means the dialog has no text to enter and is only confirmed.
		if (field != 0)
			((EditText) d.findViewById(field)).setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shows(View v, String s) {
		// Depth-first search of the view tree for a TextView whose text equals s exactly.
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString()))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), s))
				return true;
		return false;
	}
}
