/*
 * Password-reset view model that sends the email to App.getRepo().postAuthPassReset. It also
 * exposes the repository's error feed and its clear call.
 */
package ru.zallalin.androidmobile.models.view_models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.EnumServerResponse;

public class VmActivityUserPassRestore  extends ViewModel {
    public LiveData<EnumServerResponse> postAuthPassReset(String email) {
        return App.getRepo().postAuthPassReset(email);
    }

    public LiveData<String> getError() {
        return App.getRepo().getError();
    }

    public void cleanErrors() {
        App.getRepo().cleanErrors();
    }
}
