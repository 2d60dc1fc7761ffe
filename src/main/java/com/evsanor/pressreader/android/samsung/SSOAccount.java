/*
 * Keeps the single sign-on account state, holding credentials and profile fields in memory and a
 * copy in the private "sso" preferences. A class-load initializer decides once whether sign-on is
 * on, from a boolean resource and whether the com.osp.app.signin package is installed. When
 * sign-on is off, it wipes the stored account. saveData persists the shared sInstance, and
 * getLastAccount rebuilds an account from that copy, dropping the stored token once it is 28 days
 * old. The authorization code stays only in memory and reads as empty five minutes after it was
 * set.
 */
package com.evsanor.pressreader.android.samsung;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.XmlHelper;

import java.util.Date;

public class SSOAccount {
	
	public static String CLIENT_SECRET = "";
	public static String CLIENT_ID = "";
	public static String OSP_VERSION = "";
	
	/**
	 * This is the account that saveData writes out; when it is null, saveData only clears the
	 * stored data.
	 */
	public static SSOAccount sInstance = null;
	
	/**
	 * Set once by the static initializer. It is true only when the resource flag parses as true
	 * and the sign-in package is installed.
	 */
	private static final Boolean ENABLED;
	
	public String email = "";
	private String authorizationCode = "";
	private Date authorizationCodeDate;
	
	private String accessToken = "";
	
	public String userId = "";
	public String countryCode = "";
	public String profileXml = "";
	public String familyName = "";
	public String givenName = "";
	public String postalCode = "";
	
	private static long AUTORIZATION_CODE_VALID_MILLISECONDS = 300 * 1000; // 5 minutes
	private static long ACCESS_TOKEN_VALID_MILLISECONDS = 86400L * 28 * 1000; // 28 days
	
	private static final String SETTINGS_USERID 				= "userid";
	private static final String SETTINGS_EMAIL 					= "sso_email";
	private static final String SETTINGS_AUTHORIZATION_CODE 	= "authorization_code";
	private static final String SETTINGS_AUTHORIZATION_DATE 	= "sso_authorization_date";
	private static final String SETTINGS_PROFILEXML 			= "profile_xml";
	
	/**
	 * A stored time of 0 is the default when nothing was saved, and it maps to null.
	 */
	public static Date getAuthorizationDate() {
		long authorizationTime =  GApp.sInstance.getSharedPreferences("sso", Context.MODE_PRIVATE).getLong(SETTINGS_AUTHORIZATION_DATE, 0);
		return authorizationTime == 0 ? null : new Date(authorizationTime);
	}
	
	/**
	 * Returns null unless both an authorization time and a non-blank email are stored. Profile
	 * parsing errors are ignored, so an account still comes back with its email and other stored
	 * fields.
	 */
	public static SSOAccount getLastAccount() {
		SharedPreferences pref = GApp.sInstance.getSharedPreferences("sso", Context.MODE_PRIVATE);
		Date authorizationDate = getAuthorizationDate();
		if (authorizationDate != null) {
			String email = pref.getString(SETTINGS_EMAIL, "");
			if (email != null && email.trim().length() != 0) {
				SSOAccount result = new SSOAccount();
				result.email = email;
				result.profileXml = pref.getString(SETTINGS_PROFILEXML, "");
				if (result.profileXml.length() != 0) {
					try {
						SSORequest.parseUserInfo(result, result.profileXml);
					} catch (Throwable e) { }
				}
				// The token counts only when the saved time lies in the past and within 28 days.
				// Saved 30 days ago, the age is 2,592,000,000 ms, above the 2,419,200,000 ms
				// limit, so the token is dropped and accessToken stays empty. A saved time in the
				// future also fails.
				if (System.currentTimeMillis() > authorizationDate.getTime() && 
					System.currentTimeMillis() - authorizationDate.getTime()  < ACCESS_TOKEN_VALID_MILLISECONDS) {
					result.accessToken = pref.getString(SETTINGS_AUTHORIZATION_CODE, "");
				}
				else {
					// Removing the stale token means later calls also return an account without a
					// token, while the email and profile stay stored.
					pref.edit().remove(SETTINGS_AUTHORIZATION_CODE).commit();
				}
				result.userId = pref.getString(SETTINGS_USERID, "");
				return result;
			}
		}
		return null;
	}
	
	
	/**
	 * This value lives in a separate "sso_tc" file, so the clear of "sso" in saveData leaves it in
	 * place.
	 */
	public static String getLastCreate3rd() {
		SharedPreferences prefs = GApp.sInstance.getSharedPreferences("sso_tc", Context.MODE_PRIVATE);
		return prefs.getString("create3rd", "");
	}
	
