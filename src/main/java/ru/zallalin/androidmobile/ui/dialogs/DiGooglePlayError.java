/*
 * Shows a Google Play error popup with a custom layout, a settings button and an OK button; it has
 * no listener and no arguments. show is overridden to add the fragment through a transaction
 * committed with state loss allowed, and errors there are only logged. onCreateDialog posts a
 * popup-shown statistic; the settings button posts a click and opens system settings, and OK posts
 * a click and cancels. onStart recolors both buttons.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;

public class DiGooglePlayError extends DialogFragment {

  @Override
  public void onStart() {
    // Shows the dialog; the buttons are only available after this call.
    super.onStart();
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.white));
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      ft.commitAllowingStateLoss();
    } catch (Exception e) {
      // Any failure to add the fragment is logged under this class's tag, and the popup simply
      // does not appear.
      Log.e("DiGooglePlayError", e.getMessage(), e);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE));
    LayoutInflater inflater = getActivity().getLayoutInflater();
    // Inflated with no parent because the dialog hosts the view through setView; the cast requires
    // the layout's root to be a LinearLayout.
    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.di_google_play_error, null);
    // The same block element is used for the shown event and for both click events.
    BlockElement blockElement = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.GOOGLE_PLAY_ERROR.getNameString(), null);
    App.getRepo().postStatShowPopup(
            blockElement,
            App.getReferer_screen_info()
    );
    builder.setView(view).setPositiveButton(R.string.settings_title, (dialog, id) -> {
      SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.SETTINGS.getNameString(), null, getString(R.string.settings_title));
      App.getRepo().postStatClick(
              sampleElement,
              blockElement,
              App.getReferer_screen_info()
      );
      // The click is posted before the system settings screen opens, with request code 0; the
      // button press dismisses the dialog as well.
      startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
    }).setNegativeButton(R.string.okay_button, (dialog, id) -> {
      SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, getString(R.string.okay_button));
      App.getRepo().postStatClick(
              sampleElement,
              blockElement,
              App.getReferer_screen_info()
      );
      // Posts the click before cancelling.
      getDialog().cancel();
    });
    return builder.create();
  }
}
