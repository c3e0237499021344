/*
 * Tests SecurityUtils' SHA-1 hex, Base64 decoding, public-key decryption and signature
 * verification. Fresh RSA pairs are generated per test, and a second pair stands as the wrong key.
 * Public keys are passed as MIME Base64 text, the form SecurityUtils parses. The private key
 * encrypts so that the public key can decrypt, and signatures use MD5withRSA.
 */
package com.pelririx.utilSecret.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class SecurityUtilsTest {
	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call yields an unrelated pair, so two calls give the right key and a wrong one.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	// 与License中的公钥文本一样按行折断
	private static String publicKeyText(KeyPair pair) {
		// The MIME encoder inserts CRLF every 76 characters, so the parser must accept line breaks
		// inside the key.
		return Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded());
	}

	@Test
	void sha1HexOfUtf8TextKeepsLeadingZeros() {
		// Bytes such as 0x07 and 0x02 must print as two digits each, so the result is exactly 40
		// hex characters.
		assertEquals("b1244a65076b3a9b0291622c795de98521e4a664", SecurityUtils.sha1Hex("示例单位"));
	}

	@Test
	void decodeBase64SkipsLineBreaks() throws Exception {
		// The newline splits the input into two four-character groups and must be skipped, not
		// rejected.
		assertArrayEquals("abcdef".getBytes("UTF-8"), SecurityUtils.decodeBase64("YWJj\nZGVm"));
	}

	@Test
	void decryptWithPublicKeyOpensOnlyWhatItsPrivateKeyEncrypted() throws Exception {
		KeyPair pair = newKeyPair();
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		byte[] encrypted = cipher.doFinal("示例单位".getBytes("UTF-8"));
		assertArrayEquals("示例单位".getBytes("UTF-8"), SecurityUtils.decryptWithPublicKey(encrypted, publicKeyText(pair)));
		// A key from another pair fails when the padding is removed, which surfaces as
		// BadPaddingException rather than as wrong bytes.
		assertThrows(BadPaddingException.class, () -> SecurityUtils.decryptWithPublicKey(encrypted, publicKeyText(newKeyPair())));
	}

	@Test
	void verifySignatureFailsForChangedDataOrWrongKey() throws Exception {
		KeyPair pair = newKeyPair();
		byte[] data = {1, 2, -3};
		Signature signer = Signature.getInstance("MD5withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(data);
		String sign = Base64.getMimeEncoder().encodeToString(signer.sign());
		assertTrue(SecurityUtils.verifySignature(data, publicKeyText(pair), sign));
		// Changing -3 to 3 alters a single byte, which is enough to fail verification; a key from
		// another pair must fail as well.
		assertFalse(SecurityUtils.verifySignature(new byte[] {1, 2, 3}, publicKeyText(pair), sign));
		assertFalse(SecurityUtils.verifySignature(data, publicKeyText(newKeyPair()), sign));
	}
}
