/*
 * Asks the user to rate the app in a plain title-and-message alert. Creating it logs a screen-show
 * event, bumps a shown-times counter in shared preferences, and makes this screen the referer for
 * later statistics. The rate button logs its click, sets the counter to 3 and opens the store
 * page. The cancel button logs its click and closes the dialog.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;

/**
 * Рейтинг приложения
 */
public class DiRate extends DialogFragment {
    @Override
    public void onStart() {

        super.onStart();

        TypedValue typedValue = new TypedValue();
        // The colour is read from a theme attribute, so it follows the active theme. It runs after
        // super.onStart because the buttons exist only once the dialog is shown.
        getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, typedValue, true);
        @ColorInt int color = typedValue.data;
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setTextColor(color);
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setTextColor(color);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {



        // Captured by the rate-button lambda. The counter grows by one on each creation, e.g. from
        // 0 to 1 on the first showing.
        final SharedPrefCustom sps = App.getSp();

        // The show event carries the referer as it was before this dialog. The referer switches to
        // this screen only at the end of onCreateDialog, so later clicks carry this screen as
        // referer.
        ScreenInfo screenInfo = new ScreenInfo(EnumScreenType.VOTE_UP, "", App.getReferer_screen_info());
        App.getRepo().postStatShowScreen(screenInfo);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setMessage(R.string.rate_app_message)
                .setTitle(R.string.rate_app_title)

                .setPositiveButton(R.string.rate_button, (dialog, id) -> {
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.RATE.getNameString(), null, getString(R.string.rate_button)), new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.RATE_APP.getNameString(), null), App.getReferer_screen_info());
                    // Overwrites the counter with 3 whatever its current value, so after a rate
                    // tap it no longer counts showings.
                    sps.setRateWasShowedTimes(3);
                    // A market: URI with the app's package id opens its store details page.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + "ru.zallalin.androidmobile")));
                    getDialog().cancel();


                })

                .setNegativeButton(getString(R.string.cancel_button), (dialog, id) -> {
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button)), new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.RATE_APP.getNameString(), null), App.getReferer_screen_info());
                    getDialog().cancel();
                });

// Create the AlertDialog object and return it
        sps.setRateWasShowedTimes(sps.getRateWasShowedTimes() + 1);
        App.setReferer_screen_info(screenInfo);

        return builder.create();
    }
}
