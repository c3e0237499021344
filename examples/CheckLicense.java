/*
 * Reads the file named by the first argument as UTF-8 text, checks it with License.getLicense and
 * prints the resulting item map.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.pelririx.utilSecret.license.License;

// 示例：读取参数指定的License文件，验证后打印其中的配置项
public class CheckLicense {
	public static void main(String[] args) throws Exception {
		String licenseText = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		try {
			Map items = License.getLicense(licenseText);
			System.out.println(items);
		} catch (Exception e) {
			// Only License errors are caught here, and they print as class name and message; a
			// missing argument or a failed file read propagates out of main.
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
		}
	}
}
