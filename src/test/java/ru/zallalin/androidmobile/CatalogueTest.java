/*
 * Drives the signed-in catalogue screens end to end against the stub server: the genre list and
 * genre page, featured banners, the about tab's genre and person links, home collections and
 * search. Each test starts from signedInHome for a profile and navigates with the shared
 * CabinetTest helpers. It then waits for the expected fragment with opened and polls that
 * fragment's visible texts through shown until an awaited title has loaded. Assertions check both
 * that matching titles appear and that titles from another genre, person or profile are absent.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zallalin.androidmobile.CabinetTest.featuredBanner;
import static ru.zallalin.androidmobile.CabinetTest.menu;
import static ru.zallalin.androidmobile.CabinetTest.openProduct;
import static ru.zallalin.androidmobile.CabinetTest.opened;
import static ru.zallalin.androidmobile.CabinetTest.signedInHome;
import static ru.zallalin.androidmobile.CabinetTest.tap;
import static ru.zallalin.androidmobile.CabinetTest.texts;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.util.List;

import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.fragments.FrCollection;
import ru.zallalin.androidmobile.ui.fragments.FrGenre;
import ru.zallalin.androidmobile.ui.fragments.FrGenrePoduct;
import ru.zallalin.androidmobile.ui.fragments.FrMovieData;
import ru.zallalin.androidmobile.ui.fragments.FrMvAbout;
import ru.zallalin.androidmobile.ui.fragments.FrPerson;
import ru.zallalin.androidmobile.ui.fragments.FrSearch;

public class CatalogueTest extends ServerTestBase {

    /**
     * Returns the whole list of texts on the fragment's view once it contains this exact text.
     * Until then the lambda yields null, which is what waitFor keeps polling on, so callers can
     * assert on other titles of the same loaded list.
     */
    private static List<String> shown(Fragment fragment, String text) {
        return waitFor(() -> {
            List<String> texts = texts(fragment.requireView());
            return texts.contains(text) ? texts : null;
        });
    }

    /** Clicks the link over this text in a TextView of spans. */
    private static void followLink(TextView view, String text) {
        // The text must be present in the view. Its first occurrence sets the span range, and the
        // first ClickableSpan over that range gets the click, as a tap on that word would.
        Spanned spanned = (Spanned) view.getText();
        int start = spanned.toString().indexOf(text);
        spanned.getSpans(start, start + text.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void genreListToGenrePageToProduct() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        menu(cabinet, R.id.navCatalog);
        tap(cabinet.findViewById(R.id.rvGenres), "Триллер");

        FrGenre genre = opened(cabinet, FrGenre.class);
        // Waits for one title of the genre, then checks that a second title of it is listed and
        // that a title outside the genre is not.
        List<String> texts = shown(genre, "Ночной патруль");
        assertTrue(texts.toString(), texts.contains("Последний рубеж"));
        assertFalse(texts.contains("Дом у озера"));
        tap(genre.requireView(), "Ночной патруль");
        opened(cabinet, FrMovieData.class);
    }

    @Test
    public void productBannerOpensItsProductOnAFreshStart() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        featuredBanner(cabinet, "EX_BANNER_ALIAS", "posledniy-rubezh").performClick();

        FrMovieData product = opened(cabinet, FrMovieData.class);
        // The name field is filled asynchronously, so the check is polled rather than asserted
        // once.
        waitFor(() -> "Последний рубеж".contentEquals(((TextView) product.requireView().findViewById(R.id.txtName)).getText()));
    }

    @Test
    public void featuredProductWithoutItsLargeBackgroundOpens() {
        // Strips the product's image_15x background on the stub before sign-in, so the banner has
        // to open a product that lacks it.
        product("dom-u-ozera").getAsJsonObject("background").remove("image_15x");
        ActivityCabinet cabinet = signedInHome("prof-anna");
        featuredBanner(cabinet, "EX_PRODUCT_ALIAS", "dom-u-ozera").performClick();

        FrMovieData product = opened(cabinet, FrMovieData.class);
        waitFor(() -> "Дом у озера".contentEquals(((TextView) product.requireView().findViewById(R.id.txtName)).getText()));
    }

    @Test
    public void aboutTabLinksOpenGenreAndPerson() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        FrMovieData product = openProduct(cabinet, "Ледяной рейс");
        // The about tab is a child fragment of the product page, and only one whose view exists
        // can be searched with findViewById.
        FrMvAbout about = (FrMvAbout) waitFor(() -> product.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FrMvAbout && f.getView() != null).findFirst().orElse(null));
        // The genres text is polled until it holds the link word, since followLink needs the span
        // over it.
        TextView genres = waitFor(() -> {
            TextView t = about.requireView().findViewById(R.id.txtGenres);
            return t.getText().toString().contains("Драма") ? t : null;
        });

        followLink(genres, "Драма");
        assertTrue(shown(opened(cabinet, FrGenrePoduct.class), "Дом у озера").contains("Ледяной рейс"));

        // Popping the genre page returns to the product, whose about view is then reused for the
        // directors link.
        cabinet.getSupportFragmentManager().popBackStack();
        followLink(about.requireView().findViewById(R.id.txtDirectors), "Алексей Громов");
        // The person page must list the director's films and leave out a title that is not among
        // them.
        List<String> films = shown(opened(cabinet, FrPerson.class), "Ночной патруль");
        assertTrue(films.toString(), films.contains("Ледяной рейс"));
        assertFalse(films.contains("Бобёр Борис и большая стройка"));
    }

    @Test
    public void collectionFromTheHomeRow() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        tap(cabinet.findViewById(R.id.rvMain), "Особый взгляд");

        FrCollection collection = opened(cabinet, FrCollection.class);
        // The title is empty until loaded, so null is returned until it has text.
        assertEquals("Особый взгляд", waitFor(() -> {
            CharSequence title = ((TextView) collection.requireView().findViewById(R.id.collection_title)).getText();
            return title.length() > 0 ? title.toString() : null;
        }));
        shown(collection, "Последний рубеж");
    }

    @Test
    public void searchPopularResultsAndNothing() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        cabinet.findViewById(R.id.navSearch).performClick();
        FrSearch search = opened(cabinet, FrSearch.class);
        // Popular results are shown before any query is typed.
        assertTrue(shown(search, "рубеж").contains("патруль"));

        EditText query = search.requireView().findViewById(R.id.edtSearch);
        // Each setText runs a new search; for "рейс" the matching title must appear and an
        // unmatched one must be gone.
        query.setText("рейс");
        List<String> results = shown(search, "Ледяной рейс");
        assertFalse(results.contains("Ночной патруль"));

        query.setText("абракадабра");
        // A query with no match shows the empty view instead of results.
        waitFor(() -> search.requireView().findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void kidsProfileFindsOnlyKidsTitles() {
        // With prof-masha the query "бор" must find the kids title and must not bring up
        // "Последний рубеж".
        ActivityCabinet cabinet = signedInHome("prof-masha");
        cabinet.findViewById(R.id.navSearch).performClick();
        FrSearch search = opened(cabinet, FrSearch.class);

        ((EditText) search.requireView().findViewById(R.id.edtSearch)).setText("бор");
        List<String> results = shown(search, "Бобёр Борис и большая стройка");
        assertFalse(results.toString(), results.contains("Последний рубеж"));
    }
}
