/*
 * Edits an existing profile or creates a new one. With EX_PROFILE_ID it loads the profile JSON,
 * fills the name, sets the avatar URL in the view model's imgUrlNew and sets the child switch.
 * Without the ID it shows the adult avatars at once. Save checks the trimmed name, then posts or
 * puts the profile, and finishes with RESULT_OK only on a true result. Error messages from the
 * view model are shown as toasts and then cleared.
 */
package ru.zallalin.androidmobile.ui.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.R;
import ru.zallalin.androidmobile.analytics.EnumScreenAttribute;
import ru.zallalin.androidmobile.data.EnumScreenType;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.view_models.VmActivityProfile;
import ru.zallalin.androidmobile.ui.adapters.RaAvatars;

/**
 * Редактор профиля: имя, аватар, детский профиль. Без EX_PROFILE_ID создаёт новый профиль
 */
public class ActivityProfile extends ActivityWithAlarm {
    /**
     * Its absence selects create mode, both for the screen attribute and for post versus put on
     * save.
     */
    public static final String EX_PROFILE_ID = "EX_PROFILE_ID";

    private VmActivityProfile vmProfile;
    private RecyclerView rvAvatars;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        String profileId = getIntent().getStringExtra(EX_PROFILE_ID);
        screenInfo = new ScreenInfo(EnumScreenType.PROFILE_CHOOSE,
                (profileId == null ? EnumScreenAttribute.PROFILE_ADD : EnumScreenAttribute.PROFILE_CHANGE).getNameString(),
                App.getReferer_screen_info());
        vmProfile = new ViewModelProvider(this).get(VmActivityProfile.class);
        EditText edtName = findViewById(R.id.edtName);
        CompoundButton swChild = findViewById(R.id.swChild);
        rvAvatars = findViewById(R.id.rvAvatars);
        // Avatars are laid out four per row.
        rvAvatars.setLayoutManager(new GridLayoutManager(this, 4));

        if (profileId == null)
            showAvatars(false);
        else
            vmProfile.getProfileById(profileId).observe(this, profile -> {
                // A parse failure or missing field is only logged, and the form keeps whatever it
                // already showed.
                try {
                    JSONObject json = new JSONObject(profile);
                    edtName.setText(json.getString("fullname"));
                    vmProfile.imgUrlNew.setValue(json.getString("avatar"));
                    // изменённый переключатель сам показывает аватары через свой слушатель
                    if (swChild.isChecked() == json.getBoolean("child"))
                        showAvatars(swChild.isChecked());
                    else
                        swChild.setChecked(json.getBoolean("child"));
                } catch (JSONException | NullPointerException e) {
                    Crashlytics.logException(e);
                }
            });
        // Each change of the switch reloads the avatar grid for the new state, whether the user or
        // the loaded profile changed it.
        swChild.setOnCheckedChangeListener((v, isChecked) -> showAvatars(isChecked));

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            String name = edtName.getText().toString().trim();
            // A name that is empty or only whitespace shows an error on the field and sends
            // nothing.
            if (name.isEmpty()) {
                edtName.setError(getString(R.string.profile_name_empty));
                return;
            }
            // The avatar sent is whatever imgUrlNew holds at that moment: the loaded one, a picked
            // one, or null if neither happened.
            LiveData<Boolean> saved = profileId == null
                    ? vmProfile.postProfile(name, vmProfile.imgUrlNew.getValue(), swChild.isChecked())
                    : vmProfile.putProfile(name, vmProfile.imgUrlNew.getValue(), swChild.isChecked(), profileId);
            saved.observe(this, success -> {
                // Null or false leaves the screen open; the failure reaches the user through
                // getError.
                if (success != null && success) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        });

        vmProfile.getError().observe(this, message -> {
            // Null messages are skipped; after a toast, cleanErrors is called on the view model.
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                vmProfile.cleanErrors();
            }
        });
    }

    /** Аватары для взрослого или детского профиля */
    private void showAvatars(boolean forKids) {
        // Each call registers another observer and replaces the adapter whenever a non-null list
        // arrives.
        vmProfile.getAvatars(forKids).observe(this, avatars -> {
            try {
                if (avatars != null)
                    rvAvatars.setAdapter(new RaAvatars(new JSONArray(avatars), this, vmProfile));
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        });
    }
}
