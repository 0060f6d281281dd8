/*
 * Shows a swipeable pager of web pages over the Unity activity. instance() captures the current
 * activity, and ShowView posts MakeView to the UI thread. MakeView inflates the pager layout, adds
 * it over the existing content and attaches an adapter holding three page URLs. The adapter
 * inflates a page layout for each holder, and each bind loads that page's URL into the holder's
 * WebView.
 */
package net.allavik.passwebview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class ViewPager {
    private static Activity _context;
    private static ViewPager _instance;
    private static WebView mWebView;
    FragmentActivity fragmentActivity;
    ViewPager2 viewPager2;
    /**
     * Four URLs; MakeView takes entries 1 to 3, which gives three pages.
     */
    private String[] stringUrl = {"https://m.coupang.com/", "https://m.coupang.com/", "https://m.coupang.com/", "https://m.coupang.com/"};

    /**
     * Creates a new object on each call and refreshes the shared static activity; it must run
     * before ShowView.
     */
    public static ViewPager instance() {
        _instance = new ViewPager();
        _context = UnityPlayer.currentActivity;
        return _instance;
    }

    public void ShowView() {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewPager.this.MakeView();
            }
        });
    }

    /**
     * Each call inflates another full-screen layout and adds it on top of what is already shown;
     * earlier layouts stay in place.
     */
    void MakeView() {
        LayoutInflater inflater = _context.getLayoutInflater();
        View mainlayout = inflater.inflate(R.layout.mainlayout, null);
        _context.addContentView(mainlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The lookup goes through the new layout, so a later show finds its own pager, not an earlier one.
        this.viewPager2 = mainlayout.findViewById(R.id.viewpager);
        ArrayList<DataPage> listData = new ArrayList<>();
        listData.add(new DataPage(this.stringUrl[1]));
        listData.add(new DataPage(this.stringUrl[2]));
        listData.add(new DataPage(this.stringUrl[3]));
        ViewPagerAdapter adapter = new ViewPagerAdapter(listData);
        this.viewPager2.setAdapter(adapter);
    }

    public class DataPage {
        String url;

        public DataPage(String url) {
            this.url = url;
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Holds one page; the WebView is found under the tv_title id in the page layout.
     */
    public class ViewHolderPage extends RecyclerView.ViewHolder {
        private RelativeLayout rl_layout;
        private WebView tv_title;
        DataPage data;

        ViewHolderPage(View itemView) {
            super(itemView);
            this.tv_title = itemView.findViewById(R.id.tv_title);
        }

        /**
         * Loads the URL each time the holder is bound, so a recycled holder reloads for its new
         * page.
         */
        public void onBind(DataPage data) {
            this.data = data;
            this.tv_title.loadUrl(data.getUrl());
        }
    }

    public class ViewPagerAdapter extends RecyclerView.Adapter<ViewHolderPage> {
        private ArrayList<DataPage> listData;

        ViewPagerAdapter(ArrayList<DataPage> listData) {
            this.listData = listData;
        }

        @Override
        public ViewHolderPage onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pageview, parent, false);
            return new ViewHolderPage(view);
        }

        @Override
        public void onBindViewHolder(ViewHolderPage holder, int position) {
            if (holder instanceof ViewHolderPage) {
                holder.onBind(this.listData.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // Three for the list MakeView builds.
            return this.listData.size();
        }
    }
}
