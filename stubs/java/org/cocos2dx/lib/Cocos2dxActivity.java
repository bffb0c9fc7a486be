/*
 * Stand-in for the Cocos2d-x engine's activity, which no registry serves. There is no GL view
 * here: runOnGLThread runs the tasks in order on one thread of its own, the "GL thread".
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
