package com.fentelix.anjian;

import android.app.Application;

public class CustomApplication extends Application {
    public static CustomApplication mApp;


    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per process; it is null until this onCreate has run.
        CustomApplication.mApp = this;
    }
}
