/*
 * Tests MainActivity under Robolectric: a fresh activity is built before each test, then the tests
 * drive its WebView clients directly and check what it starts, shows or writes. The helpers read
 * the newest alert dialog, click its buttons and then idle the main looper, so the queued handlers
 * run before the asserts. The video tests use a per-version folder under the public Downloads
 * directory. The download test serves bytes from a local HTTP server, while a paused executor
 * holds the async work until the test runs it.
 */
package pl.com.belvalin.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The start, the page's jobs and the video jobs, through MainActivity as Robolectric builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Asset address of the bundled PDF, passed as a clicked link in the PDF test.
	 */
	static final String PDF = "file:///android_asset/controls.pdf";
	MainActivity activity;
	WebView webView;

	/**
	 * Runs before every test, so each test gets its own activity and view.
	 */
	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so its views and WebView
		// clients exist before any test touches them.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
	}

	/**
	 * The client the activity installed; tests call its shouldOverrideUrlLoading as if the page
	 * had followed a link.
	 */
	WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	/**
	 * Clicks a button of the newest alert dialog, then idles the main looper so the click handler
	 * and any dismissal have run on return. The dialog is returned so the caller can check
	 * isShowing afterwards.
	 */
	static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Message text of the newest alert dialog, for comparing with string resources.
	 */
	String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Pops the next started intent, so a second call does not see it again; null when nothing was
	 * started.
	 */
	Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startLoadsTheBundledPage() throws Exception {
		String page = activity.getString(R.string.urlLocal);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		// The asset name is the URL with the asset prefix stripped, and the page must contain the
		// video9 link string.
		InputStream in = activity.getAssets().open(page.replace("file:///android_asset/", ""));
		assertTrue(new String(in.readAllBytes(), "UTF-8").contains(activity.getString(R.string.video9)));
	}

	@Test
	public void usedIdsResolveToTheirOwnNames() throws Exception {
		// Resource names listed here are skipped by the check below.
		List<String> unused = Arrays.asList("bar_bg", "ic_action_search", "left_arrow", "logo", "pdf",
				"right_arrow", "belvalin_web_back", "zoom_in", "zoom_out", "btExit", "btOK", "etPassword",
				"imageView1", "imageView2", "imageView3", "pagenum_edit", "textView1", "username_view",
				"dialog_pagenumber", "pdf_file_password", "result", "download", "hello_world",
				"menu_settings", "title_activity_main", "urlBase");
		// Walks every nested R class and each of its fields. Each id must map back to the same
		// type and name; for example R.id.webView must resolve to "id/webView".
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields())
				if (!unused.contains(field.getName())) {
					int id = field.getInt(null);
					assertEquals(type.getSimpleName() + "/" + field.getName(), activity.getResources()
							.getResourceTypeName(id) + "/" + activity.getResources().getResourceEntryName(id));
				}
	}

	@Test
	public void linksGoToOtherAppsOrIntoTheView() {
		String[] others = { "mailto:info@example.com", "tel:+48000000000",
				activity.getString(R.string.youtubeurl) + "watch?v=Ab" };
		// Each outside link must return true and start a VIEW intent carrying the same URL, while
		// the view keeps the bundled page.
		for (String url : others) {
			assertTrue(client().shouldOverrideUrlLoading(webView, url));
			Intent intent = next();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
			assertEquals(activity.getString(R.string.urlLocal), shadowOf(webView).getLastLoadedUrl());
		}
		// An asset link is loaded into the view itself, and no intent is started.
		assertTrue(client().shouldOverrideUrlLoading(webView, "file:///android_asset/about.html"));
		assertNull(next());
		assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pdfLinkOpensTheCopyOrOffersTheStore() {
		File copy = new File(Environment.getExternalStorageDirectory(), "belvalin.pdf");
		// No PDF viewer is registered yet, so the copy is written but the dialog offers the store.
		// The positive button starts a store search, and the negative button closes the dialog.
		client().shouldOverrideUrlLoading(webView, PDF);
		assertTrue(copy.isFile());
		assertEquals(activity.getString(R.string.unabletofindpdf), message());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent store = next();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("search?q="));
		assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());

		Intent viewer = new Intent(Intent.ACTION_VIEW);
		viewer.setType("application/pdf");
		// Registering a handler for VIEW with application/pdf makes the next link open the
		// external copy directly.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(viewer, new ResolveInfo());
		client().shouldOverrideUrlLoading(webView, PDF);
		Intent opened = next();
		assertEquals("application/pdf", opened.getType());
		assertEquals(Uri.fromFile(copy), opened.getData());

		// Clears earlier dialogs so message() reads only the one raised by the missing asset. That
		// case leaves no copy behind and starts nothing.
		ShadowAlertDialog.reset();
		client().shouldOverrideUrlLoading(webView, "file:///android_asset/missing.pdf");
		assertFalse(copy.exists());
		assertNull(next());
		assertEquals(activity.getString(R.string.unabletofindpdf), message());
	}

	@Test
	public void javaScriptDialogsAnswerThePage() {
		// The alert dialog is titled "Alert" and confirms the result on the positive button.
		JsResult alert = new JsResult(r -> { });
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "u", "Hello", alert));
		assertEquals("Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Hello", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(alert.getResult());

		// For a confirm, the negative button cancels and the positive button confirms. Dismissing
		// the dialog with cancel() also cancels the result.
		JsResult confirm = new JsResult(r -> { });
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "u", "Sure?", confirm);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "u", "Sure?", confirm);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(confirm.getResult());
		JsResult dismissed = new JsResult(r -> { });
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "u", "Sure?", dismissed);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(dismissed).wasCancelled());

		// Records each callback in order. The origin is shown as the message, the positive button
		// allows and the negative denies, and retain is false both times.
		List<String> answers = new ArrayList<>();
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://site",
					(origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
			assertEquals("http://site", message());
			click(button);
		}
		assertEquals(Arrays.asList("http://site true false", "http://site false false"), answers);

		View bar = activity.findViewById(R.id.progressBar);
		// At 40 percent the progress bar shows, and at 100 it is gone.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void closeItemFinishesTheApp() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.closeapp));
		// An item id the activity does not handle returns false and leaves it running; closeapp
		// returns true and finishes it.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.webView)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.closeapp)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackInTheView() {
		// With only one history entry, back does not call goBack. With two entries it calls goBack
		// once, and the activity keeps running.
		shadowOf(webView).pushEntryToHistory(activity.getString(R.string.urlLocal));
		activity.onBackPressed();
		assertEquals(0, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).pushEntryToHistory("file:///android_asset/about.html");
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	/**
	 * The downloadDirectory string is appended straight after DIRECTORY_DOWNLOADS with no
	 * separator between them, then the version becomes a subfolder.
	 */
	File versionFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
				+ activity.getString(R.string.downloadDirectory) + "/" + activity.getVersion() + "/");
	}

	String title(Notification notice) {
		// String.valueOf gives "null" when the title extra is absent, so the endsWith checks fail
		// instead of throwing.
		return String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void downloadedCopyPlaysUntilItEnds() throws Exception {
		// An empty pre-made video1.mp4 in the version folder is enough for the link to start
		// videoActivity with the file's path.
		File copy = new File(versionFolder(), "video1.mp4");
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		assertTrue(client().shouldOverrideUrlLoading(webView, activity.getString(R.string.video1)));
		Intent play = next();
		assertEquals(videoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(copy.getPath(), play.getStringExtra("videoFile"));

		// The player loads that path and starts playing. Calling the completion listener with null
		// finishes it.
		videoActivity player = Robolectric.buildActivity(videoActivity.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoPlayer));
		assertEquals(copy.getPath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void missingCopyAsksAndViewWatchesOnline() {
		// With no local copy, the app asks first; the positive button opens the video3Youtube
		// address.
		client().shouldOverrideUrlLoading(webView, activity.getString(R.string.video3));
		assertEquals(activity.getString(R.string.videoDownloadQuestion), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.video3Youtube), next().getDataString());
	}

	@Test
	public void oldSdkGoesStraightOnline() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 10 and restored in finally, so later tests see the real level. At
		// that level the link opens online with no dialog.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			client().shouldOverrideUrlLoading(webView, activity.getString(R.string.video2));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(activity.getString(R.string.video2Youtube), next().getDataString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadSavesNotifiesAndPlays() throws Exception {
		byte[] body = "not really a video".getBytes("UTF-8");
		// Port 0 picks a free port. The root context answers /clip.mp4 with the body, and any
		// other path with 404 and no body (-1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/clip.mp4");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Length 0 means a chunked reply; the body is sent, then the handler throws, so the
		// transfer ends early.
		server.createContext("/cut.mp4", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		server.start();
		String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// AsyncTask work is held in this executor until runAll, so the test can see the state
		// before and after the download.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		View message = activity.findViewById(R.id.txtMessage);
		NotificationManager notices = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			client().shouldOverrideUrlLoading(webView, site + "clip.mp4");
			// The negative button here starts the download. The message view stays visible until
			// the work runs and the main looper idles.
			click(AlertDialog.BUTTON_NEGATIVE);
			assertEquals(View.VISIBLE, message.getVisibility());
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, message.getVisibility());
			File file = new File(versionFolder(), "clip.mp4");
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
			assertEquals(file.getPath(), next().getStringExtra("videoFile"));
			Notification done = shadowOf(notices).getNotification(1);
			assertTrue(title(done).endsWith(activity.getString(R.string.downloaded)));
			Intent[] tap = shadowOf(done.contentIntent).getSavedIntents();
			assertEquals(file.getPath(), tap[tap.length - 1].getStringExtra("videoFile"));

			// A 404 gives notification 2 with an error title and the text unableToDownload plus "
			// gone.mp4", and nothing is started.
			client().shouldOverrideUrlLoading(webView, site + "gone.mp4");
			click(AlertDialog.BUTTON_NEGATIVE);
			executor.runAll();
			Notification failed = shadowOf(notices).getNotification(2);
			assertTrue(title(failed).endsWith(activity.getString(R.string.error)));
			assertEquals(activity.getString(R.string.unableToDownload) + " gone.mp4",
					String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TEXT)));
			assertNull(next());

			// A broken transfer leaves no file behind and starts no player.
			client().shouldOverrideUrlLoading(webView, site + "cut.mp4");
			click(AlertDialog.BUTTON_NEGATIVE);
			executor.runAll();
			assertFalse(new File(versionFolder(), "cut.mp4").exists());
			assertNull(next());
		} finally {
			// Stops the server even when an assert fails.
			server.stop(0);
		}
	}

	@Test
	public void startClearsOtherVersionsDownloads() throws Exception {
		File current = versionFolder();
		// Folder "0" stands beside the current version's folder and holds nested files. Building a
		// new activity removes it entirely but keeps the current version's files.
		File old = new File(current.getParentFile(), "0");
		new File(old, "part").mkdirs();
		new File(old, "part/old.mp4").createNewFile();
		new File(old, "old.mp4").createNewFile();
		current.mkdirs();
		new File(current, "new.mp4").createNewFile();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(old.exists());
		assertTrue(new File(current, "new.mp4").isFile());
	}
}
