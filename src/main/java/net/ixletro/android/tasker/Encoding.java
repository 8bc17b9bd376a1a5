/*
 * Exposes TextCodec's encode under the name escape for this package.
 */
package net.ixletro.android.tasker;

/** TextCodec under another name: escape is its URL encoding. */
public class Encoding extends TextCodec {
	static String escape(String s) {
		return encode(s);
	}
}
