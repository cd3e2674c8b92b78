/*
 * Shows why a coupon activation failed, using a server response passed in through fragment
 * arguments, and offers ways to reach support. newInstance stores the response in a Bundle, and
 * onCreateDialog reads it back and inflates a custom layout. It then logs a popup-shown event with
 * a block taken from that layout, fills the title and message, and wires a phone, an email and two
 * link click targets. A single close button logs its click and cancels, and onStart colors that
 * button white after the dialog is shown.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import ru.zallalin.androidmobile.data.CouponActivateResponse;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class DiCouponActivateError extends DialogFragment {

    /**
     * Builds the fragment with the response in its arguments, so the dialog can rebuild from the
     * same Bundle after recreation.
     */
    public static DiCouponActivateError newInstance(CouponActivateResponse response) {
        DiCouponActivateError res = new DiCouponActivateError();
        Bundle args = new Bundle();
        // The key must match the getParcelable call in onCreateDialog.
        args.putParcelable("response", response);
        res.setArguments(args);
        return res;
    }

    @Override
    public void onStart() {
        // The positive button exists only after super.onStart() has shown the dialog, so the color
        // is set after it.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The themed wrapper makes the builder style the dialog with SF_BASE_DIALOG instead of the
        // plain activity theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE_DIALOG));

        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        // Inflated with no parent because setView below hands the view to the dialog, which
        // supplies the container.
        final LinearLayout mView = (LinearLayout) inflater.inflate(R.layout.di_promocode_error, null);

        // The popup's stat block is derived from the inflated layout, so the layout must exist
        // first; the same block is reused by the close click event.
        BlockElement blockStat = LoggerableUtils.getElementBlock(mView);
        App.getRepo().postStatShowPopup(blockStat, App.getReferer_screen_info());

        TextView txtTtitle = (TextView) mView.findViewById(R.id.txtTtitle);
        TextView txtMsg = (TextView) mView.findViewById(R.id.txtMsg);
        LinearLayout llPhone = mView.findViewById(R.id.llPhone);
        TextView txtEMail = mView.findViewById(R.id.txtEmail);
        ImageView imgVk = mView.findViewById(R.id.imgVk);
        ImageView imgTg = mView.findViewById(R.id.imgTg);

        CouponActivateResponse couponActivateResponse = null;
        if (getArguments() != null) {
            couponActivateResponse = getArguments().getParcelable("response");
        }
        // Fallback texts apply when no response was passed; for example, arguments without a
        // response key leave the error_coupon title and error_unknown message.
        String title = getString(R.string.error_coupon);
        String message = getString(R.string.error_unknown);
        if (couponActivateResponse != null) {
            title = couponActivateResponse.getResponse().getTitle(requireContext());
            message = couponActivateResponse.getResponse().getMessage(requireContext());
        }

        txtTtitle.setText(title);
        txtMsg.setText(message);
        builder.setView(mView);

        // Each listener resolves strings and the activity at click time, which needs the fragment
        // to still be attached.
        llPhone.setOnClickListener(v -> UtilWithoutContext.callPhoneToSupport(requireActivity(), getString(R.string.support_phone)));
        txtEMail.setOnClickListener(v -> UtilWithoutContext.callEmailToSupport(requireContext(), getString(R.string.support_email)));
        // Opens the URL from the resource string with ACTION_VIEW, letting the system pick an app
        // that handles it.
        imgVk.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.vkontakte_url)))));
        imgTg.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.telegram_url)))));

        builder.setPositiveButton(R.string.close_button, (dialog, id) -> {
            App.getRepo().postStatClick(
                    new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CLOSE.getNameString(), null, getString(R.string.close_button)),
                    blockStat,
                    App.getReferer_screen_info()
            );
            // Closing only cancels the dialog after logging the click; nothing is reported back to
            // a host.
            getDialog().cancel();
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
