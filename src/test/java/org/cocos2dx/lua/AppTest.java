package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanvaNia.ntqp.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

    @Test
    public void launcherStartsAppActivity() {
        Intent launch = packages.getLaunchIntentForPackage("com.lanvaNia.ntqp");
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class, launch).setup();
        assertSame(app.get(), AppActivity.instance);
        app.destroy();
        assertNull(AppActivity.instance);
    }

    @Test
    public void weChatReturnFinishes() {
        Intent intent = new Intent().setClassName("com.lanvaNia.ntqp", WXEntryActivity.class.getName());
        assertEquals(WXEntryActivity.class.getName(),
                packages.resolveActivity(intent, 0).activityInfo.name);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
    }
}
