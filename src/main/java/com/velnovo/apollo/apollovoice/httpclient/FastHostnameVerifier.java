/*
 * Hostname verifier that checks the TLS session against the host fixed at construction, not
 * against the hostname passed in, and logs each result. Two instances are equal when both hold the
 * same non-empty host.
 */
package com.velnovo.apollo.apollovoice.httpclient;

import com.velnovo.apollo.ApolloVoiceLog;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class FastHostnameVerifier implements HostnameVerifier{
	public String mHost;
	public FastHostnameVerifier(String host){
		mHost = host;
	}
	@Override
	public boolean verify(String hostname, SSLSession session) {
		boolean valid = HttpsURLConnection.getDefaultHostnameVerifier().verify(mHost, session) ;
		ApolloVoiceLog.LogI("hostname: " + hostname + " verify result: " + valid);
		return valid;
	}
	@Override
	public boolean equals(Object object)
	{
		// A null or empty host never compares equal, not even to itself.
		if (null == mHost || mHost.equals("") || !(object instanceof FastHostnameVerifier))
			return false;
		String object_host = ((FastHostnameVerifier) object).mHost;
		if (null == object_host || object_host.equals(""))
			return false;

		return mHost.equals(object_host);
	}
}
