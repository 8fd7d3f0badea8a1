package az_88363.cloudnest.com.az_88363jp.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;

public class FileLoggerUtil {
    final static String TAG        = "FileLoggerUtil";
    final static String baseFilePath = "/az_log/";
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Always returns an empty string; message and applicationCtx are not read.
     */
    public static String saveToFile(String message, Context applicationCtx){
        return "";
    }
}
