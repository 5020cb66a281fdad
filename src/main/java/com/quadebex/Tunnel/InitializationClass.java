/*
 * Keeps a static reference to the running Application, set in onCreate; getInstance returns null
 * until that has run.
 */
package com.quadebex.Tunnel;

import android.app.Application;

public class InitializationClass extends Application {
    private static InitializationClass instance;

    public static InitializationClass getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
