/*
 * Measures and clears the app's cache. It sums file sizes under the internal cache directory and,
 * when external storage is mounted, under the external one too, then formats the total in
 * 1024-based units. Clearing first empties the message and unread database services, then deletes
 * both directory trees. Size and delete both walk directories recursively.
 */
package cn.belvavio.online.util;

import android.content.Context;
import android.os.Environment;

import cn.belvavio.online.db.helper.DbServiceUtil;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存工具类
 */
public class CacheUtils {
    /**
     * 获取目录文件大小
     */
    public static long getDirectorySize(File dir) {
        // If dir is null or cannot be listed, listFiles or the loop throws, the catch swallows it,
        // and the sum so far is returned, 0 at the top level.
        long dirSize = 0;
        try {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Subdirectories recurse, so files nested at any depth are added in, but the
                    // directory entries themselves are not counted.
                    dirSize += getDirectorySize(files[i]);
                } else {
                    dirSize += files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirSize;
    }

    /**
     * 转换文件大小
     */
    public static String formatFileSize(double fileS) {
        String fileSizeString;
        // Each step divides by 1024. For example, 1536 bytes gives a kiloByte of 1.5, which is
        // under one megabyte, so the result is 1.50KB.
        double kiloByte = fileS / 1024;
        if (kiloByte < 1) {
            // Anything under 1024 bytes, including 0, is shown as 0K rather than a byte count.
            fileSizeString = "0K";
        } else {
            double megaByte = kiloByte / 1024;
            if (megaByte < 1) {
                // Going through Double.toString builds the BigDecimal from the short decimal form
                // of the double before it is rounded half up to two places.
                BigDecimal bigDecimal = new BigDecimal(Double.toString(kiloByte));
                fileSizeString = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                double gigaByte = megaByte / 1024;
                if (gigaByte < 1) {
                    BigDecimal bigDecimal = new BigDecimal(Double.toString(megaByte));
                    fileSizeString = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                } else {
                    double teraBytes = gigaByte / 1024;
                    if (teraBytes < 1) {
                        BigDecimal bigDecimal = new BigDecimal(Double.toString(gigaByte));
                        fileSizeString = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                    } else {
                        BigDecimal bigDecimal = new BigDecimal(teraBytes);
                        fileSizeString = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                    }
                }
            }
        }
        return fileSizeString;
    }

    /**
     * 获取缓存总大小
     */
    public static String getTotalCacheSize(Context context) {
        long cacheSize = getDirectorySize(context.getCacheDir());

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A null external cache directory adds 0, because getDirectorySize catches the
            // resulting exception.
            cacheSize += getDirectorySize(context.getExternalCacheDir());
        }
        return formatFileSize(cacheSize);
    }

    private static void clearDatabases() {
        DbServiceUtil.getMessageDbService().deleteAll();
        DbServiceUtil.getUnreadDbService().deleteAll();
    }

    /**
     * 清除所有缓存
     */
    public static void clearAllCache(Context context) {
        clearDatabases();
        // deleteDirectory removes the cache directory itself as well as its contents.
        deleteDirectory(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDirectory(context.getExternalCacheDir());
        }
    }

    /**
     * 删除文件夹
     */
    private static boolean deleteDirectory(File dir) {
        // Children are deleted depth first, because File.delete only removes empty directories.
        // The first child that fails stops the walk and returns false, and the remaining entries
        // stay in place.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // Reached for plain files and for directories that were just emptied. A null dir gives
        // false.
        return dir != null && dir.delete();
    }
}
