/*
 * A host name check that logs each host at debug level and returns true for every host and
 * session.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts any host name of an HTTPS server; used only when the action asks to trust any host. */
public class TrustingHostnameVerifier implements HostnameVerifier {
	public TrustingHostnameVerifier(Context ctx) {
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		Log.debug("E", "https: host " + hostname + " accepted without check");
		return true;
	}
}
