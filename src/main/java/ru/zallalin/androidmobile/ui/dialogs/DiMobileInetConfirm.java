/*
 * Asks the user to confirm playback over mobile data and, on confirmation, hands the playback
 * parameters to the host activity. newInstance packs the eight values into the fragment's
 * arguments; onCreateDialog reads them back and captures them in the watch button's handler. That
 * handler posts a click statistic, then passes the values unchanged to the listener that onAttach
 * took from the activity. Cancel posts its own click and cancels; neither it nor any other way of
 * closing the dialog calls the listener. Button colors come from a theme attribute, resolved in
 * onStart.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

public class DiMobileInetConfirm extends DialogFragment {
  /**
   * Stores the values in the arguments bundle, which the fragment keeps when it is recreated; the
   * keys "_id" and "_cls" differ from the parameter names, so this method and onCreateDialog must
   * change together.
   */
  public static DiMobileInetConfirm newInstance(String dashUrl, long progress, String id, String uid, String cls, String titleCommon, String productUrl, String drmId) {
    DiMobileInetConfirm diMobileInetConfirm = new DiMobileInetConfirm();
    Bundle args = new Bundle();
    args.putString("dashUrl", dashUrl);
    args.putString("productUrl", productUrl);
    args.putLong("progress", progress);
    args.putString("_id", id);
    args.putString("uid", uid);
    args.putString("_cls", cls);
    args.putString("titleCommon", titleCommon);
    args.putString("drmId", drmId);
    diMobileInetConfirm.setArguments(args);
    return diMobileInetConfirm;
  }

  public interface DiMobileInetConfirmListener {
    /**
     * Receives the values in the same order that newInstance takes them.
     */
    void onDiStartPlayerConfirm(String dashUrl, long progress, String id, String uid, String cls, String titleCommon, String productUrl, String drmId);
  }

  /**
   * Assigned in onAttach; only the watch button uses it.
   */
  DiMobileInetConfirmListener diMobileInetConfirmListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Fails with ClassCastException when the host activity lacks the listener, so the mismatch
      // surfaces at attach time.
      diMobileInetConfirmListener = (DiMobileInetConfirmListener) activity;
    } catch (ClassCastException e) {
      Crashlytics.logException(e);
      e.printStackTrace();
      // Reports the original exception, then throws a new one that names the activity.
      throw new ClassCastException(activity.toString()
          + " must implement interface");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    TypedValue tv = new TypedValue();
    // Resolves the button color from the activity's current theme, following references, so both
    // buttons match that theme; this runs after super.onStart has shown the dialog and created the
    // buttons.
    getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, tv, true);
    int txtDialogButtonColor = tv.data;
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(txtDialogButtonColor);
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(txtDialogButtonColor);

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Every value is read back under the key newInstance used; a key that is missing yields null
    // for strings.
    final String dashUrl = getArguments().getString("dashUrl");
    final String productUrl = getArguments().getString("productUrl");
    // getLong returns 0 when the key is absent.
    final long progress = getArguments().getLong("progress");
    final String id = getArguments().getString("_id");
    final String uid = getArguments().getString("uid");
    final String cls = getArguments().getString("_cls");
    final String titleCommon = getArguments().getString("titleCommon");
    final String drmId = getArguments().getString("drmId");
    // Identifies this popup in the shown event and in both click events.
    BlockElement blockElement = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.MOBILE_DATA_WATCH.getNameString(), null);
    App.getRepo().postStatShowPopup(
            blockElement,
            App.getReferer_screen_info()
    );
    // Built with the activity's own theme, unlike the GDPR dialogs that wrap it in a custom style.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder
        .setMessage(R.string.mobile_internet_activated_need_continue_watching)
        .setPositiveButton(R.string.watch_button, (dialog, which) -> {
          SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.WATCH.getNameString(), null, getString(R.string.watch_button));
          App.getRepo().postStatClick(
                  sampleElement,
                  blockElement,
                  App.getReferer_screen_info()
          );
          // Passes the values on exactly as newInstance received them; AlertDialog closes the
          // dialog itself after the press.
          diMobileInetConfirmListener.onDiStartPlayerConfirm(dashUrl, progress, id, uid, cls, titleCommon, productUrl, drmId);
        })
        .setNegativeButton(R.string.cancel_button, (dialog, which) -> {
          SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button));
          App.getRepo().postStatClick(
                  sampleElement,
                  blockElement,
                  App.getReferer_screen_info()
          );
          // The click is posted before the dialog is cancelled, and the listener is never called
          // here.
          DiMobileInetConfirm.this.getDialog().cancel();
        });

    return builder.create();
  }

}
