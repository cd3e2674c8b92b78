/*
 * Exercises picking a profile, switching to a child's profile, and creating, editing and removing
 * profiles, all on the stub account that stubProfile reads. Most tests start from
 * CabinetTest.signedInHome with the adult profile active and reach actions through the side
 * navigation, via profileMenu or menu. Edits happen in an ActivityProfile built from the intent
 * the cabinet started. Outcomes are checked twice: in the stub's JSON, which the app's requests
 * change, and on screen once the cabinet has redrawn. kidsHome tells the child's home from the
 * adult one by two titles.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zallalin.androidmobile.CabinetTest.featuredBanner;
import static ru.zallalin.androidmobile.CabinetTest.menu;
import static ru.zallalin.androidmobile.CabinetTest.signedInHome;
import static ru.zallalin.androidmobile.CabinetTest.tap;
import static ru.zallalin.androidmobile.CabinetTest.texts;
import static ru.zallalin.androidmobile.CabinetTest.top;
import static ru.zallalin.androidmobile.CabinetTest.viewWithText;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.stream.Collectors;

import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.ui.activities.ActivityCabinet;
import ru.zallalin.androidmobile.ui.activities.ActivityProfile;
import ru.zallalin.androidmobile.ui.dialogs.DiChangeProfileToChild;
import ru.zallalin.androidmobile.ui.fragments.FrMenu;
import ru.zallalin.androidmobile.ui.fragments.FrProfileSelector;

/** Choosing, switching to a child's profile, and editing profiles. */
public class ProfilesTest extends ServerTestBase {

    /**
     * Searches the stub's live data by display name, so the result reflects whatever the app has
     * sent; null means no such profile, which removeAProfile waits for.
     */
    private static JsonObject stubProfile(String name) {
        for (JsonElement p : stub.accountByEmail("anna@example.com").getAsJsonArray("profiles"))
            if (name.equals(p.getAsJsonObject().get("fullname").getAsString()))
                return p.getAsJsonObject();
        return null;
    }

    /**
     * Requires one title to be present and another to be absent, so a home listing both does not
     * count as the kids home.
     */
    private static boolean kidsHome(ActivityCabinet cabinet) {
        List<String> home = texts(cabinet.findViewById(R.id.rvMain));
        return home.contains("Бобёр Борис и большая стройка") && !home.contains("Ночной патруль");
    }

    /** The side navigation's profile menu of this profile, then one of its items. */
    private static void profileMenu(ActivityCabinet cabinet, String name, int item) {
        ((DrawerLayout) cabinet.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        View row = waitFor(() -> viewWithText(cabinet.findViewById(R.id.rvProfiles), name));
        // The view holding the text sits inside the row; the loop climbs the parents until it
        // reaches the view that contains the menu icon.
        while (row.findViewById(R.id.imgMenu) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.imgMenu).performClick();
        // The popup is not tapped through views; the shadow's listener is called with the item, as
        // a tap on that entry would deliver it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static ActivityProfile editor(ActivityCabinet cabinet) {
        // Robolectric only records the started intent, so the test builds ActivityProfile from it
        // itself.
        Intent intent = waitFor(() -> shadowOf(cabinet).getNextStartedActivity());
        return Robolectric.buildActivity(ActivityProfile.class, intent).setup().get();
    }

    /** Taps an avatar of the list for children (2 in the stub's data) or adults (3). */
    private static void chooseAvatar(ActivityProfile editor, boolean kids, int index) {
        RecyclerView avatars = editor.findViewById(R.id.rvAvatars);
        // Waits until the list holds the expected count for the kind and the requested row is laid
        // out, because getChildAt returns null for a row not yet bound. Example: kids with index 1
        // needs 2 items and at least 2 child views.
        waitFor(() -> avatars.getAdapter() != null && avatars.getAdapter().getItemCount() == (kids ? 2 : 3) && avatars.getChildCount() > index);
        avatars.getChildAt(index).findViewById(R.id.imgAva).performClick();
        // Idling the main looper runs the work posted by the click before the caller presses Save.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void childProfileFromTheSelectorGetsTheKidsHome() {
        assertEquals(EnumServerResponse.Valid, RepositoryTest.first(App.getRepo().postAuthLogin("anna@example.com", "kino2020", null)));
        // The flag makes the cabinet show the profile selector first, which the next wait relies
        // on.
        App.getSp().setNeedProfileSelectorShow(true); // as after the onboarding
        ActivityCabinet cabinet = Robolectric.buildActivity(ActivityCabinet.class).setup().get();
        // The ternary turns "top fragment is not the selector yet" into null, so waitFor keeps
        // polling.
        Fragment selector = waitFor(() -> top(cabinet) instanceof FrProfileSelector ? top(cabinet) : null);

        RecyclerView profiles = selector.requireView().findViewById(R.id.rv_profiles);
        // The stub account has two profiles, and the second row is the child's.
        waitFor(() -> profiles.getChildCount() == 2);
        profiles.getChildAt(1).findViewById(R.id.imgAva).performClick();

        // All three conditions are polled together because the fragment change, the stored child
        // flag and the reloaded home arrive at different times.
        waitFor(() -> top(cabinet) instanceof FrMenu && App.getSp().isChild() && kidsHome(cabinet));
        assertEquals("prof-masha", App.getSp().getProfileId());
    }

    @Test
    public void editAProfilesNameAndAvatar() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        profileMenu(cabinet, "Маша", R.id.edit_profile);
        ActivityProfile editor = editor(cabinet);
        EditText name = editor.findViewById(R.id.edtName);
        // The editor loads the profile asynchronously, and waiting for the old name means the new
        // one is typed after that load.
        waitFor(() -> "Маша".contentEquals(name.getText()));

        name.setText("Мария");
        // Avatar 1 of the two children's avatars is the one the stub stores as kid2, as asserted
        // below.
        chooseAvatar(editor, true, 1);
        editor.findViewById(R.id.btnSave).performClick();

        waitFor(editor::isFinishing);
        assertEquals("/avatars/kid2.png", stubProfile("Мария").get("avatar").getAsString());
        // The cabinet's profile list must refresh after the editor finishes.
        waitFor(() -> viewWithText(cabinet.findViewById(R.id.rvProfiles), "Мария"));
    }

