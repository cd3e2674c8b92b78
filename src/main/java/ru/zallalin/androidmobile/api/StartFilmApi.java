/*
 * Declares the backend's HTTP endpoints as a Retrofit service interface: Retrofit generates the
 * implementation, and each method returns a Call that sends nothing until it is executed or
 * enqueued. Most calls authenticate by passing the token as the auth_token query parameter rather
 * than a header; a few, such as config, echo, promo banner, the social logins and notify
 * subscription, send none. Responses are declared as raw Gson JsonObject or JsonArray trees,
 * String or Integer, so turning them into models is left to callers. Methods marked @Url take the
 * request address at runtime instead of a fixed path.
 */
package ru.zallalin.androidmobile.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import ru.zallalin.androidmobile.models.models_request.DeleteProfileFavorite;
import ru.zallalin.androidmobile.models.models_request.PostAccountGdprUpdate;
import ru.zallalin.androidmobile.models.models_request.PostAccountPerson;
import ru.zallalin.androidmobile.models.models_request.PostAccountTags;
import ru.zallalin.androidmobile.models.models_request.PostAuthAndroid;
import ru.zallalin.androidmobile.models.models_request.PostAuthFacebook;
import ru.zallalin.androidmobile.models.models_request.PostAuthGoogle;
import ru.zallalin.androidmobile.models.models_request.PostBillingSignup;
import ru.zallalin.androidmobile.models.models_request.PostDeviceLogin;
import ru.zallalin.androidmobile.models.models_request.PostEmailChange;
import ru.zallalin.androidmobile.models.models_request.PostEmailLogin;
import ru.zallalin.androidmobile.models.models_request.PostEmailRegister;
import ru.zallalin.androidmobile.models.models_request.PostFcmToken;
import ru.zallalin.androidmobile.models.models_request.PostPassReset;
import ru.zallalin.androidmobile.models.models_request.PostPhoneLogin;
import ru.zallalin.androidmobile.models.models_request.PostProfile;
import ru.zallalin.androidmobile.models.models_request.PostProfileFavorite;
import ru.zallalin.androidmobile.models.models_request.PostProfileHistoryPlayback;
import ru.zallalin.androidmobile.models.models_request.PostProfileSelect;
import ru.zallalin.androidmobile.models.models_request.PostPromoActivateWithEmailRetail;
import ru.zallalin.androidmobile.models.models_request.PostPromoCouponActivate;
import ru.zallalin.androidmobile.models.models_request.PostSubscribeNotify;
import ru.zallalin.androidmobile.models.models_request.PutProfile;

/**
 * Every fixed path here starts with a slash, so Retrofit resolves it from the host root and drops
 * any path segment that the base URL may carry.
 */
@SuppressWarnings("SameReturnValue")
public interface StartFilmApi {

    //GET

    @GET("/popular_queries")
    Call<JsonObject> getPopularQueries(@Query("auth_token") String authToken,
                                       @Query("for_kids") boolean forKids);

    @GET("/account/devices")
    Call<JsonArray> getAccountDevices(@Query("auth_token") String authToken);

    @GET("/account/person")
    Call<JsonObject> getAccountPerson(@Query("auth_token") String authToken);

    @GET("/account/subscriptions")
    Call<JsonArray> getAccountSubscriptions(@Query("auth_token") String authToken);

    /**
     * Needs no token, as with getConfig, getEcho and getPromoBanner.
     */
    @GET("/account/tags/config")
    Call<JsonArray> getAccountTagsConfig();

    /**
     * for_kids is a primitive boolean, so it is always sent, as the text true or false, and cannot
     * be omitted.
     */
    @GET("/avatars")
    Call<JsonArray> getAvatars(@Query("auth_token") String authToken,
                               @Query("for_kids") boolean forKids);

    @GET("/billing/subscriptions")
    Call<JsonArray> getBillingSubscriptions(@Query("auth_token") String authToken);

    @GET("/mobile/config")
    Call<JsonArray> getConfig();

    /**
     * The product_id argument is used as the whole request address, resolved against the base URL
     * by Retrofit, with device_id and auth_token appended as query parameters.
     */
    @GET
    Call<JsonObject> getDownloadOptions(@Url String product_id,
                                        @Query("device_id") String DeviceId,
                                        @Query("auth_token") String authToken);

