/*
 * Tests UnityPlugin under Robolectric, each test on a fresh activity set as
 * UnityPlayer.currentActivity after setUp clears the static parentView and mChildWebview by
 * reflection. The show helper calls ShowWebivewNew, idles the main looper and returns the
 * FrameLayout container added as the content view's first child. In that container the WebView is
 * child 0 and the close button is child 1. requestPopup drives the page's
 * WebChromeClient.onCreateWindow the way a page script asking for a new window would. The tests
 * cover reuse and rebuilding of the container, the close button's three steps, link routing to
 * apps or the store, downloads, popups and the notification calls.
 */
package net.allavik.passwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        // The plug-in's views are static: start each test with none, as a freshly started game has.
        for (String name : new String[] {"parentView", "mChildWebview"}) {
            Field field = UnityPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
    }

    private FrameLayout show(String url) {
        UnityPlugin.instance().ShowWebivewNew(url);
        shadowOf(Looper.getMainLooper()).idle();
        return (FrameLayout) content.getChildAt(0);
    }

    private static WebView.WebViewTransport requestPopup(WebView page, boolean opens) {
        // WebViewTransport is an inner class of WebView, so it is created through the page
        // instance; after onCreateWindow it holds the new window's WebView, or null if none was
        // opened.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The message gets a main-looper handler as its target so that it can be sent back without
        // failing.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        // The arguments say the request is not a dialog and comes from a user gesture; the return
        // value tells whether the client opened a window, and each caller states which it expects.
        assertEquals(opens, shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        return transport;
    }

    @Test
    public void showBuildsContainerOnceAndReusesIt() {
        FrameLayout container = show("https://example.org/a");
        WebView web = (WebView) container.getChildAt(0);
        ImageButton close = (ImageButton) container.getChildAt(1);
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        // The close button's background must be created from the btn_close drawable, and the
        // button must sit in the container's top right corner.
        assertEquals(R.drawable.btn_close, shadowOf(close.getBackground()).getCreatedFromResId());
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity);

        // A second show returns the same container, still the only child of content, and loads the
        // new URL into the same WebView after clearing its history.
        assertSame(container, show("https://example.org/b"));
        assertEquals(1, content.getChildCount());
        assertSame(web, container.getChildAt(0));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals("https://example.org/b", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void closeButtonClosesPopupThenGoesBackThenClosesView() {
        FrameLayout container = show("https://example.org/");
        WebView web = (WebView) container.getChildAt(0);
        View close = container.getChildAt(1);
        // Two history entries give the page somewhere to go back to, so the second click below
        // goes back instead of closing.
        shadowOf(web).pushEntryToHistory("https://example.org/1");
        shadowOf(web).pushEntryToHistory("https://example.org/2");
        WebView popup = requestPopup(web, true).getWebView();

        // First click: with a popup open, the click removes only the popup and does not call
        // goBack.
        close.performClick();
        assertNull(popup.getParent());
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        // Second click: with no popup left, the page goes back once and the container stays
        // attached.
        close.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertSame(container, content.getChildAt(0));

        // Third click: with nothing left to go back to, the view closes, and its removal shows
        // only after the main looper is idled.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void closeRemovesContainerAndNextShowBuildsItAnew() {
        FrameLayout first = show("https://example.org/");
        UnityPlugin.instance().CloseWebviewNew();
        // A repeated close checks that CloseWebviewNew does not throw when the container is
        // already being closed.
        UnityPlugin.instance().CloseWebviewNew();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getChildCount());
        assertNull(first.getParent());

        FrameLayout second = show("https://example.org/again");
        // After a close, the next show builds a new container instead of reattaching the old one.
        assertNotSame(first, second);
        assertEquals("https://example.org/again", shadowOf((WebView) second.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void linksOpenAppsOrStoreOrLoadInWebView() {
        WebView web = (WebView) show("https://example.org/").getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // An ordinary https link stays in the WebView: false lets the WebView load it, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A store page link is rewritten to a market details link with the same id and started as
        // an activity; true keeps the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.game"));
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        // A market link with an empty id is reported as handled, but nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id="));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://open#Intent;scheme=example;package=com.example.app;component=com.example.app/.Main;end"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("example://open", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(opened.getComponent());

        // Any other custom scheme is started unchanged, also with the browsable category.
        assertTrue(client.shouldOverrideUrlLoading(web, "navercafe://cafe?id=1"));
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("navercafe://cafe?id=1", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void appLinkWithNoAppOpensStorePageWhenPackageIsKnownAndThereIsAStore() {
        WebView web = (WebView) show("https://example.org/").getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // checkActivities makes startActivity fail when no activity resolves, so only the
        // registered store activity can receive an intent here.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
        marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
        marketLinks.addDataScheme("market");
        // Registering one activity for VIEW intents on market links gives the store fallback a
        // target.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, marketLinks);

        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=example;package=com.example.app;end"));
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // A custom scheme with no handler and no package to look up starts nothing, yet is still
        // reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(web, "navercafe://cafe?id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the store removed, both the intent fallback and a direct market link find no
        // activity; each is still reported as handled, and nothing is started.
        shadowOf(activity.getPackageManager()).removeActivity(store);
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=example;package=com.example.app;end"));
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadGoesToDownloadManagerUnderDownloads() {
        WebView web = (WebView) show("https://example.org/").getChildAt(0);
        // The listener gets the URL, user agent, Content-Disposition, MIME type and length. The
        // saved name report.pdf can only come from the disposition's filename, since the URL's
        // last path segment is get.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.org/get?id=7", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);

        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        // Exactly one request is queued, for the given URL, with its destination ending in the
        // Downloads directory and the file name.
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("https://example.org/get?id=7", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
    }

    @Test
    public void popupOpensOneChildWindowUnderTheCloseButton() {
        FrameLayout container = show("https://example.org/");
        WebView web = (WebView) container.getChildAt(0);
        View close = container.getChildAt(1);

        // The first popup is added to the container, and the close button is moved back to the
        // last child so it is drawn above the popup.
        WebView popup = requestPopup(web, true).getWebView();
        assertSame(container, popup.getParent());
        assertSame(close, container.getChildAt(container.getChildCount() - 1));

        // While a popup is open, another request is refused. No WebView is set, and the container
        // keeps three children: the page, the popup and the close button.
        assertNull(requestPopup(web, false).getWebView());
        assertEquals(3, container.getChildCount());

        WebChromeClient popupClient = shadowOf(popup).getWebChromeClient();
        // Closing the window from the popup hides it and removes it from the container, after
        // which a new popup request is accepted again.
        popupClient.onCloseWindow(popup);
        assertEquals(View.GONE, popup.getVisibility());
        assertNull(popup.getParent());
        assertSame(container, requestPopup(web, true).getWebView().getParent());
    }

    @Test
    public void notificationCheckFollowsTheSystemSetting() {
        // IsCheckAlram follows whether the system lets this app post notifications; Robolectric
        // starts with notifications enabled.
        assertTrue(UnityPlugin.instance().IsCheckAlram());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(UnityPlugin.instance().IsCheckAlram());
    }

    @Test
    public void notificationSettingsOpenForThisApp() {
        // The started intent must carry the app notification settings action, this package as the
        // APP_PACKAGE extra and FLAG_ACTIVITY_NEW_TASK.
        UnityPlugin.instance().OpenAppNotiSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals("net.allavik.dokdoverse", intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
