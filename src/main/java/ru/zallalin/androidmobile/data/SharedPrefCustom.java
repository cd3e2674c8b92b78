/*
 * Keeps account, session, rating, partner, subscription and download state in a single private
 * SharedPreferences file named "SharedPrefsCustom", exposed as typed getters and setters. Each
 * setter opens its own editor and calls apply(), so the write reaches disk asynchronously while
 * getters see the new value at once. Getters return a fixed default for absent keys (empty string,
 * null, 0, -1, true or false), so callers must tell those defaults apart from stored values. Some
 * keys are built at runtime from a prefix plus an id, and two methods scan the whole map for one
 * prefix. Storing an account id longer than four characters also starts AppsFlyer tracking and
 * creates notification channels through App.
 */
package ru.zallalin.androidmobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zallalin.androidmobile.App;

public class SharedPrefCustom {

    /**
     * Assigned once in the constructor; every accessor reads or writes through this one handle.
     */
    private SharedPreferences settingsCustom;

    /**
     * Key names as written to the file; renaming a value leaves data saved under the old name
     * unreachable.
     */
    private static final String RATE_TIME_VIEWED = "RATE_TIME_VIEWED";
    private static final String RATE_WAS_SHOWED_TIMES = "RATE_WAS_SHOWED_TIMES";
    private static final String RATE_LAST_MOVIE_VIEWED_TIME = "RATE_LAST_MOVIE_VIEWED_TIME";
    private static final String RATE_ID = "RATE_ID";
    private static final String FCM_TOKEN = "FCM_TOKEN";
    private static final String FCM_TOKEN_OLD = "FCM_TOKEN_OLD";
    private static final String AUTHENTICATION_TOKEN = "Authentication-Token";
    private static final String AUTHENTICATION_TAGS_CONFIG = "AUTHENTICATION_TAGS_CONFIG";
    private static final String INSTALLATION_ID = "installationId";
    private static final String ACCOUNT_ID = "ACCOUNT_ID";
    private static final String SESSION_ID = "SESSION_ID";
    private static final String COUNTRY_CODE = "COUNTRY_CODE";
    private static final String CURRENT_COUNTRY_CODE = "CURRENT_COUNTRY_CODE";
    private static final String ACCOUNT_NAME = "ACCOUNT_NAME";
    private static final String ACCOUNT_BIRTHDAY = "ACCOUNT_BIRTHDAY";
    private static final String ACCOUNT_GENDER = "ACCOUNT_GENDER";
    private static final String DATE_CREATED = "DATE_CREATED";
    private static final String STATUS_GDPR = "STATUS_GDPR";
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    private static final String AUTHENTICATION_TOKEN_TIMESTAMP = "AUTHENTICATION_TOKEN_TIMESTAMP";
    private static final String ACCESS_DATE = "ACCESS_DATE";
    private static final String IS_VIRTUAL = "IS_VIRTUAL";
    private static final String PARTNER_LOGO = "PARTNER_LOGO";
    private static final String PARTNER_MSG = "PARTNER_MSG";
    private static final String PARTNER_PHONE = "PARTNER_PHONE";
    private static final String PARTNER_URL = "PARTNER_URL";
    private static final String PROFILE_ID = "PROFILE_ID";
    private static final String MARKETING_APPSFLYER_ID = "MARKETING_APPSFLYER_ID";
    private static final String IS_CHILD = "IS_CHILD";
    private static final String IS_MOBILE_TRAFFIC_AVAILABLE = "IS_MOBILE_TRAFFIC_AVAILABLE";
    private static final String IS_ONBOARDING_SHOWN = "IS_ONBOARDING_SHOWN";
    private static final String NEED_PROFILE_SELECTOR_SHOW = "NEED_PROFILE_SELECTOR_SHOW";
    private static final String PHONE = "PHONE";
    private static final String EMAIL = "EMAIL";
    private static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
    private static final String TRIAL_IS_AVAILABLE = "TRIAL_IS_AVAILABLE";
    private static final String PROMO_BANNERS = "PROMO_BANNERS";
    private static final String SUBSCRIPTIONS = "SUBSCRIPTIONS";
    private static final String GOOGLE_PLAY_SUBSCRIPTION_ID_ORIGINAL = "GOOGLE_PLAY_SUBSCRIPTION_ID_ORIGINAL";
    /**
     * A format pattern rather than a plain key: %1$s is replaced by the account id, so an id "abc"
     * yields the key "ACCOUNT_RESTRICTED_18_abc" and each account keeps its own flag.
     */
    private static final String ACCOUNT_RESTRICTED_18 = "ACCOUNT_RESTRICTED_18_%1$s";


