/*
 * Shows the contents of one collection passed in through the fragment arguments. It styles the
 * title, toolbar and background from the collection's colours when the collection is special. It
 * builds the screenInfo that FrBasic reports on resume. A progress dialog covers the screen while
 * the view model loads the collection JSON, and the observer then swaps a placeholder adapter for
 * a RaCollectionList built from the "items" array.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.blockable.ToolbarBlock;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.Collection;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaCollectionList;
import ru.zallalin.androidmobile.ui.adapters.RaMvSame;
import ru.zallalin.androidmobile.ui.elements.CollectionListDecoration;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;

public class FrCollection extends FrBasic {
    /**
     * Bundle key under which newInstance stores the Parcelable collection and onCreateView reads
     * it back.
     */
    private static String EXTRA_DATA = "EXTRA_DATA";
    private RecyclerView rvCollection;
    private ToolbarBlock toolbar;
    private VmActivityCabinet vmCabinet;
    private Collection data;

    public static FrCollection newInstance(Collection collection) {
        FrCollection frCollection = new FrCollection();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_DATA, collection);
        frCollection.setArguments(args);
        return frCollection;
    }

    private void initialize(View root){
        ((ActivityCabinet) getActivity()).initializeFragmentActionBar(root, "", false, true);
        rvCollection = root.findViewById(R.id.rvCollection);
        toolbar = root.findViewById(R.id.toolbar);
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_COLLECTION;
    }

    /**
     * True only in child mode, for a special collection, with a non-empty fontColor.
     */
    public boolean hasFontColor(){
        return  App.getSp().isChild() && data.isSpecial && data.fontColor != null && !data.fontColor.isEmpty();
    }

    public int getFontColor(){
        // fontColor is stored as hex digits without the '#'. Color.parseColor throws
        // IllegalArgumentException if the result is not a valid colour string.
        if(hasFontColor())
            return Color.parseColor("#" + data.fontColor);
        return Color.WHITE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collection, container, false);
        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();
        initialize(root);
        setHasOptionsMenu(true);

        // Indeterminate and cancelable dialog. The transparent window background leaves only the
        // custom splash layout visible.
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, null, true, true);
        progressDialog.setContentView(R.layout.elemento_progress_splash);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dismisses the dialog when the view goes away, so its window does not outlive the
        // fragment's view.
        onViewDestroyed(progressDialog::dismiss);
        if (getArguments() != null) {
            data = getArguments().getParcelable(EXTRA_DATA);
        }

        TextView collectionTitle = root.findViewById(R.id.collection_title);
        if (collectionTitle != null) {
            String collectionName = data.name;
            // Long names are cut to 26 characters plus "...". For example, a 30-character name is
            // shown as 29 characters, while a 27-character name is shown whole.
            if (collectionName != null && collectionName.length() > 27)
                collectionTitle.setText(collectionName.substring(0, 26) + "...");
            else
                collectionTitle.setText(collectionName);
            // Default title colour is white outside child mode and dark gray in child mode. A
            // valid custom fontColor overrides it.
            int fontColor = getResources().getColor(!App.getSp().isChild() ? R.color.white : R.color.dark_gray);
            collectionTitle.setTextColor(hasFontColor() ? Color.parseColor("#" + data.fontColor) : fontColor);
        }

        ImageView collectionLogo = root.findViewById(R.id.collection_logo);
        if(collectionLogo!=null)
            collectionLogo.setVisibility(View.GONE);

        if (toolbar != null && data.isSpecial) {
            // Header colour applies only to special collections, and only when a non-empty value
            // is present.
            if (data.headerColor != null && !data.headerColor.isEmpty())
                toolbar.setBackgroundColor(Color.parseColor("#" + data.headerColor));
        }

        if (toolbar != null && data.isSpecial) {
            if (toolbar.getNavigationIcon() != null) {
                int fontColor = getResources().getColor(!App.getSp().isChild() ? R.color.white : R.color.dark_gray);
                if (hasFontColor())
                    fontColor = Color.parseColor("#" + data.fontColor);
                // SRC_ATOP recolours the back arrow with the same colour rule as the title.
                toolbar.getNavigationIcon().setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Custom background is skipped in child mode, even for special collections.
        if (data.backColor != null && data.isSpecial && !data.backColor.isEmpty() && !App.getSp().isChild()) {
            root.setBackgroundColor(Color.parseColor("#" + data.backColor));
        }

        // onCreateView runs before onResume, so this screenInfo is ready when FrBasic reports it.
        // The current referer is passed in as this screen's origin.
        screenInfo = new ScreenInfo(EnumScreenType.COLLECTION, data.alias, App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        ViewCompat.setNestedScrollingEnabled(rvCollection, false);
        rvCollection.setNestedScrollingEnabled(false);
        rvCollection.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Empty placeholder adapter, so the list has an adapter before the data arrives.
        rvCollection.setAdapter(new RaMvSame(new JSONArray(), getActivity(), null));
        rvCollection.addItemDecoration(new CollectionListDecoration((int) getContext().getResources().getDimension(R.dimen.collection_list_padding), data.isSpecial));

        vmCabinet.getCollectionData(data.alias).observe(getViewLifecycleOwner(), s -> {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            // A null result leaves the placeholder adapter in place and only closes the dialog.
            if (s != null) {
                try {
                    JSONArray jaItems = new JSONObject(s).getJSONArray("items");
                    JSONObject jo = null;
                    // Special collections give the adapter an extra object holding description,
                    // background and backcolor. For the others it gets null.
                    if(data.isSpecial) {
                        jo = new JSONObject();
                        jo.put("description", data.description);
                        jo.put("background", data.background);
                        jo.put("backcolor", data.backColor);
                    }
                    rvCollection.setAdapter(new RaCollectionList(jaItems, jo, data.fontColor, getActivity()));
                } catch (JSONException e) {
                    // On malformed JSON the error is logged and the previous adapter stays.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            if (progressDialog != null)
                progressDialog.dismiss();
        });
        return root;
    }

}
