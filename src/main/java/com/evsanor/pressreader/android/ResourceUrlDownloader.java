/*
 * Keeps resource bundles current by asking the server for resource descriptions, downloading each
 * needed ZIP on a background thread and unpacking it into that resource's folder. Shared
 * preferences record three things: the version stored per service, the time of the last completed
 * check, and the app build and language the check was made under. A change of build or language
 * clears the check time, so the next call fetches again. The static sIsDownloading flag makes
 * calls return early while a download thread runs. The listener is told when the work ends or when
 * nothing was needed.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.FileUtil;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ResourceUrlDownloader {
    /**
     * One hour in milliseconds between routine checks.
     */
    private final static long CHECK_PERIOD = 3600000;
    private static final String LAST_TIME_CHECKED = "LAST_TIME_CHECKED";
    private static final String LAST_TIME_CHECKED_VERSION = "LAST_TIME_CHECKED_VERSION";

    /**
     * Static so that every instance sees the same running download.
     */
    private static volatile Boolean sIsDownloading = false;
    public final static String SETTINGS_RESOURCES_URL_DOWNLOADER = "resource_url_downloader_settings";

    public ResourceUrlDownloaderListener listener;

    /**
     * Checking here means a new instance already sees a reset timer after an app upgrade.
     */
    public ResourceUrlDownloader() {
        resetTimeOnVersionChanged();
    }

    private void resetTimeOnVersionChanged() {
        String fullVersion = getFullVersion();
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        // The stored key includes build and language, so switching the device language also forces
        // a check. Setting the time to 0 makes the one-hour test pass on the next needDownload.
        if (!preferences.getString(LAST_TIME_CHECKED_VERSION, "").equals(fullVersion)) {
            setLastTimeChecked(0);
            preferences.edit().putString(LAST_TIME_CHECKED_VERSION, fullVersion).commit();
        }
    }

    /**
     * Clearing drops every recorded version and the stored build key, so every resource counts as
     * not downloaded until it is fetched again.
     */
    public static void resetAll() {
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
        setLastTimeChecked(0);
    }

    /**
     * Dialogs are always required, both on disk and with a recorded version. Unless onlyImportant
     * is set, online-view HTML and fonts are also required when smart flow or web text view is on,
     * and PDF fonts are required when PDF is supported.
     */
    public boolean isDownloadedAll(boolean onlyImportant) {
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        return ResourceUrl.DIALOGS.isDownloaded() && preferences.contains(ResourceUrl.SERVICE_DIALOGS) &&
                (onlyImportant ||
                        ((!GApp.sInstance.getAppConfiguration().isSmartFlowEnabled() && !GApp.sInstance.getAppConfiguration().isWebTextView()) || (ResourceUrl.ARTICLE_FONTS.isDownloaded() && preferences.contains(ResourceUrl.SERVICE_ONLINE_VIEW_FONTS) &&
                                ResourceUrl.ARTICLE_HTML.isDownloaded() && preferences.contains(ResourceUrl.SERVICE_ONLINE_VIEW_FILES))) &&
                                (!GApp.sInstance.isPDFSupported() || ResourceUrl.PDF_FONTS.isDownloaded() && preferences.contains(ResourceUrl.SERVICE_MAP_FILES))
                );
    }

    private static String getFullVersion() {
        try {
            PackageInfo packageInfo = GApp.sInstance.getPackageManager().getPackageInfo(
                    GApp.sInstance.getPackageName(), 0);
            // Joins version name, version code and ISO3 language, so a change in any of them
            // counts as a new build.
            return packageInfo.versionName + " VersionCode:" + packageInfo.versionCode + "_" + Locale.getDefault().getISO3Language();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // When the package info cannot be read, the app_version string resource is used instead,
        // and that value does not include the language.
        return GApp.sInstance.getString(R.string.app_version);
    }

    private boolean needDownload(boolean onlyImportant) {
        // Returns false while a download thread runs or when there is no active Service.
        if ((sIsDownloading) || Service.getActive() == null) {
            return false;
        }

        resetTimeOnVersionChanged();

        // Math.abs also triggers a check if the clock moved back by more than an hour. The network
        // must be available in every case.
        return (!isDownloadedAll(onlyImportant) || (Math.abs(System.currentTimeMillis() - getLastTimeChecked()) > CHECK_PERIOD)) &&
                NetworkConnectionChecker.isNetworkAvailable();
    }

    public static String getDownloadedVersion(ResourceUrl res) {
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        return preferences.getString(res.service, "");
    }

    /**
     * When there is nothing to do, the listener hears at once. That does not happen while another
     * thread runs, because that thread's finally notifies the listener of the instance that
     * started it.
     */
    public void download(final boolean onlyImportant) {
        if (!needDownload(onlyImportant)) {
            try {
                if (listener != null && !sIsDownloading) {
                    listener.onResourceDownloaded();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return;
        }

        // Set before the thread starts, so a call arriving in the meantime returns early.
        sIsDownloading = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Hashtable<String, ResourceUrl> urls = PRRequests.getResourceUrl();
                    SharedPreferences preferences = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);


                    for (ResourceUrl resource : urls.values()) {
                        // Skips online-view resources when neither smart flow nor web text view is
                        // on, and PDF fonts when PDF is unsupported. All of these are skipped when
                        // onlyImportant is set, matching what isDownloadedAll requires.
                        if ((resource.service.equals(ResourceUrl.SERVICE_ONLINE_VIEW_FILES) || resource.service.equals(ResourceUrl.SERVICE_ONLINE_VIEW_FONTS)) && ((!GApp.sInstance.getAppConfiguration().isSmartFlowEnabled() &&
                                !GApp.sInstance.getAppConfiguration().isWebTextView()) || onlyImportant)
                             || ResourceUrl.PDF_FONTS.service.equalsIgnoreCase(resource.service) && (!GApp.sInstance.isPDFSupported() || onlyImportant)) {
                            continue;
                        }

                        String downloadedVersion = preferences.getString(resource.service, "");
                        // Stored versions carry the language, so a language change refetches
                        // language-dependent bundles: language eng and version 7 give "eng_7". PDF
                        // fonts get "_7" and ignore the language.
                        String version = Locale.getDefault().getISO3Language() + "_" + resource.version;
                        if (resource.service.equalsIgnoreCase(ResourceUrl.PDF_FONTS.service)) {
                            version = "_" + resource.version;
                        }
                        // A bundle is fetched again if its recorded version differs or its files
                        // are missing.
                        if (version.equals(downloadedVersion) && resource.isDownloaded()) {
                            continue;
                        }

                        // URLs are tried in order and the first HTTP 200 answer wins. If none
                        // answers 200, no version is recorded and the resource stays due.
                        for (String url : resource.url) {
                            HttpGet httpRequest = new HttpGet(url);
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpResponse response = httpclient.execute(httpRequest);

                            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

                                // The ZIP is buffered in the cache directory because unzip works
                                // from a file. The finally deletes it and closes the client even
                                // if unzip fails.
                                File tempFile = File.createTempFile(resource.service, "zip", DataStorageHelper.getCacheDir());
                                try {
                                    FileOutputStream out = new FileOutputStream(tempFile);
                                    try {
                                        response.getEntity().writeTo(out);
                                    } finally {
                                        out.close();
                                    }
                                    // If writing or unzipping throws, the version is not updated
                                    // and the outer catch ends the whole loop, leaving later
                                    // resources for the next check.
                                    FileUtil.unzip(tempFile, resource.getDirectory(), false);
                                } finally {
                                    tempFile.delete();
                                    httpclient.getConnectionManager().shutdown();
                                }
                                preferences.edit().putString(resource.service, version).commit();

                                break;
                            }
                            // the refused answer's connection is closed with its client
                            httpclient.getConnectionManager().shutdown();
                        }
                    }

                    // An empty list from the server does not update the check time, so the next
                    // call asks again.
                    if (!urls.isEmpty()) {
                        setLastTimeChecked(System.currentTimeMillis());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so a failure cannot block later calls. The listener is
                    // notified after success and after failure alike.
                    sIsDownloading = false;
                    try {
                        if (listener != null) {
                            listener.onResourceDownloaded();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // Runs the download at the lowest thread priority so it yields to the app's other threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static long getLastTimeChecked() {
        return GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE).getLong(LAST_TIME_CHECKED, 0);
    }

    private static void setLastTimeChecked(long lastTimeChecked) {
        GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE).edit().putLong(LAST_TIME_CHECKED, lastTimeChecked).commit();
    }

    public interface ResourceUrlDownloaderListener {
        void onResourceDownloaded();
    }
}