    @GET("/echo")
    Call<String> getEcho();

    @GET("/mobile/collection/{collection_alias}")
    Call<JsonObject> getMobileCollectionData(@Path("collection_alias") String collectionAlias,
                                             @Query("auth_token") String authToken);

    @GET("/mobile/collections")
    Call<JsonObject> getMobileCollections(@Query("auth_token") String authToken,
                                          @Query("for_kids") boolean for_kids);

    /**
     * The body is read as a String rather than a Gson tree, so the caller does its own parsing.
     */
    @GET("/mobile/continue_watching")
    Call<String> getMobileContinueWatching(@Query("auth_token") String authToken,
                                           @Query("device_type") String deviceType);

    @GET("/mobile/featured")
    Call<JsonArray> getMobileFeatured(@Query("auth_token") String authToken,
                                      @Query("for_kids") boolean forKids);

    @GET("/mobile/genres")
    Call<JsonArray> getMobileGenres(@Query("auth_token") String authToken,
                                    @Query("for_kids") boolean forKids);

    /**
     * The int genre id is written into the path as its decimal text, e.g. 12 gives
     * /mobile/genres/12.
     */
    @GET("/mobile/genres/{genre_id}")
    Call<JsonObject> getMobileGenresById(@Path("genre_id") int id, @Query("auth_token") String authToken);

    /**
     * Reaches the same kind of genre data through an address supplied at runtime instead of the
     * {genre_id} path.
     */
    @GET
    Call<JsonObject> getMobileGenresByUrl(@Url String url, @Query("auth_token") String authToken);

    @GET("/mobile/main")
    Call<JsonArray> getMobileMain(@Query("auth_token") String authToken,
                                  @Query("for_kids") boolean forKids);

    /**
     * Same endpoint as getMobileMain with four paging values that are primitive ints, so they are
     * always sent: passing 0 sends skip=0 instead of leaving the parameter out.
     */
    @GET("/mobile/main")
    Call<JsonArray> getMobileMainWithPagination(@Query("auth_token") String authToken,
                                                @Query("for_kids") boolean forKids,
                                                @Query("limit") int limit,
                                                @Query("skip") int skip,
                                                @Query("products_limit") int products_limit,
                                                @Query("products_skip") int products_skip);

    @GET
    Call<JsonArray> getMobilePersonByUrl(@Url String url, @Query("auth_token") String authToken);

    @GET
    Call<JsonArray> getPlayNextData(@Url String url, @Query("auth_token") String authToken, @Query("device_id") String deviceId);

    @GET
    Call<JsonObject> getProduct(@Url String product_id, @Query("auth_token") String authToken);

    /**
     * Identical to getProduct except that no auth_token is appended.
     */
    @GET
    Call<JsonObject> getProductWithoutToken(@Url String product_id);

    @GET("/profile")
    Call<JsonObject> getProfile(@Query("auth_token") String authToken);

    @GET("/profile/{profile_id}")
    Call<JsonObject> getProfileById(@Path("profile_id") String profile_id,
                                    @Query("auth_token") String authToken);

    /**
     * profile_id fills the path, while the token and device_type go into the query string.
     */
    @GET("/profile/favorites/{profile_id}")
    Call<JsonArray> getProfileFavorites(@Path("profile_id") String profile_id,
                                        @Query("auth_token") String authToken,
                                        @Query("device_type") String deviceType);

    /**
     * The two path values fill the template in order, profile then content; the body is declared
     * as a single Integer.
     */
    @GET("/profile/history/playback/{profile_id}/{content_id}")
    Call<Integer> getProfileHistoryPlayback(@Path("profile_id") String profile_id,
                                            @Path("content_id") String content_id,
                                            @Query("auth_token") String authToken);

    @GET("/profile/list")
    Call<JsonArray> getProfileList(@Query("auth_token") String authToken);

    @GET("/promo_banner")
    Call<JsonArray> getPromoBanner();

    /**
     * drm_enabled is a primitive boolean, so it is always present in the query, alongside the
     * token and device id.
     */
    @GET
    Call<JsonObject> getStreamData(@Url String product_id, @Query("auth_token") String authToken,
                                   @Query("device_id") String DeviceId,
                                   @Query("drm_enabled") boolean drm_enabled);

    @GET("/support/email")
    Call<String> getSupportEmail(@Query("auth_token") String authToken);

