package com.brinorix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of values the application keeps or hands out (session ids, passwords of data
 * sources, references in links) and one-way hashes (passwords, check sums), with the JDK's
 * AES and SHA-256. Encrypted text is Base64 of an IV followed by the cipher text: a random IV with
 * the key of the server run, and with a given key an IV made from key and text, so that the same
 * text encrypts to the same value (session ids are found by encrypting them again).
 */
public class Crypto {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final SecureRandom random = new SecureRandom();

	/** Key of the instance methods: made once per server run. */
	private static SecretKey instanceKey = null;

	public Crypto() {
	}

	private static synchronized SecretKey instanceKey() throws Exception {
		if (instanceKey == null) {
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(128, random);
			instanceKey = kg.generateKey();
		}
		return instanceKey;
	}

	private static SecretKey keyOf(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	private static String encrypt(SecretKey key, String text, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(enc, 0, all, iv.length, enc.length);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(all);
	}

	private static String decrypt(SecretKey key, String text) throws Exception {
		byte[] all = java.util.Base64.getUrlDecoder().decode(text.trim());
		if (all.length < 17) throw new IllegalArgumentException("Not an encrypted value");
		Cipher c = Cipher.getInstance(CIPHER);
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
		return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
	}

	/**
	 * Encrypts text with a key (any text).
	 */
	public static String encryptToString(String key, String text) throws Exception {
		if (text == null) return null;
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(keyOf(key));
		return encrypt(keyOf(key), text, Arrays.copyOf(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), 16));
	}

	/**
	 * Decrypts text encrypted by encryptToString with the same key.
	 */
	public static String decryptFromString(String key, String text) throws Exception {
		if (text == null) return null;
		return decrypt(keyOf(key), text);
	}

	/**
	 * Encrypts text with the key of this server run (for values handed out and read back while
	 * the server runs).
	 */
	public String encryptStringUTF8(String text) throws Exception {
		if (text == null) return null;
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		return encrypt(instanceKey(), text, iv);
	}

	public String decryptStringUTF8(String text) throws Exception {
		if (text == null) return null;
		return decrypt(instanceKey(), text);
	}

	/**
	 * Base64 of the SHA-256 hash of text (UTF-8).
	 */
	public static String oneWayHash64(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		return java.util.Base64.getEncoder().encodeToString(digest);
	}
}