    /**
     * MODE_PRIVATE limits the file to this app, and Android returns the same SharedPreferences
     * object for the same name within a process, so every instance of this class shares one state.
     */
    public SharedPrefCustom(Context context) {
        settingsCustom = context.getSharedPreferences("SharedPrefsCustom", Context.MODE_PRIVATE);
    }

    public void setRateTimeViewed(long rateTimeViewed) {
        settingsCustom.edit().putLong(RATE_TIME_VIEWED, rateTimeViewed).apply();
    }

    public long getRateTimeViewed() {
        // Returns 0 when nothing is stored, so the first upRateTimeViewed call simply stores its
        // argument.
        return settingsCustom.getLong(RATE_TIME_VIEWED, 0);
    }

    /**
     * Read-modify-write that adds the argument to the stored total, e.g. a stored 300 plus 120
     * stores 420.
     */
    public void upRateTimeViewed(long rateTimeViewed) {
        setRateTimeViewed(getRateTimeViewed() + rateTimeViewed);
    }

    public void setRateWasShowedTimes(int rateWasShowedTimes) {
        settingsCustom.edit().putInt(RATE_WAS_SHOWED_TIMES, rateWasShowedTimes).apply();
    }

    public int getRateWasShowedTimes() {
        return settingsCustom.getInt(RATE_WAS_SHOWED_TIMES, 0);
    }

    public void setRateLastMovieViewedTime(long rateLastMovieViewedTime) {
        settingsCustom.edit().putLong(RATE_LAST_MOVIE_VIEWED_TIME, rateLastMovieViewedTime).apply();
    }

    public long getRateLastMovieViewedTime() {
        return settingsCustom.getLong(RATE_LAST_MOVIE_VIEWED_TIME, 0);
    }

    /**
     * Same accumulation as upRateTimeViewed, but for the last-viewed counter: a stored 0 plus 50
     * stores 50.
     */
    public void upRateLastMovieViewedTime(long rateLastMovieViewedTime) {
        setRateLastMovieViewedTime(getRateLastMovieViewedTime() + rateLastMovieViewedTime);
    }

    public void setPartnerLogo(String partnerLogo) {
        settingsCustom.edit().putString(PARTNER_LOGO, partnerLogo).apply();
    }

    public String getPartnerLogo() {
        // The partner getters return an empty string, not null, when no value has been stored.
        return settingsCustom.getString(PARTNER_LOGO, "");
    }

    public void setPartnerMsg(String partnerMsg) {
        settingsCustom.edit().putString(PARTNER_MSG, partnerMsg).apply();
    }

    public String getPartnerMsg() {
        return settingsCustom.getString(PARTNER_MSG, "");
    }

    public void setPartnerPhone(String partnerPhone) {
        settingsCustom.edit().putString(PARTNER_PHONE, partnerPhone).apply();
    }

    public String getPartnerPhone() {
        return settingsCustom.getString(PARTNER_PHONE, "");
    }

    public void setPartnerUrl(String partnerUrl) {
        settingsCustom.edit().putString(PARTNER_URL, partnerUrl).apply();
    }

    public String getPartnerUrl() {
        return settingsCustom.getString(PARTNER_URL, "");
    }

    public void setRateId(String rateId) {
        settingsCustom.edit().putString(RATE_ID, rateId).apply();
    }

    public String getRateId() {
        // Returns null, not "", when unset, so callers can tell "never set" apart from an empty
        // id.
        return settingsCustom.getString(RATE_ID, null);
    }

