package com.torlelin.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a text with a key (AES-GCM under the SHA-256 of the key): Base64 of a 12-byte nonce and the sealed text.
 * A value that was not encrypted with that key fails to decrypt.
 */
public class EncryptUtils {
	private static final int NONCE = 12;

	public static String encrypt(String text, String key) throws GeneralSecurityException {
		byte[] nonce = new byte[NONCE];
		new SecureRandom().nextBytes(nonce);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(NONCE + sealed.length).put(nonce).put(sealed).array());
	}

	public static String decrypt(String value, String key) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(value);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, NONCE));
		return new String(cipher.doFinal(data, NONCE, data.length - NONCE), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] nonce) throws GeneralSecurityException {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, nonce));
		return cipher;
	}
}
