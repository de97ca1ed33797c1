/*
 * Encrypts or decrypts exactly one 8-byte DES block, with no chaining and no padding.
 */
package com.quararex.woa;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES单块加解密（ECB，无填充），密钥取前8个字节。
 */
public class DesCipher {

	/**
	 * @param key 密钥，至少8个字节
	 * @param block 8个字节的数据块
	 * @param mode 1 加密，0 解密
	 * @return 8个字节的结果
	 */
	public byte[] crypt(byte[] key, byte[] block, int mode)
			throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		// Any mode other than 1, not only 0, selects decryption.
		cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				factory.generateSecret(new DESKeySpec(key)));
		// Bytes after the eighth are ignored.
		return cipher.doFinal(block, 0, 8);
	}
}
