package com.talnora.android.followme.Utils;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and the encoding of the data the show's server sends about other users (a friend's
 * profile, "encryptedAsJson"): Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding
 * ciphertext of the UTF-8 JSON, keyed with the first 16 bytes of SHA-1(id + passphrase).
 */
public class Crypt {

	/** The SHA-1 of the UTF-8 bytes of text, as 40 lowercase hex digits. */
	public static String computeSHA1(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : sha1(text)) {
			// Masking yields 0..255, so each byte prints as exactly two hex digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * The JSON object encoded in data for the object id (a friend's server id) and passphrase;
	 * an empty object when data is missing or does not decode.
	 */
	public static JSONObject decryptAsJson(Context ctx, String id, String passphrase, String data) {
		if (data == null || data.length() == 0) {
			return new JSONObject();
		}
		try {
			byte[] raw = Base64.decode(data, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key is the first 16 of SHA-1's 20 bytes (AES-128). The IV is the first 16 bytes
			// of the decoded data.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha1(id + passphrase), 16), "AES"),
					new IvParameterSpec(raw, 0, 16));
			// Data shorter than 16 bytes, or with bad padding, throws and yields an empty object.
			byte[] plain = cipher.doFinal(raw, 16, raw.length - 16);
			return new JSONObject(new String(plain, StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	private static byte[] sha1(String text) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
