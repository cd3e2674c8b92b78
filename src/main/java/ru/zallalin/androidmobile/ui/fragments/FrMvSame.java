/*
 * Shows the list of products similar to a given product. onCreateView reads the product URL from
 * the arguments, sets up the analytics-aware list with decorations and an empty placeholder
 * adapter, and observes the activity-scoped view model's light product data. The first non-null
 * JSON string stores the colour strings, tints the list background for special products outside
 * child mode, builds an RaMvSame from the "similar" array, and then stops observing.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.blockable.RecyclerViewBlock;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaMvSame;
import ru.zallalin.androidmobile.ui.elements.FirstTopItemDecoration;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;

public class FrMvSame extends Fragment {
    /**
     * Set only when the product JSON has a non-null "color" object; each one becomes null when its
     * key is absent. font_color is passed on to the adapter unchecked.
     */
    private String special_back_color_2, special_font_color;

    private String productUrl;

    private VmActivityCabinet vmCabinet;

    private RecyclerViewBlock rvMvSame;

    public FrMvSame() {
        // Required empty public constructor
    }

    public static FrMvSame newInstance(String productUrl) {
        FrMvSame fragment = new FrMvSame();
        Bundle args = new Bundle();
        args.putString("EX_PRODUCT_URL", productUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mv_same, container, false);
        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);

        if (getArguments() != null)
            productUrl = getArguments().getString("EX_PRODUCT_URL");

        rvMvSame = v.findViewById(R.id.rvMvSame);
        // Tags the list as the "similar" block of a "tab" for analytics.
        rvMvSame.setBlock("tab", "similar", null);
        rvMvSame.setHasFixedSize(true);
        rvMvSame.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMvSame.addItemDecoration(new FirstTopItemDecoration(getActivity()));
        rvMvSame.addItemDecoration(new LastBottomItemDecoration(getActivity()));
        rvMvSame.addItemDecoration(new MiddleVertItemDecoration(getActivity()));
        // Empty placeholder until the product data is parsed.
        rvMvSame.setAdapter(new RaMvSame(new JSONArray(), getActivity(), null));

        LiveData<String> productLiveData = vmCabinet.getProductDataLight(productUrl);
        productLiveData.observe(getViewLifecycleOwner(), string -> {
            if (string != null) {
                try {
                    JSONObject json = new JSONObject(string);

                    boolean special = json.has("special") && json.getBoolean("special");

                    if (json.has("color") && !json.isNull("color")) {
                        special_back_color_2 = json.getJSONObject("color").has("back_color_2") ? json.getJSONObject("color").getString("back_color_2") : null;
                        special_font_color = json.getJSONObject("color").has("font_color") ? json.getJSONObject("color").getString("font_color") : null;
                    }
                    if (special) {
                        // The background needs the special flag, no child mode and a colour of
                        // more than four characters; "#" is prepended, so "1A1A1A" becomes
                        // "#1A1A1A".
                        if (!App.getSp().isChild() && special_back_color_2 != null && special_back_color_2.length() > 4)
                            rvMvSame.setBackgroundColor(Color.parseColor("#" + special_back_color_2));
                    }

                    JSONArray similar = null;
                    // A missing or JSON-null "similar" leaves null, and that null goes straight
                    // into the adapter.
                    if (json.has("similar") && !json.isNull("similar"))
                        similar = json.getJSONArray("similar");

                    rvMvSame.setAdapter(new RaMvSame(similar, getActivity(), special_font_color));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
                // One-shot: stops observing after the first non-null value, whether or not parsing
                // succeeded.
                productLiveData.removeObservers(getViewLifecycleOwner());
            }
        });
        return v;
    }

}
