/*
 * Generic dialog with an optional title, a message and an analytics attribute from the caller.
 * onCreateDialog builds its statistics block from the inflated layout, using the passed attribute
 * when the layout gives none. It logs the popup show and hides the title when the title is empty.
 * The OK button's handler is replaced once the dialog is shown, so a tap logs a click for the same
 * block and then dismisses.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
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

/**
 * Окно с заголовком и сообщением
 */
public class DiTitleMsg extends DialogFragment {
    public DiTitleMsg() {
    }


    /**
     * attr is used only when the layout's block carries no attribute of its own.
     */
    public static DiTitleMsg newInstance(String title, String msg, String attr) {
        DiTitleMsg frag = new DiTitleMsg();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("attr", attr);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {

        super.onStart();
        TypedValue typedValue = new TypedValue();
        // Both button colours come from the theme attribute; this needs super.onStart first, since
        // the buttons exist only after the dialog is shown.
        getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, typedValue, true);
        @ColorInt int color = typedValue.data;
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setTextColor(color);
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setTextColor(color);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");
        String attr = getArguments().getString("attr");

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SF_BASE_DIALOG));

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.di_title_msg, null);

        // Type and attribute index always come from the layout. A layout block with no attribute,
        // plus attr "promo", gives a block with the layout's type and the attribute "promo".
        BlockElement block = LoggerableUtils.getElementBlock(view);
        // Если атрибут не задан в разметке, берётся переданный
        BlockElement block_new = new BlockElement(block.getType(), block.getAttribute() != null ? block.getAttribute() : attr, block.getAttributeIndex());

        App.getRepo().postStatShowPopup(block_new, App.getReferer_screen_info());

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtMsg = (TextView) view.findViewById(R.id.txtMsg);

        // TextUtils.isEmpty covers both null and "", so a missing title collapses the title view
        // instead of leaving an empty gap.
        if (TextUtils.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setVisibility(View.VISIBLE);
        }

        txtTitle.setText(title);
        txtMsg.setText(msg);

        builder.setView(view);

        builder
                .setPositiveButton(R.string.ok_button, null);

        final AlertDialog d = builder.create();
        d.setOnShowListener(dialog -> {
            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(v -> {
                App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null, b.getText().toString()), block_new, App.getReferer_screen_info());
                // An explicit dismiss is needed because replacing the button's click listener
                // drops its built-in closing.
                d.dismiss();
            });
        });
        d.show();


        return d;
    }

}
