/*
 * Shows a full-screen web view over the Unity activity and sends app-store and intent links from
 * it to other apps. instance() stores the current Unity activity in a static field, and every
 * method depends on that field, so instance() must run first. All views are static as well, so
 * every instance shares them. ShowWebivewNew builds a container with the main WebView and a close
 * button on first use and loads the URL into it; CloseWebviewNew tears all of it down, so the next
 * show builds everything again. DemoWebViewClient decides which URLs leave the WebView, and
 * MyWebChromeClient hosts at most one popup WebView stacked in the same container.
 */
package net.allavik.passwebview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.net.URISyntaxException;

public class UnityPlugin {
    /**
     * Set by instance() and used for posting to the UI thread, creating views, and starting
     * activities and system services.
     */
    private static Activity _context;
    private View decorView;
    private static UnityPlugin _instance;
    /**
     * Main page WebView; ShowWebivewNew creates it on the first show after a close, and
     * CloseWebviewNew destroys it.
     */
    private static WebView mWebView;
    /**
     * Popup WebView created by onCreateWindow; while it is non-null, any further window request is
     * refused.
     */
    private static WebView mChildWebview;
    /**
     * Container that holds the main WebView, the popup and the close button; null means nothing is
     * shown, so the next show rebuilds every view.
     */
    private static FrameLayout parentView;
    /**
     * Close button kept at the top-right of the container and raised above a popup with
     * bringToFront.
     */
    private static ImageButton _closeBtn;
    private int uiOption;
    private AlertDialog.Builder alert = null;
    private AlertDialog alertDialog = null;

    /**
     * Each call returns a new object but only refreshes the shared static activity, so views built
     * through an earlier instance stay in place and are still reached by the new one.
     */
    public static UnityPlugin instance() {
        _instance = new UnityPlugin();
        _context = UnityPlayer.currentActivity;
        return _instance;
    }

