/*
 * Tests UnityFrontWebview under Robolectric, each test on a fresh activity set as
 * UnityPlayer.currentActivity. setUp clears the static WebView by reflection. The show helper
 * calls ShowWebview, idles the main looper so posted UI work runs, then takes the content view's
 * first child as the WebView. One test closes and reopens and expects the same WebView with the
 * new URL. The other clicks the close button and expects the view hidden, its history cleared and
 * a message logged for Unity.
 */
package net.allavik.passwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UnityFrontWebviewTest {
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        // The WebView is static: start each test with none, as a freshly started game has.
        Field webView = UnityFrontWebview.class.getDeclaredField("mWebView");
        // setAccessible lets the test write the field whatever its declared access; null works as
        // the target only because the field is static.
        webView.setAccessible(true);
        webView.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
    }

    private WebView show(String url) {
        UnityFrontWebview.instance().ShowWebview(url);
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void showAgainReusesTheWebViewWithTheNewUrl() throws Exception {
        // Calling CloseView before any WebView exists checks that it does not throw.
        UnityFrontWebview.instance().CloseView();
        WebView web = show("https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getChildAt(0) instanceof ImageButton);
        // The game calls from its own thread: the WebView is touched only on the UI thread.
        Thread game = new Thread(() -> UnityFrontWebview.instance().CloseView());
        game.start();
        game.join();
        // Right after the game thread ends the view is still visible, because the close only takes
        // effect once the main looper runs its queued work.
        assertEquals(View.VISIBLE, web.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, web.getVisibility());

        assertSame(web, show("https://example.org/b"));
        assertEquals(1, content.getChildCount());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://example.org/b", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void closeButtonHidesAndTellsTheGame() {
        WebView web = show("https://example.org/");
        web.getChildAt(0).performClick();
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals("UiCanvas.OnClickNextScene()", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
