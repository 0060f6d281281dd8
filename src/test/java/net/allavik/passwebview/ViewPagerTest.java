/*
 * Checks that ViewPager.ShowView, once the main looper idles, puts a ViewPager2 with id viewpager
 * into the current activity, with an adapter of three pages. Each page is selected in turn without
 * smooth scrolling, and the looper is idled so the page is bound. The page's WebView, found by id
 * tv_title inside the pager's first child, must have loaded the same fixed URL.
 */
package net.allavik.passwebview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerTest {
    @Test
    public void showViewPagesThreeWebViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ViewPager.instance().ShowView();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager2 pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getItemCount());
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup pages = (ViewGroup) pager.getChildAt(0);
            WebView web = pages.getChildAt(0).findViewById(R.id.tv_title);
            assertEquals("https://m.coupang.com/", shadowOf(web).getLastLoadedUrl());
        }
    }
}
