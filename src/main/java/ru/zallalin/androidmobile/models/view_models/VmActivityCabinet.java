/*
 * View model for the cabinet screen. Most of its methods pass UI requests to the repository from
 * App.getRepo() and hand back that repository's LiveData. It also holds MutableLiveData fields
 * through which its observers exchange search queries, refresh and back-stack requests, navigation
 * modes and screens to open. Two methods read cached profile data through App.getDb() instead of
 * the repository. Because a ViewModel outlives configuration changes, the event holders and the
 * plain profile_id and genre fields keep their values across rotation.
 */
package ru.zallalin.androidmobile.models.view_models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.EnumBillingSignupDealStatus;
import ru.zallalin.androidmobile.data.EnumOpenScreen;
import ru.zallalin.androidmobile.data.EnumServerResponse;
import ru.zallalin.androidmobile.data.EnumSideMainButtonAction;
import ru.zallalin.androidmobile.data.EnumSideNavigationMode;
import ru.zallalin.androidmobile.data.samples.Genre;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;
import ru.zallalin.androidmobile.models.stream_model.StreamDataAndServerNext;

public class VmActivityCabinet extends ViewModel {
    /**
     * Plain field, null until a caller assigns it. Unlike the LiveData fields, changes to it can't
     * be observed.
     */
    public String profile_id = null;

    public void postProfileSelect(String id) {
        App.getRepo().postProfileSelect(id);
    }

    public LiveData<Boolean> postProfile(String name, String imageUrl, boolean isKid) {
        return App.getRepo().postProfile(name, imageUrl, isKid);
    }

    public void deleteProfile(String id) {
        App.getRepo().deleteProfile(id);
    }

    public void cleanErrors() {
        App.getRepo().cleanErrors();
    }


    // MARK - common data
    public LiveData<String> getGenres() {
        return App.getRepo().getGenres();
    }

    public LiveData<String> getFavorites() {
        return App.getRepo().getFavorites();
    }

    public LiveData<String> postSearch(String query, int offset, int limit) {
        return App.getRepo().postSearch(query, offset, limit);
    }

    public LiveData<String> getMobileContinueWatching() {
        return App.getRepo().getMobileContinueWatching();
    }

    public LiveData<String> getProfiles() {
        return App.getRepo().getProfiles();
    }

    /**
     * Returns the repository's mutable holder itself, so callers can post values into it as well
     * as observe it.
     */
    public MutableLiveData<Boolean> getSideButtonStatusData() {
        return App.getRepo().getSideButtonStatusData();
    }

    /**
     * These holders are final, so every observer sees the same instance for the view model's
     * lifetime. query and queryForStat are separate holders, so setting one does not update the
     * other.
     */
    public final MutableLiveData<String> query = new MutableLiveData<>();
    public final MutableLiveData<String> queryForStat = new MutableLiveData<>();
    public final MutableLiveData<Boolean> needToUpdateFavorites = new MutableLiveData<>();
    public final MutableLiveData<Boolean> needToUpdateDownloads = new MutableLiveData<>();
    public final MutableLiveData<String> setQueryInEditText = new MutableLiveData<>();


    public LiveData<String> getFeatured() {
        return App.getRepo().getFeatured();
    }

    public LiveData<String> getMain() {
        return App.getRepo().getMain();
    }

    public LiveData<String> getMainWithPagination(int offset, int limit, int genresLimit, int avatarsLimit) {
        return App.getRepo().getMainWithPagination(offset, limit, genresLimit, avatarsLimit);
    }

    public LiveData<String> getCollections() {
        return App.getRepo().getCollections();
    }

    public LiveData<String> getCollectionData(String sampleId) {
        return App.getRepo().getCollectionData(sampleId);
    }

    public LiveData<String> getGenre(String genreId) {
        return App.getRepo().getGenre(genreId);
    }

    public LiveData<String> getPerson(String personId) {
        return App.getRepo().getPerson(personId);
    }

