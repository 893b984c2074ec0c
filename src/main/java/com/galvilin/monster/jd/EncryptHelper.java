/*
 * Static string helpers: Base64 decoding with Android's default flags, and a repeating-key XOR
 * over chars that restores the input when applied twice with the same key.
 */
package com.galvilin.monster.jd;

import android.util.Base64;

public class EncryptHelper {

	public static byte[] base64Decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * XORs each char of data with the key's chars in turn. An empty key leaves data as it is.
	 */
	public static String xorEncry(String data, String key) {
		if(key.length() == 0) {
			return data;
		}
		char[] chars = data.toCharArray();
		for(int i=0; i<chars.length; ++i) {
			// The modulo cycles through the key, so with a 3-char key, char index 3 uses key char
			// 0 again.
			chars[i] = (char)(chars[i] ^ key.charAt(i % key.length()));
		}
		return new String(chars);
	}
}
