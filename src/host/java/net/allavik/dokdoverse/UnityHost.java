package net.allavik.dokdoverse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * The start: does the Unity host's part under Robolectric. It builds the game's activity, sets it as
 * UnityPlayer.currentActivity, and makes each call given in the system property "calls" (separated by ';',
 * each "Class.Method [argument]", the class in net.allavik.passwebview) the way Unity's AndroidJavaObject
 * does: the class's static instance(), then the public method by name. After each call it lets the main
 * looper run and prints what the activity shows, the activities that the call started, and what was sent
 * to Unity. Run it with: mvn test -Dtest=UnityHost -Dcalls="UnityPlugin.ShowWebivewNew https://example.org/"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        String calls = System.getProperty("calls", "");
        if (calls.trim().isEmpty()) {
            System.out.println("no calls given: -Dcalls=\"Class.Method [argument]; ...\"");
        }
        for (String call : calls.split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            String[] parts = call.split("\\s+", 2);
            int dot = parts[0].indexOf('.');
            Class<?> type = Class.forName("net.allavik.passwebview." + parts[0].substring(0, dot));
            Object plugin = type.getMethod("instance").invoke(null);
            Object[] args = parts.length > 1 ? new Object[] {parts[1]} : new Object[0];
            for (Method method : type.getMethods()) {
                if (method.getName().equals(parts[0].substring(dot + 1)) && method.getParameterCount() == args.length) {
                    Object result = method.invoke(plugin, args);
                    System.out.println("> " + call + (method.getReturnType() == void.class ? "" : " returned " + result));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            print(activity.findViewById(android.R.id.content), "  ");
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: action " + started.getAction() + ", data " + started.getData()
                        + ", extras " + started.getExtras() + ", flags 0x" + Integer.toHexString(started.getFlags()));
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                System.out.println("  sent to Unity: " + item.msg);
            }
            ShadowLog.clear();
        }
    }

    private static void print(View view, String indent) {
        if (view.getId() != android.R.id.content) {
            System.out.println(indent + view.getClass().getName()
                    + (view.getVisibility() == View.VISIBLE ? " visible" : " hidden")
                    + (view instanceof WebView ? ", url " + shadowOf((WebView) view).getLastLoadedUrl() : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