	public static void setLastCreate3rd(String create3rd) {
		SharedPreferences prefs = GApp.sInstance.getSharedPreferences("sso_tc", Context.MODE_PRIVATE);
		prefs.edit().putString("create3rd", create3rd).commit();
	}
	
	public static void saveData(boolean isConnect) {
		SharedPreferences pref = GApp.sInstance.getSharedPreferences("sso", Context.MODE_PRIVATE);
		// The whole "sso" file is cleared first, so a disconnect or a null sInstance leaves no
		// account behind and getLastAccount then returns null.
		pref.edit().clear().commit();
		if (isConnect && sInstance != null)
			pref.edit()
				.putLong(SETTINGS_AUTHORIZATION_DATE, System.currentTimeMillis())
				.putString(SETTINGS_EMAIL, sInstance.email)
				.putString(SETTINGS_PROFILEXML, sInstance.profileXml)
				.putString(SETTINGS_AUTHORIZATION_CODE, sInstance.accessToken)
				.putString(SETTINGS_USERID, sInstance.userId)
				.commit();
	}
	
	static {
		// Runs on first use of the class and reads GApp.sInstance, so the application object must
		// exist before then.
		boolean enabled = false;
		if (Boolean.parseBoolean(GApp.sInstance.getString(R.string.samsung_sso_enabled))) {
			PackageManager packageManager = GApp.sInstance.getPackageManager();
			try {
			    packageManager.getPackageInfo("com.osp.app.signin", 0);
			    enabled = true;
			}
			catch (PackageManager.NameNotFoundException exception) {}
		}
		
		if (enabled) {
			CLIENT_SECRET 	= GApp.sInstance.getString(R.string.samsung_sso_client_secret);
			CLIENT_ID = GApp.sInstance.getString(R.string.samsung_sso_client_id);
			OSP_VERSION = GApp.sInstance.getString(R.string.samsung_sso_osp_version);
		}
		else {
			CLIENT_SECRET = "";
			CLIENT_ID = "";
			OSP_VERSION = "";
		}
		
		ENABLED = enabled;
		
		// With sign-on off, any account saved while it was on is erased.
		if (!ENABLED) 
			SSOAccount.saveData(false);
	}
	
	public static boolean isEnabled() {
		return ENABLED;
	}
	
	/**
	 * A null code becomes "". Only a non-empty code gets a timestamp, which starts its five-minute
	 * life.
	 */
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
		if (this.authorizationCode == null)
			this.authorizationCode = "";

		this.authorizationCodeDate = null;
		if (this.authorizationCode != null && this.authorizationCode.length() > 0)
			this.authorizationCodeDate = new Date();
	}
	
	public String getAuthorizationCode() {
		// Math.abs also rejects a code whose timestamp lies ahead of the clock. A code set 299
		// seconds ago is returned; one set 300 seconds ago reads as "".
		return authorizationCodeDate != null && Math.abs(authorizationCodeDate.getTime() - System.currentTimeMillis()) < AUTORIZATION_CODE_VALID_MILLISECONDS ?
				this.authorizationCode : "";
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	/**
	 * Values are XML-encoded, and the token entry is empty when no token was loaded.
	 */
	public Bundle createBundle() {
		Bundle att = new Bundle();
		att.putString("link-to-samsung-account", "1");
		att.putString("samsung-email", XmlHelper.XmlEncode(this.email));
		att.putString("samsung-access-token", XmlHelper.XmlEncode(this.getAccessToken()));
		
		return att;
	}

	/**
	 * True only when the token, email, profile XML and user id are all non-null and non-empty.
	 */
	public boolean containsFullInfo() {
		return accessToken != null && accessToken.length() > 0 &&
			   email != null && email.length() > 0 &&
			   profileXml != null && profileXml.length() > 0 &&
			   userId != null && userId.length() > 0;
	}

}
