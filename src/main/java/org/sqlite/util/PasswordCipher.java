package org.sqlite.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifratura simmetrica (AES) con chiave ricavata da una password fissa: protegge la data di controllo (l.xcd) dalla modifica a mano.
 */
class PasswordCipher
{

	private static final String PASSWORD = "Lm.xcd#180278";
	private static final String ALGORITHM = "AES";

	static byte[] encrypt(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		return newCipher(Cipher.ENCRYPT_MODE).doFinal(bytes);
	}

	static byte[] decrypt(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		return newCipher(Cipher.DECRYPT_MODE).doFinal(bytes);
	}

	// la chiave AES a 256 bit è lo SHA-256 della password
	private static Cipher newCipher(int mode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		final byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSWORD.getBytes(StandardCharsets.UTF_8));
		final Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
		return cipher;
	}
}
