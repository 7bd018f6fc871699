package it.smi;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.sqlite.util.LicenseManager;

public class Main {
	
	private static LicenseManager licenseManager;
	
	private static final String ALL_CMBBOX_VAL = "All";
	private static final String SERIAL="78FCBBW";
	private static final String PRODUCT="J";
	private static final String VERSION="V900";
	private static final String PIVA="IT00000000000";
	private static final String BASE_ADDRESS="https://licensing.example/licrepo";


    public static void main( String[] args) {
		if (Arrays.asList(args).contains("getSerial")) {
			String seriale = null;
			try {
				seriale = HardwareUtil.getSerial();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			System.out.println(seriale);
		} else {
			if(args.length==5){
				if (args[0]==null || args[1]==null || args[2]==null || args[3]==null || args[4]==null) {
					System.out.println("Inserire parametri corretti");
					try {
						licenseManager = new LicenseManager();
						System.out.println(licenseManager.buildSupplyUrl(BASE_ADDRESS,PRODUCT, VERSION, SERIAL,"PRO90DAT", PIVA));
					} catch (SQLException ex) {
						ex.printStackTrace();
					}  
				} else {
					licenseManager = new LicenseManager();
			    	String product = args[0];
			    	String version = args[1];
			    	String serial = args[2];
					Set<String> envToCheck = new HashSet<>();
					envToCheck.add(args[3]);
			    	String vat = args[4];
					try{
						for(String environment : envToCheck){
							System.out.print(licenseManager.buildSupplyUrl(BASE_ADDRESS,product, version, serial,environment, vat));
						}
					}catch (SQLException ex) {
						ex.printStackTrace();
					}
				}
			} else {				
				System.out.println("Inserire parametri corretti");
				try {
					licenseManager = new LicenseManager();
					System.out.println(licenseManager.buildSupplyUrl(BASE_ADDRESS,PRODUCT, VERSION, SERIAL,"PRO90DAT", PIVA));
				} catch (SQLException ex) {
					ex.printStackTrace();
				} 
			}
		}
    }
}
