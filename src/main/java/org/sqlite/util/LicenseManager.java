/*
 * Keeps module licenses in a local SQLite file and answers questions about them: which modules are
 * valid, when they expire, how many seats each has, and whether a check date has passed.
 * saveLicenses decodes JSON payloads with Gson into RepoEnvironment objects and writes them in one
 * transaction into three linked tables: l holds one header per client, le one row per environment,
 * and em one row per module. The query methods read these rows back, recompute each module's
 * SHA-256 key with verifyLicenseKey, and drop rows whose stored key does not match. An encrypted
 * check instant in column xcd of l is set by updateLcdTimes through computeSpreadMillis, and is
 * then read by isExpired, refreshCdTimes and collectStaleLicenses. Every method shares one lazily
 * opened connection per instance, which close releases, and table p marks that xcd exists, so
 * upgradeCdColumn runs before any code that writes xcd.
 */
package org.sqlite.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.sqlite.SQLiteException;

/**
 * Using LicenseManager you can maintain licenses: check validation, get usage numbers, get module expire date and so on.
 * </p>
 *
 * <p>Please be carefull using multi-thread applications because LicenseManager uses a connection to database, per-thread design is not supported in 
 * this version. You should instance a LicenseManager for each thread or use synchronization rules.</p>
 */
public class LicenseManager implements AutoCloseable
{

	/**
	 * Appended last to the text that verifyLicenseKey hashes, so changing it makes every stored
	 * module key fail to verify.
	 */
	private static final int SALT = 180278;
	/**
	 * Used as the SQLite path when the no-argument constructor is chosen; being relative, the file
	 * is resolved against the process working directory.
	 */
	private static final String DEFAULT_DB_NAME = ".l";
	/**
	 * Key of the single row that createPropertiesTable inserts into p; upgradeCdColumn tests only
	 * whether table p exists, not this row's value.
	 */
	private static final String PROPERTY_DB_VERSION_KEY = "DBV";
	private static final String DB_VERSION = "1";
	/**
	 * Appended to "jdbc:sqlite:" by getConnection; final, so one instance always works on the same
	 * database file.
	 */
	private final String dbName;
	/**
	 * Opened on first use by getConnection and shared by every query and update; close sets it
	 * back to null so a later call opens a fresh connection.
	 */
	private Connection connection;

	public LicenseManager()
	{
		// No file is touched here; the database is opened only when a method first needs the
		// connection.
		this.dbName = DEFAULT_DB_NAME;
	}

	public LicenseManager(String dbName)
	{
		// Passed as is into the JDBC URL when the connection is first opened.
		this.dbName = dbName;
	}

	/**
	 * Returns base/supply/product/version/software/millis/clid1/appName/vatNumber, where millis is
	 * the epoch time of the newest matching live environment row. When no row matches, or the
	 * tables do not exist yet, millis is 0; e.g. base "B", product "P", version "1", software "S",
	 * app "A", vat "V" with an empty database gives "B/supply/P/1/S/0/clid1/A/V".
	 */
	public String buildSupplyUrl(String baseUrl, String product, String version, String software, String appName, String vatNumber) throws SQLException
	{
		Date lastUpdate = null;
		try
		{
			// Only live headers and live environments (ol = '0') count, and because the e columns
			// are tested in WHERE, a header without a matching environment yields no row.
			try (PreparedStatement stmt = getConnection().prepareStatement("SELECT l.ud, e.ud FROM l LEFT JOIN le e on e.l = l.i WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? AND e.n = ? AND e.p = ? AND e.ol = '0' ORDER BY l.ud desc, e.ud DESC"))
			{
				stmt.setString(1, software);
				stmt.setString(2, product);
				stmt.setString(3, version);
				stmt.setString(4, appName);
				stmt.setString(5, vatNumber);
				try (ResultSet rs = stmt.executeQuery())
				{
					// Rows are ordered newest header first, then newest environment, so only the
					// first row is read.
					if (rs.next())
					{
						lastUpdate = rs.getTimestamp(2);
					}
					else
					{
						// Epoch zero stands for "nothing stored yet" in the URL.
						lastUpdate = new Date(0);
					}
				}
			}
		}
		catch (SQLiteException ex)
		{
			// A database that saveLicenses has never filled is treated like an empty result; the
			// test relies on the SQLite error text, and any other error propagates.
			if (ex.getMessage().contains("no such table"))
			{
				lastUpdate = new Date(0);
			}
			else
			{
				throw ex;
			}
		}
		final StringBuilder url = new StringBuilder(baseUrl);
		// Each part is appended with no encoding or null check, so a null argument appears as the
		// text "null".
		url.append("/supply").append("/").append(product).append("/").append(version).append("/").append(software).append("/").append(Long.toString(lastUpdate.getTime())).append("/clid1/").append(appName).append("/").append(vatNumber);

		return url.toString();
	}

	/**
	 * Opens the connection on the first call and returns the same object afterwards; the caller
	 * must not close it directly, since the field would keep the closed object.
	 */
	Connection getConnection() throws SQLException
	{
		if (connection == null)
		{
			try
			{
				// Loading the driver class registers it with DriverManager; if it cannot be found
				// only a message is printed, and the getConnection call below then fails for lack
				// of a driver.
				Class.forName("org.sqlite.JDBC");
			}
			catch (ClassNotFoundException ex)
			{
				System.err.println("Non è possibile, siamo dentro il jar del driver");
			}
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
		}
		return connection;
	}

	/**
	 * Creates the schema once, using table l as the marker: if l exists nothing is created, even
	 * when le or em are absent.
	 */
	void createTables() throws SQLException
	{
		try (Statement stmt = getConnection().createStatement())
		{
			if (hasTable(stmt))
			{
				return;
			}
			// A database created here already has xcd, so upgradeCdColumn's ALTER is only for
			// older files.
			stmt.executeUpdate("CREATE TABLE l (i INTEGER PRIMARY KEY,c CHAR(10) NOT NULL,s VARCHAR(100) NOT NULL,p CHAR NOT NULL,v NOT NULL,ol CHAR(1) NOT NULL DEFAULT '0',ud TIMESTAMP NOT NULL,xcd BLOB)");
			stmt.executeUpdate("CREATE TABLE le (i INTEGER PRIMARY KEY,l INTEGER NOT NULL,n VARCHAR(10) NOT NULL,p VARCHAR(20) NOT NULL,ol CHAR(1) NOT NULL DEFAULT '0',ud TIMESTAMP NOT NULL,FOREIGN KEY(l) REFERENCES l(i) ON DELETE CASCADE ON UPDATE NO ACTION)");
			// The UNIQUE (e,m) constraint allows each module id at most once per environment row.
			stmt.executeUpdate("CREATE TABLE em (i INTEGER PRIMARY KEY,e INTEGER NOT NULL,m VARCHAR(5) NOT NULL,un SMALLINT NOT NULL,d DATE NOT NULL,k VARCHAR(256) NOT NULL,FOREIGN KEY(e) REFERENCES le(i) ON DELETE CASCADE ON UPDATE NO ACTION,UNIQUE (e,m))");
			// Creating p here records that xcd already exists, so upgradeCdColumn returns early on
			// this database.
			if (!hasTable(stmt, "p"))
			{
				createPropertiesTable(stmt);
			}
		}
	}

