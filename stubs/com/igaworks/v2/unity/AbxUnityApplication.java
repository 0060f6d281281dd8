package com.igaworks.v2.unity;

import android.app.Application;

/**
 * Stand-in for the ad SDK's Unity Application class, which is not to be had: onCreate calls
 * registerListener where the SDK would register its listeners, and this stand-in registers none.
 */
public class AbxUnityApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerListener();
    }

    public void registerListener() {
    }
}
