/*
 * Encrypts or decrypts one file at a time with passphrases held in a static map by key name. A
 * passphrase must be stored with setKey before cryptFile can use its key name. cryptFile then
 * derives a fresh AES key from that passphrase and the file's own salt through key(), and streams
 * the data through the cipher. When decrypting, it first reads the salt and IV back from the start
 * of the file with readFully.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File encryption with passphrases kept in memory by key name. An encrypted file is the
 * original name plus ".tec": a 16-byte salt, a 16-byte IV, then the data in AES-256/CBC with a
 * key derived from the passphrase and salt by PBKDF2.
 */
public class Crypto {

	private static final String TAG = "Crypto";
	private static final String EXT = ".tec";
	private static final int ITERATIONS = 10000;

	/**
	 * Passphrases are kept as char arrays so that clearKey can overwrite them with zeros before
	 * dropping them; every access goes through the class lock.
	 */
	private static final Map<String, char[]> keys = new HashMap<String, char[]>();

	public static boolean isEncryptedFile(File f) {
		return f.getName().endsWith(EXT);
	}

	public static synchronized boolean hasKey(String name) {
		return keys.containsKey(name);
	}

	/** Keeps the passphrase entered for the key name (the key dialog of the encrypt actions). */
	public static synchronized void setKey(String name, String passphrase) {
		// Zeroes any earlier passphrase under this name before replacing it, so the old array
		// isn't left behind unchanged.
		clearKey(name);
		keys.put(name, passphrase.toCharArray());
	}

	public static synchronized void clearKey(String name) {
		char[] k = keys.remove(name);
		if (k != null)
			Arrays.fill(k, '\0');
	}

	/**
	 * With check: whether f is one to work on (a file not yet encrypted when encrypting, an
	 * encrypted one when decrypting), so that the key is needed. Otherwise encrypts f to f.tec,
	 * or decrypts f.tec to f, with the passphrase of the key name; the source is deleted after
	 * success unless keepSource. A failed run leaves no output behind.
	 */
	public static boolean cryptFile(File f, String keyName, boolean encrypt, boolean keepSource, boolean check) {
		// There is work only for a regular file whose .tec suffix disagrees with the direction:
		// encrypting a.txt is due, while encrypting a.txt.tec or decrypting a.txt is not.
		boolean todo = f.isFile() && isEncryptedFile(f) != encrypt;
		if (check || !todo)
			return todo;
		char[] pass;
		synchronized (Crypto.class) {
			pass = keys.get(keyName);
		}
		if (pass == null) {
			Log.warn(TAG, "no key " + keyName);
			return false;
		}
		String path = f.getPath();
		// Decryption strips the four characters of .tec, so /sd/a.txt.tec becomes /sd/a.txt;
		// encryption appends them.
		File out = new File(encrypt ? path + EXT : path.substring(0, path.length() - EXT.length()));
		InputStream in = null;
		OutputStream os = null;
		boolean ok = false;
		try {
			in = new FileInputStream(f);
			os = new FileOutputStream(out);
			byte[] salt = new byte[16];
			byte[] iv = new byte[16];
			if (encrypt) {
				SecureRandom r = new SecureRandom();
				r.nextBytes(salt);
				r.nextBytes(iv);
				// Salt and IV are stored unencrypted ahead of the ciphertext, 32 bytes in all,
				// which is exactly where the decrypt branch reads them back.
				os.write(salt);
				os.write(iv);
			} else if (!readFully(in, salt) || !readFully(in, iv))
				throw new IOException("too short");
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key(pass, salt), new IvParameterSpec(iv));
			byte[] buf = new byte[8192];
			int n;
			// update may hold back a partial 16-byte block and return null, so only non-null parts
			// are written; doFinal then emits the last block with its padding.
			while ((n = in.read(buf)) > 0) {
				byte[] part = c.update(buf, 0, n);
				if (part != null)
					os.write(part);
			}
			os.write(c.doFinal());
			ok = true;
		} catch (IOException | GeneralSecurityException e) {
			// a wrong passphrase shows here as bad padding
			Log.warn(TAG, (encrypt ? "encrypt " : "decrypt ") + f + ": " + e);
		} finally {
			try {
				if (in != null)
					in.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				// A failed close may have lost buffered output, so the run counts as failed and
				// the output is deleted below.
				ok = false;
			}
		}
		if (!ok)
			out.delete();
		else if (!keepSource && !f.delete())
			Log.warn(TAG, "can't delete " + f);
		return ok;
	}

	private static SecretKeySpec key(char[] pass, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// 256 bits gives a 32-byte AES key; the same passphrase and salt always give the same key,
		// which is how decryption rebuilds it.
		byte[] k = f.generateSecret(new PBEKeySpec(pass, salt, ITERATIONS, 256)).getEncoded();
		return new SecretKeySpec(k, "AES");
	}

	private static boolean readFully(InputStream in, byte[] b) throws IOException {
		int off = 0, n;
		while (off < b.length && (n = in.read(b, off, b.length - off)) > 0)
			off += n;
		return off == b.length;
	}
}
