/*
 * Edits the account owner's name, gender and birthday, and shows an agreement text whose terms and
 * privacy links open ActivityDocs. onCreate reads the stored values from SharedPrefCustom, locks
 * gender and birthday once they are set, and wires the listeners. activateBtnSave switches between
 * the active and disabled save buttons whenever the name, the spinner or the picked date changes.
 * Saving sends only the fields that may change through the view model. On success the screen
 * finishes with result code 1008 and the server message. Most user actions are also posted as
 * statistics together with screenInfo.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.loggerable.ButtonLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.ImageButtonLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.LoggerableElement;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityEditAccount;
import ru.zallalin.androidmobile.spans.ColoredClickableUrlSpan;
import ru.zallalin.androidmobile.ui.dialogs.DiAccountEditingBlocked;

public class ActEditAccount extends ActivityWithAlarm implements ColoredClickableUrlSpan.ISpanUrlClick {
    private SharedPrefCustom sp;
    private ButtonLoggerable btnSave;
    private ImageButtonLoggerable imgBirthday;
    private EditText edtName;
    private LinearLayout llGenderDisabled;
    private LinearLayout llBirthday;
    private ButtonLoggerable btnSaveDisabled;
    private TextView txtLockedGender;
    private TextView txtAgreementTitle;
    private TextView txtAgreement;
    private TextView txtLockedBirthday;
    private ImageView imgLockedBirthday;
    private Spinner spnGender;
    /**
     * Built in onCreate. onUrlClick also compares the clicked link against this value and
     * privacyurl to tell the two links apart.
     */
    private String termsurl;
    private String privacyurl;
    /**
     * Display format with the default locale, so 5 March 1990 shows as "05 Mar 1990" in an English
     * locale. Used for both the stored and the picked birthday.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Holds the date picker's selection. It starts at the current moment, and the picker reopens
     * on the last date picked.
     */
    private Calendar dateAndTime = Calendar.getInstance();
    /**
     * Milliseconds of the picked birthday. It stays 0 until the user sets a date, which is why the
     * checks use unixTime > 0 to mean "a date was chosen".
     */
    private long unixTime;
    private VmActivityEditAccount vmActivityEditAccount;
    private BlockElement birthdayBlock;

    @Override
    protected void onStop() {
        super.onStop();
        edtName.clearFocus();
    }

    /**
     * Must run after setContentView because it looks up views. It also sets sp, which the rest of
     * onCreate reads.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.account_edit_account_owner);

        sp = App.getSp();

        edtName = findViewById(R.id.edtName);
        // Gaining focus posts an input-start statistic and losing it posts an input-finish one,
        // using the text present at the moment focus changes.
        edtName.setOnFocusChangeListener((view, hasFocus) -> {
            String inputVal = edtName.getText().toString();
            String inputLabel = getString(R.string.account_edit_name_title);
            if (hasFocus) {
                App.getRepo().postStatInputStart(
                        new LoggerableElement(
                                edtName,
                                "input",
                                "account_name",
                                null,
                                inputLabel),
                        null,
                        "manual",
                        screenInfo);
            } else {
                // The finish statistic carries the entered text and whether validate accepts it,
                // which for this field means it is non-empty.
                App.getRepo().postStatInputFinish(
                        inputVal,
                        validate(edtName, inputVal),
                        new LoggerableElement(
                                edtName,
                                "input",
                                "account_name",
                                null,
                                inputLabel),
                        null,
                        screenInfo);
            }
        });

        spnGender = findViewById(R.id.spnGender);
        imgBirthday = findViewById(R.id.imgBirthday);
        llGenderDisabled = findViewById(R.id.llGenderDisabled);
        llBirthday = findViewById(R.id.llBirthday);
        txtLockedGender = findViewById(R.id.txtLockedGender);
        txtLockedBirthday = findViewById(R.id.txtLockedBirthday);
        txtAgreement = findViewById(R.id.txtAgreement);
        txtAgreementTitle = findViewById(R.id.txtAgreementTitle);
        imgLockedBirthday = findViewById(R.id.imgLockedBirthday);
        btnSave = findViewById(R.id.btnSave);
        btnSaveDisabled = findViewById(R.id.btnSaveDisabled);
        txtAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        vmActivityEditAccount = ViewModelProviders.of(this).get(VmActivityEditAccount.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);

        termsurl = getString(R.string.docs_url_prefix, getString(R.string.docs_terms_of_service_url));
        privacyurl = getString(R.string.docs_url_prefix, getString(R.string.docs_privacy_policy_url));
        // Assigned before the views are wired. The listeners and ActivityBasic.onResume report
        // with this value.
        screenInfo = new ScreenInfo(
                EnumScreenType.SETTINGS,
                EnumScreenType.ACCOUNT_EDIT.getName(),
                App.getReferer_screen_info());
        birthdayBlock = new BlockElement(BlockType.POPUP.getNameString(), BlockAttribute.BIRTHDAY.getNameString(), null);

        initialize();

        Window window = getWindow();
        TypedValue resClr = new TypedValue();
        // The status bar color comes from the theme attribute, so it follows whichever theme is
        // active.
        this.getTheme().resolveAttribute(R.attr.bg_default, resClr, true);
        window.setStatusBarColor(resClr.data);

        String accoountName = sp.getAccountName();
        // The name is prefilled before the TextWatcher is added further down, so the prefill does
        // not trigger activateBtnSave.
        if (accoountName.length() > 0){
            edtName.setText(accoountName);
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.gender_types, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnGender.setAdapter(adapter);
        spnGender.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A click is logged when the finger lifts. Returning false leaves the touch to the
                // spinner, so its dropdown still opens.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    SampleElement sampleElement = new SampleElement(
                            ElementType.BUTTON.getNameString(),
                            ElementAttribute.GENDER.getNameString(),
                            null,
                            getString(R.string.settings_gender_title));
                    App.getRepo().postStatClick(sampleElement, null, screenInfo);
                }
                return false;
            }
        });

        spnGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean firstSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                activateBtnSave();

                // The spinner reports its initial selection once without any user action.
                // firstSelection skips logging for that call, while activateBtnSave still runs for
                // every call.
                if (!firstSelection) {
                    String el_name = spnGender.getSelectedItem().toString();
                    SampleElement sampleElement = new SampleElement(
                            ElementType.BUTTON.getNameString(),
                            el_name,
                            null);
                    App.getRepo().postStatClick(sampleElement, null, screenInfo);
                } else {
                    firstSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String gender = sp.getAccountGender();
        // A stored gender of male or female, compared case-insensitively, hides the spinner and
        // shows a locked row whose click opens the blocked dialog.
        if (gender.toLowerCase().equals(ElementAttribute.MALE.getNameString()) ||
                gender.toLowerCase().equals(ElementAttribute.FEMALE.getNameString())) {
            spnGender.setVisibility(View.GONE);
            llGenderDisabled.setVisibility(View.VISIBLE);
            if (gender.toLowerCase().equals(ElementAttribute.MALE.getNameString()))
                txtLockedGender.setText(R.string.gender_male);
            else
                txtLockedGender.setText(R.string.gender_female);
        }
        else {
            spnGender.setVisibility(View.VISIBLE);
            llGenderDisabled.setVisibility(View.GONE);
        }

        String accountBirthday = sp.getAccountBirthday();
        // A non-empty stored birthday is locked. For example, "1990-03-05T00:00:00" is parsed and
        // shown through sdf as "05 Mar 1990". A parse failure is only printed, and the label keeps
        // its layout text.
        if (accountBirthday.length() > 0) {
            imgBirthday.setVisibility(View.GONE);
            imgLockedBirthday.setVisibility(View.VISIBLE);
            try {
                DateFormat pattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = pattern.parse(accountBirthday);
                txtLockedBirthday.setText(getString(R.string.edit_account_birthday, sdf.format(date)));
                txtLockedBirthday.setTextColor(getResources().getColor(R.color.gray));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            imgBirthday.setVisibility(View.VISIBLE);
            imgLockedBirthday.setVisibility(View.GONE);
            txtLockedBirthday.setText(R.string.edit_account_birthday_title);
            txtLockedBirthday.setTextColor(getResources().getColor(R.color.white));
        }

        String termsClickedText = getString(R.string.docs_terms_of_service_substitution);
        String privacyClickedText = getString(R.string.docs_privacy_policy_substitution);
        String agreementText = getString(R.string.edit_account_licence, termsClickedText, privacyClickedText);
        int termsStartIndex = agreementText.indexOf(termsClickedText);
        int termsEndIndex = termsStartIndex + termsClickedText.length();
        int privacyStartIndex = agreementText.indexOf(privacyClickedText);
        int privacyEndIndex = privacyStartIndex + privacyClickedText.length();
        Spannable styledAgreementText = new SpannableStringBuilder(agreementText);
        int spanUrlsColor = Color.parseColor("#86888A");
        // INCLUSIVE_EXCLUSIVE lets text inserted at the start join the span and keeps text
        // inserted at the end outside it.
        styledAgreementText.setSpan(
                new ColoredClickableUrlSpan(termsurl, this, spanUrlsColor),
                termsStartIndex,
                termsEndIndex,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        styledAgreementText.setSpan(
                new ColoredClickableUrlSpan(privacyurl, this, spanUrlsColor),
                privacyStartIndex,
                privacyEndIndex,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        txtAgreement.setText(styledAgreementText);
        txtAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the name re-evaluates which save button is shown.
                activateBtnSave();
            }
        });

        imgBirthday.setOnClickListener(v -> {
            SampleElement sampleElement = new SampleElement(
                    ElementType.BUTTON.getNameString(),
                    getString(R.string.date_birthday_selector_hint),
                    null);
            App.getRepo().postStatClick(null, sampleElement, birthdayBlock, screenInfo);
            openDatePicker();
        });

        // The gender row only becomes visible when gender is locked, so its click always opens the
        // blocked dialog.
        llGenderDisabled.setOnClickListener(view -> showDiAccountEditingBlocked());

        llBirthday.setOnClickListener(view -> {
            // An already stored birthday opens the blocked dialog instead of the picker. The click
            // is logged in both cases.
            if (sp.getAccountBirthday().length() > 0)
                showDiAccountEditingBlocked();
            else
                openDatePicker();
            SampleElement sampleElement = new SampleElement(
                    ElementType.BUTTON.getNameString(),
                    getString(R.string.date_birthday_selector_hint),
                    null);
            App.getRepo().postStatClick(null, sampleElement, birthdayBlock, screenInfo);
        });

        btnSave.setOnClickListener(v -> {
            String accountName = edtName.getText().toString();
            boolean nameValid = validate(edtName, accountName);
            // An empty name is sent as null. Because validation only checks that the name is
            // non-empty, an unchanged prefilled name also counts as valid and is sent.
            String validName = nameValid ? accountName : null;

            // Пол отправляется, только если он ещё не был задан в аккаунте
            String accountGender = null;
            boolean genderSet = false;
            // Uses the gender read when the screen was created. Spinner position 1 sends male and
            // position 2 sends female. Position 0, or any other, leaves gender null.
            if (!gender.toLowerCase().equals(ElementAttribute.MALE.getNameString())
                    && !gender.toLowerCase().equals(ElementAttribute.FEMALE.getNameString())) {
                switch (spnGender.getSelectedItemPosition()) {
                    case 1:
                        accountGender = ElementAttribute.MALE.getNameString();
                        genderSet = true;
                        break;
                    case 2:
                        accountGender = ElementAttribute.FEMALE.getNameString();
                        genderSet = true;
                        break;
                }
            }

            String accountBirthDate = null;
            boolean birthdateSet = false;
            // A birthday is sent only when none was stored when the screen opened and a date has
            // been picked. It is formatted as dd-MM-yyyy, so 5 March 1990 becomes "05-03-1990".
            if (TextUtils.isEmpty(accountBirthday) && unixTime > 0){
                Date date = new Date(unixTime);
                SimpleDateFormat birthDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                accountBirthDate = birthDateFormat.format(date);
                birthdateSet = true;
            }

            // With no valid name, no gender and no birthday there is nothing to send, so only a
            // toast appears.
            if (!nameValid && !genderSet && !birthdateSet) {
                Toast.makeText(this, R.string.edit_account_change_something, Toast.LENGTH_SHORT).show();
            } else {
                // The observer finishes the screen only on a true status. A null model or a false
                // status leaves the screen open with no message.
                vmActivityEditAccount.postAccountPerson(validName, accountBirthDate, accountGender)
                        .observe(this, editAccountModel -> {
                            if (editAccountModel != null){
                                boolean status = editAccountModel.getStatus();
                                String msg = editAccountModel.getMsg();
                                if(status){
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("msg", msg);
                                    setResult(1008, resultIntent);
                                    finish();
                                }
                            }
                        });
            }
        });
    }

    /**
     * The dialog is shown through a fragment transaction under this tag.
     */
    private void showDiAccountEditingBlocked() {
        DiAccountEditingBlocked dialog = new DiAccountEditingBlocked();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        dialog.show(transaction, "FR_TAG_DI_ACCOUNT_EDITING_BLOCKED");
    }

    private DatePickerDialog.OnDateSetListener dateSetListener =
            (DatePicker view, int year, int monthOfYear, int dayOfMonth) -> {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            unixTime = dateAndTime.getTimeInMillis();

            Date date = new Date(unixTime);
            txtLockedBirthday.setText(getString(R.string.edit_account_birthday, sdf.format(date)));

            App.getRepo().postStatClick(null,
                    new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.OK.getNameString(), null),
                    birthdayBlock,
                    screenInfo);
            // Picking a date can enable saving when no birthday was stored.
            activateBtnSave();
    };

    private void openDatePicker() {
        // The picker opens on dateAndTime, which is today at first and the last pick after that.
        // Cancelling posts a cancel statistic with the birthday block.
        DatePickerDialog dialog = new DatePickerDialog(
                ActEditAccount.this,
                R.style.DialogTheme,
                dateSetListener,
                dateAndTime.get(Calendar.YEAR),
                dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DAY_OF_MONTH));
        dialog.setOnCancelListener(dialogInterface -> {
            App.getRepo().postStatClick(
                    null,
                    new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.CANCEL.getNameString(), null),
                    birthdayBlock,
                    screenInfo);
        });

        Calendar c = Calendar.getInstance();
        // The latest selectable day is today's date 18 years earlier.
        c.add(Calendar.YEAR, -18); // Вычитаем 18 лет

        dialog.getDatePicker().setMaxDate(c.getTimeInMillis()); // Устанавливаем максимальную дату

        dialog.show();
    }

    private void activateBtnSave() {
        // Saving counts as a change when the name is non-empty and differs from the stored one,
        // when gender is unset and the spinner is past position 0, or when birthday is unset and a
        // date was picked. For example, stored "Ann" with "Ann" typed, or an empty field, is no
        // change.
        boolean changed = false;

        String name = edtName.getText().toString();
        if (name.length() > 0 && !name.equals(sp.getAccountName()))
            changed = true;

        String gender = sp.getAccountGender();
        if (!gender.toLowerCase().equals(ElementAttribute.MALE.getNameString()) &&
                !gender.toLowerCase().equals(ElementAttribute.FEMALE.getNameString())) {
            if (spnGender.getSelectedItemPosition() > 0)
                changed = true;
        }

        if (TextUtils.isEmpty(sp.getAccountBirthday()) && unixTime > 0)
            changed = true;

        if (changed) {
            btnSave.setVisibility(View.VISIBLE);
            btnSaveDisabled.setVisibility(View.GONE);
        } else {
            btnSave.setVisibility(View.GONE);
            btnSaveDisabled.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the name field has a rule, which is that it must be non-empty. Any other view passes.
     */
    private boolean validate(View view, String value) {
        switch (view.getId()) {
            case R.id.edtName:
                return (value.length() > 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BlockElement headBlock = new BlockElement(BlockType.HEADER.getNameString(), BlockAttribute.HEADER.getNameString(), null);
        // Only the toolbar home button is handled. It logs a back click under the header block and
        // finishes, and any other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                SampleElement backElement = new SampleElement(
                        ElementType.BUTTON.getNameString(),
                        ElementAttribute.BACK.getNameString(),
                        null);
                App.getRepo().postStatClick(null, backElement, headBlock, screenInfo);
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onUrlClick(String url) {
        // The URL is passed as the intent data, so ActivityDocs gets the document address this
        // way.
        Intent intent = new Intent(this, ActivityDocs.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);

        String elementAttribute = null;
        String elementName = null;
        // The link is identified by comparing it with the two stored URLs. An unknown URL leaves
        // both the attribute and the name null.
        if (url.equals(privacyurl)){
            elementName = getString(R.string.docs_privacy_policy_substitution);
            elementAttribute = "privacy_policy";
        }
        if (url.equals(termsurl)){
            elementName = getString(R.string.docs_terms_of_service_substitution);
            elementAttribute = "terms_of_service";

        }
        // The referer screen info is used here. ActivityBasic.onResume sets it to this screen's
        // screenInfo, so the click is reported against this screen.
        App.getRepo().postStatClick(
                new SampleElement(ElementType.LINK.getNameString(), elementAttribute, null, elementName),
                null, App.getReferer_screen_info());
    }
}
