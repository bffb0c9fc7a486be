/*
 * Stand-in for Umeng's WeChat callback activity (com.umeng.umsdk:share-wx), which no registry
 * here serves. It takes WeChat's intent and finishes; no sign-in or share is handled.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
