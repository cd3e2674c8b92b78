/*
 * Runs the settings screen: storage usage with a clear-cache action, app version, account name and
 * email, support contacts, legal documents, a mobile-data toggle and logout. onCreate binds views
 * through initialize, fills them from the preferences in sp, then subscribes to VmActivitySettings
 * LiveData for the support email, the support phone, account refreshes and errors. The
 * storage-confirm callback and the public methods showPasswordDialog, changeEmail and restorePass
 * update the same views. Logout and request code 1007 restart ActivitySplash with
 * EX_SPLASH_FROM_RE_ENTER set, so the splash skips its account-tags fetch.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.BlockAttribute;
import ru.zallalin.androidmobile.analytics.BlockType;
import ru.zallalin.androidmobile.analytics.ElementAttribute;
import ru.zallalin.androidmobile.analytics.ElementType;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.SampleElement;
import ru.zallalin.androidmobile.analytics.loggerable.CheckboxLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.LinearLayoutLoggerable;
import ru.zallalin.androidmobile.analytics.loggerable.TextViewLoggerable;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivitySettings;
import ru.zallalin.androidmobile.ui.dialogs.DiChangeEmail;
import ru.zallalin.androidmobile.ui.dialogs.DiChangeEmailError;
import ru.zallalin.androidmobile.ui.dialogs.DiChangeEmailSuccess;
import ru.zallalin.androidmobile.ui.dialogs.DiCheckPassword;
import ru.zallalin.androidmobile.ui.dialogs.DiCleareStorageConfirm;
import ru.zallalin.androidmobile.ui.dialogs.DiRestorePassSuccess;
import ru.zallalin.androidmobile.ui.dialogs.DiTitleMsg;
import ru.zallalin.androidmobile.utils.UtilWithoutContext;

/**
 * onDiClearStorageConfirm is the DiCleareStorageConfirmListener callback that performs the actual
 * clearing.
 */
public class ActivitySettings extends ActivityWithAlarm implements DiCleareStorageConfirm.DiCleareStorageConfirmListener {
	private VmActivitySettings vmSettings;
	private LinearLayoutLoggerable ll_exit;
	private LinearLayoutLoggerable ll_privacy;
	private LinearLayoutLoggerable ll_termofuse;
	private TextView txtDownloaded;
	private TextView txtAvailable;
	private ProgressBar pb;
	private LinearLayoutLoggerable llClearCash;
	private LinearLayoutLoggerable llAccount;
	private TextView txtAccountEmail;
	private TextView txtName;
	private TextView txtNameComment;
	private ImageView imgHand;
	private TextViewLoggerable txtEmailAccount;
	private LinearLayoutLoggerable llEmail;
	private TextViewLoggerable txtEmail;
	private TextView txtPhone;
	private TextView txtPhoneComment;
	private LinearLayoutLoggerable llPhone;
	private CheckboxLoggerable chMobileData;
	private LinearLayout llExitGroup;
	/**
	 * Assigned in onCreate right after initialize; every later handler and callback reads it.
	 */
	private SharedPrefCustom sp;
	/**
	 * Support email from the view model, used by the txtEmail click; distinct from the account
	 * email, which onCreate and restorePass read from sp into local variables of the same name.
	 */
	private String email;
	/**
	 * Support phone parsed from the view model JSON; it stays null until a parse succeeds, and the
	 * phone row click does nothing while it is null.
	 */
	private String phone;
	private Handler handler;
	private TextView txtVersion;

	/**
	 * Must run after setContentView, since findViewById finds nothing before a layout is set, and
	 * getSupportActionBar is non-null only after setSupportActionBar.
	 */
	private void initialize() {
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.screen_settings_title);
		ll_exit = findViewById(R.id.ll_exit);
		ll_privacy = findViewById(R.id.ll_privacy);
		ll_termofuse = findViewById(R.id.ll_termofuse);
		llClearCash = findViewById(R.id.llClearCash);
		llEmail = findViewById(R.id.llEmail);
		txtEmail = findViewById(R.id.txtEmail);
		txtPhone = findViewById(R.id.txtPhone);
		txtPhoneComment = findViewById(R.id.txtPhoneComment);
		txtDownloaded = findViewById(R.id.txtDownloaded);
		txtAvailable = findViewById(R.id.txtAvailable);
		txtAccountEmail = findViewById(R.id.txtAccountEmail);
		txtName = findViewById(R.id.txtName);
		txtNameComment = findViewById(R.id.txtNameComment);
		imgHand = findViewById(R.id.imgHand);
		llPhone = findViewById(R.id.llPhone);
		llExitGroup = findViewById(R.id.llExitGroup);
		llAccount = findViewById(R.id.llAccount);
		chMobileData = findViewById(R.id.chMobileData);
		txtVersion = findViewById(R.id.txtVersion);
		txtEmailAccount = findViewById(R.id.txtEmailAccount);

