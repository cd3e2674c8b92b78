/*
 * Tells the user that downloading needs an internet connection, using a single OK button and no
 * listener. onCreateDialog posts a popup-shown statistic, and the OK button posts a click for the
 * same popup before cancelling. onStart colors the button from a theme attribute once the dialog
 * is showing.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;

public class DiOfflineAccessClosed extends DialogFragment {

  @Override
  public void onStart() {
    super.onStart();
    TypedValue tv = new TypedValue();
    // The color is resolved from the activity's theme after super.onStart has shown the dialog,
    // which is when the button exists.
    getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, tv, true);
    int txtDialogButtonColor = tv.data;
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(txtDialogButtonColor);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Used for the shown event and for the OK click alike.
    BlockElement blockElement = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.OFFLINE_ACCESS_CLOSED.getNameString(), null);
    App.getRepo().postStatShowPopup(
            blockElement,
            App.getReferer_screen_info()
    );
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder
        .setMessage(R.string.need_internet_for_download)
        .setPositiveButton(R.string.ok_button, (dialog, id) -> {
          SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, getString(R.string.ok_button));
          App.getRepo().postStatClick(
                  sampleElement,
                  blockElement,
                  App.getReferer_screen_info()
          );
          // Cancels after the click has been posted; closing the dialog by other means posts no
          // click.
          DiOfflineAccessClosed.this.getDialog().cancel();
        });
    return builder.create();
  }

}
