package it.smi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Scanner;

import org.apache.commons.lang3.SystemUtils;

public class HardwareUtil {

	private static String serialNumber = null;
	private static String macAddress = null;

	/**
	 * Costruisce la stringa di licenza alias del seriale hardware creata combinando
	 * il MAC address della cheda con il numero di serie del sistema
	 *
	 * @return il seriale hardware alias
	 * @throws Exception
	 */
	public static String getSerial() throws Exception {
		String sn;
		String ma;
		sn = getSerialNumber();
		ma = "";
		try {
			ma = getMacAddress();
		} catch (Exception e) {

		}
		StringBuilder sb = new StringBuilder();
		int iSn = 0;
		int iMa = 0;
		if (sn == null)
			sn = "";
		if (ma == null)
			ma = "";
		boolean posSn = false;
		while (iSn < sn.length() && iMa < ma.length()) {
			if (posSn) {
				char c = sn.charAt(iSn);
				if ((c != ' ') && (c != '-')) {
					sb.append(c);
					posSn = false;
				}
				iSn++;
			} else {
				char c = ma.charAt(iMa);
				if (c != ' ') {
					sb.append(c);
					posSn = true;
				}
				iMa++;
			}
		}
		if (iSn == sn.length()) {
			for (int i = iMa; i < ma.length(); i++) {
				char c = ma.charAt(i);
				if (c != ' ')
					sb.append(c);
			}
		}
		if (iMa == ma.length()) {
			for (int i = iSn; i < sn.length(); i++) {
				char c = sn.charAt(i);
				if ((c != ' ') && (c != '-'))
					sb.append(c);
			}
		}
		String s1 = sb.toString();
		String s2 = "";
		for (int i = s1.length()-1; i >= 0; i--) {
			s2 += s1.charAt(i);
		}
		s2 = s2.toLowerCase();
		if ((s2.length() % 3) == 1)
			s2 += "xz";
		if ((s2.length() % 3) == 2)
			s2 += "y";
		int blockSize = (s2.length()/3);
		String b1 = s2.substring(0, blockSize);
		String b2 = s2.substring(blockSize, 2*blockSize);
		String b3 = s2.substring(2*blockSize, 3*blockSize);
		sb = new StringBuilder();
		for (int i = 0; i < blockSize; i++) {
			sb.append(b1.charAt(i));
			sb.append(b2.charAt(i));
			sb.append(b3.charAt(i));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Retrieve the local MAC address of the running hosting system.
	 *
	 * @return MAC address in the form 00-00-00-00-00-00
	 * @throws Exception
	 *             in case of detection problems..
	 */
	public final static String getMacAddress() throws Exception {
		if (macAddress != null)
			return macAddress;

		InetAddress ip = InetAddress.getLocalHost();
		NetworkInterface network = NetworkInterface.getByInetAddress(ip);
		byte[] mac = network.getHardwareAddress();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
		}
		macAddress = sb.toString();
		return macAddress;
	}

	/**
	 * Retrieve the unique serial number of the running hosting system. The method
	 * are customized for Windows, Linux and MacOSX systems.
	 *
	 * @return serial number
	 * @throws Exception
	 *             in case of detection problems..
	 */
	public final static String getSerialNumber() throws Exception {
		if (serialNumber != null)
			return serialNumber;

		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				serialNumber = getSerialNumber4win();
			} else if (SystemUtils.IS_OS_LINUX) {
				serialNumber = getSerialNumber4nix();
			} else if (SystemUtils.IS_OS_MAC_OSX) {
				serialNumber = getSerialNumber4mac();
			} else {
				throw new Exception("Unknown OS");
			}
			if (serialNumber == null)
				throw new Exception("Nothing retrieved");
		} catch (Exception e) {
			throw new Exception("Unable to retrieve machine serial number", e);
		}

