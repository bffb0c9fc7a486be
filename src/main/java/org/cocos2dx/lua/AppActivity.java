package org.cocos2dx.lua;

import android.os.Bundle;

import com.velnovo.apollo.WSSocketPoolBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start. instance is this activity from onCreate until it is destroyed.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        WSSocketPoolBridge.init();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
