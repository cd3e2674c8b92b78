/*
 * Static helpers that keep no state between calls. They cover hashing and parsing of strings,
 * sizes of files and storage with readable formatting, and Intents that open email, the dialer or
 * ActivityCabinet. isDownloadExists first asks the ExoPlayer download tracker and then looks for a
 * file in the app folder. The two makeLinkClickable overloads pass a fragment factory to
 * replaceLink, which swaps a URLSpan for a coloured ClickableSpan that pushes that fragment into
 * R.id.container.
 */
package ru.zallalin.androidmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.offline.Download;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;
import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.data.samples.Genre;
import ru.zallalin.androidmobile.data.samples.Person;
import ru.zallalin.androidmobile.services.download.DownloadTracker;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityUtilsKt;
import ru.zallalin.androidmobile.ui.fragments.FrGenrePoduct;
import ru.zallalin.androidmobile.ui.fragments.FrPerson;

/**
 * Вспомогательные методы, которым не нужен контекст приложения
 */
public class UtilWithoutContext {

    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // The signum 1 makes BigInteger read the 16-byte digest as positive, and %032x pads it
            // to 32 hex digits, so a digest starting with byte 0x0a prints as "0a…" and the zero
            // is not lost.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Callers get null rather than a hash when the platform has no MD5 provider.
            return null;
        }
    }

    public static String lastSegmentUrl(String url) {
        // lastIndexOf gives -1 when there is no slash, so the whole string comes back; "a/b/c.mp4"
        // gives "c.mp4", and a trailing slash gives "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Загруженный файл контента в папке приложения
     */
    public static boolean isContentFileExists(Context context, String contentId) {
        return new File(context.getExternalFilesDir(null), contentId).exists();
    }

    public static void hideKeyboard(Context context) {
        // Contexts that are not an Activity are ignored without error.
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
        // listFiles is null when dir is not a directory or cannot be read, so that case adds 0;
        // the method recurses into subdirectories and sums only file lengths.
        if (files != null)
            for (File file : files)
                size += file.isDirectory() ? dirSize(file) : file.length();
        return size;
    }

    public static long getAvailableExternalMemorySize() {
        // Counts the bytes free to this app on primary external storage, not the total free space.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static String getHumanReadableSize(long bytes) {
        String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is ТБ. For example, 1536 gives
        // 1.5 КБ, and 500 stays "500 Б" with no decimals; negative input never enters the loop.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // The default locale chooses the decimal separator, so Russian locales print "1,5 КБ".
        return String.format(Locale.getDefault(), unit == 0 ? "%.0f %s" : "%.1f %s", size, units[unit]);
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static int tryParse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Null, empty, non-numeric and out-of-int-range input all give 0, the same result as a
            // real "0".
            return 0;
        }
    }

    public static void startActivityCabinet(Activity activity, @Nullable Pair<String, String> extra) {
        Intent intent = new Intent(activity, ActivityCabinet.class);
        // Passing no pair starts ActivityCabinet with no extras.
        if (extra != null)
            intent.putExtra(extra.first, extra.second);
        activity.startActivity(intent);
    }

    /**
     * Главный экран после онбординга: задача начинается заново с ActivityCabinet
     */
    public static void startAfterOnboarding(Activity activity) {
        Intent intent = new Intent(activity, ActivityCabinet.class);
        // Clearing the task and finishing the caller means Back cannot return to onboarding.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Контент скачан: загрузка ExoPlayer завершена или файл лежит в папке приложения
     */
    public static boolean isDownloadExists(Context context, String contentId) {
        // A null or empty id is never downloaded, so no lookup happens.
        if (TextUtils.isEmpty(contentId))
            return false;
        DownloadTracker tracker = App.getDownloadTracker();
        // The tracker can be null, and then only the file check below decides.
        Download download = tracker != null ? tracker.getDownload(contentId) : null;
        // A completed ExoPlayer download counts before the file check; downloads in other states
        // fall through to it.
        if (download != null && download.state == Download.STATE_COMPLETED)
            return true;
        // A null context skips the file lookup and gives false.
        return context != null && isContentFileExists(context, contentId);
    }

    /**
     * Ссылка на жанр в тексте: открывает подборку жанра
     */
    public static void makeLinkClickable(Activity activity, SpannableStringBuilder strBuilder, URLSpan span, @ColorInt int color, Genre genre) {
        // A null genre still gives a coloured link, but clicking it does nothing.
        replaceLink(activity, strBuilder, span, color, genre != null ? () -> FrGenrePoduct.newInstance(genre) : null);
    }

    /**
     * Ссылка на персону в тексте: открывает страницу персоны
     */
    public static void makeLinkClickable(Activity activity, SpannableStringBuilder strBuilder, URLSpan span, @ColorInt int color, Person person) {
        replaceLink(activity, strBuilder, span, color, person != null ? () -> FrPerson.newInstance(person) : null);
    }

    private interface FragmentMaker {
        Fragment make();
    }

    /**
     * Заменяет URLSpan цветной ссылкой без подчёркивания, которая открывает фрагмент в главном экране
     */
    private static void replaceLink(Activity activity, SpannableStringBuilder strBuilder, URLSpan span, @ColorInt int color, @Nullable FragmentMaker maker) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        // A span that is not attached to strBuilder gives -1, and the text is left unchanged.
        if (start < 0 || end < 0)
            return;
        // Reusing the old flags keeps the new span's behaviour at its edges, when text is inserted
        // there, the same as the URLSpan's.
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // A click does nothing when there is no factory, when the activity is not an
                // AppCompatActivity, or when it is finishing; each click builds a new fragment.
                if (maker != null && activity instanceof AppCompatActivity && !activity.isFinishing())
                    ActivityUtilsKt.addFragmentToBackStack((AppCompatActivity) activity, maker.make(), R.id.container);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(color);
                // The link keeps its colour but loses the default underline.
                ds.setUnderlineText(false);
            }
        };
        // Removing the URLSpan first means clicks reach only the new span, so the URL is never
        // opened.
        strBuilder.removeSpan(span);
        strBuilder.setSpan(clickable, start, end, flags);
    }

    /**
     * Цвет точек индикатора слайдера; 0 - цвет по умолчанию
     */
    public static void colorizeCircleIndicator(CircleIndicator indicator, @ColorInt int color) {
        // A colour of 0 (fully transparent) cannot be applied; it leaves the library default.
        if (indicator != null && color != 0)
            indicator.tintIndicator(color);
    }

    public static void colorizeImageView(ImageView imageView, @ColorInt int color) {
        // SRC_IN paints the given colour over the image's non-transparent pixels and keeps its
        // alpha shape.
        if (imageView != null)
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void myLog(String s) {
        // valueOf turns null into the text "null", so a null message is still logged.
        Log.d("myLog", String.valueOf(s));
    }
}
