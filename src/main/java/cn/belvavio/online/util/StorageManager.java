/*
 * Works out and creates the app's voice, data and cache folders under a storage root. init builds
 * three paths from rootFolder, an optional project code and rid, and creates any that are missing.
 * getDataDir then returns the data folder, which stays null until init has run. The root is
 * external storage when that directory exists, otherwise the app's internal files directory.
 */
package cn.belvavio.online.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 数据存储管理器
 */
public class StorageManager {
    public static String rootFolder = "belvavio_online/";
    private static File storageRoot = null;
    private static StorageManager instance = null;
    private File voiceDir = null;
    private File dataDir = null;
    private File cacheDir = null;

    private StorageManager() {

    }

    public static StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    /**
     * Only the internal fallback is cached in storageRoot. An existing external directory is
     * returned without caching, so the check repeats on every call.
     */
    private static File getStorageRoot(Context context) {
        if (storageRoot == null) {
            File externalDir = Environment.getExternalStorageDirectory();
            if (externalDir.exists()) {
                return externalDir;
            }
            storageRoot = context.getFilesDir();
        }
        return storageRoot;
    }

    private static File dataFolder(String projectCode, String rid, Context context) {
        String path = "";
        if (projectCode == null) {
            path = rootFolder + "/";
        } else {
            // For example, projectCode p and rid 7 give belvavio_online/p/7/ under the root. With
            // a null projectCode, rid is ignored and the shared root folder is used.
            path = rootFolder + projectCode + "/" + rid + "/";
        }
        return new File(getStorageRoot(context), path);
    }

    private static File voiceFolder(String projectCode, String rid, Context context) {
        String path = "";
        if (projectCode == null) {
            path = rootFolder + "/voice/";
        } else {
            path = rootFolder + projectCode + "/" + rid + "/voice/";
        }
        return new File(getStorageRoot(context), path);
    }

    private static File cacheFolder(String projectCode, String rid, Context context) {
        String path = "";
        if (projectCode == null) {
            path = rootFolder + "/cache/";
        } else {
            path = rootFolder + projectCode + "/" + rid + "/cache/";
        }
        return new File(getStorageRoot(context), path);
    }


    public void init(String projectCode, String rid, Context context) {
        voiceDir = voiceFolder(projectCode, rid, context);
        // mkdirs also creates missing parents, so creating the voice folder also creates the data
        // folder above it.
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        }
        dataDir = dataFolder(projectCode, rid, context);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        cacheDir = cacheFolder(projectCode, rid, context);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getDataDir() {
        return dataDir;
    }

}
