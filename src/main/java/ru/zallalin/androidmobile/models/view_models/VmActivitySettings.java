/*
 * Settings view model. It forwards requests for the device list, email, phone and account data, an
 * email change and a password reset to App.getRepo() and returns their LiveData. It also has calls
 * to clear server data and errors.
 */
package ru.zallalin.androidmobile.models.view_models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.models.ChangeEmailModel;

public class VmActivitySettings extends ViewModel {
    public LiveData<String> getDevices() {
        return App.getRepo().getDevices();
    }

    public void cleanServerData() {
        App.getRepo().cleanServerData();
    }

    public LiveData<String> getEmail() {
        return App.getRepo().getEmail();
    }

    public LiveData<String> getPhone() {
        return App.getRepo().getPhone();
    }

    public LiveData<String> getError() {
        return App.getRepo().getError();
    }

    /**
     * Yields a Boolean rather than the account data itself.
     */
    public LiveData<Boolean> getAccountPerson() {
        return App.getRepo().getAccountPerson();
    }

    public LiveData<ChangeEmailModel> postAuthEmailChange(String email, String pass) {
        return App.getRepo().postAuthEmailChange(email, pass);
    }

    /**
     * Makes the same repository call as VmActivityUserPassRestore.
     */
    public LiveData<EnumServerResponse> postAuthPassReset(String email) {
        return App.getRepo().postAuthPassReset(email);
    }

    public void cleanErrors() {
        App.getRepo().cleanErrors();
    }
}