    @GET("/support/phone")
    Call<JsonObject> getSupportPhone(@Query("auth_token") String authToken);


    //POST

    @POST("/account/tags/add")
    Call<String> postAccountAddTags(@Query("auth_token") String authToken,
                                    @Body PostAccountTags tag_data);

    @HTTP(method = "DELETE", path = "/account/tags/remove", hasBody = true)
    Call<String> postAccountDeleteTags(@Query("auth_token") String authToken,
                                       @Body PostAccountTags tag_data);

    @SuppressWarnings("SpellCheckingInspection")
    @POST("/account/gdpr/update")
    Call<String> postAccountGdprUpdate(@Query("auth_token") String authToken,
                                       @Body PostAccountGdprUpdate post_body);

    @POST("/account/person")
    Call<JsonObject> postAccountPerson(@Query("auth_token") String authToken,
                                       @Body PostAccountPerson person);

    /**
     * Sends the current token in the query and the PostAuthAndroid object as the request body.
     */
    @POST("/auth/android")
    Call<JsonObject> postAuthAndroid(@Query("auth_token") String authToken,
                                     @Body PostAuthAndroid receipt);

    /**
     * Like postAuthGoogle below, this login sends no auth_token; the body alone carries the
     * credential.
     */
    @POST("/auth/facebook/login")
    Call<JsonObject> postAuthFacebook(@Body PostAuthFacebook access_token);

    @POST("/auth/google/login")
    Call<JsonObject> postAuthGoogle(@Body PostAuthGoogle id_token);

    @POST("/auth/device/login")
    Call<JsonObject> postAuthDeviceLogin(@Query("auth_token") String authToken,
                                         @Body PostDeviceLogin post_body);

    /**
     * Sent as PUT, not POST, even though the method name starts with post.
     */
    @PUT("/auth/email/change")
    Call<JsonObject> postAuthEmailChange(@Query("auth_token") String authToken,
                                         @Body PostEmailChange post_body);

    @POST("/auth/email/login")
    Call<JsonObject> postAuthEmailLogin(@Query("auth_token") String authToken,
                                        @Body PostEmailLogin post_body);

    /**
     * device_type and device_name travel in the query string next to the token, while the
     * registration data goes in the body.
     */
    @POST("/auth/email/register")
    Call<JsonObject> postAuthEmailRegister(@Query("auth_token") String authToken,
                                           @Query("device_type") String device_type,
                                           @Query("device_name") String device_name,
                                           @Body PostEmailRegister post_body);

    @POST("/auth/password/reset")
    Call<JsonObject> postAuthPassReset(@Query("auth_token") String authToken,
                                       @Body PostPassReset post_body);


    @POST("/auth/phone/login")
    Call<JsonObject> postAuthPhoneLogin(@Query("auth_token") String authToken,
                                        @Body PostPhoneLogin phone);

    @POST("/auth/refresh")
    Call<JsonObject> postAuthRefresh(@Query("auth_token") String authToken);

    @POST("/billing/signup/android")
    Call<JsonObject> postBillingSignup(@Query("auth_token") String authToken,
                                       @Body PostBillingSignup post_body);

    @POST("/coupon/activate")
    Call<JsonObject> postCouponActivate(@Query("auth_token") String authToken,
                                        @Body PostPromoCouponActivate post_body);