		pb = findViewById(R.id.progressBar);
		handler = new Handler();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the inflated layout and the bg_default lookup below use
		// this theme.
		setTheme(R.style.SF_BASE_CHILD);
		setContentView(R.layout.activity_settings);
		// Identifies this screen and its referer for experiment activation and for the back-click
		// statistic in onOptionsItemSelected.
		screenInfo = new ScreenInfo(
				EnumScreenType.SETTINGS,
				EnumScreenAttribute.SETTINGS.getNameString(),
				App.getReferer_screen_info()
		);
		App.getExpHandler().activateExperimentByScreen(this, screenInfo);
		vmSettings = new ViewModelProvider(this).get(VmActivitySettings.class);
		initialize();
		Window window = this.getWindow();
		TypedValue typedValue = new TypedValue();
		// Reads the bg_default colour from the current theme, which must already be SF_BASE_CHILD,
		// and uses it as the status bar colour.
		this.getTheme().resolveAttribute(R.attr.bg_default, typedValue, true);
		window.setStatusBarColor(typedValue.data);
		sp = App.getSp();

		// mobile traffic
		chMobileData.setChecked(sp.isMobileTrafficAvailable());

		// version
		try {
			// With flags 0 only the version name is needed; if the lookup fails, the exception is
			// reported and the label shows the unknown-version text instead.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			txtVersion.setText(getString(R.string.app_version_format, version));
		} catch (PackageManager.NameNotFoundException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			txtVersion.setText(R.string.app_version_unknown);
		}
		// email
		String email = sp.getEmail();
		if (email.length() > 4) {
			txtEmailAccount.setText(email);
			txtEmailAccount.setVisibility(View.VISIBLE);
			txtAccountEmail.setText(email);
		} else {
			txtEmailAccount.setText("");
			txtEmailAccount.setVisibility(View.GONE);
			llEmail.setVisibility(View.GONE);
			txtAccountEmail.setText(email);
		}

		// exit group
		llExitGroup.setVisibility(sp.isVirtual() ? View.GONE : View.VISIBLE);


		// storage
		showHumanDiskSizes(false);

		//account
		refreshAccountData();


		// listeners
		llEmail.setOnClickListener(v -> DiChangeEmail
				.newInstance("")
				.show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_CHANGE_EMAIL")
		);

