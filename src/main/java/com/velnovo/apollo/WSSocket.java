package com.velnovo.apollo;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

public class WSSocket implements  Runnable
{
	private static String LOGTAG = "WSSocket";
	private SSLSocket socket;
	private DataOutputStream outputStream; /* Sending stream */
	private DataInputStream inputStream; /* Receiving stream */
	/**
	 * Holds at most 256 received chunks. When it is full, the reader thread blocks in put() and
	 * stops reading the socket until read() drains the queue.
	 */
	private LinkedBlockingQueue<byte[]> msgQueue = new LinkedBlockingQueue<byte[]>(256);

	/**
	 * Attach the socket, open its streams and start the reader thread.
	 * @param s
	 *            - connected SSL socket
	 */
	public void init(SSLSocket s) throws IOException {
		this.socket = s;
		// A 500 ms read timeout makes the blocking read in run() return with
		// SocketTimeoutException, so the reader loop keeps cycling instead of blocking
		// indefinitely.
		this.socket.setSoTimeout(500);
		this.outputStream = new DataOutputStream(this.socket.getOutputStream());
		this.inputStream = new DataInputStream(this.socket.getInputStream());

		// Starts the reader only after both streams exist; run() returns at once if inputStream is
		// null.
		new Thread(this).start();
	}

	public final void writeBytes(byte[] msg) throws IOException {
		if (outputStream != null)
			outputStream.write(msg, 0, msg.length);
	}


	/**
	 * Take queued messages from the incoming queue, up to 10 KB in total.
	 * @return the queued bytes joined together, or null if none.
	 */
	public final byte[] read() throws InterruptedException {

		if ((inputStream == null) || (msgQueue.isEmpty()))
			return null;
		List<byte[]> msgList = new ArrayList<byte[]>();
		int msgLen = 0;
		while (!msgQueue.isEmpty()) {
			byte[] cur = msgQueue.peek();
			// Whole chunks are taken only while the total stays within 10240 bytes; a chunk is
			// never split. For example, with eleven 1024-byte chunks queued, ten are returned and
			// one stays queued.
			if ((msgLen + cur.length) > 10 * 1024) {
				break;
			}
			msgList.add(msgQueue.take());
			msgLen += cur.length;
		}
		if (msgList.isEmpty()) {
			return null;
		} else {
			byte[] msgBytes = new byte[msgLen];
			int offset = 0;
			for (byte[] bytes : msgList) {
				System.arraycopy(bytes, 0, msgBytes, offset, bytes.length);
				offset += bytes.length;
			}
			return msgBytes;
		}
	}

	public void close() throws IOException{
		socket.close();
	}

	@Override
	public void run() {
		if (inputStream == null) {
			return;
		}
		while (true) {
			try {
				// A fresh buffer is used on each pass because only the copied range is queued.
				byte[] rawbuf = new byte[1024];
				int receiveBufferLen = inputStream.read(rawbuf, 0, rawbuf.length); /* The data length read is receiveBufferLen */
				// -1 means the peer closed the stream, so the reader thread ends.
				if (receiveBufferLen < 0) {
					/* peer closed the connection */
					return;
				}
				if (receiveBufferLen > 0) {
					msgQueue.put(Arrays.copyOfRange(rawbuf, 0, receiveBufferLen));
				}
			}
			catch (InterruptedException | SocketTimeoutException e) {
				/* read timeouts are expected, keep polling */
			}
			catch (IOException ioe) {
				// Closing the socket makes the pending read throw, which ends the reader thread
				// here.
				Log.i(LOGTAG, "WSScoekt got IOException and close ");
				return;
			}
		}
	}

}
