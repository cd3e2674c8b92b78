/*
 * Asks the user to confirm a switch to a child profile and, on confirmation, tells the host
 * ActivityCabinet to select it. It uses the framework android.app.AlertDialog with the activity's
 * own theme, a plain title and a plain message, and no inflated layout. Its analytics block is
 * therefore built directly from BlockType.POPUP and the CHANGE_PROFILE_TO_CHILD attribute. Both
 * buttons log a click against that block before acting, and onStart tints both with the theme's
 * txtDialogButtonColor.
 */
package ru.zallalin.androidmobile.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.DialogFragment;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;

public class DiChangeProfileToChild extends DialogFragment {

    public static DiChangeProfileToChild newInstance(String profileId){
        DiChangeProfileToChild fragment = new DiChangeProfileToChild();
        Bundle bundle = new Bundle();
        bundle.putString("profileId", profileId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.txtDialogButtonColor, typedValue, true);
        int color = typedValue.data;
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // profileId comes only from the newInstance arguments and is forwarded unchanged to
        // selectFirstChildProfile, null included.
        String profileId = getArguments().getString("profileId");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Built once for each created dialog and reused by both click events, so they are tied to
        // this popup.
        BlockElement element = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.CHANGE_PROFILE_TO_CHILD.getNameString(), null);
        App.getRepo().postStatShowPopup(element, App.getReferer_screen_info());

        builder.setMessage(R.string.change_profile_for_child_warning)
                .setTitle(R.string.start_for_childred_title)
                .setPositiveButton(R.string.goto_button,
                        (dialog, id) ->{
                            // The click is reported before selectFirstChildProfile runs and before
                            // cancel(). The cast requires the host activity to be ActivityCabinet.
                            App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.TO_CHILD_PROFILE.getNameString(), null, getString(R.string.goto_button)), element, App.getReferer_screen_info());
                            ((ActivityCabinet)getActivity()).selectFirstChildProfile(profileId);
                            DiChangeProfileToChild.this.getDialog().cancel();
                });

        builder.setNegativeButton(R.string.cancel_button, (dialog, id) -> {
            // Cancel only logs and closes, and the host activity is not contacted.
            App.getRepo().postStatClick(new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null, getString(R.string.cancel_button)), element, App.getReferer_screen_info());
            DiChangeProfileToChild.this.getDialog().cancel();
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }

}
