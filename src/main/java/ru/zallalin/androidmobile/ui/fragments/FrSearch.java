/*
 * Runs the search screen: text typed in edtSearch is debounced into the shared vmCabinet.query. An
 * observer on that value either requests results through postSearch or shows the popular-search
 * list, which comes from the "popular_queries" array of a JSON object. Other code can push text
 * into the field through setQueryInEditText. A second watcher reports the field's text to
 * queryForStat after three idle seconds, and focus changes post input start and finish statistics.
 * The keyboard is shown shortly after creation and hidden on pause.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.analytics.blockable.LinearLayoutBlock;
import ru.zallalin.androidmobile.analytics.loggerable.LoggerableElement;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaSearchPopular;
import ru.zallalin.androidmobile.ui.adapters.RaSearchResults;
import ru.zallalin.androidmobile.ui.elements.EnumFragmentTag;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class FrSearch extends FrBasic {

    private EditText edtSearch;
    private RecyclerView rvSearchResult;
    private RecyclerView rvPopularSearch;
    private TextView emptyView;
    private LinearLayoutBlock llPopular;
    private VmActivityCabinet vmCabinet;
    /**
     * Last query the observer acted on. It suppresses repeated searches and lets late replies for
     * older queries be dropped.
     */
    private String currentQuery;

    private void initialize(View v) {
        ((ActivityCabinet) Objects.requireNonNull(getActivity())).initializeFragmentActionBar(v, "", false, true);

        edtSearch = v.findViewById(R.id.edtSearch);
        // The hint depends on the isChild preference.
        edtSearch.setHint(getString(App.getSp().isChild() ? R.string.search_hint : R.string.search_hint_series));
        // Gaining focus posts an input-start stat marked "manual". Losing it posts an input-finish
        // stat with the text at that moment and the hint.
        edtSearch.setOnFocusChangeListener((v1, hasFocus) -> {
            String text = edtSearch.getText().toString();
            String hint = edtSearch.getHint().toString();
            LoggerableElement elem = new LoggerableElement(edtSearch, "input", "search", null, hint);
            if (hasFocus) {
                App.getRepo().postStatInputStart(elem, null, "manual", App.getReferer_screen_info());
            } else {
                App.getRepo().postStatInputFinish(text, null, elem, null, App.getReferer_screen_info());
            }
        });

        // Requested after the listener is attached, so focus gained here already counts as an
        // input start.
        edtSearch.requestFocus();
        rvPopularSearch = v.findViewById(R.id.rvPopularSearch);
        rvSearchResult = v.findViewById(R.id.rvSearchResult);
        llPopular = v.findViewById(R.id.llPopular);
        emptyView = v.findViewById(R.id.empty_view);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing focus on stop fires the focus listener, which closes the input with a finish
        // stat.
        edtSearch.clearFocus();
    }

    @Override
    public EnumFragmentTag getCurrentEnumFragmentTag() {
        return EnumFragmentTag.FR_SEARCH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_query, container, false);

        screenInfo = new ScreenInfo(EnumScreenType.SEARCH, EnumScreenAttribute.SEARCH.getNameString(), App.getReferer_screen_info());
        App.getExpHandler().activateExperimentByScreen(this, screenInfo);

        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);
        ((ActivityCabinet) getActivity()).hideSideNavigation();

        initialize(v);
        // The activity-scoped view model may still hold an earlier query, so it is reset to "".
        // Because "" differs from the initially null currentQuery, the observer stores it and
        // calls showPopular.
        vmCabinet.query.setValue("");

        rvPopularSearch.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A value without a "popular_queries" array throws JSONException, which is logged and
        // leaves the list unchanged.
        vmCabinet.getPopularSearches().observe(getViewLifecycleOwner(), s -> {
            if (s != null) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONObject(s).getJSONArray("popular_queries");
                    RaSearchPopular adapter = new RaSearchPopular(jsonArray, vmCabinet);
                    rvPopularSearch.setAdapter(adapter);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });

        rvSearchResult.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSearchResult.addItemDecoration(new LastBottomItemDecoration(getActivity()));

        // A new non-empty query starts a search. A new empty query, or any null or empty repeat,
        // shows the popular list. A repeated non-empty query does nothing, so pressing search
        // twice on "cat" sends one request.
        vmCabinet.query.observe(getViewLifecycleOwner(), query -> {
            UtilWithoutContext.myLog(query);
            // searching only if the query changed
            if (query != null && !query.equals(currentQuery)) {
                // an empty query shows the popular searches
                currentQuery = query;
                if (query.length() > 0) {
                    // post search query
                    vmCabinet.postSearch(query, 100, 0).observe(getViewLifecycleOwner(), s -> {
                        if (s != null && query.equals(currentQuery)) {
                            try {
                                llPopular.setVisibility(View.GONE);
                                rvSearchResult.setVisibility(View.VISIBLE);
                                JSONArray jsonArray = new JSONArray(s);
                                RaSearchResults raSearchResults = new RaSearchResults(jsonArray, getActivity(), screenInfo);
                                rvSearchResult.setAdapter(raSearchResults);
                                // After a reply the results list is shown. An empty array with a
                                // non-empty query reveals the empty view, a query cleared in the
                                // meantime switches back to the popular list, and any other case
                                // hides the empty view.
                                if (jsonArray.length() <= 0 || vmCabinet.query.getValue() == null || vmCabinet.query.getValue().equals("")) {
                                    if (vmCabinet.query.getValue() != null && !vmCabinet.query.getValue().equals("")) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        showPopular();
                                    }
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    showPopular();
                }
            } else if (query == null || query.equals("")) {
                showPopular();
            }
        });

        // Acts as a one-shot command: the text is set, the cursor moved to the end, and the value
        // reset to null so a later re-observation does not apply it again. Setting the text also
        // triggers the watchers below, so it searches just like typing.
        vmCabinet.setQueryInEditText.observe(getViewLifecycleOwner(), query -> {
            if (query != null) {
                edtSearch.setText(query);
                edtSearch.setSelection(edtSearch.getText().length());
                vmCabinet.setQueryInEditText.setValue(null);
            }
        });

        edtSearch.setOnEditorActionListener((v1, actionId, event) -> {
            // The keyboard's search key submits at once, skipping both the delay and the
            // three-character minimum.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                vmCabinet.query.setValue(v1.getText().toString());
                return true;
            }
            return false;
        });

        // timer for search
        edtSearch.addTextChangedListener(new TextWatcher() {
            // After trimming, text longer than two characters cancels the pending task and
            // schedules a new one on a fresh Timer, since a cancelled Timer cannot schedule again.
            // The task runs on the timer thread, hence postValue. For example, "ab" clears the
            // query at once, while "abc" searches 500 ms after the last keystroke.
            private Timer timer = new Timer();
            private final long DELAY = 500; // milliseconds

            {
                // The instance initializer registers cancellation with onViewDestroyed so no
                // pending task posts after the view is gone.
                onViewDestroyed(() -> timer.cancel());
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String query = s.toString().trim();
                if (query.length() > 2) {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    vmCabinet.query.postValue(query);
                                }
                            },
                            DELAY
                    );
                } else {
                    timer.cancel();
                    // Short text cancels any pending search and sets the query to "" at once,
                    // which shows the popular list.
                    vmCabinet.query.setValue("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // timer for stat
        edtSearch.addTextChangedListener(new TextWatcher() {
            // Reports whatever is typed, untrimmed and of any length, 3000 ms after the last
            // change. The Editable is read only when the task runs, so its contents at that moment
            // are posted.
            private Timer timer2 = new Timer();
            private final long DELAY2 = 3000; // milliseconds

            {
                onViewDestroyed(() -> timer2.cancel());
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer2.cancel();
                timer2 = new Timer();
                timer2.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                vmCabinet.queryForStat.postValue(String.valueOf(s));
                            }
                        },
                        DELAY2
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        edtSearch.postDelayed(() -> {
            // The fragment may be detached during the 300 ms delay, so the activity is checked
            // first.
            if (getActivity() != null) {
                ((ActivityCabinet) getActivity()).showKeyboard();
            }
        }, 300);

        return v;
    }

    /**
     * Shows the popular list and hides both the results and the empty message.
     */
    private void showPopular() {
        llPopular.setVisibility(View.VISIBLE);
        rvSearchResult.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Hides the keyboard each time the fragment pauses, pairing with the delayed show on
        // creation.
        super.onPause();
        ((ActivityCabinet) getActivity()).hideKeyboard();
    }
}
