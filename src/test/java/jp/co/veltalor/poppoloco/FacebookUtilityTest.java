/*
 * Drives the FacebookUtility share screen under Robolectric through its whole flow. The screen is
 * built with a post_message extra, and the login it starts is run in a real LoginActivity whose
 * web dialog is handed a redirect. The login's result is then passed back to the screen, after
 * which the feed dialog it loads is checked by its query parameters, and a second redirect stands
 * for the post's outcome. Every controller built goes into screens so tearDown can close them all,
 * and the SDK's static active session is cleared so no login carries into the next test.
 */
package jp.co.veltalor.poppoloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Facebook's servers are stood in for by handing the SDK's web dialogs the redirect they would
 * send.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookUtilityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller built by share or logIn, in build order; index 0 is the first shared
	 * screen, which the recreation test relies on.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		// Grants INTERNET and installs a package named com.facebook.katana, so by default the
		// screen finds the Facebook app; one test removes it to reach the market path.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(katana);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.close();
		}
		// The SDK keeps the session and its cached token past the test.
		Session.getActiveSession().closeAndClearTokenInformation();
		// Clearing the active session after closing it makes the next test's first share start a
		// fresh login.
		Session.setActiveSession(null);
	}

	private FacebookUtility share() {
		// setup runs the screen through create, start and resume, so whatever it starts or shows
		// on opening has happened on return.
		ActivityController<FacebookUtility> screen = Robolectric.buildActivity(FacebookUtility.class,
				new Intent(app, FacebookUtility.class).putExtra("post_message", "クリアしました"));
		screens.add(screen);
		return screen.setup().get();
	}

	/** Runs the login that the screen started, with Facebook answering the redirect. */
	private void logIn(FacebookUtility screen, String redirect) {
		// Takes the intent the screen started for result, builds that LoginActivity from it, feeds
		// its web dialog the redirect, then delivers the login's result code and intent back to
		// the screen.
		ShadowActivity shadow = shadowOf(screen);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, request);
		screens.add(login);
		// Gives the login a calling package, as starting it for result would on a device.
		shadowOf(login.get()).setCallingPackage(app.getPackageName());
		login.setup();
		redirect(redirect);
		shadow.receiveResult(request, shadowOf(login.get()).getResultCode(),
				shadowOf(login.get()).getResultIntent());
		// Runs the session callbacks posted to the main looper, so the feed dialog exists before
		// the caller checks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The WebView of the latest WebDialog. */
	private static WebView webView() {
		// Reads the dialog's private webView field, which holds only while the latest dialog is a
		// WebDialog: the login dialog inside logIn, the feed dialog afterwards.
		return ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
	}

	private static void redirect(String url) {
		// The client parses the fbconnect URL as the server's answer: a fragment with
		// access_token=token and expires_in=3600 opens the session, post_id=1_2 is a finished
		// post, and error=... a failure.
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertFeedDialogShown() {
		Uri feed = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
		assertTrue(feed.getPath().endsWith("/dialog/feed"));
		assertEquals("http://www.studio.example/products/game/", feed.getQueryParameter("link"));
		assertEquals("ポポロコ", feed.getQueryParameter("name"));
		// Caption is expected as an empty parameter, not a missing one, which would give null.
		assertEquals("", feed.getQueryParameter("caption"));
		assertEquals("http://www.game.example/image/fb/product_header.jpg", feed.getQueryParameter("picture"));
		assertEquals("クリアしました", feed.getQueryParameter("description"));
	}

	@Test
	public void shareLogsInThenPostsTheMessageAndFinishes() {
		FacebookUtility screen = share();
		// No dialog before login: the feed dialog waits for the session to open.
		assertNull(ShadowDialog.getLatestDialog());

		logIn(screen, "fbconnect://success#access_token=token&expires_in=3600");
		assertFeedDialogShown();
		assertFalse(screen.isFinishing());

		redirect("fbconnect://success?post_id=1_2");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shareWithAnOpenSessionShowsTheFeedDialogAtOnce() {
		logIn(share(), "fbconnect://success#access_token=token&expires_in=3600");

		FacebookUtility second = share();
		// The first share's session is still active, so no second login is started.
		assertNull(shadowOf(second).getNextStartedActivityForResult());
		assertFeedDialogShown();
	}

	@Test
	public void recreatingTheScreenClosesItsFeedDialogAndShowsItAnew() {
		logIn(share(), "fbconnect://success#access_token=token&expires_in=3600");
		Dialog first = ShadowDialog.getLatestDialog();

		// Recreates the first shared screen; its old feed dialog must be dismissed and a new one
		// loaded.
		FacebookUtility recreated = (FacebookUtility) screens.get(0).recreate().get();
		assertFalse(first.isShowing());
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertFeedDialogShown();
		assertFalse(recreated.isFinishing());
	}

	@Test
	public void failedPostShowsTheErrorAndFinishes() {
		FacebookUtility screen = share();
		logIn(screen, "fbconnect://success#access_token=token&expires_in=3600");

		redirect("fbconnect://success?error=server_error");
		assertEquals("エラーが発生しました。\n通信が有効になっているかを確認し、再度お試しください。",
				ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void offlineShowsTheErrorAndFinishes() {
		// A null active network means no connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		FacebookUtility screen = share();
		assertEquals("エラーが発生しました。\n通信が有効になっているかを確認し、再度お試しください。",
				ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutTheFacebookAppTheMarketOpensAndTheScreenFinishes() {
		shadowOf(app.getPackageManager()).removePackage("com.facebook.katana");

		FacebookUtility screen = share();
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.facebook.katana", market.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedLoginShowsTheToastAndFinishes() {
		FacebookUtility screen = share();
		// An access_denied redirect makes the login fail rather than open a session.
		logIn(screen, "fbconnect://success?error=access_denied");

		assertEquals("認証に失敗しました。", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
