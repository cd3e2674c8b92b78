/*
 * Profile editor view model. It loads avatars and a profile by id, and creates or updates
 * profiles, all by forwarding to App.getRepo(). It also exposes an error feed and a call to clear
 * it.
 */
package ru.zallalin.androidmobile.models.view_models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.zallalin.androidmobile.App;

public class VmActivityProfile extends ViewModel {

    public LiveData<String> getAvatars(boolean isKids) {
        return App.getRepo().getAvatars(isKids);
    }

    public LiveData<String> getProfileById(String id) {
        return App.getRepo().getProfileById(id);
    }

    /**
     * The update call takes the profile id last. postProfile takes the same fields without an id,
     * to create a profile.
     */
    public LiveData<Boolean> putProfile(String name, String image_url, boolean is_child, String id) {
        return App.getRepo().putProfile(name, image_url, is_child, id);
    }

    public LiveData<Boolean> postProfile(String name, String image_url, boolean is_child) {
        return App.getRepo().postProfile(name, image_url, is_child);
    }

    public LiveData<String> getError() {
        return App.getRepo().getError();
    }

    public void cleanErrors() {
        App.getRepo().cleanErrors();
    }


    /**
     * Kept in the view model so that a chosen image URL survives configuration changes.
     */
    public final MutableLiveData<String> imgUrlNew = new MutableLiveData<>();

}
