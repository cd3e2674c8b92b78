/*
 * Checks that a remote config with alarm set to "on" makes ActivityEnter show its alarm banner.
 */
package ru.zallalin.androidmobile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.zallalin.androidmobile.ui.activities.ActivityEnter;

public class AlarmTest extends ServerTestBase {

    @BeforeClass
    public static void alarmOnAtTheServer() {
        // Runs once before the tests of this class and changes the stub's shared data.
        stub.data.getAsJsonObject("remote_config").addProperty("alarm", "on");
    }

    @Test
    public void alarmFromTheRemoteConfigShowsTheBanner() {
        ActivityEnter enter = Robolectric.buildActivity(ActivityEnter.class).setup().get();

        // Polls until the banner is shown, because the remote config arrives asynchronously.
        waitFor(() -> enter.findViewById(R.id.alarm_view).isShown());
    }
}
