/*
 * A second registration confirmation with its own message and button texts, reporting a refusal to
 * the host activity. Confirm logs a click under the AGREE attribute and closes without a callback.
 * Cancel and the back key call onDiGdprRegistrationCancel2 before closing. The listener comes from
 * the host in onAttach, and the shown event is posted before the builder is made. onStart colors
 * confirm red and cancel white.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;

public class DiGdprRegistrationConfirm2 extends DialogFragment {

    /**
     * Set in onAttach from the host activity; read only by the cancel handler and the back key
     * listener.
     */
    DiGdprRegistrationConfirmListener2 diGdprRegistrationConfirmListener2;

    public static DiGdprRegistrationConfirm2 newInstance() {
        return new DiGdprRegistrationConfirm2();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without this interface fails the cast; the error goes to Crashlytics and is
            // rethrown naming the activity.
            diGdprRegistrationConfirmListener2 = (DiGdprRegistrationConfirmListener2) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement interface");
        }
    }

    @Override
    public void onStart() {
        // Runs first because the buttons exist only once the dialog has been shown.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red));
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Stats
        BlockElement blockStat = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.GDPR_CONFIRM_REGISTRATION2.getNameString(), null);
        // Uses its own BlockAttribute, GDPR_CONFIRM_REGISTRATION2, and the same block is reused by
        // both click events.
        App.getRepo().postStatShowPopup(blockStat, App.getReferer_screen_info());

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE));
        // Cancelling by routes other than the buttons and the back key skips the listener.
        builder.setCancelable(true);
        builder.setTitle(R.string.confirm_registration_title);
        builder.setMessage(R.string.confirm_registration_message2);
        builder.setPositiveButton(R.string.confirm_button, (dialog, which) -> {
            // The click is recorded under ElementAttribute.AGREE with the confirm button's text as
            // its label.
            getDialog().cancel();
            App.getRepo().postStatClick(
                    new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.AGREE.getNameString(), null, getString(R.string.confirm_button)),
                    blockStat,
                    App.getReferer_screen_info()
            );
        });
        builder.setNegativeButton(R.string.cancel_button, (dialog, which) -> {
            // Here the host is notified and the dialog cancelled before the click stat is posted.
            diGdprRegistrationConfirmListener2.onDiGdprRegistrationCancel2();
            getDialog().cancel();
            App.getRepo().postStatClick(
                    new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button)),
                    blockStat,
                    App.getReferer_screen_info()
            );
        });
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            // Only the back key's up event is handled and consumed, so one press gives one
            // callback and the default back handling does not cancel the dialog again.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                diGdprRegistrationConfirmListener2.onDiGdprRegistrationCancel2();
                getDialog().cancel();
                return true;
            } else {
                return false;
            }
        });


        return builder.create();
    }

    // Container Activity must implement this interface
    public interface DiGdprRegistrationConfirmListener2 {
        void onDiGdprRegistrationCancel2();
    }
}
