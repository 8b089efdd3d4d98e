package com.norvoza.msgsync;

import android.app.Application;

/** Holds the one shared store and the main screen's state that outlives an activity. */
public class App extends Application {
    public Db db;
    /** The settings tab was the last one shown. */
    public boolean pageSettings;
    /** The cold-start splash has played in this process. */
    public boolean splashShown;

    @Override
    public void onCreate() {
        super.onCreate();
        db = new Db(this);
    }
}