	/**
	 * Not idempotent: CREATE TABLE fails if p already exists, so both callers check with hasTable
	 * first.
	 */
	void createPropertiesTable(Statement stmt) throws SQLException
	{
		stmt.executeUpdate("CREATE TABLE p (k VARCHAR(100) PRIMARY KEY,v VARCHAR(100) NOT NULL)");
		stmt.executeUpdate(String.format("INSERT INTO p(k, v) VALUES('%s', '%s')", PROPERTY_DB_VERSION_KEY, DB_VERSION));
	}

	/**
	 * Tests for table l, which createTables treats as the sign that the whole schema is present.
	 */
	boolean hasTable(Statement stmt) throws SQLException
	{
		return hasTable(stmt, "l");
	}

	/**
	 * Any row in sqlite_master means the table exists; the name is formatted into the SQL text,
	 * and the callers here pass only the fixed names "l" and "p".
	 */
	boolean hasTable(Statement stmt, String tableName) throws SQLException
	{
		try (ResultSet rs = stmt.executeQuery(String.format("SELECT 1 FROM sqlite_master WHERE type='table' AND name='%s'", tableName)))
		{
			return rs.next();
		}
	}

	/**
	 * Every JSON is decoded before the database is touched, so a malformed payload throws with
	 * nothing written. Then, in one transaction: live headers for this product, software and
	 * version are loaded and obsolete ones deleted; each environment is attached to its client's
	 * header (reused or newly inserted), older environment rows are retired, and the new
	 * environment and its modules are inserted; finally xcd is recomputed for every header seen,
	 * and the transaction is committed.
	 */
	public void saveLicenses(String software, String product, String version, List<String> jsons) throws SQLException
	{
		final List<RepoEnvironment> repoEnvs = new ArrayList<>();
		for (String json : jsons)
		{
			repoEnvs.add(decodeRepoEnvironment(json));
		}
		// The caller's auto-commit setting is restored in the finally block; if it was already
		// off, the caller's pending work is committed together with this save.
		final boolean autoCommitWasOn = getConnection().getAutoCommit();
		try
		{
			if (autoCommitWasOn)
			{
				getConnection().setAutoCommit(false);
			}
			// prepara i dati per gli update/delete di L e LE
			final Map<String, License> licensesByClient = new HashMap<>();
			// On a first run the SELECT fails with "no such table"; createTables then builds the
			// schema and the map stays empty, so every environment gets a new header.
			try
			{
				try (PreparedStatement qStmt = getConnection().prepareStatement("SELECT * FROM l WHERE l.p = ? AND l.s = ? AND l.v = ? ORDER BY ud DESC"))
				{
					qStmt.setString(1, product);
					qStmt.setString(2, software);
					qStmt.setString(3, version);
					try (ResultSet rs = qStmt.executeQuery())
					{
						// serve creare i records per il delete di L
						try (PreparedStatement dStmt = getConnection().prepareStatement("DELETE FROM l WHERE l.i = ?"))
						{
							while (rs.next())
							{
								final License license = new License(rs);
								// The query already restricts s and v, so in practice ol decides:
								// live headers are kept by client id and obsolete ones deleted.
								// With several live headers for one client, put keeps the last one
								// read, which is the oldest by ud.
								if (!license.obsolete.equals("1") && license.software.equals(software) && license.version.equals(version))
								{
									licensesByClient.put(license.clientId, license);
								}
								else
								{
									dStmt.setLong(1, license.id);
									dStmt.addBatch();
								}
							}
							// Deletes are batched and run once, after the whole result set has
							// been read.
							dStmt.executeBatch();
						}
					}
				}
			}
			catch (SQLiteException ex)
			{
				if (ex.getMessage().contains("no such table"))
				{
					createTables();
				}
				else
				{
					throw ex;
				}
			}
			// statement per gli update/delete di L e LE (per ultimare la fase di preparazione dati)
			try (PreparedStatement leStmt = getConnection().prepareStatement("SELECT i FROM le WHERE le.l = ? AND le.p = ? AND le.n = ? ORDER BY ol ASC, ud DESC"); PreparedStatement setOlStmt = getConnection().prepareStatement("UPDATE le SET ol = '1' WHERE i = ? "); PreparedStatement dLeStmt = getConnection().prepareStatement("DELETE FROM le WHERE le.i = ?"))
			{
				// sto ultimando la fase di preparazione dati
				// statements per gli insert di L/LE/EM
				try (PreparedStatement iLStmt = getConnection().prepareStatement("INSERT INTO l(c,s,p,v,ud) VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS); PreparedStatement iLeStmt = getConnection().prepareStatement("INSERT INTO le(l,n,p,ud) VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS); PreparedStatement iEmStmt = getConnection().prepareStatement("INSERT INTO em(e,m,un,d,k) VALUES (?,?,?,?,?)"))
				{
					// per ogni licenza cliente tra quelle ricevute
					for (RepoEnvironment repoEnv : repoEnvs)
					{
						// Id of the header the new environment row will point to; -1 is only a
						// placeholder until one of the two branches sets it.
						long repoClientId = -1;
						if (licensesByClient.containsKey(repoEnv.clientId))
						{
							// la testata era già presente, aggiorna gli ambienti relativi
							final License license = licensesByClient.get(repoEnv.clientId);
							repoClientId = license.id;
							// le.p holds the VAT number and le.n the library name, matching the
							// column order of the insert further down.
							leStmt.setLong(1, license.id);
							leStmt.setString(2, repoEnv.vatNumber);
							leStmt.setString(3, repoEnv.libraryName);
							try (ResultSet rs = leStmt.executeQuery())
							{
								// Rows arrive ordered ol ASC then ud DESC, so the first is the
								// newest live row if one exists: it is kept but marked obsolete,
								// and every other row is deleted. For example, A (live, newest), B
								// (live) and C (obsolete) leave A obsolete and delete B and C, so
								// at most one retired predecessor stays beside the new row.
								boolean first = true;
								while (rs.next())
								{
									if (first)
									{
										first = false;
										setOlStmt.setLong(1, rs.getLong(1));
										// Run immediately rather than batched, while the result
										// set is still open.
										setOlStmt.executeUpdate();
									}
									else
									{
										dLeStmt.setLong(1, rs.getLong(1));
										dLeStmt.addBatch();
									}
								}
								// Runs once per reused header, even when the batch is empty.
								dLeStmt.executeBatch();
							}
						}
						else
						{
							// inserisce la testata della licenza cliente (JSON)
							iLStmt.setString(1, repoEnv.clientId);
							// A new header stores the current time in milliseconds as ud; ol takes
							// its default '0'.
							iLStmt.setString(2, software);
							iLStmt.setString(3, product);
							iLStmt.setString(4, version);
							iLStmt.setLong(5, new Date().getTime());
							iLStmt.executeUpdate();
							// recupera la chiave della testata per l'inserimento dei records LE
							try (ResultSet rs = iLStmt.getGeneratedKeys())
							{
								// Without the generated key the new environment cannot be linked,
								// so the whole save is aborted; the catch below rolls it back.
								if (!rs.next())
								{
									throw new RuntimeException("Non recupero la chiave della testata della licenza " + repoEnv.clientId);
								}
								repoClientId = rs.getLong(1);
							}
							// A placeholder holding only the id, so later environments for the
							// same client in this call reuse this header and updateLcdTimes can
							// find it by id.
							final License license = new License();
							license.id = repoClientId;
							licensesByClient.put(repoEnv.clientId, license);
						}
						// inserisce il singolo ambiente (JSON)
						iLeStmt.setLong(1, repoClientId);
						// The update date is taken from the JSON, so a payload without updateDate
						// throws here and the whole save is rolled back.
						iLeStmt.setString(2, repoEnv.libraryName);
						iLeStmt.setString(3, repoEnv.vatNumber);
						iLeStmt.setLong(4, repoEnv.updateDate.getTime());
						iLeStmt.executeUpdate();
						// recupera la chiave dell'ambiente per l'inserimento dei records EM
						long repoEnvId;
						try (ResultSet rs = iLeStmt.getGeneratedKeys())
						{
							if (!rs.next())
							{
								throw new RuntimeException(String.format("Non recupero la chiave dell'ambiente %s per la licenza %s ", repoEnv.libraryName, repoEnv.clientId));
							}
							repoEnvId = rs.getLong(1);
						}
						// Each module needs a non-null expireDate; a module id repeated within one
						// environment breaks UNIQUE (e,m), and the batch failure rolls back
						// everything.
						for (EnvironmentModule module : repoEnv.modules)
						{
							// inserisce il singolo modulo EnvironmentModule
							iEmStmt.setLong(1, repoEnvId);
							iEmStmt.setString(2, module.moduleId);
							iEmStmt.setShort(3, module.usageNumber);
							// Expiry is stored as epoch milliseconds, the form that
							// getValidModuleIds compares and updateLcdTimes divides by 1000.
							iEmStmt.setLong(4, module.expireDate.getTime());
							iEmStmt.setString(5, module.licenseKey);
							iEmStmt.addBatch();
						}
						// The module batch is flushed per environment, after its generated key has
						// been used.
						iEmStmt.executeBatch();
					} // for
				}
			}
			// Covers both the reused headers and the ones inserted above; it runs inside the open
			// transaction, so its xcd updates commit or roll back with the rest.
			updateLcdTimes(licensesByClient.values());
			getConnection().commit();
		}
		catch (Exception ex)
		{
			// Java's precise rethrow lets this compile under "throws SQLException", because the
			// try body throws only SQLException or unchecked exceptions.
			getConnection().rollback();
			throw ex;
		}
		finally
		{
			// Runs on both success and failure, after the commit or rollback.
			getConnection().setAutoCommit(autoCommitWasOn);
		}
	}

