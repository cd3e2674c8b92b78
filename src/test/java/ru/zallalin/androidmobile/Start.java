/*
 * Drives the app from its launcher activity through up to ten screens and prints each screen's
 * class and visible texts. It builds each activity from the intent the previous one started, then
 * polls that activity for the next started activity for up to five seconds. After the first second
 * it clicks onward the way a user would. An intent without a component, such as an outside link,
 * is printed and ends the walk.
 */
package ru.zallalin.androidmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding;

/**
 * The README's start command (mvn -B -q test -Dtest=Start): the app against the stub server, from its launcher
 * as Android starts it, following the screens it opens; prints each screen's class and visible texts.
 */
public class Start extends ServerTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent is resolved through the manifest and turned into an explicit one,
        // because Robolectric builds activities by class.
        intent.setClassName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        System.out.println("stub server " + stub.url());
        // The cap of ten stops a pair of screens that keep opening each other from looping
        // forever.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // Polls every 20 ms; end minus 4000 in the clicks below means clicking only starts
            // after the first second, once the screen has had time to load.
            for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                if (activity instanceof ActivityOnBoarding && System.currentTimeMillis() > end - 4000)
                    activity.findViewById(R.id.btnContinue).performClick(); // as the user: on without a subscription
                View avatar = activity.findViewById(R.id.imgAva);
                if (avatar != null && avatar.isShown() && System.currentTimeMillis() > end - 4000)
                    avatar.performClick(); // as the user: the first profile
                // Runs queued main-thread work, so callbacks posted by the screen can start the
                // next activity.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("== " + activity.getClass().getSimpleName() + " " + texts);
            // Robolectric cannot build an activity from an implicit intent, so it is printed and
            // the walk stops.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> " + intent);
                intent = null;
            }
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
