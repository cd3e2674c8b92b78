/*
 * Shows a caller-supplied message in its own layout with one OK button that closes it. newInstance
 * puts the text under "msg", and onCreateDialog copies it into txtMsg and reports a popup-shown
 * event for the layout's block. Once shown, the OK button is given a handler that logs a click
 * with its visible text and dismisses. onStart applies the theme's txtDialogButtonColor to that
 * button.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.loggerable.LoggerableUtils;

public class DiChangeEmailSuccess extends DialogFragment {

    public static DiChangeEmailSuccess newInstance(String msg){
        DiChangeEmailSuccess fragment = new DiChangeEmailSuccess();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        TypedValue typedValue = new TypedValue();
        // Resolving with resolveRefs true follows attribute references, and typedValue.data is
        // taken as the final color value.
        getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, typedValue, true);
        int color = typedValue.data;
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // There is no null check on getArguments(), so this fragment has to be created with
        // newInstance. A null message simply shows empty text.
        String msg = getArguments().getString("msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE_DIALOG));

        //add inside view to dialog
        LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.di_change_email_success, null);
        // The block is derived from the inflated layout and is reused for every event this dialog
        // reports.
        BlockElement elementBlock = LoggerableUtils.getElementBlock(ll);
        App.getRepo().postStatShowPopup(elementBlock, App.getReferer_screen_info());

        ((TextView) ll.findViewById(R.id.txtMsg)).setText(msg);

        builder.setView(ll);

        builder.setPositiveButton(R.string.ok_button,
                (dialog, id) -> App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, getString(R.string.ok_button)), elementBlock, App.getReferer_screen_info()));

        final AlertDialog dialog = builder.create();

        // Swapping the click handler after show removes the default handler that closes the
        // dialog, which is why dismiss() is called explicitly after logging.
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {

                App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, b.getText().toString()), elementBlock, App.getReferer_screen_info());
                dialog.dismiss();
            });
        });

        dialog.show();

        return dialog;
    }
}
