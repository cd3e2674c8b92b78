/*
 * Shows a product's "about" tab: genres, directors and cast as comma-separated tappable link
 * lists, plus a list of additional content. onCreateView inflates the layout, binds the views
 * through initialize, reads the product URL from the arguments and installs an empty placeholder
 * adapter. It then observes the activity-scoped view model's light product data. The first
 * non-null JSON string applies the special colours, builds the three link lists and swaps in a
 * filled adapter, and then all observers are removed, so later emissions do not refresh the tab.
 */
package ru.zallalin.androidmobile.ui.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.data.samples.Genre;
import ru.zallalin.androidmobile.data.samples.Person;
import ru.zallalin.androidmobile.models.view_models.VmActivityCabinet;
import ru.zallalin.androidmobile.ui.adapters.RaMvAboutAditional;
import ru.zallalin.androidmobile.ui.elements.LastBottomItemDecoration;
import ru.zallalin.androidmobile.ui.elements.MiddleVertItemDecoration;
import ru.zallalin.androidmobile.utils.UtilWithContext;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class FrMvAbout extends Fragment {

    private TextView txtTitleGenre, txtTitleDirector, txtTitleCast;
    private TextView txtGenres, txtDirectors, txtCast;
    private LinearLayout llDirectors, llGenres, llActors, llAdditional;
    private RecyclerView rvAditional;
    private View additionalDivider;

    /**
     * Filled from the "EX_PRODUCT_URL" argument; stays null when the fragment has no arguments,
     * and is then passed to getProductDataLight as it is.
     */
    private String productUrl;

    private NestedScrollView nv;

    private UtilWithContext utilWithContext;
    private VmActivityCabinet vmCabinet;

    /**
     * Stays 0 unless a special, non-child product supplies a font colour. The link-colouring code
     * treats 0 as "not set" and uses the white colour resource instead, so a parsed colour whose
     * int value is 0 also falls back to white.
     */
    private int fontColor;

    public FrMvAbout() {
        // Required empty public constructor
    }

    /**
     * The URL goes into the arguments bundle rather than a field, because the framework recreates
     * fragments through the empty constructor and restores only the arguments.
     */
    public static FrMvAbout newInstance(String productUrl) {
        FrMvAbout fragment = new FrMvAbout();
        Bundle args = new Bundle();
        args.putString("EX_PRODUCT_URL", productUrl);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Must run on the freshly inflated view before the observer touches any of these fields; the
     * observer callback dereferences them without null checks.
     */
    private void initialize(View v) {
        utilWithContext = new UtilWithContext(getActivity());

        txtGenres = v.findViewById(R.id.txtGenres);
        txtDirectors = v.findViewById(R.id.txtDirectors);
        txtCast = v.findViewById(R.id.txtCast);
        llDirectors = v.findViewById(R.id.llDirectors);
        llGenres = v.findViewById(R.id.llGenres);
        llActors = v.findViewById(R.id.llCast);
        llAdditional = v.findViewById(R.id.llAdditional);

        txtTitleGenre = v.findViewById(R.id.txtTitleGenre);
        txtTitleDirector = v.findViewById(R.id.txtTitleDirector);
        txtTitleCast = v.findViewById(R.id.txtTitleCast);
        rvAditional = v.findViewById(R.id.rvAditional);
        additionalDivider = v.findViewById(R.id.additionalDivider);
        nv = v.findViewById(R.id.nv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mv_about, container, false);
        // Scoped to the activity, so this fragment shares one VmActivityCabinet instance with the
        // other tab fragments that request it the same way.
        vmCabinet = ViewModelProviders.of(getActivity()).get(VmActivityCabinet.class);
        initialize(v);

        if (getArguments() != null) {
            productUrl = getArguments().getString("EX_PRODUCT_URL");
        }

        rvAditional.setHasFixedSize(true);
        rvAditional.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvAditional.addItemDecoration(new LastBottomItemDecoration(getActivity()));
        rvAditional.addItemDecoration(new MiddleVertItemDecoration(getActivity()));
        // Empty placeholder adapter with no font colour, so the list has an adapter before the
        // product data arrives; it is replaced after parsing.
        rvAditional.setAdapter(new RaMvAboutAditional(new JSONArray(), getActivity(), null, vmCabinet));

        LiveData<String> productLiveData = vmCabinet.getProductDataLight(productUrl);
        // Observed with the view lifecycle owner, so callbacks stop when the view is destroyed
        // even if the fragment instance lives on.
        productLiveData.observe(getViewLifecycleOwner(), string -> {
            // Null emissions are ignored and the observer stays attached until a non-null string
            // arrives.
            if (string != null) {
                try {
                    JSONObject json = new JSONObject(string);

                    boolean special = json.has("special") && json.getBoolean("special");

                    // Both default to "" when "color" is missing or JSON null, and become null
                    // when the colour object lacks that key; either value fails the length check
                    // below, so no custom colour is applied.
                    String back_color_2 = "";
                    String font_color = "";
                    if (json.has("color") && !json.isNull("color")) {
                        if (json.getJSONObject("color").has("back_color_2")) {
                            back_color_2 = json.getJSONObject("color").getString("back_color_2");
                        } else {
                            back_color_2 = null;
                        }
                        if (json.getJSONObject("color").has("font_color")) {
                            font_color = json.getJSONObject("color").getString("font_color");
                        } else {
                            font_color = null;
                        }
                    }

                    if (special) {
                        if (!App.getSp().isChild()) {
                            // Colours arrive without "#", so one is prepended: "1A1A1A" becomes
                            // "#1A1A1A". Strings of four characters or fewer are skipped.
                            if (back_color_2 != null && back_color_2.length() > 4) {
                                nv.setBackgroundColor(Color.parseColor("#" + back_color_2));
                                rvAditional.setBackgroundColor(Color.parseColor("#" + back_color_2));
                            }
                            if (font_color != null && font_color.length() > 4) {
                                fontColor = Color.parseColor("#" + font_color);
                                // Prepending "50" adds an alpha byte to a six-digit colour:
                                // "FFFFFF" gives "#50FFFFFF", which is 0x50 = 80 of 255, about 31%
                                // opacity. It is used for the section titles and the divider.
                                final int otherFontColor = Color.parseColor("#50" + font_color);
                                txtTitleCast.setTextColor(otherFontColor);
                                txtTitleDirector.setTextColor(otherFontColor);
                                txtTitleGenre.setTextColor(otherFontColor);
                                additionalDivider.setBackgroundColor(otherFontColor);
                            }
                        }
                    }

                    // Without a link movement method, the clickable spans set below would not
                    // receive taps.
                    txtGenres.setMovementMethod(LinkMovementMethod.getInstance());
                    txtDirectors.setMovementMethod(LinkMovementMethod.getInstance());
                    txtCast.setMovementMethod(LinkMovementMethod.getInstance());

                    JSONArray genres = null;
                    if (json.has("genres"))
                        genres = json.getJSONArray("genres");
                    // A section is hidden when its array is missing or empty; the text is still
                    // set below, as an empty string.
                    llGenres.setVisibility(genres != null && genres.length() > 0 ? View.VISIBLE : View.GONE);

                    ArrayList<String> tmpTxt = new ArrayList<>();
                    // Maps each link URL back to its Genre so the click handler gets the object.
                    // If two genres share a URL, the later one wins and both spans resolve to it.
                    Map<String, Genre> linkToGenre = new HashMap<>();
                    if (genres != null) {
                        for (int i = 0; i < genres.length(); i++) {
                            Genre g = Genre.fromJSON(genres.getJSONObject(i));
                            if (g != null) {
                                linkToGenre.put(g.url, g);
                                // Each entry becomes a white anchor whose href is the genre URL.
                                // The href is what URLSpan.getURL returns below and is the key
                                // into the map.
                                tmpTxt.add("<font color='#FFFFFF'><a href=\"" + g.url + "\">" + g.title + "</a></font>");
                            }
                        }
                    }

                    String s = TextUtils.join(", ", tmpTxt);
                    // API 24 and later require a mode flag; older versions use the single-argument
                    // form.
                    Spanned genres_html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT) :
                            Html.fromHtml(s);

                    // The Spanned is copied into a mutable builder so makeLinkClickable can work
                    // on each URLSpan in place. Each span gets the custom font colour, or white,
                    // and its matching Genre; the Genre is null if no map entry matches.
                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(genres_html);
                    URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
                    for (URLSpan span : urls) {
                        Genre genre = linkToGenre.get(span.getURL());
                        UtilWithoutContext.makeLinkClickable(getActivity(), strBuilder, span, fontColor != 0 ? fontColor :
                                ContextCompat.getColor(getActivity(), R.color.white), genre);
                    }
                    txtGenres.setText(strBuilder);

                    // Directors follow the same steps as genres, but parse Person objects and use
                    // the name as the link text.
                    JSONArray directors = null;
                    if (json.has("directors"))
                        directors = json.getJSONArray("directors");
                    llDirectors.setVisibility(directors != null && directors.length() > 0 ? View.VISIBLE : View.GONE);
                    Map<String, Person> linkToPerson = new HashMap<>();
                    tmpTxt = new ArrayList<>();
                    if (directors != null) {
                        for (int i = 0; i < directors.length(); i++) {
                            Person d = Person.fromJSON(directors.getJSONObject(i));
                            if (d != null) {
                                linkToPerson.put(d.url, d);
                                tmpTxt.add("<font color='#FFFFFF'><a href=\"" + d.url + "\">" + d.name + "</a></font>");
                            }
                        }
                    }

                    s = TextUtils.join(", ", tmpTxt);
                    Spanned directors_html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT) :
                            Html.fromHtml(s);

                    strBuilder = new SpannableStringBuilder(directors_html);
                    urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
                    for (URLSpan span : urls) {
                        Person person = linkToPerson.get(span.getURL());
                        UtilWithoutContext.makeLinkClickable(getActivity(), strBuilder, span, fontColor != 0 ? fontColor :
                                ContextCompat.getColor(getActivity(), R.color.white), person);
                    }
                    txtDirectors.setText(strBuilder);

                    JSONArray cast = null;
                    if (json.has("cast"))
                        cast = json.getJSONArray("cast");
                    llActors.setVisibility(cast != null && cast.length() > 0 ? View.VISIBLE : View.GONE);
                    // A fresh map, so cast links never resolve to a director entry that has the
                    // same URL.
                    linkToPerson = new HashMap<>();
                    tmpTxt = new ArrayList<>();
                    if (cast != null) {
                        for (int i = 0; i < cast.length(); i++) {
                            Person a = Person.fromJSON(cast.getJSONObject(i));
                            if (a != null) {
                                linkToPerson.put(a.url, a);
                                tmpTxt.add("<font color='#FFFFFF'><a href=\"" + a.url + "\">" + a.name + "</a></font>");
                            }
                        }
                    }

                    s = TextUtils.join(", ", tmpTxt);
                    Spanned cast_html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT) :
                            Html.fromHtml(s);

                    strBuilder = new SpannableStringBuilder(cast_html);
                    urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
                    for (URLSpan span : urls) {
                        Person person = linkToPerson.get(span.getURL());
                        UtilWithoutContext.makeLinkClickable(getActivity(), strBuilder, span, fontColor != 0 ? fontColor :
                                ContextCompat.getColor(getActivity(), R.color.white), person);
                    }
                    txtCast.setText(strBuilder);

                    JSONArray additional_content = null;
                    // A missing or JSON-null key becomes an empty array, so the null check below
                    // always passes and the section is hidden.
                    if (json.has("additional_content") && !json.isNull("additional_content"))
                        additional_content = json.getJSONArray("additional_content");
                    else
                        additional_content = new JSONArray();
                    llAdditional.setVisibility(additional_content != null && additional_content.length() > 0 ? View.VISIBLE : View.GONE);
                    // Replaces the placeholder. It passes the raw font_color string, which may be
                    // a hex value, "" or null, whatever the special flag or child mode.
                    rvAditional.setAdapter(new RaMvAboutAditional(additional_content, getActivity(), font_color, vmCabinet));
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
                // One-shot: this runs after success and after a parse error alike, and removes
                // every observer this view lifecycle owner has on this LiveData.
                productLiveData.removeObservers(getViewLifecycleOwner());
            }
        });
        return v;
    }

    private enum ScreenType {
        GENRE,
        HUMAN
    }

}
