/*
 * Checked exception with a fixed message saying the license config file is absent.
 */
package com.pelririx.utilSecret.license;

public class LicenseConfigNullException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public LicenseConfigNullException(){
		super("License配置文件不存在！");
	}
}
