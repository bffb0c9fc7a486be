package org.cocos2dx.lua;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runs a stubs/ server as its own JVM (TLS servers fail inside Robolectric's sandbox). */
public final class StubServer {
    public final Process process;
    public final int port;

    public StubServer(String name) throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/" + name + ".java").redirectErrorStream(true).start();
        port = Integer.parseInt(new BufferedReader(
                new InputStreamReader(process.getInputStream())).readLine());
    }
}
