/*
 * Static entry points that pass connect, send, recv and close to one shared WSSocketPool. The port
 * arrives as a string and is parsed here before connect.
 */
package com.velnovo.apollo;

public class WSSocketPoolBridge {

    private static String LOGTAG = "WSSocketPool";
    private static WSSocketPool mWSSocketPool;
    /**
     * Creates the shared pool once. It must run before any other method here, because they all use
     * the pool without a null check.
     */
    public static void init(){
        if(mWSSocketPool == null)
            mWSSocketPool = new WSSocketPool();
    }
    /**
     * JNI调用connect函数
     * @param cid	socket id是int型
     * @param host	主机名或IP
     * @param port	str转化为int
     */
    public static int connect(int cid, String host, String port) {
        int intport;
        try{
            intport = Integer.parseInt(port);
        }
        catch (NumberFormatException e)
        {
            // -2 marks a port string that Integer.parseInt rejects, for example "80a"; no
            // connection is attempted.
            return -2;
        }

        return mWSSocketPool.connect(cid, host, intport);
    }

    /**
     * JNI调用send函数
     */
    public static int send(int cid, byte[] msg) {
        return mWSSocketPool.send(cid, msg);
    }

    /**
     * JNI调用recv函数
     */
    public static int recv(int cid, byte[] msg) {
        return mWSSocketPool.recv(cid, msg);
    }

    /**
     * JNI调用close关闭socket
     */
    public static int close(int cid) {
        return mWSSocketPool.close(cid);
    }
}
