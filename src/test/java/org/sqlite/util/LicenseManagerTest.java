package org.sqlite.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest
{

	private static final String BASE = "https://licensing.example/licrepo";
	private static final String URL_PREFIX = BASE + "/supply/J/V900/SN1/";
	private static final String URL_SUFFIX = "/clid1/PRO90DAT/IT1";
	private static final long DAY = 24L * 60 * 60 * 1000;
	// le chiavi non sono valide: nessun test ne costruisce una che superi verifyLicenseKey
	private static final String MODULE_M1 = "{\"moduleId\":\"M1\",\"usageNumber\":3,\"expireDate\":\"%s\",\"licenseKey\":\"00\"}";
	private static final String MODULE_M2 = "{\"moduleId\":\"M2\",\"usageNumber\":1,\"expireDate\":\"%s\",\"licenseKey\":\"11\"}";

	@TempDir
	Path dir;
	private LicenseManager lm;

	@BeforeEach
	void open()
	{
		lm = new LicenseManager(dir.resolve("test.l").toString());
	}

	@AfterEach
	void close() throws SQLException
	{
		lm.close();
	}

	private static String json(String updateDate, String modules)
	{
		return "{\"RepoEnvironment\":[{\"library\":\"PRO90DAT\",\"piva\":\"IT1\",\"updateDate\":\"" + updateDate + "\",\"clientId\":\"C1\",\"repoEnvironmentModules\":" + modules + "}]}";
	}

	private static String inYears(int years)
	{
		return Instant.now().plus(years * 365L, ChronoUnit.DAYS).toString();
	}

	private void save(String... jsons) throws SQLException
	{
		lm.saveLicenses("SN1", "J", "V900", List.of(jsons));
	}

	private String url() throws SQLException
	{
		return lm.buildSupplyUrl(BASE, "J", "V900", "SN1", "PRO90DAT", "IT1");
	}

	private long count(String sql) throws SQLException
	{
		try (Statement stmt = lm.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	private void setXcd(long millis) throws Exception
	{
		try (PreparedStatement stmt = lm.getConnection().prepareStatement("UPDATE l SET xcd = ?"))
		{
			stmt.setBytes(1, LicenseManager.encryptTime(millis));
			stmt.executeUpdate();
		}
	}

	private boolean isExpired() throws SQLException
	{
		return lm.isExpired("SN1", "J", "V900", "PRO90DAT", "IT1");
	}

	@Test
	void savedEnvironmentsStampTheSupplyUrl() throws Exception
	{
		assertEquals(URL_PREFIX + "0" + URL_SUFFIX, url());
		assertEquals(Map.of(), lm.getModuleExpiryDates("SN1", "J", "V900"));
		assertEquals(Map.of(), lm.getModuleUsageCounts("SN1", "J", "V900"));

		final String modules = "[" + String.format(MODULE_M1, inYears(5)) + "," + String.format(MODULE_M2, inYears(5)) + "]";
		save(json("2026-01-01T10:00:00Z", modules), json("2026-02-01T10:00:00Z", String.format(MODULE_M1, inYears(5))));
		assertEquals(URL_PREFIX + Instant.parse("2026-02-01T10:00:00Z").toEpochMilli() + URL_SUFFIX, url());
		assertEquals(1, count("SELECT COUNT(*) FROM l"));
		assertEquals(1, count("SELECT COUNT(*) FROM em JOIN le ON em.e = le.i AND le.ol = '0'"));

		save(json("2026-03-01T10:00:00Z", modules));
		assertEquals(URL_PREFIX + Instant.parse("2026-03-01T10:00:00Z").toEpochMilli() + URL_SUFFIX, url());
		assertEquals(Instant.parse("2026-02-01T10:00:00Z").toEpochMilli(), count("SELECT ud FROM le WHERE ol = '1'"));
		assertEquals(2, count("SELECT COUNT(*) FROM le"));
	}

	@Test
	void modulesWithKeysThatDoNotVerifyAreLeftOut() throws Exception
	{
		save(json("2026-01-01T10:00:00Z", "[" + String.format(MODULE_M1, inYears(5)) + "," + String.format(MODULE_M2, inYears(2)) + "]"));
		assertEquals(2, count("SELECT COUNT(*) FROM em"));
		assertTrue(lm.getValidModuleIds("SN1", "J", "V900", "PRO90DAT").isEmpty());
		assertEquals(Map.of(), lm.getModuleExpiryDates("SN1", "J", "V900"));
		assertEquals(Map.of(), lm.getModuleUsageCounts("SN1", "J", "V900"));
	}

	@Test
	void expiredCheckDateIsRefreshedAndRecollected() throws Exception
	{
		save(json("2026-01-01T10:00:00Z", String.format(MODULE_M1, inYears(5))));
		assertFalse(isExpired());

		setXcd(System.currentTimeMillis() - DAY);
		assertTrue(isExpired());
		lm.refreshCdTimes("SN1", "J", "V900", "PRO90DAT", "IT1");
		assertFalse(isExpired());

		setXcd(System.currentTimeMillis() - DAY);
		lm.collectStaleLicenses("SN1", "J", "V900", "PRO90DAT", "IT1");
		assertFalse(isExpired());
	}

	@Test
	void computeSpreadMillis()
	{
		final long year = 365 * DAY;
		assertThrows(IllegalArgumentException.class, () -> LicenseManager.computeSpreadMillis(-1, 0));
		assertThrows(IllegalArgumentException.class, () -> LicenseManager.computeSpreadMillis(2, 1));
		assertEquals(-1, LicenseManager.computeSpreadMillis(1000, 1000 + year));
		assertEquals(1000 + (3 * year + 5) / 4, LicenseManager.computeSpreadMillis(1000, 1000 + 3 * year + 5));
	}

	@Test
	void olderDatabaseIsUpgraded() throws Exception
	{
		final long cd = System.currentTimeMillis() + 30 * DAY;
		try (Statement stmt = lm.getConnection().createStatement())
		{
			stmt.executeUpdate("CREATE TABLE l (i INTEGER PRIMARY KEY,c CHAR(10) NOT NULL,s VARCHAR(100) NOT NULL,p CHAR NOT NULL,v NOT NULL,ol CHAR(1) NOT NULL DEFAULT '0',ud TIMESTAMP NOT NULL,cd TIMESTAMP)");
			stmt.executeUpdate("CREATE TABLE le (i INTEGER PRIMARY KEY,l INTEGER NOT NULL,n VARCHAR(10) NOT NULL,p VARCHAR(20) NOT NULL,ol CHAR(1) NOT NULL DEFAULT '0',ud TIMESTAMP NOT NULL)");
			stmt.executeUpdate("INSERT INTO l(i,c,s,p,v,ud,cd) VALUES (1,'C1','SN1','J','V900',0," + cd + ")");
			stmt.executeUpdate("INSERT INTO le(l,n,p,ud) VALUES (1,'PRO90DAT','IT1',0)");
		}
		assertTrue(isExpired());
		lm.refreshCdTimes("SN1", "J", "V900", "PRO90DAT", "IT1");
		try (Statement stmt = lm.getConnection().createStatement(); ResultSet rs = stmt.executeQuery("SELECT cd, xcd FROM l"))
		{
			rs.next();
			assertEquals(null, rs.getObject(1));
			assertEquals(cd, LicenseManager.decryptTime(rs.getBytes(2)));
		}
		assertFalse(isExpired());
	}
}
