package az_88363.cloudnest.com.az_88363jp.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLoggerUtil {
    final static String TAG        = "FileLoggerUtil";
    final static String baseFilePath = "/az_log/";
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Appends the message, stamped with sdf2, as a line of the day's file (named with sdf) under
     * baseFilePath on the device's storage, and returns that file's path ("" when it can't be
     * written).
     */
    public static synchronized String saveToFile(String message, Context applicationCtx){
        Date now = new Date();
        File file = new File(applicationCtx.getExternalFilesDir(null), baseFilePath + sdf.format(now) + ".txt");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(sdf2.format(now) + " " + message + "\n");
        } catch (Exception e) {
            return "";
        }
        return file.getPath();
    }
}
