/*
 * Robolectric tests that drive the login, registration and password-reset screens against the
 * server run by the class-level ServerRule. They check toasts, the static login fields of
 * Login_Activity, and which activity each button starts. The open, text, click and idle helpers
 * are imported from ReviewJobTest. Because login state and the network flag are static, each test
 * is followed by a reset.
 */
package com.ellefen.yygh;

import static com.ellefen.yygh.ReviewJobTest.click;
import static com.ellefen.yygh.ReviewJobTest.idle;
import static com.ellefen.yygh.ReviewJobTest.open;
import static com.ellefen.yygh.ReviewJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ellefen.yygh.server.ServerRule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
	@ClassRule
	public static ServerRule server = new ServerRule();

	@After
	public void reset() {
		Login_Activity.isLogin = false;
		Login_Activity.member_id = Login_Activity.member_user_name = Login_Activity.member_mobile = null;
		Yygh_App.isConnectNetwork = true;
	}

	/**
	 * The field argument chooses which login field receives the user value, for example
	 * R.id.et_id_card or R.id.et_cardno.
	 */
	static Login_Activity logIn(Login_Activity login, int field, String user, String pass) {
		text(login, field, user);
		text(login, R.id.et_password, pass);
		click(login, R.id.btn_login);
		idle(600);
		return login;
	}

	static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static void toast(String s) {
		// Checks only the most recent toast, so a repeated text can match an older toast unless
		// ShadowToast is reset first.
		assertEquals(s, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Takes the next intent the click started, checks its target class, and opens that activity
	 * with the same intent.
	 */
	static <T extends Activity> T follow(Activity from, int button, Class<T> c) {
		click(from, button);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return open(c, i);
	}

	/**
	 * Reaches login from the consultation screen and registers a new member. It then logs in with
	 * the same Login_Activity and expects the server's next member id, an OK result, and "1" in
	 * the result's gotoActivity extra.
	 */
	@Test
	public void registerThenLogIn() {
		Wyzx_Activity zx = open(Wyzx_Activity.class, new Intent());
		Login_Activity login = follow(zx, R.id.btn_comment, Login_Activity.class);
		Register_Activity reg = follow(login, R.id.btn_register, Register_Activity.class);
		text(reg, R.id.et_username, "赵六");
		text(reg, R.id.et_id_card, "120101199507074567");
		text(reg, R.id.et_mobile, "13600000006");
		text(reg, R.id.et_password, "zl2024");
		text(reg, R.id.et_password2, "zl2024");
		click(reg, R.id.btn_register);
		idle(600);
		toast("注册成功，请登录！");
		assertTrue(reg.isFinishing());

		logIn(login, R.id.et_id_card, "120101199507074567", "zl2024");
		assertTrue(Login_Activity.isLogin);
		assertEquals("赵六", Login_Activity.member_user_name);
		assertEquals("13600000006", Login_Activity.member_mobile);
		assertEquals("4", Login_Activity.member_id);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("1", shadowOf(login).getResultIntent().getStringExtra("gotoActivity"));
	}

	@Test
	public void resetPasswordThenLogIn() {
		Login_Activity login = open(Login_Activity.class, new Intent());
		Wjmm_Activity wjmm = follow(login, R.id.btn_wjmm, Wjmm_Activity.class);
		text(wjmm, R.id.et_mobile, "13700000003");
		click(wjmm, R.id.btnsmsValid);
		idle(600);
		toast("短信验证码发送成功！");
		// The server records the SMS it would send; the first four-digit run in it is the
		// verification code.
		Matcher code = Pattern.compile("\\d{4}").matcher(server.lastSms("13700000003"));
		assertTrue(code.find());
		text(wjmm, R.id.et_vaildNum, code.group());
		click(wjmm, R.id.btn_czmm);
		idle(600);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(dialog).getMessage().toString();
		assertTrue(shown, shown.matches("密码已重置为:\\d{6}"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertTrue(wjmm.isFinishing());

		// The dialog text is a seven-character prefix followed by six digits, so substring(7)
		// leaves just the new password.
		logIn(login, R.id.et_id_card, "440101197803033456", shown.substring(7));
		assertEquals("3", Login_Activity.member_id);
		assertTrue(login.isFinishing());
	}

	/**
	 * Ticking the save box before a card-number login makes a new Login_Activity show the saved
	 * card number and password with the box ticked. Unticking it and logging in by ID card leaves
	 * a later screen's fields empty.
	 */
	@Test
	public void loginByCardNumberKeepsSavedFields() {
		Login_Activity login = open(Login_Activity.class, new Intent());
		click(login, R.id.radio_cardno);
		assertEquals(View.GONE, login.findViewById(R.id.et_id_card).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.et_cardno).getVisibility());
		click(login, R.id.chkSaveInfo);
		logIn(login, R.id.et_cardno, "MZK1010002", "abc123");
		assertEquals("2", Login_Activity.member_id);
		assertEquals("李四", Login_Activity.member_user_name);
		assertTrue(login.isFinishing());

		login = open(Login_Activity.class, new Intent());
		assertEquals("MZK1010002", field(login, R.id.et_cardno));
		assertEquals("abc123", field(login, R.id.et_password));
		assertTrue(((CheckBox) login.findViewById(R.id.chkSaveInfo)).isChecked());

		click(login, R.id.chkSaveInfo);
		logIn(login, R.id.et_id_card, "110101199001011234", "123456");
		assertEquals("张三", Login_Activity.member_user_name);
		login = open(Login_Activity.class, new Intent());
		assertEquals("", field(login, R.id.et_id_card));
		assertEquals("", field(login, R.id.et_password));
	}

	/**
	 * With the network flag off, each of the three buttons only shows the network toast and starts
	 * nothing. After that, the missing-field checks, a wrong password, and a stopped server each
	 * leave the member logged out.
	 */
	@Test
	public void loginRefusals() throws Exception {
		Login_Activity login = open(Login_Activity.class, new Intent());
		Yygh_App.isConnectNetwork = false;
		for (int id : new int[] { R.id.btn_login, R.id.btn_wjmm, R.id.btn_register }) {
			click(login, id);
			toast("您的网络不给力啊,查查看吧...");
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		Yygh_App.isConnectNetwork = true;

		click(login, R.id.btn_login);
		toast("请输入身份证号码...");
		text(login, R.id.et_id_card, "310101198502022345");
		click(login, R.id.btn_login);
		toast("请输入登录密码...");
		click(login, R.id.radio_cardno);
		click(login, R.id.btn_login);
		toast("请输入卡号...");
		logIn(login, R.id.et_cardno, "MZK1010002", "wrong1");
		toast("验证失败，请重试!");
		server.stop();
		try {
			logIn(login, R.id.et_cardno, "MZK1010002", "abc123");
			toast("您的网络连接有故障，查查吧...");
		} finally {
			// The server is restarted in finally because the ClassRule shares one server with the
			// remaining tests in this class.
			server.start();
		}
		assertFalse(Login_Activity.isLogin);
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerAndResetRefusals() {
		Register_Activity reg = open(Register_Activity.class, new Intent());
		// Each row holds the five field values in the order of ids, then the expected toast. The
		// rows are an empty ID card, a ten-digit mobile, mismatched passwords, and an ID card
		// already registered.
		String[][] cases = { { "钱七", "", "13600000007", "p1", "p1", "请填写完整的注册信息！" },
				{ "钱七", "120101199508085678", "1360000000", "p1", "p1", "请输入正确的手机号码！" },
				{ "钱七", "120101199508085678", "13600000007", "p1", "p2", "两次输入的密码不一致！" },
				{ "钱七", "110101199001011234", "13600000007", "p1", "p1", "注册失败，身份证号码或手机号码已被注册！" } };
		int[] ids = { R.id.et_username, R.id.et_id_card, R.id.et_mobile, R.id.et_password, R.id.et_password2 };
		for (String[] c : cases) {
			for (int i = 0; i < 5; i++)
				text(reg, ids[i], c[i]);
			click(reg, R.id.btn_register);
			idle(600);
			toast(c[5]);
		}
		assertFalse(reg.isFinishing());

		Wjmm_Activity wjmm = open(Wjmm_Activity.class, new Intent());
		// A ten-digit mobile is refused by both buttons before any request.
		text(wjmm, R.id.et_mobile, "1390000000");
		click(wjmm, R.id.btnsmsValid);
		toast("手机号码输入有误！");
		click(wjmm, R.id.btn_czmm);
		toast("请输入正确的手机号码！");
		text(wjmm, R.id.et_mobile, "13600000009");
		click(wjmm, R.id.btnsmsValid);
		idle(600);
		toast("该手机号码并未注册过，请重新输入！");

		text(wjmm, R.id.et_mobile, "13900000002");
		click(wjmm, R.id.btnsmsValid);
		idle(600);
		text(wjmm, R.id.et_vaildNum, "0000");
		click(wjmm, R.id.btn_czmm);
		toast("请输入正确的短信验证码！");
		Matcher code = Pattern.compile("\\d{4}").matcher(server.lastSms("13900000002"));
		assertTrue(code.find());
		text(wjmm, R.id.et_vaildNum, code.group());
		// A valid code for one mobile is entered with a different mobile. The same toast text was
		// already shown above, so ShadowToast.reset makes the assertion prove that a new refusal
		// was shown.
		text(wjmm, R.id.et_mobile, "13700000003");
		ShadowToast.reset();
		click(wjmm, R.id.btn_czmm);
		idle(600);
		toast("请输入正确的短信验证码！");
	}
}
