/*
 * Explains why a promo code was rejected. newInstance stores an error type string, and
 * onCreateDialog maps each known type to a title and a message. It also logs a popup-show event
 * for the block read from the inflated layout, and wires the phone, email and two social links
 * plus a close button that logs its click. Unknown types keep the layout's own texts and show the
 * raw type in a toast. onStart recolours the positive button after the dialog has been shown.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

/**
 * Ошибка ввода промо кода
 */
public class DiPromocodeError extends DialogFragment {
    /**
     * Public no-argument constructor lets the framework re-create the fragment; the type travels
     * in the arguments bundle.
     */
    public DiPromocodeError() {
    }


    public static DiPromocodeError newInstance(String type) {
        DiPromocodeError frag = new DiPromocodeError();
        Bundle args = new Bundle();
        args.putString("type", type);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onStart() {

        // The dialog is shown here, and getButton only finds the button after that.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Bundle.getString with a default also returns "" when the stored value is null, so the
        // equals checks below never receive null.
        String type = getArguments().getString("type", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE_DIALOG));

// Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

// Inflate and set the layout for the dialog
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.di_promocode_error, null);

        // The block is taken from the inflated view, so this must follow inflation; the
        // close-button click reuses the same block.
        BlockElement block = LoggerableUtils.getElementBlock(view);
        App.getRepo().postStatShowPopup(block, App.getReferer_screen_info());

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTtitle);
        TextView txtMsg = (TextView) view.findViewById(R.id.txtMsg);

        LinearLayout llPhone = (LinearLayout) view.findViewById(R.id.llPhone);
        TextView txtEmail = (TextView) view.findViewById(R.id.txtEmail);

        ImageView imgVk = (ImageView) view.findViewById(R.id.imgVk);
        ImageView imgTg = (ImageView) view.findViewById(R.id.imgTg);

        // Matching is exact and case-sensitive. Several codes share one message, e.g.
        // "CouponDoesNotExist" and "WrongPromotion" both get the wrong-or-not-found text.
        if (type.equals("CouponAlreadyUsed")) { //Купон уже был использован
            txtTitle.setText(R.string.error_coupon_title);
            txtMsg.setText(R.string.error_coupon_already_used);
        } else if (type.equals("CouponError")
                || type.equals("WrongPromotion")
                || type.equals("PromotionDoesNotExist")
                || type.equals("CouponDoesNotExist")
                || type.equals("PromotionNotFound")) { //Неправильный код или не найден
            txtTitle.setText(R.string.error_coupon_title);
            txtMsg.setText(R.string.error_coupon_wrong_or_notfound);
        } else if (type.equals("PromotionNotActive")) { //Промоакция не активна
            txtTitle.setText(R.string.error_coupon_title);
            txtMsg.setText(R.string.error_coupon_promo_not_active);
        } else if (type.equals("EmailAlreadyRegistred")
                || type.equals("FAIL_NEW")) { //Нужно обратиться в поддержку
            txtTitle.setText(R.string.error_coupon_title_not_exist);
            txtMsg.setText(R.string.error_coupon_need_call_to_support);
        } else {
            // Any other type, including an empty one, leaves the title and message as laid out and
            // shows the type string itself as a long toast.
            Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
        }


        builder.setView(view);

        // Contact handlers are attached whatever the type, so every variant offers phone, email
        // and both links; the number and address come from string resources.
        llPhone.setOnClickListener(v -> UtilWithoutContext.callPhoneToSupport(requireActivity(), getString(R.string.support_phone)));

        txtEmail.setOnClickListener(v -> UtilWithoutContext.callEmailToSupport(requireContext(), getString(R.string.support_email)));

        imgVk.setOnClickListener(v -> {
            // Opens the resource link with ACTION_VIEW; the handler below follows the same pattern
            // for the second link.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.vkontakte_url)));
            startActivity(i);
        });

        imgTg.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.telegram_url)));
            startActivity(i);
        });

        builder
                .setPositiveButton(R.string.close_button, (dialog, id) -> {
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CLOSE.getNameString(), null, getString(R.string.close_button)), block, App.getReferer_screen_info());
                    getDialog().cancel();
                });


        return builder.create();
    }

}
