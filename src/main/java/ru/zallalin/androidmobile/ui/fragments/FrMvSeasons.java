/*
 * Shows a product's seasons as an expandable list and reports expand and collapse taps to
 * statistics. onCreateView reads the URL and id arguments, tags the list for analytics and
 * observes the activity-scoped view model's light product data once. The first non-null JSON
 * string yields colours, DRM and download flags and a Season per "items" entry. These feed a
 * SeasonAdapter whose group listener posts dropdown events. When there is exactly one season it is
 * expanded automatically, and the listener skips the event for that first expansion.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.RecyclerViewBlock;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.data.samples.Season;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.SeasonAdapter;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;

public class FrMvSeasons extends Fragment {

    /**
     * Package-private; the group listener reads its analytics block when posting events.
     */
    RecyclerViewBlock rvMvSeasons;

    private String productUrl, productId;
    private String special_back_color_2, special_font_color;

    private VmActivityCabinet vmCabinet;

    public FrMvSeasons() {
        // Required empty public constructor
    }

    public static FrMvSeasons newInstance(String productUrl, String productId) {
        FrMvSeasons fragment = new FrMvSeasons();
        Bundle args = new Bundle();
        args.putString("EX_PRODUCT_URL", productUrl);
        args.putString("EX_PRODUCT_ID", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mv_seasons, container, false);
        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);

        if (getArguments() != null) {
            productUrl = getArguments().getString("EX_PRODUCT_URL");
            productId = getArguments().getString("EX_PRODUCT_ID");
        }

        rvMvSeasons = v.findViewById(R.id.rvMvSeasons);
        // Tags the list as the seasons block of a tab for analytics.
        rvMvSeasons.setBlock(BlockType.TAB.getNameString(), BlockAttribute.SEASONS.getNameString(), null);
        RecyclerView.ItemAnimator animator = rvMvSeasons.getItemAnimator();
        // With change animations off, expand and collapse rebinding does not play the default
        // change animation on the group rows.
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        rvMvSeasons.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMvSeasons.addItemDecoration(new LastBottomItemDecoration(getActivity()));

        LiveData<String> productLiveData = vmCabinet.getProductDataLight(productUrl);
        productLiveData.observe(getViewLifecycleOwner(), string -> {
            if (string != null) {
                try {
                    JSONObject json = new JSONObject(string);

                    boolean special = json.has("special") && json.getBoolean("special");

                    // If "color" is missing or JSON null, both colour fields keep their previous
                    // values, which are null the first time.
                    JSONObject colorJSON = json.has("color") && !json.isNull("color") ? json.getJSONObject("color") : null;
                    if (colorJSON != null) {
                        special_back_color_2 = colorJSON.has("back_color_2") ? colorJSON.getString("back_color_2") : null;
                        special_font_color = colorJSON.has("font_color") ? colorJSON.getString("font_color") : null;
                    }
                    if (special) {
                        // Same background rule as the other tabs: special, not child mode, more
                        // than four characters, with "#" prepended.
                        if (!App.getSp().isChild() && special_back_color_2 != null && special_back_color_2.length() > 4)
                            rvMvSeasons.setBackgroundColor(Color.parseColor("#" + special_back_color_2));
                    }

                    // Both flags default to false when absent, and each Season is built with them.
                    boolean drm_encrypted = json.has("drm_encrypted") && json.getBoolean("drm_encrypted");

                    JSONArray items = null;
                    if (json.has("items"))
                        items = json.getJSONArray("items");

                    if (json.has("uid"))
                        json.getString("uid");

                    boolean has_downloadable = json.has("downloadable") && json.getBoolean("downloadable");

                    // seriesCount equals the number of "items" entries, so it is 0 when the key is
                    // absent.
                    int seriesCount = 0;
                    boolean expandFirst = false;

                    List<Season> seasons = new ArrayList<>();
                    if (items != null) {
                        seriesCount = items.length();
                        for (int i = 0; i < items.length(); i++) {
                            // Seasons are added in item order, so index i in seasons matches group
                            // i in the adapter. The listener relies on this to map a group back to
                            // its Season.
                            seasons.add(Season.fromJSON(items.getJSONObject(i), has_downloadable, drm_encrypted));
                        }
                        // Exactly one season triggers auto-expansion; with zero or several, all
                        // groups start collapsed.
                        if (items.length() == 1)
                            expandFirst = true;
                    }

                    // Inside the lambda, "this" is still the fragment, because lambdas do not bind
                    // their own "this". The adapter also gets the raw JSON string and the
                    // unchecked font colour string.
                    SeasonAdapter adapter = new SeasonAdapter(seasons, getActivity(), this, string, seriesCount, special_font_color);

                    final boolean finalExpandFirst = expandFirst;
                    // Starts as true only when the single season will be auto-expanded, so only
                    // that first expansion is skipped.
                    adapter.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
                        // Skips the statistics event for the automatic expansion of a single season
                        boolean skipAutoExpand = finalExpandFirst;

                        @Override
                        public void onGroupExpanded(ExpandableGroup group) {
                            // Example with one season: toggleGroup(0) fires this callback with the
                            // flag true, which only resets it. A user collapse then posts false,
                            // and a re-expand posts true. With several seasons, every expansion
                            // posts.
                            if (!skipAutoExpand) {
                                // The group's position in the adapter doubles as the index into
                                // seasons and as the reported position.
                                int expandedIndex = adapter.getGroups().indexOf(group);
                                Season expandedSeason = seasons.get(expandedIndex);
                                // Posts a button element carrying the season's alias, index and
                                // title, with true for an expansion, plus the list's block and the
                                // referring screen info.
                                App.getRepo().postStatDropdown(
                                        new SampleElement(ElementType.BUTTON.getNameString(), expandedSeason.alias,
                                                expandedIndex, expandedSeason.getTitle()),
                                        true,
                                        rvMvSeasons.getBlock(),
                                        App.getReferer_screen_info());
                            } else {
                                skipAutoExpand = false;
                            }
                        }

                        @Override
                        public void onGroupCollapsed(ExpandableGroup group) {
                            // Collapses are never skipped; each one posts the same element with
                            // false.
                            int collapsedIndex = adapter.getGroups().indexOf(group);
                            Season collapsedSeason = seasons.get(collapsedIndex);
                            App.getRepo().postStatDropdown(
                                    new SampleElement(ElementType.BUTTON.getNameString(), collapsedSeason.alias,
                                            collapsedIndex, collapsedSeason.getTitle()),
                                    false,
                                    rvMvSeasons.getBlock(),
                                    App.getReferer_screen_info());
                        }
                    });

                    // The adapter and its listener are attached before the auto-expansion, so the
                    // toggle below reaches the listener while the skip flag is still set.
                    rvMvSeasons.setAdapter(adapter);
                    if (expandFirst) {
                        adapter.toggleGroup(0);
                    }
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
