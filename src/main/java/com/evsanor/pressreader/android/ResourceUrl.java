/*
 * Describes downloadable resource bundles: a service name, its version and its candidate URLs. It
 * also says where each bundle's files live under the data directory and how to tell that they are
 * present. The static instances stand for the known services and are what download checks query.
 * The two nested subclasses change the location or the presence test for dialogs and PDF fonts.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.DataStorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceUrl {
    public static final String SERVICE_DIALOGS = "dialogs";
    public static final String SERVICE_ONLINE_VIEW_FILES = "online-view-files";
    public static final String SERVICE_ONLINE_VIEW_FONTS = "online-view-fonts";
    public static final String SERVICE_MAP_FILES = "pdf-fonts-files";

    public static final ResourceUrl ARTICLE_HTML = new ResourceUrl(SERVICE_ONLINE_VIEW_FILES);
    public static final ResourceUrl ARTICLE_FONTS = new ResourceUrl(SERVICE_ONLINE_VIEW_FONTS);
    public static final DialogResourceUrl DIALOGS = new DialogResourceUrl(SERVICE_DIALOGS);

    public static final PDFFontsResourceUrl PDF_FONTS = new PDFFontsResourceUrl();

    public String service = "";
    public String version = "";
    public List<String> url = new ArrayList<String>();

    public String documentName;
    public String folderName;

    /**
     * The folder defaults to the service name. Fonts are stored inside the online-view-files
     * folder and detected by a "fonts" entry there, while online-view files are detected by their
     * main HTML page. Other services leave documentName null.
     */
    public ResourceUrl(String pService) {
        service = pService;
        folderName = service;
        if (SERVICE_ONLINE_VIEW_FONTS.equalsIgnoreCase(service)) {
            folderName = SERVICE_ONLINE_VIEW_FILES;
            documentName = "fonts";
        } else if (SERVICE_ONLINE_VIEW_FILES.equalsIgnoreCase(service)) {
            documentName = "ftvhtmlmain.html";
        }
    }

    public ResourceUrl(String pService, String version) {
        this(pService);
        this.version = version;

    }

    public File getDirectory() {
        return new File(DataStorageHelper.getDataDir(true), folderName);
    }

    public boolean isDownloaded() {
        // With a document name, only that one file is checked. Without one, the folder's existence
        // is enough, and the two subclasses replace this with stricter tests.
        return !TextUtils.isEmpty(documentName) ? new File(getDirectory(), documentName).exists() : getDirectory().exists();
    }

    public static class DialogResourceUrl extends ResourceUrl {

        private static final String DOCUMENT_NAME = "alert%s.html";

        public DialogResourceUrl(String pService) {
            super(pService);
        }

        /**
         * Uses a "dialogs_new" subfolder only when platformAdapter.js is missing at the top level
         * but present there. Every file getter below follows the same choice.
         */
        @Override
        public File getDirectory() {
            File dir = super.getDirectory();
            if (!new File(dir, "platformAdapter.js").exists()
                    && new File(dir, "dialogs_new/platformAdapter.js").exists()) {
                dir = new File(dir, "dialogs_new");
            }
            return dir;
        }

        /**
         * Formats the day count into the file name: 3 gives alert3.html, and getTrial24Dialog asks
         * for alert1.html.
         */
        public File getStartDocument(int trialDaysLeft) {
            return new File(getDirectory(), String.format(DOCUMENT_NAME, trialDaysLeft));
        }

        public File getTrial24Dialog() {
            return getStartDocument(1);
        }

        public File getBanner() {
            return new File(getDirectory(), "mylibrary-billboard.html");
        }

        public File getBannerNext() {
            return new File(getDirectory(), "mylibrary-billboard-next.html");
        }

        public File getLearnMoreOnline() {
            return new File(getDirectory(), "alert_learn_more.html");
        }

        public File getLearnMoreOffline() {
            return new File(getDirectory(), "_alert_learn_more.html");
        }

        public File getStartDocumentOffline() {
            return new File(getDirectory(), "_alert3.html");
        }

        private static final String SETTINGS = "WebViewDialog";
        private static final String SETTINGS_CHECK_FREE_TRIAL = "checkfreetrial";

        /**
         * The last free-trial check is kept in its own private preferences file, and the setter's
         * commit writes it synchronously.
         */
        public int getLastCheckFreeTrial(int defaultValue) {
            return GApp.sInstance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getInt(SETTINGS_CHECK_FREE_TRIAL, defaultValue);
        }

        @Override
        public boolean isDownloaded() {
            // The dialogs count as present only when both billboard pages exist, whatever other
            // files are there.
            return getBanner().exists() && getBannerNext().exists();
        }

        public void setLastCheckFreeTrial(int value) {
            GApp.sInstance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putInt(SETTINGS_CHECK_FREE_TRIAL, value).commit();
        }
    }

    public static class PDFFontsResourceUrl extends ResourceUrl {
        public PDFFontsResourceUrl() {
            super(SERVICE_MAP_FILES);
        }

        @Override
        public boolean isDownloaded() {
            // list() returns null when the path is not a readable directory, so this test needs
            // the folder to exist and hold at least one entry.
            File modelFilesDir = getDirectory();
            String[] list = modelFilesDir.list();
            return (modelFilesDir.exists() && list != null && list.length > 0);
        }
    }


}
