package com.ellefen.yygh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellefen.yygh.server.ServerRule;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCenterJobTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	static final String TOMORROW = LocalDate.now().plusDays(1).toString();

	@After
	public void reset() {
		Login_Activity.isLogin = false;
		Login_Activity.member_id = null;
		Login_Activity.member_user_name = null;
		Login_Activity.member_mobile = null;
		Yygh_App.isConnectNetwork = true;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void member(String id, String name, String mobile) {
		Login_Activity.isLogin = true;
		Login_Activity.member_id = id;
		Login_Activity.member_user_name = name;
		Login_Activity.member_mobile = mobile;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static View row(ListView l, int pos) {
		return l.getAdapter().getView(pos, null, l);
	}

	/** Clicks a row of the user centre and starts the screen it opened. */
	static <T extends Activity> T open(Activity from, int rowId, Class<T> cls) {
		from.findViewById(rowId).performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle(600);
		return a;
	}

	static Login_Activity logIn(Intent i, String idCard, String password) {
		Login_Activity login = Robolectric.buildActivity(Login_Activity.class, i).setup().get();
		type(login, R.id.et_id_card, idCard);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
		idle(600);
		return login;
	}

	/** Books doctor 1 of hospital 101 tomorrow the way Yyqr_Activity hands a booking to Yyfinish_Activity. */
	static void book(String memberId, String time) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Yyfinish_Activity.class);
		String[] kv = { "id", memberId, "hos_id", "101", "dept_id", "1011", "doc_id", "1", "cardflag", "1",
				"pbsjtype", "0", "order_date", TOMORROW, "order_time", time, "fzflag", "1", "bdflag", "1", "fztype", "",
				"is_expert", "1", "ic_card", "", "illness", "", "hos_name", "北京第一人民医院", "dept_name", "内科",
				"doc_name", "王建国", "doc_regfee", "14", "show_order_time", time, "show_time", "1" };
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		Activity a = Robolectric.buildActivity(Yyfinish_Activity.class, i).setup().get();
		idle(600);
		assertEquals("预约已成功！", text(a, R.id.tvyystatus));
	}

	@Test
	public void userCentreWelcomesLogsOutAndLogsBackIn() {
		member("1", "张三", "13800000001");
		ActivityController<Usercenter_Main_Activity> tab = Robolectric.buildActivity(Usercenter_Main_Activity.class).setup();
		Usercenter_Main_Activity main = tab.get();
		assertEquals("个人中心", text(main, R.id.topbar_tvTitle));
		assertEquals("欢迎您:张三", text(main, R.id.tv_myinfo));
		assertEquals("退出登录", text(main, R.id.tv_logout));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出深度预约挂号", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		main.findViewById(R.id.rllogout).performClick();
		assertEquals("您已退出登录", ShadowToast.getTextOfLatestToast());
		assertFalse(Login_Activity.isLogin);
		assertEquals("欢迎您，", text(main, R.id.tv_myinfo));
		assertEquals("登录", text(main, R.id.tv_logout));

		main.findViewById(R.id.rllogout).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		Login_Activity login = logIn(req.intent, "110101199001011234", "123456");
		assertTrue(login.isFinishing());
		shadowOf(main).receiveResult(req.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("欢迎您:张三", text(main, R.id.tv_myinfo));
		assertEquals("退出登录", text(main, R.id.tv_logout));

		main.findViewById(R.id.rllogout).performClick();
		tab.pause();
		assertTrue(logIn(new Intent().putExtra("gotoActivity", 1), "110101199001011234", "123456").isFinishing());
		tab.resume();
		assertEquals("欢迎您:张三", text(main, R.id.tv_myinfo));
		assertEquals("退出登录", text(main, R.id.tv_logout));
	}

	@Test
	public void rowsAskForLoginAndNetwork() {
		Usercenter_Main_Activity main = Robolectric.setupActivity(Usercenter_Main_Activity.class);
		for (int id : new int[] { R.id.rlgrzlwh, R.id.rlxgmm, R.id.rlyyjrcx, R.id.rljzjlcx, R.id.rlzxzx }) {
			main.findViewById(id).performClick();
			ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(Login_Activity.class.getName(), req.intent.getComponent().getClassName());
			assertEquals(1, req.requestCode);
			assertEquals(1, req.intent.getIntExtra("gotoActivity", 0));
			shadowOf(main).getNextStartedActivity();
		}
		Yygh_App.isConnectNetwork = false;
		main.findViewById(R.id.rlabout).performClick();
		assertEquals("您的网络不给力啊，查查吧...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		Intent withReturn = new Intent().putExtra("isReturn", 1);
		main = Robolectric.buildActivity(Usercenter_Main_Activity.class, withReturn).setup().get();
		main.findViewById(R.id.topbar_btnReturn).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void profileLoadsAndSavesTheNewName() {
		member("1", "张三", "13800000001");
		Activity a = Robolectric.buildActivity(Usercenter_grzlwh_Activity.class).setup().get();
		idle(600);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlhyzh).getVisibility());
		assertEquals("HZ0001", text(a, R.id.et_user_id));
		assertEquals("010-12345678", text(a, R.id.et_telephone));

		member("2", "李四", "13900000002");
		Usercenter_Main_Activity main = Robolectric.setupActivity(Usercenter_Main_Activity.class);
		a = open(main, R.id.rlgrzlwh, Usercenter_grzlwh_Activity.class);
		assertEquals("个人资料维护", text(a, R.id.topbar_tvTitle));
		assertEquals(View.GONE, a.findViewById(R.id.rlhyzh).getVisibility());
		assertEquals("李四", text(a, R.id.et_username));
		assertEquals("310101198502022345", text(a, R.id.et_id_card));
		assertEquals("13900000002", text(a, R.id.et_mobile));
		assertEquals("", text(a, R.id.et_mailaddress));
		assertEquals("", text(a, R.id.et_address));
		type(a, R.id.et_username, "李小四");
		type(a, R.id.et_mailaddress, "lisi@example.com");
		type(a, R.id.et_mobile, "13900000009");
		a.findViewById(R.id.btn_ok).performClick();
		idle(600);
		assertEquals("个人资料修改成功！", ShadowToast.getTextOfLatestToast());
		// a consultation written next sends the member's new mobile
		assertEquals("13900000009", Login_Activity.member_mobile);
		assertTrue(a.isFinishing());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("欢迎您:李小四", text(main, R.id.tv_myinfo));
	}

	@Test
	public void passwordChangeThenTheNewOneLogsIn() {
		member("3", "王五", "13700000003");
		Usercenter_Main_Activity main = Robolectric.setupActivity(Usercenter_Main_Activity.class);
		Activity a = open(main, R.id.rlxgmm, Usercenter_xgmm_Activity.class);
		assertEquals("修改密码", text(a, R.id.topbar_tvTitle));
		type(a, R.id.et_password, "888888");
		type(a, R.id.et_password_new, "654321");
		type(a, R.id.et_password2, "654321");
		a.findViewById(R.id.btn_ok).performClick();
		idle(600);
		assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		reset();
		Login_Activity login = logIn(new Intent().putExtra("gotoActivity", 1), "440101197803033456", "654321");
		assertTrue(Login_Activity.isLogin);
		assertEquals("3", Login_Activity.member_id);
		assertTrue(login.isFinishing());
	}

	@Test
	public void passwordRefusals() {
		Intent i = new Intent().putExtra("member_id", "3");
		Activity a = Robolectric.buildActivity(Usercenter_xgmm_Activity.class, i).setup().get();
		String[][] cases = { { "", "", "", "请输入原密码..." }, { "1", "", "", "请输入新密码..." },
				{ "1", "2", "3", "两次输入的新密码不一致，请重新输入！" }, { "000000", "2", "2", "原密码错误，请重新输入！" } };
		for (String[] c : cases) {
			type(a, R.id.et_password, c[0]);
			type(a, R.id.et_password_new, c[1]);
			type(a, R.id.et_password2, c[2]);
			a.findViewById(R.id.btn_ok).performClick();
			idle(600);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.isFinishing());
		a.findViewById(R.id.topbar_btnReturn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void bookedSlotShowsInMyBookings() {
		member("2", "李四", "13900000002");
		book("2", "14:00");
		Usercenter_Main_Activity main = Robolectric.setupActivity(Usercenter_Main_Activity.class);
		Activity a = open(main, R.id.rlyyjrcx, Usercenter_wdyy_Activity.class);
		assertEquals("我的预约", text(a, R.id.topbar_tvTitle));
		ListView list = a.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(TOMORROW + "上午", text(row(list, 0), R.id.tv_time));
		View r = row(list, 1);
		assertEquals("北京第一人民医院", text(r, R.id.tv_yy));
		assertEquals("内科", text(r, R.id.tv_ks));
		assertEquals("王建国", text(r, R.id.tv_ys));
		assertEquals(TOMORROW + "下午", text(r, R.id.tv_time));
		assertEquals("预约成功", text(r, R.id.tv_status));
	}

	@Test
	public void historyShowsTheNewestTwenty() {
		member("1", "张三", "13800000001");
		Usercenter_Main_Activity main = Robolectric.setupActivity(Usercenter_Main_Activity.class);
		Activity a = open(main, R.id.rljzjlcx, Usercenter_lsyyjl_Activity.class);
		assertEquals("历史预约记录", text(a, R.id.topbar_tvTitle));
		ListView list = a.findViewById(R.id.xListView);
		assertEquals(20 + 2, list.getAdapter().getCount());
		View r = row(list, 1);
		assertEquals("李秀英", text(r, R.id.tv_ys));
		assertEquals(LocalDate.now().plusDays(6) + "上午", text(r, R.id.tv_time));
		assertEquals("正在确认...", text(r, R.id.tv_status));
		assertEquals(View.VISIBLE, footer(list).findViewById(R.id.xlistview_footer_content).getVisibility());
	}

	static View footer(ListView list) {
		return row(list, list.getAdapter().getCount() - 1);
	}

	@Test
	public void historySecondPageStatusTextsAndRefresh() {
		member("1", "张三", "13800000001");
		Activity a = Robolectric.buildActivity(Usercenter_lsyyjl_Activity.class).setup().get();
		idle(600);
		ListView list = a.findViewById(R.id.xListView);
		footer(list).performClick();
		idle(1100);
		assertEquals(27 + 2, list.getAdapter().getCount());
		assertEquals(View.GONE, footer(list).findViewById(R.id.xlistview_footer_content).getVisibility());
		Set<String> statuses = new HashSet<>();
		for (int p = 1; p <= 27; p++)
			statuses.add(text(row(list, p), R.id.tv_status));
		assertEquals(Set.of("正在确认...", "预约成功", "预约失败", "正在取消...", "已取消", "按时就诊", "未按时就诊"), statuses);
		assertEquals(LocalDate.now().minusDays(160) + "晚上", text(row(list, 20), R.id.tv_time));
		assertEquals(LocalDate.now().minusDays(220) + "日 09:00分", text(row(list, 23), R.id.tv_time));
		assertEquals(LocalDate.now().minusDays(280) + "下午", text(row(list, 26), R.id.tv_time));

		member("3", "王五", "13700000003");
		a = Robolectric.buildActivity(Usercenter_lsyyjl_Activity.class).setup().get();
		idle(600);
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_result).getVisibility());
		book("3", "14:30");
		list = a.findViewById(R.id.xListView);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 500, 0));
		idle(1100);
		assertEquals(View.GONE, a.findViewById(R.id.no_result).getVisibility());
		assertEquals(1 + 2, list.getAdapter().getCount());
		assertEquals(TOMORROW + "下午", text(row(list, 1), R.id.tv_time));
	}

	@Test
	public void myConsultationsIncludeThePrivateOnes() {
		member("1", "张三", "13800000001");
		Usercenter_Main_Activity main = Robolectric.setupActivity(Usercenter_Main_Activity.class);
		Activity a = open(main, R.id.rlzxzx, Usercenter_zxzx_Activity.class);
		assertEquals("我的咨询", text(a, R.id.topbar_tvTitle));
		ListView list = a.findViewById(android.R.id.list);
		String[] asked = { "能否用医保卡挂号？", "预约成功后需要提前多久到？", "孩子发烧应该挂哪个科？", "请问王建国医生每周几出诊？" };
		assertEquals(asked.length, list.getAdapter().getCount());
		for (int p = 0; p < asked.length; p++)
			assertEquals(asked[p], text(row(list, p), R.id.membernote_note_req));
		View r = row(list, 0);
		assertEquals("张*", text(r, R.id.membernote_user_name));
		assertEquals("( " + LocalDate.now().minusDays(10) + " )", text(r, R.id.membernote_req_date));
		assertEquals("客服回复：正在回复中....", text(r, R.id.membernote_note_res));
		assertEquals("客服回复：请挂儿科。", text(row(list, 2), R.id.membernote_note_res));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		Usercenter_Main_Activity main = Robolectric.setupActivity(Usercenter_Main_Activity.class);
		Activity a = open(main, R.id.rlabout, About_Activity.class);
		assertEquals("关于", text(a, R.id.topbar_tvTitle));
		assertEquals("预约挂号\n版本：1.0", text(a, R.id.text_content));
		a.findViewById(R.id.topbar_btnReturn).performClick();
		assertTrue(a.isFinishing());
	}
}