    @Test
    public void createAChildProfile() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        menu(cabinet, R.id.navAddProfile);
        ActivityProfile editor = editor(cabinet);

        ((EditText) editor.findViewById(R.id.edtName)).setText("Петя");
        ((CompoundButton) editor.findViewById(R.id.swChild)).setChecked(true);
        // The child switch is set first, and chooseAvatar then expects the two-item children's
        // avatar list.
        chooseAvatar(editor, true, 0);
        editor.findViewById(R.id.btnSave).performClick();

        JsonObject petya = waitFor(() -> stubProfile("Петя"));
        assertTrue(petya.get("child").getAsBoolean());
        assertEquals("/avatars/kid1.png", petya.get("avatar").getAsString());
    }

    @Test
    public void removeAProfile() {
        ActivityCabinet cabinet = signedInHome("prof-anna");

        profileMenu(cabinet, "Маша", R.id.remove_profile);

        // Removal is checked in the stub first; then the drawer row must go, and viewWithText
        // returning null ends that wait.
        waitFor(() -> stubProfile("Маша") == null);
        waitFor(() -> viewWithText(cabinet.findViewById(R.id.rvProfiles), "Маша") == null);
    }

    @Test
    public void rowsStayShownAfterASwitchWhenTheKidsBannerIsHidden() {
        stubProfile("Маша").addProperty("child", false); // no child's profile: the main screen's kids banner is hidden
        // The banner is added with for_kids false. Gson's parseString is lenient, which is why the
        // unquoted keys and values parse.
        stub.data.getAsJsonArray("promo_banners").add(JsonParser.parseString("{display: main, name: main_kids_profile, type: action,"
                + " action: change_profile, alias: change-profile, position: 2, pic_3x_android: '/banners/kids-profile_3x.jpg',"
                + " button: true, text_rus: 'Включить детский профиль', for_kids: false}"));
        ActivityCabinet cabinet = signedInHome("prof-anna");
        RecyclerView rows = cabinet.findViewById(R.id.rvMain);
        // The current first row view is kept so the test can see when the list is bound again.
        View first = rows.getChildAt(0);

        ((DrawerLayout) cabinet.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        tap(cabinet.findViewById(R.id.rvProfiles), "Маша");

        waitFor(() -> rows.getChildAt(0) != first); // the main screen is bound again, its row views reused
        // Only all-caps texts pass the filter, which leaves the section headers. All five must
        // still be shown after switching to the profile that is no longer a child's.
        assertEquals(List.of("НОВИНКИ", "СЕРИАЛЫ", "ДЛЯ ВСЕЙ СЕМЬИ", "ПОДБОРКИ", "МУЛЬТФИЛЬМЫ"),
                texts(rows).stream().filter(t -> t.equals(t.toUpperCase())).collect(Collectors.toList()));
    }

    @Test
    public void featuredBannerSwitchesToTheChildProfile() {
        ActivityCabinet cabinet = signedInHome("prof-anna");
        // featuredBanner finds the home banner whose extra carries the change_profile action;
        // clicking it opens a confirmation dialog.
        featuredBanner(cabinet, "EX_BANNER_ACTION", "change_profile").performClick();
        DiChangeProfileToChild dialog = (DiChangeProfileToChild) waitFor(() -> cabinet.getSupportFragmentManager().findFragmentByTag("FR_TAG_DI_CHANGE_PROFILE_TO_CHILD"));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming must switch the stored profile, mark it as a child's and reload the kids
        // home.
        waitFor(() -> "prof-masha".equals(App.getSp().getProfileId()) && App.getSp().isChild() && kidsHome(cabinet));
        // This title must not appear on the child's home.
        assertFalse(texts(cabinet.findViewById(R.id.rvMain)).contains("Последний рубеж"));
    }
}
