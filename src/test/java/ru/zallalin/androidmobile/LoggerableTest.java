package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import ru.zallalin.androidmobile.analytics.blockable.LinearLayoutBlock;
import ru.zallalin.androidmobile.analytics.loggerable.ButtonLoggerable;
import ru.zallalin.androidmobile.ui.activities.ActivityOnBoarding;

public class LoggerableTest extends ServerTestBase {

    @Test
    public void clickInsideABlockIsLoggedWithElementAndBlock() {
        Activity activity = Robolectric.buildActivity(ActivityOnBoarding.class).setup().get();
        LinearLayoutBlock block = new LinearLayoutBlock(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.block_type, "popup").addAttribute(R.attr.block_attribute, "rate_app")
                .addAttribute(R.attr.block_attribute_index, "2").build());
        ButtonLoggerable button = new ButtonLoggerable(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.element_type, "button").addAttribute(R.attr.element_attribute, "rate")
                .addAttribute(R.attr.element_index, "0").addAttribute(android.R.attr.text, "Оценить").build());
        block.addView(button);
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
}
