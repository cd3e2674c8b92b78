/*
 * Asks the user to confirm a download over mobile data and reports the outcome to the host
 * activity. newInstance places the seven download values in the fragment's arguments;
 * onCreateDialog reads them back and captures them in the button handlers. The download button
 * posts a click and passes all seven values to the listener that onAttach took from the activity.
 * The cancel button posts a click, reports only the content id to the listener and cancels. Button
 * colors come from a theme attribute, read in onStart after the dialog is showing.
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

public class DiMobileInetConfirmDownload extends DialogFragment {

  /**
   * The parameter order here differs from the order in which the keys are written, but each value
   * is stored under its own key, so the order of the puts does not matter.
   */
  public static DiMobileInetConfirmDownload newInstance(String contentId, String contentUid, String contentType, String downloadUrl, String title, String productData, String downloadOptions) {
    DiMobileInetConfirmDownload diMobileInetConfirmDownload = new DiMobileInetConfirmDownload();
    Bundle args = new Bundle();
    args.putString("downloadUrl", downloadUrl);
    args.putString("contentId", contentId);
    args.putString("contentUid", contentUid);
    args.putString("contentType", contentType);
    args.putString("title", title);
    args.putString("productData", productData);
    args.putString("downloadOptions", downloadOptions);
    diMobileInetConfirmDownload.setArguments(args);
    return diMobileInetConfirmDownload;
  }

  public interface DiMobileInetConfirmDownloadListener {
    /**
     * Takes the values in the same order as newInstance; onDiStartDownloadCancel takes only the
     * content id.
     */
    void onDiStartDownloadConfirm(String contentId, String contentUid, String contentType, String downloadUrl, String title, String productData, String downloadOptions);

    void onDiStartDownloadCancel(String contentId);
  }

  /**
   * Set in onAttach and used by both buttons.
   */
  DiMobileInetConfirmDownloadListener diMobileInetConfirmDownloadListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host activity that does not implement the listener throws here.
      diMobileInetConfirmDownloadListener = (DiMobileInetConfirmDownloadListener) activity;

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
    // Looks up the theme color with references followed; the buttons it colors exist because
    // super.onStart has already shown the dialog.
    getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, tv, true);
    int txtDialogButtonColor = tv.data;
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(txtDialogButtonColor);
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(txtDialogButtonColor);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Reads each value back under its key, getting null for any key that is missing.
    final String downloadUrl = getArguments().getString("downloadUrl");
    final String contentId = getArguments().getString("contentId");
    final String contentUid = getArguments().getString("contentUid");
    final String contentType = getArguments().getString("contentType");
    final String title = getArguments().getString("title");
    final String productData = getArguments().getString("productData");
    final String downloadOptions = getArguments().getString("downloadOptions");
    // Shared by the shown event and both click events, so they can be grouped under this popup.
    BlockElement blockElement = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.MOBILE_DATA_DOWNLOAD.getNameString(), null);
    App.getRepo().postStatShowPopup(
            blockElement,
            App.getReferer_screen_info()
    );
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.mobile_internet_activated_need_continue_downloading)
        .setPositiveButton(R.string.download_button, (dialog, id) -> {
          SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.DOWNLOAD.getNameString(), null, getString(R.string.download_button));
          App.getRepo().postStatClick(
                  sampleElement,
                  blockElement,
                  App.getReferer_screen_info()
          );
          // The click is posted first, then all seven values go to the listener unchanged.
          diMobileInetConfirmDownloadListener.onDiStartDownloadConfirm(contentId, contentUid, contentType, downloadUrl, title, productData, downloadOptions);
        })
        .setNegativeButton(R.string.cancel_button, (dialog, id) -> {
          SampleElement sampleElement = new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button));
          App.getRepo().postStatClick(
                  sampleElement,
                  blockElement,
                  App.getReferer_screen_info()
          );
          // The listener is told of the cancel before the dialog is cancelled; closing the dialog
          // any other way does not call it.
          diMobileInetConfirmDownloadListener.onDiStartDownloadCancel(contentId);
          DiMobileInetConfirmDownload.this.getDialog().cancel();
        });
    return builder.create();
  }

}
