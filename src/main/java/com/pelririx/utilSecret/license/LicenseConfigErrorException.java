/*
 * Checked exception reporting that the bundled license config failed validation.
 */
package com.pelririx.utilSecret.license;

public class LicenseConfigErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public LicenseConfigErrorException(){
		super("License配置文件被篡改！");
	}
}
