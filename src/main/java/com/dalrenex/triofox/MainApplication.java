/*
 * Keeps the signed-in client and the user's names on the Application object, so they last as long
 * as the process and can be reached through getApplication; each field stays null until its setter
 * runs.
 */
package com.dalrenex.triofox;

import android.app.Application;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Holds the logged-in client and the user's names for the whole process.
 */
public class MainApplication extends Application {

    private WcfClientLibStorage client;
    private String username;
    private String fullName;

    public WcfClientLibStorage getClient() {
        return client;
    }

    public void setClient(WcfClientLibStorage client) {
        this.client = client;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
