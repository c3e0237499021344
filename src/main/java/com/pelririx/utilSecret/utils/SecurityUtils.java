/*
 * Provides the crypto primitives that License uses: rebuilding an RSA public key from Base64 X.509
 * text, decrypting bytes with it, verifying an MD5withRSA signature, and producing a lowercase
 * SHA-1 hex string. Each crypto call rebuilds the PublicKey from its key string, so nothing is
 * cached between calls. The static fields hold the key text and algorithm names these methods
 * read.
 */
package com.pelririx.utilSecret.utils;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

public abstract class SecurityUtils {
	//rsa公钥
	private static String publicKeyText="MIGfMA0GCSaMKDr5SIXISYKQH1MVBVFIxYUVaSOzoI0FzuE7H91FAn4mp42yru88m5bPB+hpK4m3\nAYdPXz9MtncWU5FPPtBUFHNOviulHcP2rQhZU6XqOnnsbs6j0LZELkfnmg+EB4652dzLDSa4VHeO\nW19WPNrePj2h6+bRYVV0UUccgKUJjV62g49aKkwaddfATJnHbtI+B0I3iwTUWRRK";
	//公司名称
	private static String companyName="示例单位";
	//加密算法RSA
	private static String keyAlgorithm = "RSA";
	//签名算法
	private static String signatureAlgorithm = "MD5withRSA";
	
	
	/**
	 * Scans every environment entry for one fixed variable name and returns its value, or null
	 * when that variable is not set.
	 */
	private static String findLicenseFromEnvironment(){
		Map<String,String> map = System.getenv();
		for(Iterator<String> it= map.keySet().iterator();it.hasNext();){
			String key=it.next();
			String value = map.get(key);
			if(key.equals("IMATRIX_LICENSE")){
				return value;
			}
		}
		return null;
	}
	/**
	 * 使用公钥解密
	 */
	public static byte[] decryptWithPublicKey(byte[] encrypted, String keyStr) throws Exception {
		byte[] keyBytes = decodeBase64(keyStr);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(SecurityUtils.keyAlgorithm);
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
		// Cipher.getInstance with plain "RSA" uses the provider's default padding, so the data
		// must have been encrypted with the matching private key and the same padding.
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		return cipher.doFinal(encrypted);
	}

	/**
	 * 使用公钥验证签名
	 */
	public static boolean verifySignature(byte[] data, String keyStr, String signStr) throws Exception {
		byte[] keyBytes = decodeBase64(keyStr);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(SecurityUtils.keyAlgorithm);
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
		// This algorithm must match the one used to produce the sign attribute, or verify returns
		// false.
		Signature signature = Signature.getInstance(SecurityUtils.signatureAlgorithm);
		signature.initVerify(publicKey);
		signature.update(data);
		return signature.verify(decodeBase64(signStr));
	}

	public static byte[] decodeBase64(String s) throws Exception {
		// The MIME decoder ignores line separators and other characters outside the Base64
		// alphabet, so the \n inside the key strings is skipped.
		return Base64.getMimeDecoder().decode(s);
	}

	public static String sha1Hex(String str) {
		MessageDigest md;
		String algorithm = "SHA-1";
		try {
			byte[] bytes = str.getBytes("utf-8");
			md = MessageDigest.getInstance(algorithm);
			md.update(bytes);
			byte[] digest = md.digest();
			String s = "";
			for (int n = 0; n < digest.length; n++) {
				// Masking with 0xff maps negative bytes into 0..255. For example, byte -1 gives
				// "ff" rather than "ffffffff", and 5 gives "5", which is padded to "05".
				String hexString = Integer.toHexString(digest[n]&0xff);
				if (hexString.length()==1) {
					s=s+"0";
				}
				s=s+hexString;
			}
			return s;
		} catch (NoSuchAlgorithmException ex) {
			System.out.println("Invalid algorithm.");
			return null;
		} catch (UnsupportedEncodingException ex) {
			System.out.println("UnsupportedEncodingException");
			return null;
		}
	}

	/**
	 * Uses the same two-digit lowercase hex encoding as the loop in sha1Hex, applied to any byte
	 * array.
	 */
	private static String toHex(byte[] bytes) {
		String s = "";
		for (int n = 0; n < bytes.length; n++) {
			String hexString = Integer.toHexString(bytes[n]&0xff);
			if (hexString.length()==1) {
				s=s+"0";
			}
			s=s+hexString;
		}
		return s;
	}
}
