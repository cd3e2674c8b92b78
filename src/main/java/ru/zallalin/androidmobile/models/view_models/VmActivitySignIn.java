/*
 * Sign-in view model that forwards an email login to App.getRepo() and exposes the repository's
 * error feed and its clear call.
 */
package ru.zallalin.androidmobile.models.view_models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;

public class VmActivitySignIn  extends ViewModel {
    /**
     * The repository method is named postAuthLogin and takes the screen info last.
     */
    public LiveData<EnumServerResponse> postAuthEmailLogin(ScreenInfo si, String email, String pass) {
        return App.getRepo().postAuthLogin(email, pass, si);
    }

    public LiveData<String> getError() {
        return App.getRepo().getError();
    }

    public void cleanErrors() {
        App.getRepo().cleanErrors();
    }
}
