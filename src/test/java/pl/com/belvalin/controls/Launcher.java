package pl.com.belvalin.controls;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app with Robolectric as its host and prints what it shows. Not named like a test, so
 * the normal run leaves it out: run it with mvn -q test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		// setup() runs the activity through create, start and resume, so the first page load has
		// already been asked for.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		System.out.println(activity.getString(R.string.app_name) + " shows "
				+ shadowOf(webView).getLastLoadedUrl());
		// A RoboMenu lets onCreateOptionsMenu fill a menu without an action bar; the loop then
		// lists what it added.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("Menu item: " + menu.getItem(i).getTitle());
	}
}
