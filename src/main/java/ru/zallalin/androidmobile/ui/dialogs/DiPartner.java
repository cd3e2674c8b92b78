/*
 * Shows a partner offer in a custom-layout alert dialog. newInstance stores the logo, message,
 * phone and URL as fragment arguments, so they survive re-creation of the fragment. onCreateDialog
 * reads them back, logs a popup-show event, splits the message into a title and a body, loads the
 * logo with Glide, and wires a call button and the positive and negative buttons. Each of these
 * buttons logs its click against the same popup block. onStart recolours the alert buttons once
 * the shown dialog has created them.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.loggerable.ButtonLoggerable;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

/**
 * Окно с предложением партнёра
 */
public class DiPartner extends DialogFragment {
    /**
     * Empty public constructor lets the framework re-create the fragment; state travels in the
     * arguments bundle, not in constructor parameters.
     */
    public DiPartner() {
    }

    /**
     * The keys written here must match the keys read back in onCreateDialog.
     */
    public static DiPartner newInstance(String logo, String message, String phone, String url) {
        DiPartner frag = new DiPartner();
        Bundle args = new Bundle();
        args.putString("logo", logo);
        args.putString("message", message);
        args.putString("phone", phone);
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {

        // The dialog is shown here, and the getButton calls below only find the buttons after
        // that.
        super.onStart();
        ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
        ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray));

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String logo = getArguments().getString("logo");
        String message = getArguments().getString("message");
        String phone = getArguments().getString("phone");
        // A one-element array lets the positive-button lambda prepend a scheme, because a captured
        // local must be effectively final.
        final String[] reference = {getArguments().getString("url")};

        // The same block is used for the show event and for both button clicks, so all three are
        // logged under one popup.
        BlockElement block = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.NEW_PARTNER.getNameString(), null);
        App.getRepo().postStatShowPopup(block, App.getReferer_screen_info());

        // Заголовок до первой точки, остальное - текст сообщения (без точки всё сообщение - текст)
        String title = message.contains(".") ? message.substring(0, message.indexOf(".")) : "";
        // indexOf returns -1 when there is no dot, so substring(0) keeps the whole message. With
        // "Sale 10%. Details" the title is "Sale 10%" and the text is " Details", leading space
        // included.
        String text = message.substring(message.indexOf(".") + 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE));

// Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

// Inflate and set the layout for the dialog
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.di_partner, null);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        TextView txtDescription = (TextView) view.findViewById(R.id.txtMessage);
        txtDescription.setText(text);

        ImageView logoImg = (ImageView) view.findViewById(R.id.imgLogo);

        ButtonLoggerable btnCall = (ButtonLoggerable) view.findViewById(R.id.btnCall);
        btnCall.setOnClickListener(v -> {
            // With a null phone, the call button does nothing instead of starting a call.
            if (phone != null) {
                UtilWithoutContext.callPhoneToSupport(requireActivity(), phone);
            }
        });

        Glide.with(getActivity()).load(logo).into(logoImg);


        builder.setView(view);


        builder
                .setPositiveButton(R.string.pay_button, (dialog, id) -> {
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.PAY.getNameString(), null, getString(R.string.pay_button)), block, App.getReferer_screen_info());
                    if (!reference[0].startsWith("http://") && !reference[0].startsWith("https://"))
                        reference[0] = "http://" + reference[0];
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(reference[0]));
                    startActivity(i);
                })
                .setNegativeButton(R.string.cancel_button, (dialog, id) -> {
                    App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button)), block, App.getReferer_screen_info());
                    getDialog().cancel();
                });


        return builder.create();
    }

}