    /**
     * Builds a main WebView with the same settings, download handling and touch focus as
     * ShowWebivewNew and adds it to parentView, which must already exist when this runs.
     */
    private void SetWebview() {
        mWebView = new WebView(_context) {
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebViewClient(new DemoWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Downloads go to the system DownloadManager and are saved in the public Downloads folder.
        // The file name is guessed from the URL, Content-Disposition and MIME type. Notification
        // stays visible after the download completes.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) UnityPlugin._context.getSystemService("download");
                dm.enqueue(request);
            }
        });
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Focus is requested on the first tap so page inputs can
                // get the keyboard. Both branches return false, so the WebView still handles the
                // touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP && !view.hasFocus()) {
                    view.requestFocus();
                    return false;
                }
                return false;
            }
        });
        parentView.addView(mWebView);
    }

    /**
     * Runs on the UI thread. On the first call, or the first after CloseWebviewNew, it builds the
     * container, the main WebView and the close button and adds the container over the activity
     * content; every call then makes the container visible and loads url.
     */
    public void ShowWebivewNew(final String url) {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UnityPlugin.parentView == null) {
                    UnityPlugin.parentView = new FrameLayout(UnityPlugin._context);
                    UnityPlugin.parentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Reporting itself as a text editor lets the input method attach to this view,
                    // so fields in the page can bring up the soft keyboard.
                    UnityPlugin.mWebView = new WebView(UnityPlugin._context) {
                        @Override
                        public boolean onCheckIsTextEditor() {
                            return true;
                        }
                    };
                    UnityPlugin.mWebView.getSettings().setJavaScriptEnabled(true);
                    UnityPlugin.mWebView.getSettings().setDomStorageEnabled(true);
                    UnityPlugin.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    UnityPlugin.mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    UnityPlugin.mWebView.getSettings().setLoadsImagesAutomatically(true);
                    UnityPlugin.mWebView.getSettings().setBuiltInZoomControls(false);
                    UnityPlugin.mWebView.getSettings().setSupportZoom(false);
                    UnityPlugin.mWebView.getSettings().setSupportMultipleWindows(true);
                    UnityPlugin.mWebView.getSettings().setLoadWithOverviewMode(true);
                    UnityPlugin.mWebView.getSettings().setUseWideViewPort(true);
                    UnityPlugin.mWebView.setWebViewClient(new DemoWebViewClient());
                    UnityPlugin.mWebView.setWebChromeClient(new MyWebChromeClient());
                    UnityPlugin.mWebView.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url2, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url2));
                            String filename = URLUtil.guessFileName(url2, contentDisposition, mimetype);
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                            DownloadManager dm = (DownloadManager) UnityPlugin._context.getSystemService("download");
                            dm.enqueue(request);
                        }
                    });
                    UnityPlugin.mWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    UnityPlugin.mWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP && !view.hasFocus()) {
                                view.requestFocus();
                                return false;
                            }
                            return false;
                        }
                    });
                    // The close button steps back one level per tap: an open popup is removed and
                    // destroyed first, otherwise the main view goes back in its history, and only
                    // with no history left is everything closed. For example, with a popup open
                    // over a page two links deep, the first tap closes the popup, the second goes
                    // back one page, and the third calls CloseWebviewNew.
                    UnityPlugin._closeBtn = new ImageButton(UnityPlugin._context);
                    UnityPlugin._closeBtn.setBackgroundResource(R.drawable.btn_close);
                    UnityPlugin._closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (UnityPlugin.mChildWebview != null) {
                                UnityPlugin.parentView.removeView(UnityPlugin.mChildWebview);
                                UnityPlugin.mChildWebview.destroy();
                                UnityPlugin.mChildWebview = null;
                            } else if (UnityPlugin.mWebView.canGoBack()) {
                                UnityPlugin.mWebView.goBack();
                            } else {
                                UnityPlugin.this.CloseWebviewNew();
                            }
                        }
                    });
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Width, height and margins are set on this same object
                    // before the button is added.
                    param.gravity = Gravity.TOP | Gravity.RIGHT;
                    UnityPlugin._closeBtn.setLayoutParams(param);
                    param.width = 80;
                    param.height = 80;
                    param.topMargin = 40;
                    param.rightMargin = 40;
                    // The main WebView is added before the button, so the button draws above it;
                    // popups added later in onCreateWindow cover both until the button is raised
                    // again.
                    UnityPlugin.parentView.addView(UnityPlugin.mWebView);
                    UnityPlugin.parentView.addView(UnityPlugin._closeBtn);
                    // The container is layered over the Unity content at full size rather than
                    // replacing it, so the game view stays underneath.
                    UnityPlugin._context.addContentView(UnityPlugin.parentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
                // This part runs on every call, including repeat calls while the container exists,
                // so a second show reuses the same WebView.
                UnityPlugin.parentView.setVisibility(View.VISIBLE);
                // The blank load and clearHistory run before url, so history from an earlier show
                // on the reused WebView is dropped before the new page loads.
                UnityPlugin.mWebView.loadUrl("about:blank");
                UnityPlugin.mWebView.clearHistory();
                UnityPlugin.mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Runs on the UI thread. It removes and destroys the main WebView and any popup, detaches the
     * container from its parent and sets parentView to null, so the next ShowWebivewNew creates
     * fresh views.
     */
    public void CloseWebviewNew() {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no container reference, falls back to the view tagged "Web" in the window's
                // decor view; with none there either, no view is shown and there is nothing to close.
                if (UnityPlugin.parentView == null) {
                    UnityPlugin.parentView = UnityPlugin._context.getWindow().getDecorView().findViewWithTag("Web");
                    if (UnityPlugin.parentView == null) {
                        return;
                    }
                }
                UnityPlugin.parentView.removeView(UnityPlugin.mWebView);
                // The closed WebViews are released; an open popup goes with them, so the next
                // view can open popups again.
                UnityPlugin.mWebView.destroy();
                if (UnityPlugin.mChildWebview != null) {
                    UnityPlugin.mChildWebview.destroy();
                    UnityPlugin.mChildWebview = null;
                }
                ((ViewGroup) UnityPlugin.parentView.getParent()).removeView(UnityPlugin.parentView);
                UnityPlugin.parentView = null;
            }
        });
    }

    public class DemoWebViewClient extends WebViewClient {
        public DemoWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Declared outside the try so the ActivityNotFoundException handler can read the
            // package of the intent that failed to start.
            Intent intent = null;
            // The URL is parsed with URI_INTENT_SCHEME. The component and selector are
            // cleared and BROWSABLE is added, so only activities that accept browsable intents can
            // match.
            if (url.startsWith("intent://")) {
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        UnityPlugin._context.startActivity(intent);
                    }
                } catch (URISyntaxException uriEx) {
                } catch (ActivityNotFoundException e) {
                    // No app can handle the intent: send the user to its store page instead
                    String packagename = intent.getPackage();
                    // The store fallback runs only when the intent names a package; with no
                    // package, or with no app for market URLs, the failure is dropped.
                    if (packagename != null && !packagename.equals("")) {
                        try {
                            UnityPlugin._context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packagename)));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                }
                return true;
            } else if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id=")) {
                // Example: for a details link ending in id=com.example.app, the id parameter
                // yields com.example.app and the market view intent is built from it. A link with
                // an empty or missing id opens nothing but is still consumed by the true returned
                // below.
                String packagename = Uri.parse(url).getQueryParameter("id");
                if (packagename != null && !packagename.equals("")) {
                    try {
                        UnityPlugin._context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packagename)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            } else {
                if (url.startsWith("navercafe://")) {
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            UnityPlugin._context.startActivity(intent);
                        }
                    } catch (URISyntaxException uriEx) {
                    } catch (ActivityNotFoundException e) {
                        String packagename = intent.getPackage();
                        if (packagename != null && !packagename.equals("")) {
                            try {
                                UnityPlugin._context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packagename)));
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                    }
                    return true;
                }
                // Every other URL, including plain http and https, loads in the WebView that asked
                // for it.
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Hosts windows the page opens as a second WebView in the same container, and hides and
     * destroys windows the page closes.
     */
    public class MyWebChromeClient extends WebChromeClient {
        public MyWebChromeClient() {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // At most one popup WebView exists at a time; further window requests only raise the
            // close button and are refused.
            if (UnityPlugin.mChildWebview == null) {
                // The popup gets only the JavaScript and window settings; the DOM storage and
                // no-cache settings of the main view are not applied to it.
                UnityPlugin.mChildWebview = new WebView(view.getContext());
                WebSettings settings = UnityPlugin.mChildWebview.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setSupportMultipleWindows(true);
                UnityPlugin.mChildWebview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // A new DemoWebViewClient gives the popup the same link routing as the main view.
                UnityPlugin.mChildWebview.setWebViewClient(new DemoWebViewClient());
                UnityPlugin.mChildWebview.setWebChromeClient(new MyWebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Hides the popup and takes it off the page, so the page can open a new
                        // one; the base handling destroys it.
                        UnityPlugin.mChildWebview.setVisibility(View.GONE);
                        UnityPlugin.parentView.removeView(UnityPlugin.mChildWebview);
                        UnityPlugin.mChildWebview = null;
                        super.onCloseWindow(window);
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(UnityPlugin.mChildWebview);
                // Passing the new WebView through the transport and sending the message lets
                // WebView load the requested window's content into it.
                resultMsg.sendToTarget();
                // Added last, the popup covers the main view; the close button is then raised
                // above it so it can still be tapped.
                UnityPlugin.parentView.addView(UnityPlugin.mChildWebview);
                UnityPlugin._closeBtn.bringToFront();
            } else {
                UnityPlugin._closeBtn.bringToFront();
                // Returning false refuses the new window while a popup is already open.
                return false;
            }
            // Returning true tells WebView that the window was created and handed over.
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            window.setVisibility(View.GONE);
            window.destroy();
            super.onCloseWindow(window);
        }
    }

    /**
     * Asks NotificationManagerCompat whether notifications are enabled for this app; unlike the
     * view methods, this runs on the calling thread.
     */
    public boolean IsCheckAlram() {
        return NotificationManagerCompat.from(_context).areNotificationsEnabled();
    }

    /**
     * Opens the system notification settings screen for this app, naming it by package in the
     * APP_PACKAGE extra; FLAG_ACTIVITY_NEW_TASK starts it as its own task. This runs on the
     * calling thread.
     */
    public void OpenAppNotiSetting() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", _context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }
}
