/*
 * Collects a password and passes it, with an email received through newInstance, to the host
 * ActivitySettings' changeEmail. onCreateDialog inflates the layout, reports the popup as shown,
 * and logs an input start and an input finish as edtPass gains and loses focus. Once the dialog is
 * shown, the positive button gets a new handler. A password shorter than six characters shows a
 * toast and the dialog stays open. A longer one goes to changeEmail and the dialog is dismissed.
 * The restore link calls restorePass on the same host and closes the dialog.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.loggerable.LoggerableElement;
import ru.zallalin.androidmobile.analytics.loggerable.LoggerableUtils;
import ru.zallalin.androidmobile.ui.activities.ActivitySettings;

public class DiCheckPassword extends DialogFragment {

    /**
     * Assigned in onCreateDialog and read by onStop and the listeners, so onStop depends on
     * onCreateDialog having run.
     */
    private EditText edtPass;

    public static DiCheckPassword newInstance(String email) {
        DiCheckPassword fragment = new DiCheckPassword();
        Bundle args = new Bundle();
        args.putString("email", email);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing focus from a focused field fires the listener with hasFocus false, so an
        // input-finish event is sent when the dialog stops.
        edtPass.clearFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE_DIALOG));

        //add inside view to dialog
        LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.di_check_password, null);
        BlockElement elementBlock = LoggerableUtils.getElementBlock(ll);
        App.getRepo().postStatShowPopup(elementBlock, App.getReferer_screen_info());

        // Captured as final so the positive-button handler can send it to changeEmail. This needs
        // arguments from newInstance, because a missing bundle would throw here.
        final String email = getArguments().getString("email");

        edtPass = (EditText)ll.findViewById(R.id.edtPass);

        // Both events are labeled "password" and use the hint as their text. The finish event
        // reports whether validate accepts the current value.
        edtPass.setOnFocusChangeListener((view, hasFocus) -> {
            String text = edtPass.getHint().toString();
            if (hasFocus) {
                App.getRepo().postStatInputStart(new LoggerableElement(edtPass, "input","password",null, text), null, "manual", App.getReferer_screen_info());
            } else {
                App.getRepo().postStatInputFinish(null, validate(edtPass, edtPass.getText().toString()), new LoggerableElement(edtPass, "input", "password", null, text), null, App.getReferer_screen_info());
            }
        });

        // Its click listener is set in the show listener below, so the link responds only after
        // the dialog is visible.
        TextView txtRestorePass = (TextView)ll.findViewById(R.id.txtRestorePass);

        builder.setView(ll);

        //create our own listener below

        builder.setPositiveButton(R.string.confirm_button,
                (dialog, id) -> App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CONFIRM.getNameString(), null, getString(R.string.confirm_button)), elementBlock, App.getReferer_screen_info()));


        builder.setNegativeButton(R.string.cancel_button, (dialog, id) -> {
            App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button)), elementBlock, App.getReferer_screen_info());
            DiCheckPassword.this.getDialog().cancel();
        });

        final AlertDialog dialog = builder.create();

        // The default positive handler closes the dialog on every click. Replacing it after show
        // lets a short password keep the dialog open.
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {

                // Logged on each press, before the length check, with the OK attribute and the
                // button's visible text, so rejected tries are counted too.
                App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, b.getText().toString()), elementBlock, App.getReferer_screen_info());

                String pass = edtPass.getText().toString();

                if(!validate(edtPass, pass)) {
                    // Any failure of validate produces this single toast, including an empty
                    // field.
                    Toast.makeText(getActivity(), R.string.error_pass_login_is_too_short, Toast.LENGTH_SHORT).show();
                }else {
                    ((ActivitySettings)getActivity()).changeEmail(email, pass);
                    dialog.dismiss();
                }

            });

            // restorePass runs before dismiss, and this link logs no click event.
            txtRestorePass.setOnClickListener(view -> {
                ((ActivitySettings)getActivity()).restorePass();
                dialog.dismiss();
            });
        });

        dialog.show();

        return dialog;
    }

    /**
     * Returns true for any view other than edtPass, because result starts at 1. For edtPass,
     * "abc12" has length 5, so result becomes 0 and the check fails, while "abc123" has length 6
     * and passes.
     */
    private boolean validate(View view, String value){
        int result = 1;

        switch (view.getId()){
            case R.id.edtPass:
                // password needs at least 6 characters
                result = value.length() >= 6 ? 1 : 0;
                break;
        }

        return result == 1;
    }
}