    /**
     * Order matters: the current token is copied to the old slot before being replaced. After
     * calls with "a" and then "b", the old token is "a" and the current one is "b". On the very
     * first call the old token becomes "" because getFcmToken defaults to empty.
     */
    public void setNewFcmToken(String fcmToken) {
        setFcmTokenOld(getFcmToken());
        setFcmToken(fcmToken);
    }

    /**
     * Private so the token pair changes only through setNewFcmToken, which keeps old and current
     * in step.
     */
    private void setFcmToken(String fcmToken) {
        settingsCustom.edit().putString(FCM_TOKEN, fcmToken).apply();
    }

    private void setFcmTokenOld(String fcmTokenOld) {
        settingsCustom.edit().putString(FCM_TOKEN_OLD, fcmTokenOld).apply();
    }

    public String getFcmToken() {
        return settingsCustom.getString(FCM_TOKEN, "");
    }

    public String getFcmTokenOld() {
        return settingsCustom.getString(FCM_TOKEN_OLD, "");
    }

    public void setAccountName(String accountName) {
        settingsCustom.edit().putString(ACCOUNT_NAME, accountName).apply();
    }

    public String getAccountName() {
        return settingsCustom.getString(ACCOUNT_NAME, "");
    }

    public void setAccountBirthday(String accountBirthday) {
        settingsCustom.edit().putString(ACCOUNT_BIRTHDAY, accountBirthday).apply();
    }

    public String getAccountBirthday() {
        return settingsCustom.getString(ACCOUNT_BIRTHDAY, "");
    }

    public void setAccountGender(String accountGender) {
        settingsCustom.edit().putString(ACCOUNT_GENDER, accountGender).apply();
    }

    public String getAccountGender() {
        return settingsCustom.getString(ACCOUNT_GENDER, "");
    }

    public void setMarketingAppsflyerId(String appsflyerId) {
        settingsCustom.edit().putString(MARKETING_APPSFLYER_ID, appsflyerId).apply();
    }

    public String getMarketingAppsflyerId() {
        // Null when unset, unlike the account-profile strings above, which default to "".
        return settingsCustom.getString(MARKETING_APPSFLYER_ID, null);
    }

    public void setInstallationId(String installationId) {
        settingsCustom.edit().putString(INSTALLATION_ID, installationId).apply();
    }

    public String getInstallationId() {
        // Null signals that no installation id has been saved yet.
        return settingsCustom.getString(INSTALLATION_ID, null);
    }

    public void setAuthenticationToken(String token) {
        settingsCustom.edit().putString(AUTHENTICATION_TOKEN, token).apply();
    }

    public String getAuthenticationToken() {
        // Null means no token is stored; the timestamp is kept separately under
        // AUTHENTICATION_TOKEN_TIMESTAMP.
        return settingsCustom.getString(AUTHENTICATION_TOKEN, null);
    }

    public void setAuthenticationTagsConfig(String tagsConfig) {
        settingsCustom.edit().putString(AUTHENTICATION_TAGS_CONFIG, tagsConfig).apply();
    }

    public String getAuthenticationTagsConfig() {
        return settingsCustom.getString(AUTHENTICATION_TAGS_CONFIG, null);
    }

    /**
     * The id is saved before the side effects run. Only a non-null id of five or more characters
     * starts AppsFlyer tracking, sets it as the AppsFlyer customer user id and creates
     * notification channels. A null, empty or short id such as "1234" is stored without them. The
     * check runs on every call, so saving the same long id again repeats all three calls.
     */
    public void setAccountId(String accountId) {
        settingsCustom.edit().putString(ACCOUNT_ID, accountId).apply();
        if(accountId != null && accountId.length() > 4) {
            App.getContext().startTrackingAppsflyer();
            AppsFlyerLib.getInstance().setCustomerUserId(accountId);
            App.createNotificationChannels();
        }
    }

    public String getAccountId() {
        return settingsCustom.getString(ACCOUNT_ID, null);
    }

    public String getSessionId() {
        return settingsCustom.getString(SESSION_ID, null);
    }