    public LiveData<String> getProfile() {
        return App.getRepo().getProfile();
    }

    // Profile data cached in the local database
    public LiveData<String> getProfileLocal() {
        // Goes through the database DAO rather than App.getRepo(), so it reflects what is stored
        // locally.
        return App.getDb().serverDao().loadProfile();
    }

    public LiveData<String> getProfilesLocal() {
        return App.getDb().serverDao().loadProfiles();
    }

    /**
     * Observers attached to these holders receive each new enum value set through them.
     */
    public final MutableLiveData<EnumSideMainButtonAction> enumSideMainButtonAction = new MutableLiveData<>();
    public final MutableLiveData<EnumSideNavigationMode> enumSideNavigationMode = new MutableLiveData<>();
    public final MutableLiveData<EnumOpenScreen> enumOpenScreen = new MutableLiveData<>();
    /**
     * Unlike the holders around it, genre is a plain field, so readers must fetch it after it is
     * set because they can't observe it.
     */
    public Genre genre;
    public final MutableLiveData<Boolean> needToUpdateMain = new MutableLiveData<>();
    public final MutableLiveData<Boolean> needToPopBackStack = new MutableLiveData<>();
    public final MutableLiveData<String> needToStartPlayerForAdditional = new MutableLiveData<>();


    public LiveData<Boolean> getOfflineAccessStatus() {
        return App.getRepo().getOfflineAccessStatus();
    }

    public LiveData<String> getDownloadOptions(String productId) {
        return App.getRepo().getDownloadOptions(productId);
    }

    public LiveData<String> getPopularSearches() {
        return App.getRepo().getPopularSearches();
    }


    public LiveData<String> getProductDataLight(String productId) {
        return App.getRepo().getProductDataLight(productId);
    }

    public LiveData<String> getProductData(String productId) {
        return App.getRepo().getProductData(productId);
    }


    /**
     * Unlike the String getters, this yields a StreamDataAndServerNext, so observers should check
     * isCodeSuccess and isEmpty before reading playback values.
     */
    public LiveData<StreamDataAndServerNext> getStreamData(String side_content_ph, boolean isDashSupported) {
        return App.getRepo().getStreamData(side_content_ph, isDashSupported);
    }

    public LiveData<String> getStreamDataForCast(String playbackOption) {
        return App.getRepo().getStreamDataForCast(playbackOption);
    }

    public LiveData<Boolean> postProfileFavorite(String id, String side_content_id) {
        return App.getRepo().postProfileFavorite(id, side_content_id);
    }

    public LiveData<Boolean> deleteProfileFavorite(String id, String side_content_id) {
        return App.getRepo().deleteProfileFavorite(id, side_content_id);
    }


    /**
     * The repository method takes the screen info last, so its argument order differs from this
     * signature. Keep the two in step when editing either one.
     */
    public LiveData<EnumServerResponse> postAuthEmailRegister(ScreenInfo si, String email, String pass, boolean agree_offers, boolean agree_sms) {
        return App.getRepo().postAuthEmailRegister(email, pass, agree_offers, agree_sms, si);
    }

    public LiveData<Boolean> postAccountGdprUpdate(boolean is_consent) {
        return App.getRepo().postAccountGdprUpdate(is_consent);
    }


    public LiveData<String> getEmail() {
        return App.getRepo().getEmail();
    }

    public LiveData<String> getPhone() {
        return App.getRepo().getPhone();
    }


    /**
     * Here the screen info stays first, matching the repository call.
     */
    public LiveData<EnumBillingSignupDealStatus> billingSignUp(ScreenInfo si, String billingToken, String billingType) {
        return App.getRepo().billingSignUp(si, billingToken, billingType);
    }


    public LiveData<String> getAuthorisedStatus() {
        return App.getRepo().getAuthorisedStatus();
    }

    /**
     * Other view models read this same accessor on App.getRepo(), and cleanErrors here forwards to
     * the same repository.
     */
    public LiveData<String> getError() {
        return App.getRepo().getError();
    }

}
