/*
 * Hashes the string's bytes, in the platform default charset, with MD5 and returns the 16-byte
 * digest as 32 uppercase hex characters, or null if hashing throws.
 */
package com.galvilin.monster.jd;

import java.security.MessageDigest;

public class MD5Util {
	
	public final static String getMD5String(String s) {
		char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		
		try {
			byte[] strTemp = s.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j*2];
			int k = 0;
			
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Writes the high nibble, then the low nibble; the 0xf mask removes sign
				// extension, so the byte 0xA5 gives 'A' then '5'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf]; 
				str[k++] = hexDigits[byte0 & 0xf];
			}
			
			return new String(str);
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
