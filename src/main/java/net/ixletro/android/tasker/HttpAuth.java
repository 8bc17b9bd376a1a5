/*
 * Keeps per-site credentials in a static map and serves them as the process-wide default
 * Authenticator, which HttpURLConnection consults on an authentication challenge. prepare installs
 * the authenticator once and clears a site. use parses and stores credentials. save also persists
 * them under a prefixed preference key, and restore replays the saved entries. Every map access
 * locks the map, because challenges arrive on whatever thread makes the request.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;
import android.net.Uri;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

/**
 * Credentials ("user:password") saved per site. They answer the authentication challenges of
 * that site's servers for every HttpURLConnection of the app.
 */
public class HttpAuth extends Authenticator {
	private static final String PREF_PREFIX = "httpAuth:";
	private static final Map<String, PasswordAuthentication> sites = new HashMap<String, PasswordAuthentication>();
	/**
	 * Read and set under the sites lock, so setDefault runs once per process.
	 */
	private static boolean installed = false;

	/** Forgets the site's credentials in use and makes sure challenges are answered from here. */
	public static void prepare(String site) {
		synchronized (sites) {
			sites.remove(site);
			if (!installed) {
				Authenticator.setDefault(new HttpAuth());
				installed = true;
			}
		}
	}

	/** At the service's start: the credentials saved before are read back and answer challenges again. */
	public static void restore(SharedPreferences prefs) {
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
			if (e.getKey().startsWith(PREF_PREFIX)) {
				String site = e.getKey().substring(PREF_PREFIX.length());
				prepare(site);
				use(site, String.valueOf(e.getValue()));
			}
	}

	/** False when userpass is not "user:password". */
	public static boolean save(String site, String userpass, SharedPreferences prefs) {
		// The map is updated before the write, so a failed commit still leaves the credentials in
		// use until the next start.
		return use(site, userpass) && prefs.edit().putString(PREF_PREFIX + site, userpass).commit();
	}

	private static boolean use(String site, String userpass) {
		int colon = userpass.indexOf(':');
		// colon < 1 rejects a missing colon (-1) and an empty user name (0). E.g. bob:pw:x gives
		// user bob and password pw:x.
		if (colon < 1) {
			Log.error("E", "credentials for " + site + ": not user:password");
			return false;
		}
		synchronized (sites) {
			sites.put(site, new PasswordAuthentication(userpass.substring(0, colon), userpass.substring(colon + 1).toCharArray()));
		}
		return true;
	}

	/** The challenging host is the saved site's host (without scheme, port or path) or one of its subdomains. */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		String host = getRequestingHost();
		synchronized (sites) {
			for (Map.Entry<String, PasswordAuthentication> e : sites.entrySet()) {
				String site = Uri.parse(e.getKey().contains("://") ? e.getKey() : "http://" + e.getKey()).getHost();
				// E.g. a saved example.com matches api.example.com but not badexample.com, because
				// of the leading dot.
				if (host != null && site != null && (host.equals(site) || host.endsWith("." + site)))
					return e.getValue();
			}
		}
		// Null gives the connection no credentials, so the challenge goes unanswered.
		return null;
	}
}