    public void setSessionId(String sessionId) {
        settingsCustom.edit().putString(SESSION_ID, sessionId).apply();
    }

    public void setCountryCode(String countryCode) {
        settingsCustom.edit().putString(COUNTRY_CODE, countryCode).apply();
    }

    public String getCountryCode() {
        // COUNTRY_CODE and CURRENT_COUNTRY_CODE are separate keys; both default to "".
        return settingsCustom.getString(COUNTRY_CODE, "");
    }

    public void setCurrentCountryCode(String currentCountryCode) {
        settingsCustom.edit().putString(CURRENT_COUNTRY_CODE, currentCountryCode).apply();
    }

    public String getCurrentCountryCode() {
        return settingsCustom.getString(CURRENT_COUNTRY_CODE, "");
    }

    public void setDateCreated(long dateCreated) {
        settingsCustom.edit().putLong(DATE_CREATED, dateCreated).apply();
    }

    public long getDateCreated() {
        // 0 is returned when no creation date has been stored.
        return settingsCustom.getLong(DATE_CREATED, 0);
    }

    public void setStatusGdpr(int statusGdpr) {
        settingsCustom.edit().putInt(STATUS_GDPR, statusGdpr).apply();
    }

    public int getStatusGdpr() {
        // Returns -1 while nothing has been stored, so the absence of a status is visible to
        // callers.
        return settingsCustom.getInt(STATUS_GDPR, -1);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        settingsCustom.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public boolean getFirstLaunch() {
        // Defaults to true, so a fresh install reads as a first launch until setFirstLaunch(false)
        // is stored.
        return settingsCustom.getBoolean(FIRST_LAUNCH, true);
    }

    public void setAuthenticationTokenTimestamp(long timestamp) {
        settingsCustom.edit().putLong(AUTHENTICATION_TOKEN_TIMESTAMP, timestamp).apply();
    }

    public long getAuthenticationTokenTimestamp() {
        // 0 when no timestamp has been saved alongside the token.
        return settingsCustom.getLong(AUTHENTICATION_TOKEN_TIMESTAMP, 0);
    }

    public void setAccessDate(long accessDate) {
        settingsCustom.edit().putLong(ACCESS_DATE, accessDate).apply();
    }

    public long getAccessDate() {
        return settingsCustom.getLong(ACCESS_DATE, 0);
    }

    public void setVirtual(boolean isVirtual) {
        settingsCustom.edit().putBoolean(IS_VIRTUAL, isVirtual).apply();
    }

    public boolean isVirtual() {
        // Defaults to true, so an account counts as virtual until told otherwise.
        return settingsCustom.getBoolean(IS_VIRTUAL, true);
    }

    /**
     * Exact negation of isVirtual with the same default, so the two never agree; an unset flag
     * reads as not real.
     */
    public boolean isReal() {
        return !settingsCustom.getBoolean(IS_VIRTUAL, true);
    }

    public void setProfileId(String profileId) {
        settingsCustom.edit().putString(PROFILE_ID, profileId).apply();
    }

    public String getProfileId() {
        // Null when no profile has been chosen.
        return settingsCustom.getString(PROFILE_ID, null);
    }

    public void setIsChild(boolean isChild) {
        settingsCustom.edit().putBoolean(IS_CHILD, isChild).apply();
    }

    public boolean isChild() {
        // The child, mobile-traffic, onboarding and profile-selector flags all default to false
        // when never set.
        return settingsCustom.getBoolean(IS_CHILD, false);
    }

    public void setIsMobileTrafficAvailable(boolean isMobileTrafficAvailable) {
        settingsCustom.edit().putBoolean(IS_MOBILE_TRAFFIC_AVAILABLE, isMobileTrafficAvailable).apply();
    }

    public boolean isMobileTrafficAvailable() {
        return settingsCustom.getBoolean(IS_MOBILE_TRAFFIC_AVAILABLE, false);
    }

    public void setIsOnboardingShown(boolean isOnboardingShown) {
        settingsCustom.edit().putBoolean(IS_ONBOARDING_SHOWN, isOnboardingShown).apply();
    }

    public boolean isOnboardingShown() {
        return settingsCustom.getBoolean(IS_ONBOARDING_SHOWN, false);
    }

    public void setNeedProfileSelectorShow(boolean needProfileSelectorShow) {
        settingsCustom.edit().putBoolean(NEED_PROFILE_SELECTOR_SHOW, needProfileSelectorShow).apply();
    }
    public boolean getNeedProfileSelectorShow() {
        return settingsCustom.getBoolean(NEED_PROFILE_SELECTOR_SHOW, false);
    }

    public void setEmail(String email) {
        settingsCustom.edit().putString(EMAIL, email).apply();
    }

    public String getEmail() {
        return settingsCustom.getString(EMAIL, "");
    }

    public void setPhone(String phone) {
        settingsCustom.edit().putString(PHONE, phone).apply();
    }

    public String getPhone() {
        return settingsCustom.getString(PHONE, "");
    }

    public String getEmailOrPhone() {
        // Prefers the email when it is non-empty and otherwise falls back to the phone. Because
        // getEmail defaults to "", an unset email with a stored phone returns the phone. If both
        // are unset, the result is "".
        return getEmail() != null && !getEmail().isEmpty() ? getEmail() : getPhone();
    }

    public void setAccountType(String type) {
        settingsCustom.edit().putString(ACCOUNT_TYPE, type).apply();
    }

    public String getAccountType() {
        return settingsCustom.getString(ACCOUNT_TYPE, "");
    }

    public void setTrialIsAvailable(boolean trialIsAvailable) {
        settingsCustom.edit().putBoolean(TRIAL_IS_AVAILABLE, trialIsAvailable).apply();
    }

    public Boolean getTrialIsAvailable() {
        // The primitive result is autoboxed, so this Boolean is never null; false is returned when
        // unset.
        return settingsCustom.getBoolean(TRIAL_IS_AVAILABLE, false);
    }

    public void setPromoBanners(String promoBanners) {
        settingsCustom.edit().putString(PROMO_BANNERS, promoBanners).apply();
    }

    public String getPromoBanners() {
        // Promo banners and subscriptions are stored as single strings and default to "".
        return settingsCustom.getString(PROMO_BANNERS, "");
    }

    public void setSubscriptions(String subscriptions) {
        settingsCustom.edit().putString(SUBSCRIPTIONS, subscriptions).apply();
    }

    public String getSubscriptions() {
        return settingsCustom.getString(SUBSCRIPTIONS, "");
    }

    public void setGPidOriginal(String gPIdOriginal) {
        settingsCustom.edit().putString(GOOGLE_PLAY_SUBSCRIPTION_ID_ORIGINAL, gPIdOriginal).apply();
    }

    public String getGPIdOriginal() {
        // Defaults to "" when no subscription id has been saved.
        return settingsCustom.getString(GOOGLE_PLAY_SUBSCRIPTION_ID_ORIGINAL, "");
    }

    /**
     * Builds a key per file from a prefix plus the id, e.g. "42" becomes "stat_file_dm_id_42".
     * This key does not start with "file_dm_id_", so getAllDmIds never picks these entries up.
     */
    public void setFileDmIdForStat(String file_id, long dmIdForStat) {
        settingsCustom.edit().putLong("stat_file_dm_id_"+file_id, dmIdForStat).apply();
    }

    public long getFileDmIdForStat(String file_id) {
        // 0 when no value is stored for this file id.
        return settingsCustom.getLong("stat_file_dm_id_"+file_id, 0);
    }

    public void removeFileDmIdForStat(String file_id) {
        // Removes only the stat entry; the plain file_dm_id_ entry for the same file is untouched.
        settingsCustom.edit().remove("stat_file_dm_id_"+file_id).apply();
    }

    public void setFileDmId(String file_id, long dmId) {
        // Keys such as "file_dm_id_42" are later collected by getAllDmIds.
        settingsCustom.edit().putLong("file_dm_id_"+file_id, dmId).apply();
    }

    public long getFileDmId(String file_id) {
        return settingsCustom.getLong("file_dm_id_"+file_id, 0);
    }

    public void removeFileDmId(String file_id) {
        // Removing the key also drops the file from the result of getAllDmIds.
        settingsCustom.edit().remove("file_dm_id_"+file_id).apply();
    }

    /**
     * Scans every stored entry and returns a new map from file id to its long value, or an empty
     * map when no key matches.
     */
    public Map<String, Long> getAllDmIds(){
        Map<String,Long> downloads = new HashMap();
        for (Map.Entry<String, ?> entry : settingsCustom.getAll().entrySet()) {
            String name = entry.getKey();
            // Compares a prefix of at most the key's length, so keys shorter than "file_dm_id_"
            // fail the check without a substring exception.
            if (name.substring(0, Math.min(name.length(), "file_dm_id_".length())).equals("file_dm_id_")) {
                // Strips the prefix to recover the file id, e.g. "file_dm_id_42" maps "42" to its
                // value. The cast relies on setFileDmId having stored a long under this key.
                downloads.put(name.substring("file_dm_id_".length()), (Long) entry.getValue());
            }
        }
        return downloads;
    }

    public void setFileProductData(String file_id, String product_data) {
        // Product data for a file is stored as one string under "file_product_data_" plus the id;
        // getAllDownloads reads these entries back.
        settingsCustom.edit().putString("file_product_data_"+file_id, product_data).apply();
    }

    public String getFileProductData(String file_id) {
        // Null when nothing is stored for the file id.
        return settingsCustom.getString("file_product_data_"+file_id, null);
    }

    public void removeFileProductData(String file_id) {
        settingsCustom.edit().remove("file_product_data_"+file_id).apply();
    }

    /**
     * Collects the stored strings for the files whose ids are in products and wraps them in
     * brackets, comma-joined. For example, stored values {"a":1} and {"b":2} yield
     * [{"a":1},{"b":2}], and no match yields "[]". The order follows getAll's map iteration.
     * Values are joined as stored, without escaping.
     */
    public String getAllDownloads(Set<String> products){
        List<String> downloads = new ArrayList<>();
        for (Map.Entry<String, ?> entry : settingsCustom.getAll().entrySet()) {
            String name = entry.getKey();
            // Same bounded prefix test as getAllDmIds, plus a membership check on the id that
            // remains after the prefix.
            if (name.substring(0, Math.min(name.length(), "file_product_data_".length())).equals("file_product_data_")
                    && products.contains(name.substring("file_product_data_".length()))) {
                downloads.add(entry.getValue().toString());
            }
        }
        return "["+ TextUtils.join(",", downloads)+"]";
    }

    /**
     * Caches one JSON string per collection under "collection_" plus the id; the getter returns
     * null when nothing is cached.
     */
    public void setCollectionCommon(String collection_id, String json) {
        settingsCustom.edit().putString("collection_"+collection_id, json).apply();
    }
    public String getCollectionCommon(String collection_id) {
        return settingsCustom.getString("collection_"+collection_id, null);
    }

    /**
     * Caches product JSON under "product_common_" plus the id; this prefix differs from
     * "file_product_data_", so getAllDownloads ignores these entries.
     */
    public void setProductCommon(String product_id, String json) {
        settingsCustom.edit().putString("product_common_"+product_id, json).apply();
    }
    public String getProductCommon(String product_id) {
        return settingsCustom.getString("product_common_"+product_id, null);
    }

    /**
     * String.format inserts the account id into the key; a null id produces the literal key
     * "ACCOUNT_RESTRICTED_18_null".
     */
    public void setRestricted18Agree(String accountId, boolean restricted){
        settingsCustom.edit().putBoolean(String.format(ACCOUNT_RESTRICTED_18, accountId), restricted).apply();
    }
    /**
     * Returns false until agreement is stored for that exact account id; the boxed result is never
     * null.
     */
    public Boolean getRestricted18Agree(String accountId){
        return settingsCustom.getBoolean(String.format(ACCOUNT_RESTRICTED_18, accountId), false);
    }
}