		return serialNumber;
	}

	/**
	 * Retrieve the serial number via WMIC calls.
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private final static String getSerialNumber4win() throws Exception {
		String sn = null;
		OutputStream os = null;
		InputStream is = null;
		Scanner sc = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(new String[] { "wmic", "bios", "get", "serialnumber" });
			os = process.getOutputStream();
			is = process.getInputStream();
			sc = new Scanner(is);
			while (sc.hasNext()) {
				String next = sc.next();
				if ("SerialNumber".equals(next)) {
					sn = sc.next().trim();
					break;
				}
			}
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				sc.close();
			} catch (Exception e) {
			}
		}
		return sn;
	}

	/**
	 * Retrieve the serial number via Linux commands (several methods are tried in
	 * order until one returns a value).
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private final static String getSerialNumber4nix() throws Exception {
		String sn = null;
		try {
			sn = readDmidecodeSn();
		} catch (Exception e) {
		}

		if (sn == null) {
			try {
				sn = readDmidecodeUid();
			} catch (Exception e) {
			}
		}

		if (sn == null) {
			try {
				sn = readLshal();
			} catch (Exception e) {
			}
		}
		if (sn == null) {
			try {
				sn = readLscpu();
			} catch (Exception e) {
			}
		}
		if (sn == null) {
			try {
				sn = readIfconfig();
			} catch (Exception e) {
			}
		}
		if (sn == null) {
			try {
				sn = readUname();
			} catch (Exception e) {
			}
		}
		return sn;
	}

	/**
	 * Retrieve the serial number via dmidecode linux command <code>dmidecode -t
	 * system</code> (Serial Number entry).
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private static String readDmidecodeSn() throws Exception {
		String sn = null;
		String line = null;
		String marker = "Serial Number:";
		BufferedReader br = null;
		try {
			br = read4nix("dmidecode -t system");
			while ((line = br.readLine()) != null) {
				if (line.indexOf(marker) != -1) {
					sn = line.split(marker)[1].trim();
					break;
				}
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		return sn;
	}

	/**
	 * Retrieve the serial number via dmidecode linux command <code>dmidecode -t
	 * system</code> (UUID entry).
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private static String readDmidecodeUid() throws Exception {
		String sn = null;
		String line = null;
		String marker = "UUID:";
		BufferedReader br = null;
		try {
			br = read4nix("dmidecode -t system");
			while ((line = br.readLine()) != null) {
				if (line.indexOf(marker) != -1) {
					sn = line.split(marker)[1].trim();
					break;
				}
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		return sn;
	}

	/**
	 * Retrieve the serial number via lshal linux command.
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private static String readLshal() throws Exception {
		String sn = null;
		String line = null;
		String marker = "system.hardware.serial =";
		BufferedReader br = null;
		try {
			br = read4nix("lshal");
			while ((line = br.readLine()) != null) {
				if (line.indexOf(marker) != -1) {
					sn = line.split(marker)[1].replaceAll("\\(string\\)|(\\')", "").trim();
					break;
				}
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		return sn;
	}

	/**
	 * Retrieve the serial number via ifconfig linux command. The first 3 lines of
	 * output are used.
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private static String readIfconfig() throws Exception {
		StringBuilder sn = new StringBuilder("");
		String line = null;
		BufferedReader br = null;

		int rowCount = 0;
		try {
			br = read4nix("ifconfig");
			while ((line = br.readLine()) != null) {
				rowCount++;
				try {
					sn.append(line.trim());
				} catch (Exception e) {
				}
				if (rowCount == 3) {
					break;
				}
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		if (sn.length() == 0) {
			return null;
		}
		return sn.toString().replace('.', 'Z').replace(',', 'Z').replace('-', 'Z').replace(" ", "").replace(":", "")
				.replace("/", "");
	}

	/**
	 * Retrieve the serial number via lscpu linux command (get CPU info). When using
	 * virtual machine these values are most unreliables.
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private static String readLscpu() throws Exception {
		StringBuilder sn = new StringBuilder("");
		String line = null;
		BufferedReader br = null;

		try {
			br = read4nix("lscpu");
			while ((line = br.readLine()) != null) {
				try {
					sn.append(line.split(":")[1].trim());
				} catch (Exception e) {
				}
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		if (sn.length() == 0) {
			return null;
		}
		return sn.toString().replace('.', 'Z').replace(',', 'Z').replace('-', 'Z').replace(' ', 'Z');
	}

	/**
	 * Retrieve the serial number via uname linux command (get system name).
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private static String readUname() throws Exception {
		StringBuilder sn = new StringBuilder("");
		String line = null;
		BufferedReader br = null;

		try {
			br = read4nix("uname -n");
			while ((line = br.readLine()) != null) {
				try {
					sn.append(line.trim());
				} catch (Exception e) {
				}
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		if (sn.length() == 0) {
			return null;
		}
		return sn.toString().replace('.', 'Z').replace(',', 'Z').replace('-', 'Z').replace(' ', 'Z');
	}

	/**
	 * Perform the OS command and return a reader over its output.
	 *
	 * @param command the command line, arguments separated by spaces
	 * @return reader over the command's standard output
	 * @throws Exception
	 */
	private static BufferedReader read4nix(String command) throws Exception {
		OutputStream os = null;
		InputStream is = null;
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		process = runtime.exec(command.split(" "));
		os = process.getOutputStream();
		is = process.getInputStream();
		try {
			os.close();
		} catch (Exception e) {
		}

		return new BufferedReader(new InputStreamReader(is));
	}

	/**
	 * Retrieve the serial number via system_profiler MAC OS X calls.
	 *
	 * @return serial number
	 * @throws Exception
	 */
	private final static String getSerialNumber4mac() throws Exception {
		String sn = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(new String[] { "/usr/sbin/system_profiler", "SPHardwareDataType" });
			os = process.getOutputStream();
			is = process.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String marker = "Serial Number";
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.contains(marker)) {
					sn = line.split(":")[1].trim();
					break;
				}
			}
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return sn;
	}

}
