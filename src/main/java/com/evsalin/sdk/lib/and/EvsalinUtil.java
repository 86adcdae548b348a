package com.evsalin.sdk.lib.and;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers of the ad SDK: logging, device, network and application details.
 */
public class EvsalinUtil {

	private static final String LOGTAG = "Evsalin";

	// newest known location, kept between refreshes
	private static Location mLocation = null;
	/**
	 * Starts as "". bSetPartnerID takes any value, null included, and always returns true.
	 */
	private static String sPartnerID = "";

	public static void logMessage(String tag, int level, String msg) {
		if (tag == null) {
			// A null tag falls back to LOGTAG. The level should be one of the android.util.Log
			// constants.
			tag = LOGTAG;
		}
		Log.println(level, tag, msg);
	}

	/**
	 * "offline" without an active connected network, else "wifi" or "mobile".
	 */
	public static String getNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "offline";
		}
		// Every connected type other than Wi-Fi, ethernet for instance, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * True when the app's manifest requests the permission. Normal permissions such as INTERNET
	 * are granted at install, so the declaration is what counts.
	 */
	public static boolean checkPermissionGranted(String permission, Context context) {
		try {
			// Without GET_PERMISSIONS the requestedPermissions field is left null.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String sPerm : info.requestedPermissions) {
					if (sPerm.equals(permission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * True when the manifest declares the SDK's browser activity.
	 */
	public static boolean checkForBrowserDeclaration(Context context) {
		try {
			// getActivityInfo throws NameNotFoundException when the manifest does not declare the
			// activity; the returned info itself is unused.
			context.getPackageManager().getActivityInfo(new ComponentName(context, EvsalinActivity.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Keeps the newest last known location of all providers. When no provider has one, or on any
	 * failure (e.g. no location permission), the earlier location stays.
	 */
	public static void refreshCoordinates(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location newest = null;
			// false lists disabled providers too, so a last fix from a disabled provider can still
			// be the newest.
			for (String sProvider : lm.getProviders(false)) {
				Location loc = lm.getLastKnownLocation(sProvider);
				// Fix times are compared strictly, so among fixes with equal times the first one
				// found stays.
				if (loc != null && (newest == null || loc.getTime() > newest.getTime())) {
					newest = loc;
				}
			}
			if (newest != null) {
				mLocation = newest;
			}
		} catch (Exception e) {
			logMessage(null, Log.DEBUG, "Could not refresh location: " + e);
		}
	}

	public static Location getLocation() {
		return mLocation;
	}

	public static String getApplicationName(Context context) {
		try {
			return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		} catch (Exception e) {
			// Failures give "" rather than null, like the other getters here.
			return "";
		}
	}

	public static String getApplicationVersion(Context context) {
		try {
			String sVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return sVersion == null ? "" : sVersion;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getApplicationPackage(Context context) {
		return context.getPackageName();
	}

	public static String getAndroidID(Context context) {
		try {
			String sID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return sID == null ? "" : sID;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		try {
			// Taken from the application context, so the WifiManager holds no activity.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String sMac = wm.getConnectionInfo().getMacAddress();
			return sMac == null ? "" : sMac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getUA() {
		String sUA = System.getProperty("http.agent");
		return sUA == null ? "" : sUA;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int iRead;
		try {
			while ((iRead = is.read(buf)) != -1) {
				out.write(buf, 0, iRead);
			}
		} finally {
			// The stream is closed even when a read fails.
			is.close();
		}
		// Decoded only once all bytes are in, so a multi-byte character split across two reads
		// stays intact.
		return new String(out.toByteArray(), "UTF-8");
	}

	public static boolean bSetPartnerID(String sID) {
		sPartnerID = sID;
		return true;
	}

	public static String sGetPartnerID() {
		return sPartnerID;
	}
}
