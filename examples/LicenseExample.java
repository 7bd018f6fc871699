import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.util.LicenseManager;

/**
 * Fa la parte del chiamante: salva nel database locale .l le licenze JSON ricevute dal repository
 * e stampa cosa ne risulta.
 * Uso: java -cp target/security.jar examples/LicenseExample.java product version serial environment vat licence.json...
 */
public class LicenseExample
{

	public static void main(String[] args) throws Exception
	{
		final String product = args[0];
		final String version = args[1];
		final String serial = args[2];
		final String environment = args[3];
		final String vat = args[4];
		final List<String> jsons = new ArrayList<>();
		for (int i = 5; i < args.length; i++)
		{
			jsons.add(Files.readString(Path.of(args[i])));
		}
		try (LicenseManager licenseManager = new LicenseManager())
		{
			licenseManager.saveLicenses(serial, product, version, jsons);
			System.out.println("getValidModuleIds: " + licenseManager.getValidModuleIds(serial, product, version, environment));
			System.out.println("getModuleExpiryDates: " + licenseManager.getModuleExpiryDates(serial, product, version));
			System.out.println("getModuleUsageCounts: " + licenseManager.getModuleUsageCounts(serial, product, version));
			System.out.println("isExpired: " + licenseManager.isExpired(serial, product, version, environment, vat));
		}
	}
}
