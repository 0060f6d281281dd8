package net.allavik.passwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private FrameLayout container() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void showBuildsContainerWithWebViewAndCloseButton() {
        UnityPlugin.instance().ShowWebivewNew("https://example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout container = container();
        assertEquals(2, container.getChildCount());
        WebView web = (WebView) container.getChildAt(0);
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
        assertTrue(container.getChildAt(1) instanceof ImageButton);
        UnityPlugin.instance().CloseWebviewNew();
    }
}
