/*
 * Shows a notice that account editing is not available, together with ways to reach support.
 * onCreateDialog inflates the custom layout and reports a popup-shown event for the block taken
 * from that layout. It fills in fixed title and message strings and connects the phone row, the
 * email text and the two social icons to their support channels. The OK button reports a click
 * against the same block and then cancels the dialog. onStart recolors that button once the dialog
 * exists.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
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
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class DiAccountEditingBlocked extends DialogFragment {

    @Override
    public void onStart() {
        // DialogFragment shows its dialog inside super.onStart(), so the AlertDialog buttons only
        // exist after this call, and getButton below depends on that order.
        super.onStart();

        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE_DIALOG));

        //add support info into dialog
        LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.di_account_editting_block, null);
        // This block element is used for the shown event and again for the OK click, so both
        // events are reported against one popup.
        BlockElement elementBlock = LoggerableUtils.getElementBlock(ll);
        App.getRepo().postStatShowPopup(elementBlock, App.getReferer_screen_info());

        TextView txtTitle = (TextView)ll.findViewById(R.id.txtTtitle);
        TextView txtMsg = (TextView)ll.findViewById(R.id.txtMsg);
        LinearLayout llPhone = (LinearLayout)ll.findViewById(R.id.llPhone);
        TextView txtEmail = (TextView)ll.findViewById(R.id.txtEmail);
        ImageView imgVk = (ImageView)ll.findViewById(R.id.imgVk);
        ImageView imgTg = (ImageView)ll.findViewById(R.id.imgTg);

        // Fixed string resources replace whatever text the layout holds, and no fragment arguments
        // are read, so the text is the same on every showing.
        txtTitle.setText(R.string.account_edit_not_available);
        txtMsg.setText(R.string.account_edit_birthday_not_available);

        builder.setView(ll);

        // The phone number and email address are read from string resources at click time.
        // requireContext() throws if a click arrives after the fragment has detached.
        llPhone.setOnClickListener(v->{
            UtilWithoutContext.callPhoneToSupport(requireContext(), getString(R.string.support_phone));
        });

        txtEmail.setOnClickListener(v->{
            UtilWithoutContext.callEmailToSupport(requireContext(), getString(R.string.support_email));
        });

        // Each social icon opens its URL from string resources with an ACTION_VIEW intent, and the
        // system decides which app handles it.
        imgVk.setOnClickListener(v->{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.vkontakte_url))));
        });

        imgTg.setOnClickListener(v->{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.telegram_url))));
        });

        builder.setPositiveButton(R.string.ok_button,
                (dialog, id) -> {
                    // The click is logged before cancel(), so the event is sent even though the
                    // dialog closes right after.
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, getString(R.string.ok_button)), elementBlock, App.getReferer_screen_info());
                    DiAccountEditingBlocked.this.getDialog().cancel();
                });

        return builder.create();
    }
}
