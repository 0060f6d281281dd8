/*
 * Extends AbxUnityApplication and overrides registerListener with an empty body.
 */
package com.igaworks.v2.unity;

public class BaseApplication extends AbxUnityApplication {
    @Override
    public void registerListener() {
    }
}
