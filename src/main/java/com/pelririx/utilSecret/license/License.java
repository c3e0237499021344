/*
 * Checks a license XML string against an RSA public key and against a config file read from the
 * JAR this class was loaded from, then returns the license's config items as a name-to-value map.
 * getLicense first compares the JAR's LicenseConfig.xml describe text and public key to fixed
 * values. validateLicense then RSA-decrypts the licenceid, compares the result with the SHA-1 hex
 * digest from digestConfigItems, and verifies the config sign attribute over the same licenceid
 * bytes. Only after that does parseConfigItems build the map. Several methods set the shared
 * static securityVerified flag in finally blocks, and hasValidateSecurity reads it.
 */
package com.pelririx.utilSecret.license;

import com.pelririx.utilSecret.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class License {
	/**
	 * Static and shared by all callers; hasValidateSecurity throws while it is still false.
	 */
	private static boolean securityVerified = false;
	public static Map getLicense(String licenseText) throws LicenseConfigNullException, LicenseConfigErrorException, LicenseNullException,LicenseErrorException, UnsupportedEncodingException {
		String describe = "";
		String key = "";
		SAXReader reader = new SAXReader();
		Document doc;
		try {
			// The code source location is URL-encoded, so escapes such as %20 are decoded before
			// the path is opened. If the class is not in a JAR, JarFile throws an IOException, key
			// stays empty and the check below throws LicenseConfigErrorException.
			String path = URLDecoder.decode(License.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");
			JarFile jarFile = new JarFile(path);
			JarEntry jarEntry = jarFile.getJarEntry("com/pelririx/utilSecret/resources/LicenseConfig.xml");
			doc = reader.read(jarFile.getInputStream(jarEntry));
			Element root = doc.getRootElement();
			Element des = root.element("describe");
			Element publicElement = root.element("public");
			Element rsaElement = publicElement.element("key");
			describe = des.getText();
			key = rsaElement.getText();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// A missing JAR entry or a missing describe, public or key element ends up here and is
			// reported as a tampered config.
			throw new LicenseConfigErrorException();
 		} catch (UnsupportedEncodingException e){
 			e.printStackTrace();
 		} catch (IOException e){
			e.printStackTrace();
		}finally{
			securityVerified = true;
		}
		// Both checks fail by default: if reading failed, key and describe keep their empty
		// initial values, and these never equal the expected text.
		if(!"MIGfMA0GCSnTVHn5KXQSHNVHL9HQGHPKyCRStVLafB2PleX4A16JNv3zf10jfs99e7nKT+geW5b4\nLPiRKk4OodlZL1FOHgJLZUOOtgffYlF4bDvQM4AxBdpyxf1p0WFIRvyvxh+CT1479laQNTp7JNjI\nZ10UWQynPt9y8+dMKTT3HPnhlFIVfA11j69tSncvvpmWDIoEkxW+H8G5ntGDEVGW".equals(key))
			throw new LicenseConfigErrorException();
		if(!"示例单位".equals(describe))
			throw new LicenseConfigErrorException();
		// The license is validated before its items are parsed, so a tampered license throws
		// instead of returning a map.
		validateLicense(licenseText);
		return parseConfigItems(licenseText);
	}

	/**
	 * Runs the same config check as the start of getLicense, without any license text.
	 */
	private static void checkLicenseConfig() throws LicenseConfigNullException, LicenseConfigErrorException{
		String describe = "";
		String key = "";
		SAXReader reader = new SAXReader();
		Document doc;
		try {
			String path = URLDecoder.decode(License.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");
			JarFile jarFile = new JarFile(path);
			JarEntry jarEntry = jarFile.getJarEntry("com/pelririx/utilSecret/resources/LicenseConfig.xml");
			doc = reader.read(jarFile.getInputStream(jarEntry));
			Element root = doc.getRootElement();
			Element des = root.element("describe");
			Element publicElement = root.element("public");
			Element rsaElement = publicElement.element("key");
			describe = des.getText();
			key = rsaElement.getText();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			throw new LicenseConfigErrorException();
 		} catch (UnsupportedEncodingException e){
 			e.printStackTrace();
 		} catch (IOException e){
			e.printStackTrace();
		}finally{
			securityVerified = true;
		}
		if(!"MIGfMA0GCSnTVHn5KXQSHNVHL9HQGHPKyCRStVLafB2PleX4A16JNv3zf10jfs99e7nKT+geW5b4\nLPiRKk4OodlZL1FOHgJLZUOOtgffYlF4bDvQM4AxBdpyxf1p0WFIRvyvxh+CT1479laQNTp7JNjI\nZ10UWQynPt9y8+dMKTT3HPnhlFIVfA11j69tSncvvpmWDIoEkxW+H8G5ntGDEVGW".equals(key))
			throw new LicenseConfigErrorException();
		if(!"示例单位".equals(describe))
			throw new LicenseConfigErrorException();
	}

	// 禁止解析外部实体，防止XXE
	private static SAXReader newSafeReader(){
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}

	/**
	 * licenceid holds signed byte values joined by the letter A; for example "12A-5A127" splits
	 * into {12, -5, 127}. A part outside -128..127 makes Byte.parseByte throw, which ends as
	 * LicenseErrorException.
	 */
	private static void validateLicense(String licenseText)
			throws LicenseNullException, LicenseErrorException {
		SAXReader reader = newSafeReader();
		Document doc;
		try {
			doc = reader.read(new ByteArrayInputStream(licenseText.getBytes("UTF-8")));
			Element root = doc.getRootElement();
			String licenceid = root.element("licenceid").attributeValue("value");
			String[] strs = licenceid.split("A");
			byte[] licenseidByte = new byte[strs.length];
			for(int i=0; i< strs.length;i++){
				licenseidByte[i] = Byte.parseByte(strs[i].toString());
			}
			// The licenceid bytes are RSA ciphertext, and they must decrypt to exactly the SHA-1
			// hex of the concatenated item values, which binds the id to the config contents.
			byte[] rsaBytes = SecurityUtils.decryptWithPublicKey(licenseidByte, "MIGfMA0GCSnTVHn5KXQSHNVHL9HQGHPKyCRStVLafB2PleX4A16JNv3zf10jfs99e7nKT+geW5b4\nLPiRKk4OodlZL1FOHgJLZUOOtgffYlF4bDvQM4AxBdpyxf1p0WFIRvyvxh+CT1479laQNTp7JNjI\nZ10UWQynPt9y8+dMKTT3HPnhlFIVfA11j69tSncvvpmWDIoEkxW+H8G5ntGDEVGW");
			String decryptStr = new String(rsaBytes);
			if(!decryptStr.equals(digestConfigItems(licenseText)))
				throw new LicenseErrorException();
			// Spaces become newlines before Base64 decoding; the MIME decoder in SecurityUtils
			// skips line breaks.
			String sing = root.element("config").attributeValue("sign").replace(" ", "\n") ;
			String encodePublicKey = "MIGfMA0GCSnTVHn5KXQSHNVHL9HQGHPKyCRStVLafB2PleX4A16JNv3zf10jfs99e7nKT+geW5b4\nLPiRKk4OodlZL1FOHgJLZUOOtgffYlF4bDvQM4AxBdpyxf1p0WFIRvyvxh+CT1479laQNTp7JNjI\nZ10UWQynPt9y8+dMKTT3HPnhlFIVfA11j69tSncvvpmWDIoEkxW+H8G5ntGDEVGW";
			String encodeSignature = sing;
			// The signature covers the raw licenceid bytes, not the decrypted digest.
			if(!SecurityUtils.verifySignature(licenseidByte,encodePublicKey,encodeSignature))
				throw new LicenseErrorException();
		} catch (DocumentException e) {
			// Parse failures and missing elements or attributes map to LicenseNullException. Any
			// other failure, including crypto errors, bad numbers and the mismatches thrown above,
			// becomes LicenseErrorException.
			throw new LicenseNullException();
		} catch (NullPointerException e) {
			throw new LicenseNullException();
		} catch (Exception e) {
			throw new LicenseErrorException();
		}finally{
			securityVerified = true;
		}
	}
	
	/**
	 * Appends each item's value attribute under config in document order with no separator, then
	 * hashes the result. Items "a" and "bc" therefore digest the same as a single item "abc". A
	 * missing value appends the text "null", and a parse failure hashes the empty string.
	 */
	private static String digestConfigItems(String licenseText) throws LicenseNullException, UnsupportedEncodingException{
		StringBuilder sb = new StringBuilder();
		SAXReader reader = newSafeReader();
		Document doc;
		try {
			doc = reader.read(new ByteArrayInputStream(licenseText.getBytes("UTF-8")));
			Element root = doc.getRootElement();
			Element configElement = root.element("config");
			Iterator it = configElement.elementIterator("item");
			while(it.hasNext()){
				Element item = (Element)it.next();
				sb.append(item.attributeValue("value"));
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			throw new LicenseNullException();
		}
		return SecurityUtils.sha1Hex(sb.toString());
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	private static Map parseConfigItems(String licenseText) throws UnsupportedEncodingException{
		Map map = new HashMap();
		SAXReader reader = newSafeReader();
		Document doc;
		try {
			doc = reader.read(new ByteArrayInputStream(licenseText.getBytes("UTF-8")));
			Element root = doc.getRootElement();
			Element configElement = root.element("config");
			Iterator it = configElement.elementIterator("item");
			while(it.hasNext()){
				Element item = (Element)it.next();
				map.put(item.attributeValue("name").toString(), item.attributeValue("value").toString());
			}
			return map;
		} catch (DocumentException e) {
			e.printStackTrace();
			return map;
		}finally{
			securityVerified = true;
		}
	}
	/**
	 * Sets the flag directly, without running any check.
	 */
	public static void setSecurityFlag(){
		securityVerified = true;
	}
	
	/**
	 * Throws a RuntimeException unless an earlier call on this class has set the flag.
	 */
	public static void hasValidateSecurity(){
		if(!securityVerified){
			throw new RuntimeException("安全验证未通过!");
		}
	}
}
