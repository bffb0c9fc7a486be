package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginHttpsTest {
    private static StubServer server;
    private AppActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer("LoginServer");
    }

    @AfterClass
    public static void stopServer() {
        server.process.destroy();
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Waits until Lua's function f is released; returns what Lua received, after checking it is released once. */
    private static List<String> lua(int f) throws InterruptedException {
        String call = "call " + f + " ";
        List<String> calls = new ArrayList<String>();
        int releases = 0;
        for (int i = 0; i < 400 && releases == 0; i++) {
            Thread.sleep(50);
            calls.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
                if (item.msg.equals("release " + f)) {
                    releases++;
                } else if (item.msg.startsWith(call)) {
                    calls.add(item.msg.substring(call.length()));
                }
            }
        }
        assertEquals(1, releases);
        return calls;
    }

    private static String error(String url, int f) throws Exception {
        assertTrue(PhoneLoginHttps.request(url, f) > 0);
        return new JSONObject(lua(f).get(0)).getString("error");
    }

    @Test
    public void smsCodeReachesLua() throws Exception {
        String base = "https://localhost:" + server.port + "/api/ntcpconfig/";
        assertTrue(PhoneLoginHttps.request(base + "getsmscode?phone=13800000000", 1) > 0);
        JSONObject reply = new JSONObject(lua(1).get(0));
        assertEquals(200, reply.getInt("httpStatus"));
        assertEquals("", reply.getString("error"));
        JSONObject body = new JSONObject(reply.getString("body"));
        assertEquals("/api/ntcpconfig/getsmscode", body.getString("path"));
        assertEquals("13800000000", body.getString("phone"));

        assertTrue(PhoneLoginHttps.request(base + "checksmscode?phone=13800000000&code=4321", 2) > 0);
        body = new JSONObject(new JSONObject(lua(2).get(0)).getString("body"));
        assertEquals("/api/ntcpconfig/checksmscode", body.getString("path"));
        assertEquals("4321", body.getString("code"));
    }

    @Test
    public void rules() throws Exception {
        String path = "/api/ntcpconfig/getsmscode?phone=1";
        assertEquals("invalid_url", error("http://localhost:" + server.port + path, 11));
        assertEquals("invalid_url", error("https://localhost:" + server.port + "/api/other", 12));
        assertEquals("invalid_url", error("https://user@localhost:" + server.port + path, 13));
        assertEquals(0, PhoneLoginHttps.request("https://localhost:" + server.port + path, 0));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("network_error", error("https://localhost:" + closed.getLocalPort() + path, 14));

        PhoneLoginHttps.cancel(PhoneLoginHttps.request("https://localhost:" + server.port + path, 15));
        assertTrue(lua(15).isEmpty());
    }

    @Test
    public void hidesKeyboard() {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(activity.getWindow().getDecorView(), 0);
        assertTrue(shadowOf(input).isSoftInputVisible());
        PhoneLoginHttps.hideKeyboard();
        assertFalse(shadowOf(input).isSoftInputVisible());
    }
}
