/*
 * Builds one process-wide record of device and app identity when the class loads, using the
 * application context GApp.sInstance. The record holds a device id, build manufacturer and model,
 * app version, network operator name, service name, edition flag and affiliation. The device id
 * comes from resetDeviceId, which walks a fixed sequence of sources and stores the one it reached
 * in mDeviceIdAlgorithm; initDeviceId clears that state so the walk can restart. The user name,
 * client number and MD5-based password are derived from the current id on each call, and the
 * static getters return null, 0 or false when no instance exists.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class GeneralInfo {
	/**
	 * Device id source codes in the order resetDeviceId tries them. The numeric order matters,
	 * because each step runs only while the stored code is below its own.
	 */
	public static final int DEVICE_ID_NONE     = 0;
	public static final int DEVICE_ID_IMEI     = 1;
	public static final int DEVICE_ID_SERIALNO = 2;
	public static final int DEVICE_ID_ANDROID  = 3;
	public static final int DEVICE_ID_MACADDR  = 4;
	public static final int DEVICE_ID_UDDI     = 5;

	private static final String USER_NAME_PREFIX = "android_";
	private static final String SECRET_WORD = "SECRET_WORD_PLACEHOLDER";

	private String mDeviceId;
	private int mDeviceIdAlgorithm;
	private String mSystemManufacturer;
	private String mSystemModel;
	private String mAppVersion;
	private String mNetworkId;
	private String mServiceName;
	private boolean mSmartEdition;
	private String mAffiliation;

	/**
	 * Assigned by the static initializer and read by every static accessor.
	 */
	private static GeneralInfo instance = null;

	static {
		final Context context = GApp.sInstance;

		instance = new GeneralInfo();

		instance.mDeviceId = null;
		instance.mDeviceIdAlgorithm = DEVICE_ID_NONE;
		// Runs only after instance is assigned, since resetDeviceId writes into it.
		resetDeviceId(context);

		instance.mSystemManufacturer = android.os.Build.MANUFACTURER;
		instance.mSystemModel        = android.os.Build.MODEL;
		instance.mAppVersion         = context.getString(R.string.app_version);
		instance.mNetworkId          = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		instance.mServiceName        = context.getString(R.string.service_name);
		instance.mSmartEdition       = Boolean.parseBoolean(context.getString(R.string.smart_edition));
		// This is the default affiliation, replaced below when the package flags mark the install
		// as an updated system app or a preinstalled one.
		instance.mAffiliation        = context.getString(R.string.affiliation_postloaded);

		try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            // For an updated system app, the affiliation is the first line of
            // assets/affiliation_system.txt inside the first APK in /system/app whose name matches
            // the filter. This happens only when the manufacturer property matches. A missing
            // file, entry or line leaves the default in place.
            if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
            {
                // Updated system app on ASUS devices: read affiliation from the original APK in the system partition
                String asusManufacturer = getSystemProperty("ro.product.manufacturer");

                // getSystemProperty falls back to an empty string when the property cannot be
                // read.
                if (asusManufacturer.equalsIgnoreCase("asus"))
                {

                    ZipFile zipfile = null;
                    ZipEntry zipEntry = null;
                    BufferedReader br = null;
                    String affiliation = null;
                    try
                    {
                        File sysAppDir = new File("/system/app");
                        String apkName[] = sysAppDir.list(new FilenameFilter() {
                            public boolean accept(File dir, String fname) {
                                return fname.startsWith("PressReader") && fname.endsWith(".apk");
                            }
                        });
                        if (apkName != null && apkName.length >= 1)    // have found at least 1 file
                            zipfile = new ZipFile("/system/app/" + apkName[0]);

                        if (zipfile != null)
                            zipEntry = zipfile.getEntry("assets/affiliation_system.txt");
                        if (zipEntry != null)
                            br = new BufferedReader(new InputStreamReader(zipfile.getInputStream(zipEntry)));
                        if (br != null)
                            affiliation = br.readLine();

                        if (affiliation != null)
                            instance.mAffiliation = affiliation;
                    }
                    catch (Exception e)
                    {                        
                        Log.w(GeneralInfo.class.getName(), "Error accessing asus saved affiliation", e);
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Reader and archive are closed separately, each ignoring its own close
                        // error.
                        if (br != null)
                            try { br.close(); } catch (IOException e) {}
                        if (zipfile != null)
                            try { zipfile.close(); } catch (IOException e) {}
                    }
                }
            }
            else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
            {
                // Preloaded
                instance.mAffiliation = context.getString(R.string.affiliation_preloaded);
            }
            
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
	}

	private GeneralInfo() {
	}

	public static String getDeviceId() {
		return instance == null ? null : instance.mDeviceId;
	}

	/**
	 * Example: the device id "abc" gives the user name "android_abc".
	 */
	public static String getDeviceUserName() {
		return USER_NAME_PREFIX + getDeviceId();
	}

	public static String getSystemManufacturer() {
		return instance == null ? null : instance.mSystemManufacturer;
	}

	public static String getSystemModel() {
		return instance == null ? null : instance.mSystemModel;
	}

	/**
	 * Derived from the current id's hashCode, so it changes whenever resetDeviceId picks a new id.
	 */
	public static int getClientNumber() {
		return instance == null ? 0 : instance.mDeviceId.hashCode();
	}

	public static String getNetworkOperatorName() {
		return instance == null ? null : instance.mNetworkId;
	}

	/**
	 * Hashes SECRET_WORD followed by the device user name with MD5 and returns lowercase hex
	 * digits. It returns null when there is no instance or MD5 is unavailable. The string is
	 * turned into bytes with the platform default charset.
	 */
	public static String createDevicePassword() {
		String result = null;
		if (instance == null) {
			return result;
		}
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update((SECRET_WORD + getDeviceUserName()).getBytes());
			final byte[] digest = md.digest();
			result = new BigInteger(1, digest).toString(16);
			// BigInteger drops leading zeros, so the hex is left-padded to two digits per digest
			// byte. Example: a 16-byte digest whose first byte is 0x0a prints as 31 digits and
			// gets one '0' prepended to reach 32.
			final int imptNumZeros = digest.length * 2;
			if (result.length() != imptNumZeros) {
				final StringBuilder sb = new StringBuilder(imptNumZeros);
				for (int i = imptNumZeros - result.length(); i > 0; i--) {
					sb.append('0');
				}
				sb.append(result);
				result = sb.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(GeneralInfo.class.getName(), "MD5 algorythm is not supported", e);
		}
		return result;
	}

	public static String getAppVersion() {
		return instance == null ? null : instance.mAppVersion;
	}

	public static String getServiceName() {
		return instance == null ? null : instance.mServiceName;
	}

	public static String getAffiliation() {
		return instance == null ? null : instance.mAffiliation;
	}

	public static boolean isSmartEdition() {
		return instance != null && instance.mSmartEdition;
	}

	/**
	 * Picks the next usable device id and returns its source code. Each step runs only if the
	 * stored code is below that step's, so the initializer's call tries IMEI, serial number,
	 * ANDROID_ID and Wi-Fi MAC in turn. It stops at the first that passes isValidDeviceId, falling
	 * back to a random UUID. A later call resumes after the source last used: for example, with
	 * code 2 it tries ANDROID_ID next.
	 */
	public static int resetDeviceId(Context context) {
		if (instance == null) {
			return instance.mDeviceIdAlgorithm;
		}
		if (instance.mDeviceIdAlgorithm < DEVICE_ID_IMEI) {
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			instance.mDeviceId = tm.getDeviceId();
			instance.mDeviceIdAlgorithm = DEVICE_ID_IMEI;
			if (isValidDeviceId()) {
				return instance.mDeviceIdAlgorithm;
			}
		}
		if (instance.mDeviceIdAlgorithm < DEVICE_ID_SERIALNO) {
			instance.mDeviceId = getSystemProperty("ro.serialno");
			instance.mDeviceIdAlgorithm = DEVICE_ID_SERIALNO;
			if (isValidDeviceId()) {
				return instance.mDeviceIdAlgorithm;
			}
		}
		
		if (instance.mDeviceIdAlgorithm < DEVICE_ID_ANDROID) {
			instance.mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			instance.mDeviceIdAlgorithm = DEVICE_ID_ANDROID;
			if (isValidDeviceId()) {
				return instance.mDeviceIdAlgorithm;
			}
		}
		
		if (instance.mDeviceIdAlgorithm < DEVICE_ID_MACADDR) {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			instance.mDeviceId = wifiInf.getMacAddress();
			instance.mDeviceIdAlgorithm = DEVICE_ID_MACADDR;
			if (isValidDeviceId()) {
				return instance.mDeviceIdAlgorithm;
			}
		}
		
		// The comparison uses <=, so this last step also runs when the UUID source is already in
		// use and gives a fresh random id on every such call.
		if (instance.mDeviceIdAlgorithm <= DEVICE_ID_UDDI) {
			instance.mDeviceId = UUID.randomUUID().toString();
			instance.mDeviceIdAlgorithm = DEVICE_ID_UDDI;
		}

		return instance.mDeviceIdAlgorithm;
	}
	
	/**
	 * Clears the id and source code so the next resetDeviceId starts again from IMEI. It does not
	 * choose a new id itself.
	 */
	public static void initDeviceId() {
		if (instance != null) {
			instance.mDeviceId = null;
			instance.mDeviceIdAlgorithm = DEVICE_ID_NONE;
		}
		
	}
	
	/**
	 * Rejects null and ids made only of zeros and whitespace. Example: "000000000000000" becomes
	 * all spaces, trims to empty and is rejected, while "0a0" trims to "a" and passes.
	 */
	private static boolean isValidDeviceId() {
		boolean result = false;
		if (instance.mDeviceId != null) {
			final String check = instance.mDeviceId.replace('0', ' ').trim();
			if (check.length() > 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Reads an Android system property by reflection on android.os.SystemProperties.get(String),
	 * which the public SDK does not expose, and returns an empty string on any failure.
	 * Method.invoke ignores the receiver for a static method, so passing the Class object works.
	 */
	private static String getSystemProperty(String propertyName){
        String propertyValue="";
        
        try{
        	final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
        	final Class<?>[] paramTypes = new Class[1];
        	paramTypes[0] = String.class;
        	final Method get = SystemProperties.getMethod("get", paramTypes);
        	final Object[] params = new Object[1];
        	params[0] = new String(propertyName);
        	propertyValue = (String)get.invoke(SystemProperties, params); 
        }catch(Exception e){            
        }

        return propertyValue;
    }
}
