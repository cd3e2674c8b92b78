/*
 * Checks the analytics views that log user actions. Loggerable widgets log clicks, focus and
 * input, and a LinearLayoutBlock parent adds its block fields to each event of a child inside it.
 * The tests build the views in an onboarding activity with Robolectric attribute sets, act on them
 * and poll events() for the logged action. Indexes given from zero in the attributes are logged
 * from one.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.zallalin.androidmobile.analytics.blockable.LinearLayoutBlock;
import ru.zallalin.androidmobile.analytics.loggerable.ButtonLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.CheckboxLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.FrameLayoutLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.ImageButtonLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.ImageViewLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.RelativeLayoutLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.TextInputLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.TextViewLoggerable;
import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding;

public class LoggerableTest extends ServerTestBase {

    @Test
    public void clickInsideABlockIsLoggedWithElementAndBlock() {
        Activity activity = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        // The block's index 2 in the attributes is logged as "3", one higher, just as the
        // element's index 0 is logged as "1".
        LinearLayoutBlock block = new LinearLayoutBlock(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.block_type, "popup").addAttribute(R.attr.block_attribute, "rate_app")
                .addAttribute(R.attr.block_attribute_index, "2").build());
        ButtonLoggerable button = new ButtonLoggerable(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.element_type, "button").addAttribute(R.attr.element_attribute, "rate")
                .addAttribute(R.attr.element_index, "0").addAttribute(android.R.attr.text, "Оценить").build());
        block.addView(button);
        // A one-element array lets the lambda record the click, which proves the app's own
        // listener still runs alongside the logging.
        boolean[] clicked = new boolean[1];
        button.setOnClickListener(v -> clicked[0] = true);

        button.performClick();

        Map<String, String> e = waitFor(() -> events().stream().filter(x -> "click".equals(x.get("action_id"))).findFirst().orElse(null));
        assertEquals(true, clicked[0]);
        assertEquals("button", e.get("element_type"));
        assertEquals("rate", e.get("element_attributes_id"));
        assertEquals("1", e.get("element_attributes_index"));
        assertEquals("Оценить", e.get("element_attributes_text"));
        assertEquals("popup", e.get("block_type"));
        assertEquals("rate_app", e.get("block_attributes_id"));
        assertEquals("3", e.get("block_attributes_index"));
    }

    /**
     * Counts the events logged so far that have this action id.
     */
    private static long count(String action) {
        return events().stream().filter(x -> action.equals(x.get("action_id"))).count();
    }

    @Test
    public void viewsBuiltInCodeLogWhatTheUserDoes() {
        Activity activity = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        AttributeSet style = Robolectric.buildAttributeSet().build();
        // Every Loggerable class is built through both its one-argument and its three-argument
        // constructor with an empty attribute set, 16 views in all.
        List<View> views = Arrays.asList(new ButtonLoggerable(activity), new ButtonLoggerable(activity, style, 0),
                new FrameLayoutLoggerable(activity), new FrameLayoutLoggerable(activity, style, 0),
                new ImageButtonLoggerable(activity), new ImageButtonLoggerable(activity, style, 0),
                new ImageViewLoggerable(activity), new ImageViewLoggerable(activity, style, 0),
                new LinearLayoutLoggerable(activity), new LinearLayoutLoggerable(activity, style, 0),
                new RelativeLayoutLoggerable(activity), new RelativeLayoutLoggerable(activity, style, 0),
                new TextViewLoggerable(activity), new TextViewLoggerable(activity, style, 0),
                new CheckboxLoggerable(activity), new CheckboxLoggerable(activity, style, 0));
        for (View view : views) {
            // A CheckBox reports its action through the checked-change listener, so it gets one
            // instead of a click listener; either way, a listener is set before performClick.
            if (view instanceof CheckBox)
                ((CheckBox) view).setOnCheckedChangeListener((b, checked) -> { });
            else
                view.setOnClickListener(v -> { });
            view.performClick();
        }
        for (TextInputLoggerable input : Arrays.asList(new TextInputLoggerable(activity), new TextInputLoggerable(activity, style, 0))) {
            // Each input is attached to the activity so that its inner field can take focus;
            // requesting focus on that first child is what should log input_start.
            activity.addContentView(input, new ViewGroup.LayoutParams(100, 100));
            input.setOnFocusChangeListener((v, hasFocus) -> { });
            input.getChildAt(0).requestFocus();
        }

        // Each of the 16 views must log one click, and each of the two inputs one input_start.
        waitFor(() -> count("click") == views.size() && count("input_start") == 2);
    }

    @Test
    public void aPinIsNotSentWhenItsFieldLosesFocus() {
        Activity activity = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        // The numberPassword input type marks this field as a PIN.
        TextInputLoggerable pin = new TextInputLoggerable(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.inputType, "numberPassword").build());
        activity.addContentView(pin, new ViewGroup.LayoutParams(100, 100));
        EditText field = (EditText) pin.getChildAt(0);

        field.requestFocus();
        field.setText("4321");
        // Losing focus after typing logs input_finish, and the event must not carry the typed
        // digits in action_attributes_str.
        field.clearFocus();

        Map<String, String> e = waitFor(() -> events().stream().filter(x -> "input_finish".equals(x.get("action_id"))).findFirst().orElse(null));
        assertEquals(null, e.get("action_attributes_str"));
    }
}
