/*
 * Runs against the packaged jar and resets License's private static securityVerified flag by
 * reflection before each test. The tests check that getLicense refuses a well-formed license,
 * reports a missing text or id as null, and that hasValidateSecurity throws until the flag is set.
 */
package com.pelririx.utilSecret.license;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// 在打包后的jar上运行，License从jar中读取配置
class LicenseIT {
	private static final String LICENCE = "<license><licenceid value=\"1A2A3\"/>"
			+ "<config sign=\"AAAA\"><item name=\"单位\" value=\"示例单位\"/></config></license>";

	// 每个测试从未验证的状态开始，与运行顺序无关
	@BeforeEach
	void clearSecurityFlag() throws Exception {
		// The field is static, so null is the target; without the reset a flag set by one test
		// would leak into the next.
		Field flag = License.class.getDeclaredField("securityVerified");
		flag.setAccessible(true);
		flag.setBoolean(null, false);
	}

	@Test
	void wellFormedLicenceIsRefusedAndOpensTheGate() {
		assertThrows(LicenseErrorException.class, () -> License.getLicense(LICENCE));
		// Returning without a throw shows getLicense set the flag even though it refused the
		// license.
		License.hasValidateSecurity();
	}

	@Test
	void emptyLicenceOrOneWithoutIdIsNull() {
		assertThrows(LicenseNullException.class, () -> License.getLicense(""));
		assertThrows(LicenseNullException.class, () -> License.getLicense("<license><config sign=\"AAAA\"/></license>"));
	}

	@Test
	void gateThrowsUntilTheFlagIsSet() {
		assertThrows(RuntimeException.class, License::hasValidateSecurity);
		License.setSecurityFlag();
		License.hasValidateSecurity();
	}
}
