/*
 * Stand-in for the voice server: TLS on loopback with stubs/stub.p12, sending back every byte it
 * receives. Prints its port.
 * Run: java stubs/VoiceServer.java [port]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLServerSocketFactory;

public class VoiceServer {
    public static void main(String[] args) throws Exception {
        System.setProperty("javax.net.ssl.keyStore", "stubs/stub.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(
                args.length > 0 ? Integer.parseInt(args[0]) : 0, 50, InetAddress.getLoopbackAddress());
        System.out.println(server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (Socket s = socket) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (Exception ignored) {
                    // the client went away
                }
            }).start();
        }
    }
}
