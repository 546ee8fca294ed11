// Stand-in for the chat SDK's entry point (not served): init keeps the application context.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();
    private Context appContext;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
