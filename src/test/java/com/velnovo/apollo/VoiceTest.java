package com.velnovo.apollo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnovo.apollo.apollovoice.httpclient.FastHostnameVerifier;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.StubServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer("VoiceServer");
    }

    @AfterClass
    public static void stopServer() {
        server.process.destroy();
    }

    @Before
    public void startApp() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static int poll(int cid, byte[] buffer) throws InterruptedException {
        int n = 0;
        for (int i = 0; i < 200 && n == 0; i++) {
            Thread.sleep(25);
            n = WSSocketPoolBridge.recv(cid, buffer);
        }
        return n;
    }

    @Test
    public void echoesThroughTls() throws Exception {
        byte[] msg = "voice frame".getBytes("UTF-8");
        assertEquals(0, WSSocketPoolBridge.connect(1, "localhost", String.valueOf(server.port)));
        assertEquals(msg.length, WSSocketPoolBridge.send(1, msg));
        byte[] buffer = new byte[10240];
        assertArrayEquals(msg, Arrays.copyOf(buffer, poll(1, buffer)));
        assertEquals(0, WSSocketPoolBridge.close(1));
    }

    @Test
    public void codes() throws Exception {
        assertEquals(-2, WSSocketPoolBridge.connect(2, "localhost", "abc"));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(-12, WSSocketPoolBridge.connect(2, "localhost", String.valueOf(closed.getLocalPort())));
        assertEquals(-12, WSSocketPoolBridge.connect(2, "127.0.0.1", String.valueOf(server.port)));
        assertEquals(-21, WSSocketPoolBridge.send(99, new byte[1]));
        assertEquals(-21, WSSocketPoolBridge.recv(99, new byte[1]));
        assertEquals(-21, WSSocketPoolBridge.close(99));

        assertEquals(0, WSSocketPoolBridge.connect(3, "localhost", String.valueOf(server.port)));
        WSSocketPoolBridge.send(3, new byte[100]);
        assertEquals(-33, poll(3, new byte[10]));
        WSSocketPoolBridge.close(3);
    }

    private static void connect(String host) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://127.0.0.1:" + server.port).openConnection();
        connection.setHostnameVerifier(new FastHostnameVerifier(host));
        try {
            connection.connect();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void fastHostnameVerifier() throws Exception {
        connect("localhost");
        assertEquals("hostname: 127.0.0.1 verify result: true",
                ShadowLog.getLogsForTag("ApolloVoice").get(0).msg);
        try {
            connect("other.example");
            fail();
        } catch (IOException expected) {
        }
        assertTrue(new FastHostnameVerifier("localhost").equals(new FastHostnameVerifier("localhost")));
        assertFalse(new FastHostnameVerifier("").equals(new FastHostnameVerifier("")));
    }
}
