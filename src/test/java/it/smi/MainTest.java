package it.smi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// surefire gira in target/: il database .l di Main nasce e muore lì
class MainTest
{

	@BeforeEach
	@AfterEach
	void removeDatabase() throws Exception
	{
		Files.deleteIfExists(Path.of(".l"));
	}

	private static String run(String... args)
	{
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			Main.main(args);
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString();
	}

	private static void setCached(String name, String value) throws Exception
	{
		final Field field = HardwareUtil.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	void getSerialPrintsTheAlias() throws Exception
	{
		setCached("macAddress", "0A-1B");
		setCached("serialNumber", "X 9-Y");
		// MAC e seriale alternati (spazi saltati, e i '-' del seriale): 0 X A 9 - Y, poi il resto del MAC 1B -> "0XA9-Y1B"
		// rovesciato e minuscolo: "b1y-9ax0" (8 caratteri, 8 % 3 == 2: si aggiunge "y") -> "b1y-9ax0y"
		// blocchi "b1y", "-9a", "x0y" alternati: "b-x190yay", in maiuscolo
		assertEquals("B-X190YAY" + System.lineSeparator(), run("getSerial"));
	}

	@Test
	void supplyUrl()
	{
		assertEquals("https://licensing.example/licrepo/supply/P/V1/SN1/0/clid1/ENV/IT123", run("P", "V1", "SN1", "ENV", "IT123"));
		assertEquals("Inserire parametri corretti" + System.lineSeparator() + "https://licensing.example/licrepo/supply/J/V900/78FCBBW/0/clid1/PRO90DAT/IT00000000000" + System.lineSeparator(), run("P", "V1"));
	}
}
