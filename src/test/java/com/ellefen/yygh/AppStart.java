/*
 * For each of the first four tabs of MainActivity's TabHost, reads the tab's content intent and
 * builds that activity separately from it. The main looper is advanced two seconds so delayed
 * loads finish, then the activity's decor view is drawn into a bitmap and written as a PNG. The
 * loop expects at least four tabs.
 */
package com.ellefen.yygh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ellefen.yygh.server.ServerRule;

/**
 * Starts the app against the stand-in server: launches MainActivity, opens each tab's own screen,
 * lets its data load and saves a screenshot of each under target/screens/.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost tabHost = main.getTabHost();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < 4; i++) {
			tabHost.setCurrentTab(i);
			// TabHost does not start the tab activity here, so its intent is read from the tab
			// spec and the activity is built by hand.
			Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
			Activity tab = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			// Two seconds covers the 500 ms handler delays the screens use before loading.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			View root = tab.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The name joins the tab index and the class name, so tab 2 gives "2-" followed by
			// that activity's simple name and ".png".
			File file = new File(dir, i + "-" + tab.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file.getAbsolutePath());
		}
	}
}