	// list an array of valid module ids
	public List<String> getValidModuleIds(String software, String product, String version, String appName) throws SQLException
	{
		// The list follows query order, newest header and environment first, and can hold the same
		// module id more than once if several rows carry it.
		final List<String> moduleIds = new ArrayList<>();
		// Inner joins keep only live headers with a live environment named appName and modules
		// whose stored expiry is later than the cutoff.
		try (PreparedStatement stmt = getConnection().prepareStatement("SELECT l.c, le.p, em.m, em.d, em.un, em.k FROM l JOIN le ON le.l = l.i AND le.n = ? AND le.ol = '0' JOIN em ON em.e = le.i AND em.d > ? WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? ORDER BY l.ud DESC, le.ud DESC"))
		{
			final Calendar cal = Calendar.getInstance();
			// The cutoff is ten days before now, so a module that expired five days ago still
			// counts, while one that expired eleven days ago does not.
			cal.add(Calendar.DAY_OF_MONTH, -10);
			stmt.setString(1, appName);
			stmt.setLong(2, cal.getTime().getTime());
			stmt.setString(3, software);
			stmt.setString(4, product);
			stmt.setString(5, version);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					final String clientId = rs.getString(1);
					// le.p holds the VAT number that was hashed into the key.
					final String vatNumber = rs.getString(2);
					final EnvironmentModule module = new EnvironmentModule();
					module.moduleId = rs.getString(3);
					// Copied into a plain Date because verifyLicenseKey formats it as yyyyMMdd.
					module.expireDate = new Date(rs.getDate(4).getTime());
					module.usageNumber = rs.getShort(5);
					module.licenseKey = rs.getString(6);
					// Rows whose stored key does not match the recomputed hash are silently
					// skipped.
					if (verifyLicenseKey(software, product, clientId, vatNumber, module))
					{
						moduleIds.add(module.moduleId);
					}
				}
			}
		}
		return moduleIds;
	}

	// return a Map <appName, Map <module_id, expire_date>>
	public Map<String, Map<String, Date>> getModuleExpiryDates(String software, String product, String version) throws SQLException
	{
		try
		{
			// Unlike getValidModuleIds there is no date filter, so expired modules are reported
			// too; the LEFT JOINs also return headers whose environments or modules match nothing.
			try (PreparedStatement stmt = getConnection().prepareStatement("SELECT l.c, le.n, le.p, em.m, em.d, em.un, em.k FROM l LEFT JOIN le ON le.l = l.i AND le.ol = '0' LEFT JOIN em ON em.e = le.i WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? ORDER BY l.ud DESC, le.ud DESC"))
			{
				stmt.setString(1, software);
				stmt.setString(2, product);
				stmt.setString(3, version);
				final Map<String, Map<String, Date>> expiryDatesByLibrary = new HashMap<>();
				try (ResultSet rs = stmt.executeQuery())
				{
					while (rs.next())
					{
						final String clientId = rs.getString(1);
						final String libraryName = rs.getString(2);
						final String vatNumber = rs.getString(3);
						final EnvironmentModule module = new EnvironmentModule();
						module.moduleId = rs.getString(4);
						module.expireDate = new Date(rs.getDate(5).getTime());
						module.usageNumber = rs.getShort(6);
						module.licenseKey = rs.getString(7);
						// Only rows whose key verifies reach the map.
						if (!verifyLicenseKey(software, product, clientId, vatNumber, module))
						{
							continue;
						}
						final Map<String, Date> moduleMap;
						// The outer key is the library name (le.n); the inner map is created on
						// the first row seen for that library.
						if (expiryDatesByLibrary.containsKey(libraryName))
						{
							moduleMap = expiryDatesByLibrary.get(libraryName);
						}
						else
						{
							moduleMap = new HashMap<>();
							expiryDatesByLibrary.put(libraryName, moduleMap);
						}
						// Rows come newest first and put overwrites, so if one library has the
						// same module in several rows, the last row read (the oldest) decides the
						// date.
						moduleMap.put(module.moduleId, module.expireDate);
					}
				}
				return expiryDatesByLibrary;
			}
		}
		catch (SQLiteException ex)
		{
			if (ex.getMessage().contains("no such table"))
			{
				// A database with no tables yields an empty, immutable map instead of an error.
				return Collections.emptyMap();
			}
			else
			{
				throw ex;
			}
		}
	}

	// return a map <app, map<module_id, usages>>
	public Map<String, Map<String, Integer>> getModuleUsageCounts(String software, String product, String version) throws SQLException
	{
		try
		{
			// Same query and row walk as getModuleExpiryDates; only the value stored per module
			// differs.
			try (PreparedStatement stmt = getConnection().prepareStatement("SELECT l.c, le.n, le.p, em.m, em.d, em.un, em.k FROM l LEFT JOIN le ON le.l = l.i AND le.ol = '0' LEFT JOIN em ON em.e = le.i WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? ORDER BY l.ud DESC, le.ud DESC"))
			{
				stmt.setString(1, software);
				stmt.setString(2, product);
				stmt.setString(3, version);
				final Map<String, Map<String, Integer>> usageCountsByLibrary = new HashMap<>();
				try (ResultSet rs = stmt.executeQuery())
				{
					while (rs.next())
					{
						final String clientId = rs.getString(1);
						final String libraryName = rs.getString(2);
						final String vatNumber = rs.getString(3);
						final EnvironmentModule module = new EnvironmentModule();
						module.moduleId = rs.getString(4);
						module.expireDate = new Date(rs.getDate(5).getTime());
						module.usageNumber = rs.getShort(6);
						module.licenseKey = rs.getString(7);
						if (!verifyLicenseKey(software, product, clientId, vatNumber, module))
						{
							continue;
						}
						final Map<String, Integer> moduleMap;
						if (usageCountsByLibrary.containsKey(libraryName))
						{
							moduleMap = usageCountsByLibrary.get(libraryName);
						}
						else
						{
							moduleMap = new HashMap<>();
							usageCountsByLibrary.put(libraryName, moduleMap);
						}
						// The seat count is a short in the table and in EnvironmentModule, and is
						// widened to int for the map.
						moduleMap.put(module.moduleId, (int) module.usageNumber);
					}
				}
				return usageCountsByLibrary;
			}
		}
		catch (SQLiteException ex)
		{
			if (ex.getMessage().contains("no such table"))
			{
				// As in getModuleExpiryDates, a database with no tables gives an empty, immutable
				// map.
				return Collections.emptyMap();
			}
			else
			{
				throw ex;
			}
		}
	}

	// true if an expire date is reached
	public boolean isExpired(String software, String product, String version, String appName, String vatNumber) throws SQLException
	{
		try
		{
			// DISTINCT on l.i checks a header only once even when several of its environments
			// match; headers with a null xcd are excluded.
			try (PreparedStatement stmt = getConnection().prepareStatement("SELECT xcd FROM (SELECT DISTINCT l.i, l.xcd AS xcd FROM l LEFT JOIN le ON le.l = l.i WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? AND l.xcd IS NOT NULL AND le.n = ? and le.p = ? and le.ol = '0' ORDER BY l.ud DESC)"))
			{
				stmt.setString(1, software);
				stmt.setString(2, product);
				stmt.setString(3, version);
				stmt.setString(4, appName);
				stmt.setString(5, vatNumber);
				try (ResultSet rs = stmt.executeQuery())
				{
					final Date today = new Date();
					// The first decryptable check date in the past makes the answer true;
					// undecryptable values are printed and skipped, and no rows at all give false.
					while (rs.next())
					{
						try
						{
							final Date checkDate = new Date(decryptTime(rs.getBytes(1)));
							// The comparison is strict, so a check date equal to the current
							// instant is not yet expired.
							if (today.after(checkDate))
							{
								return true;
							}
						}
						catch (NumberFormatException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			return false;
		}
		catch (SQLiteException ex)
		{
			// Only "no such column" is handled, which means xcd was never added, so such a
			// database is reported as expired; a missing table still throws.
			if (ex.getMessage().contains("no such column"))
			{
				return true;
			}
			else
			{
				throw ex;
			}
		}
	}

	/**
	 * For each live header reached through appName and vatNumber whose decrypted xcd lies in the
	 * past, stores tomorrow instead; headers with a null xcd are left alone.
	 */
	public void refreshCdTimes(String software, String product, String version, String appName, String vatNumber) throws SQLException
	{
		// Runs the xcd migration first, so the SELECT below can reference the column.
		upgradeCdColumn();
		try (PreparedStatement stmt = getConnection().prepareStatement("SELECT l.i, l.xcd FROM l LEFT JOIN le ON le.l = l.i WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? AND l.xcd IS NOT NULL AND le.n = ? and le.p = ? and le.ol = '0' ORDER BY l.ud DESC"); PreparedStatement updateCdStmt = getConnection().prepareStatement("UPDATE l SET xcd = ? WHERE i = ?"))
		{
			stmt.setString(1, software);
			stmt.setString(2, product);
			stmt.setString(3, version);
			stmt.setString(4, appName);
			stmt.setString(5, vatNumber);
			try (ResultSet rs = stmt.executeQuery())
			{
				final Date today = new Date();
				final Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, 1);
				// Only the hour is set, so minutes and seconds stay those of now: run at 15:42:10
				// on day D, the new check instant is 01:42:10 on day D+1.
				cal.set(Calendar.HOUR_OF_DAY, 1);
				final Date tomorrow = cal.getTime();
				while (rs.next())
				{
					try
					{
						final Date checkDate = new Date(decryptTime(rs.getBytes(2)));
						if (today.after(checkDate))
						{
							updateCdStmt.setBytes(1, encryptTime(tomorrow.getTime()));
							updateCdStmt.setLong(2, rs.getLong(1));
							// Each update runs on its own; no transaction is opened here.
							updateCdStmt.executeUpdate();
						}
					}
					catch (NumberFormatException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	// raccoglie le licenze che hanno xcd NULL o scaduto e ne aggiorna xcd
	public void collectStaleLicenses(String software, String product, String version, String appName, String vatNumber) throws SQLException
	{
		// Migration first, so xcd can be read and written below.
		upgradeCdColumn();
		// Unlike refreshCdTimes, this collects headers and lets updateLcdTimes recompute xcd from
		// module expiries, rather than pushing it one day ahead.
		final Collection<License> stale = new ArrayList<>();
		// There is no xcd filter and no DISTINCT, so a header matched through several environments
		// is added once per row; updateLcdTimes then writes the same value for it more than once.
		try (PreparedStatement stmt = getConnection().prepareStatement("SELECT l.i, l.xcd FROM l LEFT JOIN le ON le.l = l.i WHERE l.ol = '0' AND l.s = ? AND l.p = ? AND l.v = ? AND le.n = ? and le.p = ? and le.ol = '0'"))
		{
			stmt.setString(1, software);
			stmt.setString(2, product);
			stmt.setString(3, version);
			stmt.setString(4, appName);
			stmt.setString(5, vatNumber);
			try (ResultSet rs = stmt.executeQuery())
			{
				final Date today = new Date();
				while (rs.next())
				{
					try
					{
						final byte[] bytes = rs.getBytes(2);
						boolean add = false;
						// A null xcd counts as stale here, whereas isExpired and refreshCdTimes
						// skip such headers.
						if (bytes != null)
						{
							final Date checkDate = new Date(decryptTime(bytes));
							add = today.after(checkDate);
						}
						else
						{
							add = true;
						}
						if (add)
						{
							final License license = new License();
							license.id = rs.getLong(1);
							stale.add(license);
						}
					}
					catch (NumberFormatException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		// When nothing is stale no update statements are prepared.
		if (!stale.isEmpty())
		{
			updateLcdTimes(stale);
		}
	}

	/**
	 * Recomputes a module key and compares it with the stored one: the hashed text is the expiry
	 * as yyyyMMdd, module id, seat count, VAT number, software, product, client id and SALT,
	 * concatenated with no separators. A null field is appended as "null", and a null stored key
	 * throws NullPointerException at the final comparison.
	 */
	static boolean verifyLicenseKey(String software, String product, String clientId, String vatNumber, EnvironmentModule module)
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new RuntimeException(ex);
		}
		// SimpleDateFormat uses the default time zone, so the same instant can format to a
		// different day, and give a different hash, on a machine with another zone setting.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		final StringBuilder strToCrypt = new StringBuilder();
		strToCrypt.append(dateFormat.format(module.expireDate));
		strToCrypt.append(module.moduleId);
		// The short is appended in decimal, e.g. 3 seats adds "3".
		strToCrypt.append(module.usageNumber);
		strToCrypt.append(vatNumber);
		strToCrypt.append(software);
		strToCrypt.append(product);
		strToCrypt.append(clientId);
		strToCrypt.append(SALT);
		digest.reset();
		// getBytes uses the platform default charset, so non-ASCII input can hash differently on
		// another platform.
		digest.update(strToCrypt.toString().getBytes());
		final byte[] byteData = digest.digest();
		final StringBuffer sb = new StringBuffer();
		for (byte element : byteData)
		{
			// Adding 0x100 makes each byte print as three hex digits and substring(1) drops the
			// leading one, giving a zero-padded pair: byte 0x0a gives 10 + 256 = 266, "10a", then
			// "0a".
			sb.append(Integer.toString((element & 0xff) + 0x100, 16).substring(1));
		}
		// The digest becomes 64 lowercase hex characters, and the case-sensitive equals needs the
		// stored key in exactly that form.
		return module.licenseKey.equals(sb.toString());

	}

	/**
	 * Calling close twice does nothing the second time, and a method called after close opens a
	 * new connection through getConnection.
	 */
	@Override
	public void close() throws SQLException
	{
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}

	/**
	 * Only the first element of the top-level "RepoEnvironment" array is returned, and any further
	 * elements are ignored. A payload without that key gives a null list and a
	 * NullPointerException, while an empty array throws IndexOutOfBoundsException.
	 */
	static RepoEnvironment decodeRepoEnvironment(String json)
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		// The anonymous TypeToken subclass captures the generic type List<EnvironmentModule>, so
		// the custom deserializer applies to the modules field.
		gsonBuilder.registerTypeAdapter(new TypeToken<List<EnvironmentModule>>()
		{
		}.getType(), new EnvironmentModuleListDeserializer());
		final Gson gson = gsonBuilder.create();
		final RepoEnvironmentWrapper wrapper = gson.fromJson(json, RepoEnvironmentWrapper.class);
		return wrapper.getRepoEnvironments().get(0);
	}

	/**
	 * A one-time migration with table p as its marker: when p is absent it creates p, adds xcd,
	 * and moves each plain cd value into an encrypted xcd, clearing cd. A database built by
	 * createTables already has p, so this returns at once.
	 */
	void upgradeCdColumn() throws SQLException
	{
		try (Statement stmt = getConnection().createStatement())
		{
			if (hasTable(stmt, "p"))
			{
				return;
			}
			createPropertiesTable(stmt);
			stmt.executeUpdate("ALTER TABLE l ADD COLUMN xcd BLOB");
			try (ResultSet rs = stmt.executeQuery("SELECT i, cd FROM l WHERE cd IS NOT NULL"); PreparedStatement updStmt = getConnection().prepareStatement("UPDATE l set cd = NULL, xcd = ? WHERE i = ?"))
			{
				while (rs.next())
				{
					try
					{
						final long srcLong = rs.getLong(2);
						// A stored cd of zero becomes a null xcd instead of encrypted text.
						final byte[] bytes = srcLong == 0 ? null : encryptTime(srcLong);
						updStmt.setBytes(1, bytes);
						updStmt.setLong(2, rs.getLong(1));
						updStmt.executeUpdate();
					}
					catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
					{
						// If encryption fails for a row, that row's update is not run, so its cd
						// is left as it was.
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * For each header, finds the earliest module expiry still in the future among its live
	 * environments and sets xcd to the encrypted result of computeSpreadMillis(now, expiry). When
	 * no module qualifies, or the expiry is one year away or less, xcd becomes null. Example: with
	 * an expiry 3.5 years of 365 days ahead, xcd lands 3.5 / 4 = 0.875 years after now.
	 */
	void updateLcdTimes(Collection<License> licenses) throws SQLException
	{
		upgradeCdColumn();
		final Date now = new Date();
		// retrieve the next expire date for each license
		try (PreparedStatement stmt = getConnection().prepareStatement("SELECT strftime('%Y-%m-%d %H:%M:%f', em.d / 1000, 'unixepoch'), em.i FROM l LEFT JOIN le ON le.l = l.i LEFT JOIN em ON em.e = le.i WHERE l.i = ? AND le.ol = '0' AND em.d > ? ORDER BY em.d ASC"); PreparedStatement updateCdStmt = getConnection().prepareStatement("UPDATE l SET xcd = ? WHERE i = ?"))
		{
			// The "now" parameter is bound once and stays in place for every header, since only
			// parameter 1 changes inside the loop.
			stmt.setLong(2, now.getTime());
			for (License license : licenses)
			{
				stmt.setLong(1, license.id);
				try (ResultSet rs = stmt.executeQuery())
				{
					if (!rs.next())
					{
						// No live module with a future expiry: the check instant is cleared.
						updateCdStmt.setBytes(1, null);
					}
					else
					{
						// LCD è la data di oggi più della soglia di spread 
						final long millis = computeSpreadMillis(now.getTime(), rs.getDate(1).getTime());
						// computeSpreadMillis returns -1 when the gap is one year or less, so only
						// gaps longer than a year get a stored check instant.
						if (millis > 0)
						{
							try
							{
								updateCdStmt.setBytes(1, encryptTime(millis));
							}
							catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex)
							{
								// An encryption failure is only printed, and the update below
								// still runs.
								ex.printStackTrace();
							}
						}
						else // the difference is too short, clear it
						{
							updateCdStmt.setBytes(1, null);
						}
					}
					// Each header is batched and flushed within the same loop pass, so every batch
					// holds a single update.
					updateCdStmt.setLong(2, license.id);
					updateCdStmt.addBatch();
				}
				updateCdStmt.executeBatch();
			}
		}
	}

	// encrypt the time in millis as a string(in bytes) in order to store it into db
	static byte[] encryptTime(long timeMillis) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		// The decimal text of the milliseconds, e.g. 1000 becomes "1000", is turned into bytes
		// with the platform default charset and passed to PasswordCipher.encrypt.
		return PasswordCipher.encrypt(Long.toString(timeMillis).getBytes());
	}

	// reverse the encryption process of 'encryptTime'
	static long decryptTime(byte[] bytes) throws NumberFormatException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		// Inverse of encryptTime; NumberFormatException means the decrypted text is not a decimal
		// long.
		return Long.parseLong(new String(PasswordCipher.decrypt(bytes)));
	}

	/**
	 * Restituisce la data da impostare su xcd, se questa è vicina alla lessDate restituisce -1 (forse sarebbe meglio mettere null ?)
	 */
	static long computeSpreadMillis(long firstMillis, long secondMillis)
	{
		// Both values must be non-negative and the first no later than the second; either
		// violation throws.
		if (firstMillis < 0 || secondMillis < 0)
		{
			throw new IllegalArgumentException("Time millis must be positive");
		}
		if (firstMillis > secondMillis)
		{
			throw new IllegalArgumentException("First argument must be <= second argument");
		}
		long diffMillis = secondMillis - firstMillis;
		// A year here is exactly 365 days; a gap of exactly one such year still takes the -1
		// branch.
		if (diffMillis > (1000L * 60 * 60 * 24 * 365))
		{
			long yearNum = diffMillis / (1000L * 60 * 60 * 24 * 365);
			// The gap is split into yearNum + 1 parts and the result lies one part after the first
			// instant, which is always between half a year and one year later. For example, a gap
			// of 2.5 years gives yearNum 2 and first + 2.5 / 3, about 0.83 years.
			return firstMillis + diffMillis / (yearNum + 1);
		}
		else
		{
			// la differenza è uno o meno di un anno
			return -1;
		}
	}

	/**
	 * Tabella testata licenze
	 */
	static class License
	{

		// Chiave testata della licenza
		private long id;
		// Chiave univoca del cliente che riceve la strategia
		private String clientId;
		// Chiave univoca del software a cui si riferisce la strategia
		private String software;
		// Prodotto a cui si riferisce la strategia
		private String product;
		// Versione del prodotto
		private String version;
		// Stato obsoleto {0,1}
		private String obsolete;

		/**
		 * Used for placeholder headers where only id is filled in.
		 */
		public License()
		{
		}

		/**
		 * Reads columns by name, so the row must include i, c, s, p, v and ol, as a SELECT * from
		 * l does.
		 */
		public License(ResultSet rs) throws SQLException
		{
			id = rs.getInt("i");
			clientId = rs.getString("c");
			software = rs.getString("s");
			product = rs.getString("p");
			version = rs.getString("v");
			obsolete = rs.getString("ol");
		}

		public long getId()
		{
			return id;
		}

		public String getClientId()
		{
			return clientId;
		}

		public String getSoftware()
		{
			return software;
		}

		public String getProduct()
		{
			return product;
		}

		public String getVersion()
		{
			return version;
		}

		public String getObsolete()
		{
			return obsolete;
		}

		public void setId(long id)
		{
			this.id = id;
		}

		public void setClientId(String clientId)
		{
			this.clientId = clientId;
		}

		public void setSoftware(String software)
		{
			this.software = software;
		}

		public void setProduct(String product)
		{
			this.product = product;
		}

		public void setVersion(String version)
		{
			this.version = version;
		}

		public void setObsolete(String obsolete)
		{
			this.obsolete = obsolete;
		}

		/**
		 * Compares all six fields, with nulls equal only to nulls; the canEqual check keeps
		 * equality symmetric if a subclass overrides it.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}
			if (!(o instanceof License))
			{
				return false;
			}
			License other = (License) o;
			if (!other.canEqual(this))
			{
				return false;
			}
			if (this.getId() != other.getId())
			{
				return false;
			}
			Object this$clientId = this.getClientId();
			Object other$clientId = other.getClientId();
			if (this$clientId == null ? other$clientId != null : !this$clientId.equals(other$clientId))
			{
				return false;
			}
			Object this$software = this.getSoftware();
			Object other$software = other.getSoftware();
			if (this$software == null ? other$software != null : !this$software.equals(other$software))
			{
				return false;
			}
			Object this$product = this.getProduct();
			Object other$product = other.getProduct();
			if (this$product == null ? other$product != null : !this$product.equals(other$product))
			{
				return false;
			}
			Object this$version = this.getVersion();
			Object other$version = other.getVersion();
			if (this$version == null ? other$version != null : !this$version.equals(other$version))
			{
				return false;
			}
			Object this$obsolete = this.getObsolete();
			Object other$obsolete = other.getObsolete();
			if (this$obsolete == null ? other$obsolete != null : !this$obsolete.equals(other$obsolete))
			{
				return false;
			}
			return true;
		}

		protected boolean canEqual(Object other)
		{
			return other instanceof License;
		}

		@Override
		public int hashCode()
		{
			// Multiplier 59 with 43 for nulls, over the same fields equals compares, so equal
			// headers hash alike; the long id is folded by XOR of its high and low halves.
			int PRIME = 59;
			int result = 1;
			long $id = this.getId();
			result = result * PRIME + (int) ($id >>> 32 ^ $id);
			Object $clientId = this.getClientId();
			result = result * PRIME + ($clientId == null ? 43 : $clientId.hashCode());
			Object $software = this.getSoftware();
			result = result * PRIME + ($software == null ? 43 : $software.hashCode());
			Object $product = this.getProduct();
			result = result * PRIME + ($product == null ? 43 : $product.hashCode());
			Object $version = this.getVersion();
			result = result * PRIME + ($version == null ? 43 : $version.hashCode());
			Object $obsolete = this.getObsolete();
			result = result * PRIME + ($obsolete == null ? 43 : $obsolete.hashCode());
			return result;
		}

		@Override
		public String toString()
		{
			// Includes every field, for logging.
			return "LicenseManager.License(id=" + this.getId() + ", clientId=" + this.getClientId() + ", software=" + this.getSoftware() + ", product=" + this.getProduct() + ", version=" + this.getVersion() + ", obsolete=" + this.getObsolete() + ")";
		}
	}

	/**
	 * strategia applicativa
	 */
	public static class RepoEnvironment
	{

		// Applicazione a cui si riferisce la strategia
		@SerializedName("library")
		private String libraryName;
		// Partita IVA del distributore
		@SerializedName("piva")
		private String vatNumber;
		// Data di aggiornamento del JSON
		@SerializedName("updateDate")
		private Date updateDate;
		// Moduli dell'ambiente
		@SerializedName("repoEnvironmentModules")
		private List<EnvironmentModule> modules;
		// Chiave univoca del cliente che riceve la strategia
		@SerializedName("clientId")
		private String clientId;

		public String getLibraryName()
		{
			return libraryName;
		}

		public String getVatNumber()
		{
			return vatNumber;
		}

		public Date getUpdateDate()
		{
			return updateDate;
		}

		public List<EnvironmentModule> getModules()
		{
			return modules;
		}

		public String getClientId()
		{
			return clientId;
		}

		public void setLibraryName(String libraryName)
		{
			this.libraryName = libraryName;
		}

		public void setVatNumber(String vatNumber)
		{
			this.vatNumber = vatNumber;
		}

		public void setUpdateDate(Date updateDate)
		{
			this.updateDate = updateDate;
		}

		public void setModules(List<EnvironmentModule> modules)
		{
			this.modules = modules;
		}

		public void setClientId(String clientId)
		{
			this.clientId = clientId;
		}

		/**
		 * Modules are compared with List.equals, so order matters and each element is compared
		 * with EnvironmentModule.equals.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}
			if (!(o instanceof RepoEnvironment))
			{
				return false;
			}
			RepoEnvironment other = (RepoEnvironment) o;
			if (!other.canEqual(this))
			{
				return false;
			}
			Object this$libraryName = this.getLibraryName();
			Object other$libraryName = other.getLibraryName();
			if (this$libraryName == null ? other$libraryName != null : !this$libraryName.equals(other$libraryName))
			{
				return false;
			}
			Object this$vatNumber = this.getVatNumber();
			Object other$vatNumber = other.getVatNumber();
			if (this$vatNumber == null ? other$vatNumber != null : !this$vatNumber.equals(other$vatNumber))
			{
				return false;
			}
			Object this$updateDate = this.getUpdateDate();
			Object other$updateDate = other.getUpdateDate();
			if (this$updateDate == null ? other$updateDate != null : !this$updateDate.equals(other$updateDate))
			{
				return false;
			}
			Object this$modules = this.getModules();
			Object other$modules = other.getModules();
			if (this$modules == null ? other$modules != null : !this$modules.equals(other$modules))
			{
				return false;
			}
			Object this$clientId = this.getClientId();
			Object other$clientId = other.getClientId();
			if (this$clientId == null ? other$clientId != null : !this$clientId.equals(other$clientId))
			{
				return false;
			}
			return true;
		}

		protected boolean canEqual(Object other)
		{
			return other instanceof RepoEnvironment;
		}

		@Override
		public int hashCode()
		{
			// Hashes the same five fields that equals compares, with 43 standing in for nulls.
			int PRIME = 59;
			int result = 1;
			Object $libraryName = this.getLibraryName();
			result = result * PRIME + ($libraryName == null ? 43 : $libraryName.hashCode());
			Object $vatNumber = this.getVatNumber();
			result = result * PRIME + ($vatNumber == null ? 43 : $vatNumber.hashCode());
			Object $updateDate = this.getUpdateDate();
			result = result * PRIME + ($updateDate == null ? 43 : $updateDate.hashCode());
			Object $modules = this.getModules();
			result = result * PRIME + ($modules == null ? 43 : $modules.hashCode());
			Object $clientId = this.getClientId();
			result = result * PRIME + ($clientId == null ? 43 : $clientId.hashCode());
			return result;
		}

		@Override
		public String toString()
		{
			// The modules list prints through each EnvironmentModule's toString.
			return "LicenseManager.RepoEnvironment(libraryName=" + this.getLibraryName() + ", vatNumber=" + this.getVatNumber() + ", updateDate=" + this.getUpdateDate() + ", modules=" + this.getModules() + ", clientId=" + this.getClientId() + ")";
		}
	} // class RepoEnvironment

	/**
	 * Modulo in chiave di licenza
	 */
	public static class EnvironmentModule
	{

		// Identificativo del modulo
		@SerializedName("moduleId")
		private String moduleId;
		// Da quante postazioni può essere utilizzato
		@SerializedName("usageNumber")
		private short usageNumber;
		// Data scadenza del modulo
		@SerializedName("expireDate")
		private Date expireDate;

		// licenza del modulo
		@SerializedName("licenseKey")
		private String licenseKey;

		public String getModuleId()
		{
			return moduleId;
		}

		public short getUsageNumber()
		{
			return usageNumber;
		}

		public Date getExpireDate()
		{
			return expireDate;
		}

		public String getLicenseKey()
		{
			return licenseKey;
		}

		public void setModuleId(String moduleId)
		{
			this.moduleId = moduleId;
		}

		public void setUsageNumber(short usageNumber)
		{
			this.usageNumber = usageNumber;
		}

		public void setExpireDate(Date expireDate)
		{
			this.expireDate = expireDate;
		}

		public void setLicenseKey(String licenseKey)
		{
			this.licenseKey = licenseKey;
		}

		/**
		 * The seat count is compared as a primitive, and the other three fields with null-aware
		 * equals.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}
			if (!(o instanceof EnvironmentModule))
			{
				return false;
			}
			EnvironmentModule other = (EnvironmentModule) o;
			if (!other.canEqual(this))
			{
				return false;
			}
			Object this$moduleId = this.getModuleId();
			Object other$moduleId = other.getModuleId();
			if (this$moduleId == null ? other$moduleId != null : !this$moduleId.equals(other$moduleId))
			{
				return false;
			}
			if (this.getUsageNumber() != other.getUsageNumber())
			{
				return false;
			}
			Object this$expireDate = this.getExpireDate();
			Object other$expireDate = other.getExpireDate();
			if (this$expireDate == null ? other$expireDate != null : !this$expireDate.equals(other$expireDate))
			{
				return false;
			}
			Object this$licenseKey = this.getLicenseKey();
			Object other$licenseKey = other.getLicenseKey();
			if (this$licenseKey == null ? other$licenseKey != null : !this$licenseKey.equals(other$licenseKey))
			{
				return false;
			}
			return true;
		}

		protected boolean canEqual(Object other)
		{
			return other instanceof EnvironmentModule;
		}

		@Override
		public int hashCode()
		{
			int PRIME = 59;
			int result = 1;
			Object $moduleId = this.getModuleId();
			result = result * PRIME + ($moduleId == null ? 43 : $moduleId.hashCode());
			// The short is added directly after widening, with no null case, since it cannot be
			// null.
			result = result * PRIME + this.getUsageNumber();
			Object $expireDate = this.getExpireDate();
			result = result * PRIME + ($expireDate == null ? 43 : $expireDate.hashCode());
			Object $licenseKey = this.getLicenseKey();
			result = result * PRIME + ($licenseKey == null ? 43 : $licenseKey.hashCode());
			return result;
		}

		@Override
		public String toString()
		{
			// The output includes the license key itself.
			return "LicenseManager.EnvironmentModule(moduleId=" + this.getModuleId() + ", usageNumber=" + this.getUsageNumber() + ", expireDate=" + this.getExpireDate() + ", licenseKey=" + this.getLicenseKey() + ")";
		}
	}

	/**
	 * used to decode JSON strategies
	 */
	static class EnvironmentModuleListDeserializer implements JsonDeserializer<List<EnvironmentModule>>
	{
		/**
		 * Accepts either an array of module objects or one bare module object, and always returns
		 * a mutable list, so both JSON shapes end up in the same field.
		 */
		@Override
		public List<EnvironmentModule> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
		{
			final List<EnvironmentModule> list = new ArrayList<>();
			if (json instanceof JsonArray)
			{
				for (JsonElement element : (JsonArray) json)
				{
					list.add(context.deserialize(element, EnvironmentModule.class));
				}
			}
			else
			{
				// Any non-array element is handed to Gson as a single module.
				list.add(context.deserialize(json, EnvironmentModule.class));
			}
			return list;
		}
	}

	/**
	 * Support object class for Gson deserializer of RepoEnvironment (it has a list of them)
	 */
	public static class RepoEnvironmentWrapper
	{

		/**
		 * Maps the top-level JSON key "RepoEnvironment" onto this list, which
		 * decodeRepoEnvironment reads from.
		 */
		@SerializedName("RepoEnvironment")
		private List<RepoEnvironment> repoEnvironments;

		public List<RepoEnvironment> getRepoEnvironments()
		{
			return repoEnvironments;
		}

		public void setRepoEnvironments(List<RepoEnvironment> repoEnvironments)
		{
			this.repoEnvironments = repoEnvironments;
		}

		/**
		 * Two wrappers are equal when their lists are, with null lists equal only to each other.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}
			if (!(o instanceof RepoEnvironmentWrapper))
			{
				return false;
			}
			RepoEnvironmentWrapper other = (RepoEnvironmentWrapper) o;
			if (!other.canEqual(this))
			{
				return false;
			}
			Object this$repoEnvironments = this.getRepoEnvironments();
			Object other$repoEnvironments = other.getRepoEnvironments();
			if (this$repoEnvironments == null ? other$repoEnvironments != null : !this$repoEnvironments.equals(other$repoEnvironments))
			{
				return false;
			}
			return true;
		}

		protected boolean canEqual(Object other)
		{
			return other instanceof RepoEnvironmentWrapper;
		}

		@Override
		public int hashCode()
		{
			// Same scheme as the other classes: multiplier 59, with 43 for a null list.
			int PRIME = 59;
			int result = 1;
			Object $repoEnvironments = this.getRepoEnvironments();
			result = result * PRIME + ($repoEnvironments == null ? 43 : $repoEnvironments.hashCode());
			return result;
		}

		@Override
		public String toString()
		{
			return "LicenseManager.RepoEnvironmentWrapper(repoEnvironments=" + this.getRepoEnvironments() + ")";
		}
	}
}
