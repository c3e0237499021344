/*
 * Checked exception raised when the license text cannot be parsed or lacks required elements.
 */
package com.pelririx.utilSecret.license;

public class LicenseNullException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public LicenseNullException(){
		super("License文件不存在！");
	}
}