		// Logout clears the experiment state and the stored session, profile, subscription and
		// partner values, marks the user virtual, then clears server data before starting the
		// splash. Any exception is only printed, so a failure partway leaves the preferences
		// partly cleared.
		ll_exit.setOnClickListener(v -> {
			try {
				App.getExpHandler().clearActive();
				sp.setAuthenticationToken(null);
				sp.setAuthenticationTokenTimestamp(0L);
				sp.setVirtual(true);
				sp.setEmail("");
				sp.setPhone("");
				sp.setSubscriptions("");
				sp.setIsChild(false);

				sp.setPartnerUrl("");
				sp.setPartnerMsg("");
				sp.setPartnerPhone("");
				sp.setPartnerLogo("");


				vmSettings.cleanServerData();
				Intent intent = new Intent(this, ActivitySplash.class);
				// Only NEW_TASK is set here, unlike the 1007 result path, which also clears the
				// task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("EX_SPLASH_FROM_RE_ENTER", true);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		ll_privacy.setOnClickListener(v -> {
			Intent intent = new Intent(this, ActivityDocs.class);
			intent.putExtra("EX_DOC_TITLE", getString(R.string.docs_privacy_policy_title));
			intent.putExtra("EX_DOC_URL", "https://api.service.example/document/privacy_policy/<country_code>");
			startActivity(intent);
		});
		ll_termofuse.setOnClickListener(v -> {
			Intent intent = new Intent(this, ActivityDocs.class);
			intent.putExtra("EX_DOC_TITLE", getString(R.string.docs_terms_of_service_title));
			intent.putExtra("EX_DOC_URL", "https://api.service.example/document/terms_of_use/<country_code>");
			startActivity(intent);
		});
		// support email
		txtEmail.setOnClickListener(v -> UtilWithoutContext.callEmailToSupport(this, this.email));
		// support phone
		llPhone.setOnClickListener(v -> {
			if (phone != null) {
				UtilWithoutContext.callPhoneToSupport(this, phone);
			}
		});

		llClearCash.setOnClickListener(v -> {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			DiCleareStorageConfirm newDi = new DiCleareStorageConfirm();
			newDi.show(ft, "FR_TAG_DI_CLEARE_STORAGE");
		});

		// Request code 1008 routes the result to the account-refresh branch of onActivityResult.
		llAccount.setOnClickListener(v -> startActivityForResult(new Intent(this, ActEditAccount.class), 1008));


		vmSettings.getAccountPerson().observe(this, refresh -> {
			// Only an explicit true triggers a refresh; null and false are ignored.
			if(refresh != null && refresh){
				refreshAccountData();
			}
		});

		vmSettings.getEmail().observe(this, supportEmail -> {
			// The label shows the trimmed text, but the untrimmed value is stored for the email
			// click.
			txtEmail.setText(supportEmail.trim());
			this.email = supportEmail;
		});

		// Expects a JSON string with "phone" and "comment" keys. If "comment" is missing,
		// this.phone is already set but the views are not updated, because getString throws first.
		vmSettings.getPhone().observe(this, phone -> {
			if (phone != null) {
				try {
					JSONObject json = new JSONObject(phone);
					this.phone = json.getString("phone");
					String comment = json.getString("comment");
					llPhone.getElement().setElementText(this.phone);
					txtPhone.setText(this.phone);
					txtPhoneComment.setText(comment);
				} catch (NullPointerException | JSONException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
		});

		vmSettings.getError().observe(this, message -> {
			if (message != null) {
				// Each non-null message is toasted, then the view model is asked to clear its
				// errors.
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				vmSettings.cleanErrors();
			}
		});

		// Registered after the initial setChecked, so loading the stored value does not write it
		// back.
		chMobileData.setOnCheckedChangeListener((v, isChecked) -> sp.setIsMobileTrafficAvailable(isChecked));
	}

	/**
	 * A non-empty stored name shows the name and the user title with the hand image hidden; an
	 * empty name shows the add-owner prompt and the image. Runs on create, on the view model's
	 * refresh signal and on return from the edit screen.
	 */
	private void refreshAccountData() {
		String name = sp.getAccountName();
		if(name.length()>0){
			txtName.setText(name);
			txtNameComment.setText(R.string.account_inforamtion_user_title);
			imgHand.setVisibility(View.GONE);
		} else {
			txtName.setText(R.string.account_information_user_subtitle);
			txtNameComment.setText(R.string.account_information_user_add_owner);
			imgHand.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Built for every selected item, but used only in the home branch to attribute the back
		// click to the header block.
		BlockElement blockScreen = new BlockElement(BlockType.HEADER.getNameString(), BlockAttribute.HEADER.getNameString(), null);
		if (id == android.R.id.home) {
			App.getRepo().postStatClick(
					new SampleElement(ElementType.BUTTON.getNameString(), ElementAttribute.BACK.getNameString(), null),
					blockScreen,
					screenInfo
			);
			finish();
			return true;
		}
		// Items other than home return false without calling super.
		return false;
	}

	/**
	 * With isClean true the folder is not scanned and the downloaded size counts as zero, which
	 * shows the empty label and hides the clear row; that path is used right after clearing.
	 */
	private void showHumanDiskSizes(boolean isClean) {
		// getExternalFilesDir can return null, which string concatenation turns into the text
		// "null" followed by the separator.
		String appFolderDownloaded = getExternalFilesDir(null) + File.separator;
		long sizeDownloaded = 0L;
		if (!isClean) {
			sizeDownloaded = UtilWithoutContext.dirSize(new File(appFolderDownloaded));
		}
		txtDownloaded.setText(sizeDownloaded > 0L ? UtilWithoutContext.getHumanReadableSize(sizeDownloaded) : getString(R.string.storage_size_empty));

		long sizeAvailable = UtilWithoutContext.getAvailableExternalMemorySize();
		txtAvailable.setText(UtilWithoutContext.getHumanReadableSize(sizeAvailable));

		// The bar shows the downloaded share of downloaded plus free space, e.g. 200 downloaded
		// and 800 free gives round(200 * 100 / 1000) = 20. The zero check avoids dividing by zero.
		long sizeAll = sizeAvailable + sizeDownloaded;
		if (sizeAll > 0) {
			pb.setProgress(Math.round(sizeDownloaded * 100f / sizeAll));
		} else {
			pb.setProgress(0);
		}
		// The clear row appears only while there is something to clear.
		llClearCash.setVisibility((sizeDownloaded > 0L) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDiClearStorageConfirm() {
		try {
			File cacheFolder = getExternalFilesDir(null);
			if (cacheFolder != null && cacheFolder.isDirectory()) {
				// Each top-level entry's name is used as the key whose preference records are
				// removed before the entry is deleted. The return value of delete is ignored, so
				// an entry that fails to delete still loses its records.
				for (File f : cacheFolder.listFiles()) {
					String videoUuid = f.getName();

					sp.removeFileDmId(videoUuid);
					sp.removeFileDmIdForStat(videoUuid);
					sp.removeFileProductData(videoUuid);

					f.delete();
				}
			}
		} catch (Exception e) {
			Log.e("onDiClearStorageConfirm", e.getMessage(), e);
		}
		// удаление из appData закачек
		App.getDownloadManager().removeAllDownloads();

		// обновление отображения
		showHumanDiskSizes(true);

		// Tells the activity that started this screen, through result code 1004, that storage was
		// cleared.
		setResult(1004, new Intent());
	}

	public void showPasswordDialog(String usernameHash) {
		// Only shows the password-check dialog for the given username hash; nothing here handles
		// its outcome.
		DiCheckPassword
				.newInstance(usernameHash)
				.show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_CHECK_PASSWORD");
	}

	public void changeEmail(String emailOld, String emailNew) {
		// Each call subscribes a new observer to the LiveData returned for that request. On
		// success the account label changes only if the response carries a non-empty new email;
		// either outcome shows a dialog with the server message.
		vmSettings.postAuthEmailChange(emailOld, emailNew).observe(this, model -> {
			if (model != null) {
				if (model.getStatus()) {
					String emailToShow = model.getEmailNew();
					if (!TextUtils.isEmpty(emailToShow)) {
						txtAccountEmail.setText(emailToShow);
					}
					DiChangeEmailSuccess
							.newInstance(model.getMsg())
							.show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_CHANGE_EMAIL_SUCCESS");
				} else {
					DiChangeEmailError
							.newInstance(model.getMsg())
							.show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_CHANGE_EMAIL_ERROR");
				}
			}
		});
	}

	public void restorePass() {
		String email = sp.getEmail();
		// Emails of three characters or fewer send no request and show no dialog.
		if (email.length() > 3) {
			vmSettings.postAuthPassReset(email).observe(this, error -> {
				String message;
				// Valid shows the success text formatted with the email; any other response shows
				// that response's own string resource.
				if (error == EnumServerResponse.Valid) {
					message = getString(R.string.pass_restore_success, email);
				} else {
					message = getString(error.getResId());
				}
				DiRestorePassSuccess
						.newInstance(message)
						.show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_RESTORE_PASS_SUCCESS");
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes result code 1011 on to this activity's caller, but closes the screen only when
		// the child returned RESULT_OK.
		if (requestCode == 1011) {
			setResult(1011, new Intent());
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == 1007) {
			Intent intent = new Intent(this, ActivitySplash.class);
			// CLEAR_TASK with NEW_TASK drops the existing back stack, so the splash becomes the
			// only activity in the new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("EX_SPLASH_FROM_RE_ENTER", true);
			startActivity(intent);
			finish();
		} else if(requestCode == 1008){
			// Refreshes the name even without data; a dialog appears only when the edit screen
			// returns a non-empty "msg" extra.
			refreshAccountData();
			if(data != null){
				String msgSuccess = data.getStringExtra("msg");
				if(!TextUtils.isEmpty(msgSuccess)){
					DiTitleMsg.newInstance(
							getString(R.string.nice_watching),
							msgSuccess,
							"account_edit_success"
					).show(getSupportFragmentManager().beginTransaction(), "FR_TAG_DI_TITLE_MSG");
				}
			}
		}
	}
}
