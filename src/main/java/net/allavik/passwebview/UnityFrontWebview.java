package net.allavik.passwebview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

public class UnityFrontWebview {
    private static Activity _context;
    private static UnityFrontWebview _instance;
    private static WebView mWebView;

    /**
     * Each call returns a new object, but the WebView field is static and shared by all of them;
     * the context is re-read from Unity's current activity every time.
     */
    public static UnityFrontWebview instance() {
        _instance = new UnityFrontWebview();
        _context = UnityPlayer.currentActivity;
        return _instance;
    }

    public void ShowWebview(final String url) {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The WebView is built only on the first show; later calls make the existing one
                // visible again and load the new URL into it.
                if (UnityFrontWebview.mWebView == null) {
                    UnityFrontWebview.this.MakeWebview(url);
                } else {
                    UnityFrontWebview.mWebView.setVisibility(View.VISIBLE);
                    UnityFrontWebview.mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Hides with GONE instead of removing the view, so the next ShowWebview reuses it. History
     * is cleared so back navigation cannot return to earlier pages. Runs on the UI thread, and does
     * nothing before the first show.
     */
    public void CloseView() {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UnityFrontWebview.mWebView != null) {
                    UnityFrontWebview.mWebView.clearHistory();
                    UnityFrontWebview.mWebView.setVisibility(View.GONE);
                }
            }
        });
    }

    void NextScene() {
        CloseView();
        // Sends OnClickNextScene, with an empty argument, to the Unity object named "UiCanvas".
        UnityPlayer.UnitySendMessage("UiCanvas", "OnClickNextScene", "");
    }

    void MakeWebview(String url) {
        mWebView = new WebView(_context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With LOAD_NO_CACHE every page is fetched from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(url);
        _context.addContentView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageButton _closeBtn = new ImageButton(_context);
        _closeBtn.setBackgroundResource(R.drawable.btn_close);
        _closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnityFrontWebview.this.NextScene();
            }
        });
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pins the close button to the top-right corner.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        _closeBtn.setLayoutParams(layoutParams);
        // These fields are written on the same params object after setLayoutParams and before the
        // button is added to the WebView.
        layoutParams.width = 80;
        layoutParams.height = 80;
        layoutParams.topMargin = 40;
        layoutParams.rightMargin = 40;
        mWebView.addView(_closeBtn);
    }
}
