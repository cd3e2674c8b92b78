package ru.zallalin.androidmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;
import android.util.Patterns;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

/**
 * Вспомогательные методы, которым не нужен контекст приложения
 */
public class UtilWithoutContext {

    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String lastSegmentUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Загруженный файл контента в папке приложения
     */
    public static boolean isContentFileExists(Context context, String contentId) {
        return new File(context.getExternalFilesDir(null), contentId).exists();
    }

    public static void hideKeyboard(Context context) {
        if (context instanceof Activity)
            new UtilWithContext(context).hideKeyboard();
    }

    public static void showAppToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static boolean isValidEmail(String s) {
        return isEmail(s);
    }

    public static void callEmailToSupport(Context context, String email) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    public static void callPhoneToSupport(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static long dirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                size += file.isDirectory() ? dirSize(file) : file.length();
        return size;
    }

    public static long getAvailableExternalMemorySize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static String getHumanReadableSize(long bytes) {
        String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), unit == 0 ? "%.0f %s" : "%.1f %s", size, units[unit]);
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static int tryParse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void startActivityCabinet(Activity activity, @Nullable Pair<String, String> extra) {
        Intent intent = new Intent(activity, ActivityCabinet.class);
        if (extra != null)
            intent.putExtra(extra.first, extra.second);
        activity.startActivity(intent);
    }

    /**
     * Главный экран после онбординга: задача начинается заново с ActivityCabinet
     */
    public static void startAfterOnboarding(Activity activity) {
        Intent intent = new Intent(activity, ActivityCabinet.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
