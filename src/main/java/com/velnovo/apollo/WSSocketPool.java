package com.velnovo.apollo;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Maps a caller-chosen cid to one TLS connection. Results are 0 or a byte count on success, and
 * negative codes on failure.
 */
public class WSSocketPool {
	private HashMap<Integer, WSSocket> mSockets = new HashMap<Integer, WSSocket>();
	private static String LOGTAG = "WSSocketPool";

	public WSSocketPool() {
	}


	/**
	 * Get SSL socket factory
	 * @return  SSL socket factory
	 */
	public SSLSocketFactory getSocketFactory() throws CertificateException,
			IOException{
		SSLContext context = null;
		SSLSocketFactory ssf = null;

		try {
			context = SSLContext.getInstance("TLS");
			/* Default trust managers validate the server certificate chain */
			context.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		if (context != null) {
			ssf = context.getSocketFactory();
		}

		// Returns null when a TLS context cannot be obtained or initialised.
		return ssf;
	}

	/**
	 * Connect to server.
	 * 
	 * @param cid
	 *            - connect id
	 * @param host
	 *            - aim host
	 * @param port
	 *            - the port
	 * @return connect result
	 */
	public int connect(int cid, String host, int port) {

		Log.i(LOGTAG, "connect  cid:" + cid + " host:"
				+ host.toString() + " port:" + port);
		SSLSocket socket = null;
		SSLSocketFactory socketFactory = null;
		try {
			socketFactory = getSocketFactory();
		} catch (CertificateException | IOException e) {
			e.printStackTrace();
			// -11: socket factory could not be built.
			return -11;
		}

		try {
			socket = (SSLSocket) socketFactory.createSocket(host, port);
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
				socket.close();
				throw new SSLPeerUnverifiedException("certificate does not match host " + host);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// -12: TCP/TLS socket creation to host:port failed, or its certificate is not for host.
			return -12;
		}

		WSSocket connSocket = new WSSocket();

		try {
			connSocket.init(socket);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			// -13: socket streams could not be opened.
			return -13;
		}
		// The cid is registered only after the reader thread has started; a connection it held
		// before is closed.
		WSSocket oldSocket = mSockets.put(cid, connSocket);
		if (oldSocket != null) {
			try {
				oldSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Close the special connection.
	 * 
	 * @param cid
	 *            - connection id
	 * @return close result
	 */
	public int close(int cid) {

		Log.i(LOGTAG, "close  cid:" + cid);
		WSSocket connSocket = mSockets.remove(cid);
		if (connSocket == null) {
			return -21;
		} else {
			try {
				connSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -23;
			}
		}
		return 0;
	}

	/**
	 * Send message to the aim host.
	 * 
	 * @param cid
	 *            - connect id
	 * @param msg
	 *            - message
	 * @return  send result
	 */
	public int send(int cid, byte[] msg) {

		/* Get the ClientSocket for the specified cid */

		WSSocket connSocket = mSockets.get(cid);

		if (connSocket == null) {
			// -21: no connection registered for this cid.
			return -21;
		} else {
			try {
				connSocket.writeBytes(msg);
			} catch (IOException e) {
				e.printStackTrace();
				// -22: write failed. On success the full message length is reported.
				return -22;
			}
		}
		return msg.length;
	}

	/**
	 * Receive message from server
	 * 
	 * @param cid
	 *            - connect id
	 * @param msg
	 *            - the buffer which receives the data
	 * @return the bytes receive
	 */
	public int recv(int cid, byte[] msg) {


		/* Get the ClientSocket for the specified cid */
		WSSocket connSocket = mSockets.get(cid);
		if (connSocket == null) {
			return -21;
		} else {
			byte[] socketMsg = null;
			try {
				socketMsg = connSocket.read();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -23;
			}
			if (socketMsg != null) {
				// read() has already removed these bytes from the queue, so a -33 result discards
				// them. A buffer of 10240 bytes always fits, since read() returns at most that
				// many.
				if (msg.length < socketMsg.length)
					return -33;
				System.arraycopy(socketMsg, 0, msg, 0, socketMsg.length);
				return socketMsg.length;
			}
		}
		// 0 means nothing is queued yet, not end of stream.
		return 0;
	}
}
