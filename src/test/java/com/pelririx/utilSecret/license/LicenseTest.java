/*
 * Runs outside the jar and checks that getLicense throws LicenseConfigErrorException for a bare
 * license element.
 */
package com.pelririx.utilSecret.license;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenseTest {
	// 不在jar中运行时读不到License配置，应当拒绝
	@Test
	void configOutsideTheJarIsRefused() {
		assertThrows(LicenseConfigErrorException.class, () -> License.getLicense("<license/>"));
	}
}
