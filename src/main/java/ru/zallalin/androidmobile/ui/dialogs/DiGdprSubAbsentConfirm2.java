/*
 * Shows a GDPR confirmation dialog with agree and cancel buttons and reports the user's choice to
 * the hosting activity. onAttach casts the activity to the nested listener interface and keeps it,
 * so that the handlers built later in onCreateDialog can call it. onCreateDialog first posts a
 * popup-shown statistic, then builds the dialog; each button notifies the listener, cancels the
 * dialog and posts a click statistic against the same popup block. The back key reports a cancel
 * without a statistic, and onStart recolors both buttons once the dialog is showing.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

public class DiGdprSubAbsentConfirm2 extends DialogFragment {

  /**
   * The fragment carries no arguments, so its only state is the listener that onAttach stores.
   */
  public static DiGdprSubAbsentConfirm2 newInstance() {
    return new DiGdprSubAbsentConfirm2();
  }

  /**
   * The host activity must implement this; Ok follows the agree button, and Cancel follows both
   * the cancel button and the back key.
   */
  public interface DiGdprSubAbsentConfirmListener2 {
    void onDiGdprSubAbsentOk2();

    void onDiGdprSubAbsentCancel2();
  }

  /**
   * Assigned in onAttach and read only by the click and key handlers created in onCreateDialog,
   * which run after attach.
   */
  DiGdprSubAbsentConfirmListener2 diGdprSubAbsentConfirmListener2;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The cast is the contract check: a host activity that does not implement the listener fails
      // here, before any dialog is built.
      diGdprSubAbsentConfirmListener2 = (DiGdprSubAbsentConfirmListener2) activity;
    } catch (ClassCastException e) {
      // The original exception is reported, and a new one naming the activity is thrown, so
      // attaching to the wrong activity still crashes.
      Crashlytics.logException(e);
      e.printStackTrace();
      throw new ClassCastException(activity.toString()
          + " must implement interface");
    }
  }

  @Override
  public void onStart() {
    // super.onStart shows the dialog, and the AlertDialog buttons exist only from then on, so the
    // recoloring must come after this call.
    super.onStart();
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red));
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.white));
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // One block element identifies this popup, and the same object is passed with every click
    // statistic below so that clicks link to it.
    BlockElement blockElement = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.GDPR_CONFIRM_SUB_ABSENT2.getNameString(), null);
    // Runs each time the dialog is created, so a recreated fragment posts the shown event again.
    App.getRepo().postStatShowPopup(
            blockElement,
            App.getReferer_screen_info()
    );
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE));
    builder.setCancelable(true);
    builder.setTitle(R.string.confirm_registration_title);
    builder.setMessage(R.string.confirm_subscription_message2);
    builder.setPositiveButton(R.string.agree_button, (dialog, which) -> {
      // The listener is told first, then the dialog is cancelled, then the click is posted;
      // AlertDialog also dismisses on any button press.
      diGdprSubAbsentConfirmListener2.onDiGdprSubAbsentOk2();
      DiGdprSubAbsentConfirm2.this.getDialog().cancel();
      SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.AGREE.getNameString(), null, getString(R.string.agree_button));
      App.getRepo().postStatClick(
              sampleElement,
              blockElement,
              App.getReferer_screen_info()
      );
    });
    builder.setNegativeButton(R.string.cancel_button, (dialog, which) -> {
      diGdprSubAbsentConfirmListener2.onDiGdprSubAbsentCancel2();
      getDialog().cancel();
      SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button));
      App.getRepo().postStatClick(
              sampleElement,
              blockElement,
              App.getReferer_screen_info()
      );
    });
    // Only the release of the back key is handled: the press returns false and passes on, while
    // the release notifies Cancel, cancels the dialog and returns true so the dialog's own back
    // handling does not also run.
    builder.setOnKeyListener((dialog, keyCode, event) -> {
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
        diGdprSubAbsentConfirmListener2.onDiGdprSubAbsentCancel2();
        getDialog().cancel();
        return true;
      }
      return false;
    });
    return builder.create();
  }

}
