/*
 * Checked exception raised when license decryption or signature verification fails.
 */
package com.pelririx.utilSecret.license;

public class LicenseErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public LicenseErrorException(){
		super("License文件被篡改！");
	}
}
