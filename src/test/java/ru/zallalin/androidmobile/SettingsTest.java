/*
 * Exercises the settings screen against the stub: account and support details, changing the email
 * behind a password check, password reset, the mobile data switch, clearing downloads, editing the
 * account owner, the privacy document URL and logout. Most tests start with settingsOf, which logs
 * in through the repository and then builds the screen. dialog() finds a dialog by fragment tag
 * and waits until it exists. changeEmail chains the email dialog and, when a password is given,
 * the password dialog that follows it.
 */
package ru.zallalin.androidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.ui.activities.ActEditAccount;
import ru.zallalin.androidmobile.ui.activities.ActivityDocs;
import ru.zallalin.androidmobile.ui.activities.ActivitySettings;
import ru.zallalin.androidmobile.ui.activities.ActivitySplash;

public class SettingsTest extends ServerTestBase {

    private static ActivitySettings settingsOf(String email, String password) {
        // Awaiting the login first means the screen is built with the signed-in state already
        // stored.
        assertEquals(EnumServerResponse.Valid, RepositoryTest.first(App.getRepo().postAuthLogin(email, password, null)));
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    private static String text(ActivitySettings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static android.app.Dialog dialog(ActivitySettings settings, String tag) {
        DialogFragment fragment = waitFor(() -> (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag));
        return fragment.getDialog();
    }

    private static void changeEmail(ActivitySettings settings, String email, String password) {
        settings.findViewById(R.id.llEmail).performClick();
        androidx.appcompat.app.AlertDialog change = (androidx.appcompat.app.AlertDialog) dialog(settings, "FR_TAG_DI_CHANGE_EMAIL");
        ((EditText) change.findViewById(R.id.edtEmail)).setText(email);
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null password stops after the email dialog. This serves the malformed-address case,
        // and it leaves the password dialog open for restorePasswordFromThePasswordDialog.
        if (password == null)
            return;
        androidx.appcompat.app.AlertDialog check = (androidx.appcompat.app.AlertDialog) dialog(settings, "FR_TAG_DI_CHECK_PASSWORD");
        ((EditText) check.findViewById(R.id.edtPass)).setText(password);
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void accountAndSupportComeFromTheServer() {
        ActivitySettings settings = settingsOf("anna@example.com", "kino2020");

        // The name arrives asynchronously, and the support fields start empty, so empty text is
        // mapped to null to keep waitFor polling.
        assertEquals("Анна", waitFor(() -> text(settings, R.id.txtName)));
        assertEquals("anna@example.com", text(settings, R.id.txtAccountEmail));
        assertEquals("support@zallalin.ru", waitFor(() -> text(settings, R.id.txtEmail).isEmpty() ? null : text(settings, R.id.txtEmail)));
        assertEquals("+7 800 000-00-00", waitFor(() -> text(settings, R.id.txtPhone).isEmpty() ? null : text(settings, R.id.txtPhone)));
    }

    @Test
    public void changeEmailAfterThePassword() {
        ActivitySettings settings = settingsOf("anna@example.com", "kino2020");

        changeEmail(settings, "anna@", null);
        // A malformed address is rejected locally with a toast, before any password is asked.
        assertEquals(settings.getString(R.string.error_email_incorrect), ShadowToast.getTextOfLatestToast());

        changeEmail(settings, "anna.new@example.com", "wrong-password");
        assertTrue(dialog(settings, "FR_TAG_DI_CHANGE_EMAIL_ERROR").isShowing());
        // A wrong password shows the error dialog carrying the stub's message.
        assertEquals("Invalid password", ((TextView) dialog(settings, "FR_TAG_DI_CHANGE_EMAIL_ERROR").findViewById(R.id.txtMsg)).getText().toString());

        changeEmail(settings, "anna.new@example.com", "kino2020");
        assertTrue(dialog(settings, "FR_TAG_DI_CHANGE_EMAIL_SUCCESS").isShowing());
        // After success the screen shows the new address, and the stub keeps the same account id
        // under it.
        assertEquals("anna.new@example.com", text(settings, R.id.txtAccountEmail));
        assertEquals("acc-anna", stub.accountByEmail("anna.new@example.com").get("_id").getAsString());
    }

    @Test
    public void restorePasswordFromThePasswordDialog() {
        ActivitySettings settings = settingsOf("anna@example.com", "kino2020");
        changeEmail(settings, "anna.new@example.com", null);
        // Clearing here leaves only the reset request to be counted.
        stub.requests.clear();

        dialog(settings, "FR_TAG_DI_CHECK_PASSWORD").findViewById(R.id.txtRestorePass).performClick();

        assertTrue(dialog(settings, "FR_TAG_DI_RESTORE_PASS_SUCCESS").isShowing());
        // Exactly one reset request is expected.
        assertEquals(1, stub.requests.stream().filter("POST /auth/password/reset"::equals).count());
    }

    @Test
    public void mobileDataSwitchIsKept() {
        ActivitySettings settings = settingsOf("anna@example.com", "kino2020");
        // The value is read before the toggle, so the test holds whichever default is stored.
        boolean before = App.getSp().isMobileTrafficAvailable();

        settings.findViewById(R.id.chMobileData).performClick();

        assertEquals(!before, App.getSp().isMobileTrafficAvailable());
    }

    @Test
    public void clearStorageDeletesTheDownloads() throws IOException {
        File film = new File(App.getContext().getExternalFilesDir(null), "film-1");
        try (FileOutputStream out = new FileOutputStream(film)) {
            // Writes 2048 bytes to the app's external files directory, which the screen reports as
            // 2.0 KB.
            out.write(new byte[2048]);
        }
        ActivitySettings settings = settingsOf("anna@example.com", "kino2020");
        // The replace evens out the decimal separator, which depends on the locale's number
        // format.
        assertEquals("2,0 КБ", text(settings, R.id.txtDownloaded).replace('.', ','));

        settings.findViewById(R.id.llClearCash).performClick();
        ((androidx.appcompat.app.AlertDialog) dialog(settings, "FR_TAG_DI_CLEARE_STORAGE")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion and refresh posted by the confirmation.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(film.exists());
        assertEquals(1004, shadowOf(settings).getResultCode());
        assertEquals(settings.getString(R.string.storage_size_empty), text(settings, R.id.txtDownloaded));
    }

    @Test
    public void editAccountOwnerReachesTheServer() {
        // The registration leaves the new account signed in for the screen built next.
        assertEquals(EnumServerResponse.Valid, RepositoryTest.first(App.getRepo().postAuthEmailRegister("owner@example.com", "secret1", true, false, null)));
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.llAccount).performClick();
        // The editor is started for a result, which the test delivers by hand further down.
        Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<ActEditAccount> controller = Robolectric.buildActivity(ActEditAccount.class, edit).setup();
        ActEditAccount account = controller.get();

        ((EditText) account.findViewById(R.id.edtName)).setText("Олег");
        ((Spinner) account.findViewById(R.id.spnGender)).setSelection(1);
        account.findViewById(R.id.llBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1980, Calendar.MARCH, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set callback update the form before Save is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        account.findViewById(R.id.btnSave).performClick();

        waitFor(account::isFinishing);
        com.google.gson.JsonObject owner = stub.accountByEmail("owner@example.com");
        assertEquals("Олег", owner.get("name").getAsString());
        assertEquals("male", owner.get("gender").getAsString());
        // The stub stores the birthday as a local date-time at midnight.
        assertEquals("1980-03-07T00:00:00", owner.get("birthday").getAsString());
        // Robolectric does not pass results between separately built activities, so the editor's
        // result is handed to settings here; settings then lists the saved fields in a dialog.
        shadowOf(settings).receiveResult(edit, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        TextView message = dialog(settings, "FR_TAG_DI_TITLE_MSG").findViewById(R.id.txtMsg);
        assertEquals("Сохранено: дата рождения, имя, пол", message.getText().toString());
    }

    @Test
    public void privacyPolicyOpensWithTheCountryCode() {
        ActivitySettings settings = settingsOf("anna@example.com", "kino2020");

        settings.findViewById(R.id.ll_privacy).performClick();
        Intent docs = shadowOf(settings).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(ActivityDocs.class, docs).setup().get().findViewById(R.id.webView);

        // The document URL ends with the account's country code.
        assertEquals("https://api.service.example/document/privacy_policy/RU", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void logoutMakesTheDeviceVirtualAndRestartsTheSplash() {
        ActivitySettings settings = settingsOf("anna@example.com", "kino2020");

        settings.findViewById(R.id.ll_exit).performClick();

        // Logout clears the token, marks the device virtual, and restarts the splash with the
        // re-enter extra set.
        assertNull(App.getSp().getAuthenticationToken());
        assertTrue(App.getSp().isVirtual());
        Intent splash = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("EX_SPLASH_FROM_RE_ENTER", false));
    }
}