    /**
     * Despite the post prefix this is a GET: every event value travels as a query parameter. Null
     * values, including the Integer block and element indices that mirror LoggerEvent's boxed
     * fields, are left out of the URL, while event_time and client_version are primitives and
     * always sent. All 40 parameters are positional and most are Strings, so callers must pass
     * them in exactly this order; a swap still compiles.
     */
    @GET("/logger/event")
    Call<String> postLoggerEvent(@Query("action_id") String action_id,
                                 @Query("action_result") String action_result,
                                 @Query("action_attributes_num") String action_attributes_num,
                                 @Query("action_attributes_str") String action_attributes_str,
                                 @Query("action_attributes_ab_tag") String action_attributes_ab_tag,
                                 @Query("screen_attributes_ab_tag") String screen_attributes_ab_tag,
                                 @Query("product_id") String product_id,
                                 @Query("virtual_profile_id") String virtual_profile_id,
                                 @Query("content_id") String content_id,
                                 @Query("content_type") String content_type,
                                 @Query("screen_type") String screen_type,
                                 @Query("screen_attributes_id") String screen_attributes_id,
                                 @Query("referer_screen_type") String referer_screen_type,
                                 @Query("referer_screen_attributes_id") String referer_screen_attributes_id,
                                 @Query("block_type") String block_type,
                                 @Query("block_attributes_id") String block_attributes_id,
                                 @Query("block_attributes_index") Integer block_attributes_index,
                                 @Query("element_type") String element_type,
                                 @Query("element_attributes_id") String element_attributes_id,
                                 @Query("element_attributes_index") Integer element_attributes_index,
                                 @Query("element_attributes_text") String element_attributes_text,
                                 @Query("event_version") String event_version,
                                 @Query("account_id") String account_id,
                                 @Query("account_type") String account_type,
                                 @Query("profile_id") String profile_id,
                                 @Query("profile_for_child") String profile_for_child,
                                 @Query("session_id") String session_id,
                                 @Query("traffic_source") String traffic_source,
                                 @Query("environment") String environment,
                                 @Query("event_time") long event_time,
                                 @Query("client_version") int client_version,
                                 @Query("device_vendor") String device_vendor,
                                 @Query("device_model") String device_model,
                                 @Query("device_type") String device_type,
                                 @Query("device_uid") String device_uid,
                                 @Query("device_language") String device_language,
                                 @Query("user_os") String user_os,
                                 @Query("user_os_version") String user_os_version,
                                 @Query("event_producer") String event_producer,
                                 @Query("platform_id") String platform_id);

    /**
     * Although sent as POST, the search has no body: the query text, kids flag and paging values
     * all go in the URL, encoded by Retrofit.
     */
    @POST("/mobile/search")
    Call<JsonArray> postMobileSearch(@Query("auth_token") String authToken,
                            @Query("for_kids") boolean forKids,
                            @Query("query") String query,
                            @Query("limit") int limit,
                            @Query("skip") int skip);

    /**
     * Sends no auth_token; the {param} path segment and the PostSubscribeNotify body identify the
     * subscription.
     */
    @POST("/account/notify/subscribe/{param}")
    Call<String> postNotifySubscribe(@Path("param") String param,
                                     @Body PostSubscribeNotify post_body);

    @HTTP(method = "DELETE", path = "/account/notify/subscribe/{param}", hasBody = true)
    Call<String> postNotifyUnsubscribe(@Path("param") String param,
                                       @Body PostSubscribeNotify post_body);

    @POST("/profile")
    Call<JsonObject> postProfile(@Query("auth_token") String authToken,
                                 @Body PostProfile create_profile);

    @POST("/profile/favorites/{profile_id}")
    Call<String> postProfileFavorite(@Path("profile_id") String profile_id,
                                     @Query("auth_token") String authToken,
                                     @Body PostProfileFavorite set_favorite);

    /**
     * The path ends with a slash, and Retrofit sends it exactly as written.
     */
    @POST("/profile/history/playback/")
    Call<String> postProfileHistoryPlayback(@Query("auth_token") String authToken,
                                            @Body PostProfileHistoryPlayback post_body);

    @POST("/profile/select")
    Call<JsonObject> postProfileSelect(@Query("auth_token") String authToken,
                                       @Body PostProfileSelect profile_id);

    /**
     * Sends no auth_token; the body alone carries the activation data.
     */
    @POST("/promo/activate_with_email/retail")
    Call<JsonObject> postPromoActivateWithEmailRetail(@Body PostPromoActivateWithEmailRetail post_body);

    @POST("/account/notify/save_fcm_token")
    Call<JsonObject> postSaveFcmToken(@Query("auth_token") String authToken,
                                      @Body PostFcmToken post_body);

    //PUT

    @PUT("/profile")
    Call<JsonObject> putProfile(@Query("auth_token") String authToken,
                                @Body PutProfile put_body);

    //DELETE

    @DELETE("/profile/{profile_id}")
    Call<String> deleteProfile(@Path("profile_id") String profile_id,
                               @Query("auth_token") String authToken);

    @HTTP(method = "DELETE", path = "/profile/favorites/{profile_id}", hasBody = true)
    Call<String> deleteProfileFavorite(@Path("profile_id") String profile_id,
                                             @Query("auth_token") String authToken,
                                             @Body DeleteProfileFavorite post_body);


}
