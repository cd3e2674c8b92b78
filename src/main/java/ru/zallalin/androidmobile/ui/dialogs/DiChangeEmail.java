/*
 * Collects a new email address, checks it locally and passes it to the host ActivitySettings so
 * the change can continue. onCreateDialog inflates the layout, reports the popup as shown, and
 * logs an input start when edtEmail gains focus and an input finish when it loses focus. The
 * finish event carries the result of validate. Once the dialog is shown, the positive button gets
 * a new handler. An address that fails validate shows a toast from setEmailError and the dialog
 * stays open. A valid one goes to showPasswordDialog and the dialog is dismissed. The host
 * activity must be ActivitySettings for that cast to succeed.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import ru.zallalin.androidmobile.ui.validation.ValidationResult;
import ru.zallalin.androidmobile.ui.validation.ValidationUitls;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class DiChangeEmail extends DialogFragment{

    /**
     * Held as a field because onStop and the listeners use it. It is assigned in onCreateDialog,
     * so onStop depends on that having run first.
     */
    private EditText edtEmail;

    /**
     * Factory that attaches msg as a fragment argument under the key "msg".
     */
    public static DiChangeEmail newInstance(String msg) {
        DiChangeEmail fragment = new DiChangeEmail();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        // The buttons exist only after super.onStart() has shown the dialog. Positive text is
        // white and negative text is gray.
        super.onStart();

        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    public void onStop() {
        super.onStop();

        // If the field had focus, clearing it fires the focus listener with hasFocus false, so an
        // input-finish event is still sent when the dialog stops.
        edtEmail.clearFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE_DIALOG));

        //add inside view to dialog
        LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.di_change_email, null);
        BlockElement elementBlock = LoggerableUtils.getElementBlock(ll);
        App.getRepo().postStatShowPopup(elementBlock, App.getReferer_screen_info());

        edtEmail = (EditText)ll.findViewById(R.id.edtEmail);

        // The field's hint text is sent as the element label in both events. A gain of focus logs
        // a start with source "manual", and a loss of focus logs a finish with the validate result
        // for the current text.
        edtEmail.setOnFocusChangeListener((view, hasFocus) -> {
            String text = edtEmail.getHint().toString();
            if (hasFocus) {
                App.getRepo().postStatInputStart(new LoggerableElement(edtEmail, "input","email",null, text), null, "manual", App.getReferer_screen_info());
            } else {
                App.getRepo().postStatInputFinish(null, validate(edtEmail, edtEmail.getText().toString()), new LoggerableElement(edtEmail, "input", "email", null, text), null, App.getReferer_screen_info());
            }
        });

        builder.setView(ll);

        //create our own listener below

        builder.setPositiveButton(R.string.change_button,
                (dialog, id) -> App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CHANGE.getNameString(), null, getString(R.string.change_button)), elementBlock, App.getReferer_screen_info()));


        builder.setNegativeButton(R.string.cancel_button, (dialog, id) -> {
            App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button)), elementBlock, App.getReferer_screen_info());
            DiChangeEmail.this.getDialog().cancel();
        });

        // create() is called here rather than returning the builder result directly, so a show
        // listener can be attached before the buttons exist.
        final AlertDialog dialog = builder.create();

        // The positive button is only available once the dialog is shown, so its click handler is
        // replaced here. The default handler closes the dialog on every click, and replacing it
        // lets a failed check keep the dialog open.
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {

                // Logged on every press, before the check, with the OK attribute and the button's
                // visible text. Rejected attempts are therefore counted too.
                App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, b.getText().toString()), elementBlock, App.getReferer_screen_info());

                String email = edtEmail.getText().toString();

                if(!validate(edtEmail, email)){
                    // The toast wording comes from a separate checkEmail call, not from validate.
                    setEmailError(email);
                }else {
                    ((ActivitySettings)getActivity()).showPasswordDialog(email);
                    dialog.dismiss();
                }
            });
        });

        dialog.show();

        return dialog;
    }

    /**
     * Returns true for any view whose id is not edtEmail, because result starts at 1. For
     * edtEmail, isValidEmail sets result to 1 or 0, and only 1 passes.
     */
    private boolean validate(View view, String value){
        int result = 1;

        switch (view.getId()){
            case R.id.edtEmail:
                result = UtilWithoutContext.isValidEmail(value) ? 1 : 0;
                break;
        }

        return result == 1;
    }

    private void setEmailError(String email) {
        // checkEmail's int code picks the toast. IsEmpty shows the empty-email message,
        // InvalidFormat shows the incorrect-format message, and any other code shows no toast.
        int res = ValidationUitls.Companion.checkEmail(email);
        switch (res){
            // empty email
            case ValidationResult.IsEmpty:
                Toast.makeText(getActivity(), R.string.error_email_is_empty, Toast.LENGTH_SHORT).show();
                break;
            // malformed email
            case ValidationResult.InvalidFormat:
                Toast.makeText(getActivity(), R.string.error_email_incorrect, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
