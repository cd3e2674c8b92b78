/*
 * Asks the user to confirm deleting all downloads and reports a yes to the host activity. onAttach
 * stores the activity as the listener. onCreateDialog logs a popup-shown stat event and builds a
 * message dialog with delete and cancel buttons. onStart recolors both buttons once the dialog is
 * showing. The shown event and both click events share one BlockElement, so they are recorded
 * against the same popup, and only the delete button calls the host.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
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

public class DiCleareStorageConfirm extends DialogFragment {

    /**
     * Host activity callback, set in onAttach and read by the delete button handler; it is null
     * until the fragment is attached.
     */
    DiCleareStorageConfirmListener diCleareStorageConfirmListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails this cast; the error is reported
            // to Crashlytics and rethrown with the activity name, so attaching stops here.
            diCleareStorageConfirmListener = (DiCleareStorageConfirmListener) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement interface");
        }
    }

    @Override
    public void onStart()
    {
        // super.onStart() shows the dialog, and the AlertDialog buttons exist only after that, so
        // the recoloring must follow it.
        super.onStart();
        TypedValue valueColor = new TypedValue();
        // With resolveRefs true a reference is followed to its final value, so data holds the
        // packed color that setTextColor expects.
        getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, valueColor, true);
        int resColor = valueColor.data;
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resColor);
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(resColor);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Stats
        BlockElement blockStat = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.DELETE_ALL_FILES.getNameString(), null);
        // Runs on every onCreateDialog call, so a dialog rebuilt after recreation logs another
        // shown event.
        App.getRepo().postStatShowPopup(blockStat, App.getReferer_screen_info());

        builder.setMessage(R.string.delete_all_downloads_title)
                .setPositiveButton(R.string.delete_button, (dialog, id) -> {
                    // The click stat is posted before the host is told to clear storage.
                    App.getRepo().postStatClick(
                            new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.DELETE.getNameString(), null, getString(R.string.delete_button)),
                            blockStat,
                            App.getReferer_screen_info()
                    );
                    diCleareStorageConfirmListener.onDiClearStorageConfirm();
                })
                .setNegativeButton(R.string.cancel_button, (dialog, id) -> {
                    App.getRepo().postStatClick(
                            new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button)),
                            blockStat,
                            App.getReferer_screen_info()
                    );
                    // Cancelling closes the dialog without calling the listener, so the host hears
                    // only the delete choice.
                    getDialog().cancel();
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Container Activity must implement this interface
    public interface DiCleareStorageConfirmListener {
        void onDiClearStorageConfirm();
    }
}
