package com.velnovo.apollo;

import android.util.Log;

public class ApolloVoiceLog {
	private static String LOGTAG = "ApolloVoice";

	public static void LogI(String msg) {
		Log.i(LOGTAG, msg);
	}
}
