package com.ellefen.yygh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void resetNetworkFlag() {
		Yygh_App.isConnectNetwork = true;
	}

	@Test
	public void appRefusesMapKeyAndFollowsTheNetwork() {
		assertEquals("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6388\u6743Key\uff01", ShadowToast.getTextOfLatestToast());
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Yygh_App.isConnectNetwork);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Yygh_App.isConnectNetwork);
	}

	@Test
	public void mainActivityHasFourTabsInOrder() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost tabHost = main.getTabHost();
		Class<?>[] expected = { Yygh_Activity.class, Zyy_Activity.class, Wyzx_Activity.class,
				Usercenter_Main_Activity.class };
		int[] labels = { R.string.category_yygh, R.string.zyy, R.string.category_wyzx, R.string.category_mine };
		for (int i = 0; i < expected.length; i++) {
			tabHost.setCurrentTab(i);
			TabHost.TabSpec spec = shadowOf(tabHost).getCurrentTabSpec();
			assertEquals(main.getString(labels[i]), shadowOf(spec).getIndicatorLabel());
			assertEquals(expected[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
	}
}
