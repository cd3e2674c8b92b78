/*
 * Fronts the server API for the app. Every request goes through withToken, which uses the stored
 * auth token or first runs one shared device login and holds queued callers until it ends. Each
 * request is enqueued asynchronously and answers through a LiveData set in its callback.
 * Successful responses update SharedPrefCustom (account, profile, subscriptions, product cards)
 * and Room rows, and all DAO work is funnelled through one background executor. The shared
 * callback wrapper turns HTTP 401 into an unauthorised row and other failures into error rows,
 * which getAuthorisedStatus and getError expose. The statistics methods assemble LoggerEvent
 * builders that sendEvent flattens into one logger request.
 */
package ru.zallalin.androidmobile.data

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.offline.Download
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.analytics.BlockType
import ru.zallalin.androidmobile.analytics.ElementAttribute
import ru.zallalin.androidmobile.analytics.ElementType
import ru.zallalin.androidmobile.analytics.blockable.BlockElement
import ru.zallalin.androidmobile.analytics.blockable.IBlockableElement
import ru.zallalin.androidmobile.analytics.blockable.SampleElement
import ru.zallalin.androidmobile.api.ConstResp
import ru.zallalin.androidmobile.api.LoggerEvent
import ru.zallalin.androidmobile.api.NoConnectivityException
import ru.zallalin.androidmobile.api.StartFilmApi
import ru.zallalin.androidmobile.data.samples.ScreenInfo
import ru.zallalin.androidmobile.experiments.ExperimentGroupTag
import ru.zallalin.androidmobile.experiments.ExperimentsHandler
import ru.zallalin.androidmobile.models.ChangeAccountModel
import ru.zallalin.androidmobile.models.ChangeEmailModel
import ru.zallalin.androidmobile.models.db_models.ServerDAO
import ru.zallalin.androidmobile.models.db_models.ServerData
import ru.zallalin.androidmobile.models.db_models.ServerDataProfile
import ru.zallalin.androidmobile.models.db_models.ServerDataProfiles
import ru.zallalin.androidmobile.models.db_models.ServerError
import ru.zallalin.androidmobile.models.db_models.ServerUnauthorised
import ru.zallalin.androidmobile.models.models_request.*
import ru.zallalin.androidmobile.models.stream_model.StreamDataAndServerNext
import ru.zallalin.androidmobile.services.download.DownloadData
import ru.zallalin.androidmobile.utils.UtilWithoutContext
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Репозиторий: запросы к серверу StartFilm, кэш в Room и SharedPrefCustom, статистика
 */
class Repository(private val api: StartFilmApi, private val dao: ServerDAO, private val sp: SharedPrefCustom) {
    /**
     * With a single thread, DAO writes and deletes run one at a time in submission order, off the
     * thread that delivers callbacks.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Callers parked until device login finishes. A non-empty list means a login request is
     * already in flight.
     */
    private val waitingForToken = mutableListOf<(String?) -> Unit>()

    // конфигурация

    fun getConfig(): LiveData<JsonArray> {
        val result = MutableLiveData<JsonArray>()
        // No token is needed here, so the request never waits for device login. Failure posts
        // null, which observers can tell apart from an empty array.
        api.config.enqueue(callback({ result.value = it }, { result.value = null }))
        return result
    }

    fun getAccountTagsConfig(expHandler: ExperimentsHandler): LiveData<JsonArray> {
        val result = MutableLiveData<JsonArray>()
        withToken {
            // The experiments handler receives the config before the LiveData fires, so observers
            // see it already configured.
            api.accountTagsConfig.enqueue(callback({
                expHandler.setConfig(it.toString())
                result.value = it
            }, { result.value = null }))
        }
        return result
    }

    fun replaceTagsForExperiments(initTag: String?, groupTag: ExperimentGroupTag): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        withToken { token ->
            api.postAccountDeleteTags(token, PostAccountTags(initTag)).enqueue(callback({
                // Runs as two sequential requests, and the add happens only after the delete
                // succeeds. A false result can therefore mean the old tag was removed but the new
                // one was not added.
                api.postAccountAddTags(token, PostAccountTags(groupTag.name)).enqueue(callback({ result.value = true }, { result.value = false }))
            }, { result.value = false }))
        }
        return result
    }

    // профили

    fun getCashedProfiles(): LiveData<String> {
        val result = MediatorLiveData<String>()
        // On success only the fresh server list is posted. On failure the Room copy is observed
        // instead, with a missing row shown as "[]".
        refreshProfiles({ result.value = it }) { result.addSource(dao.loadProfiles()) { result.value = it ?: "[]" } }
        return result
    }

    fun getProfiles(): LiveData<String> {
        val result = MutableLiveData<String>()
        // Unlike getCashedProfiles, there is no cache fallback: a failure posts null.
        refreshProfiles({ result.value = it }) { result.value = null }
        return result
    }

    /**
     * Before the string is posted, the profile is stored as the current profile id and child flag.
     */
    fun getProfile(): LiveData<String> = fetch({ api.getProfile(it) }) { saveProfile(it.asJsonObject) }

    fun getProfileById(id: String): LiveData<String> = fetch({ api.getProfileById(id, it) })

    fun postProfile(name: String, imageUrl: String?, isKid: Boolean): LiveData<Boolean> =
        success({ api.postProfile(it, PostProfile(name, imageUrl, isKid)) }) { refreshProfiles({}, {}) }

    fun putProfile(name: String, imageUrl: String?, isChild: Boolean, id: String): LiveData<Boolean> =
        success({ api.putProfile(it, PutProfile(name, imageUrl, isChild, id)) }) {
            // When the edited profile is the selected one, the local child flag is updated so
            // later catalog requests that read sp.isChild use the new value.
            if (id == sp.profileId) sp.setIsChild(isChild)
            refreshProfiles({}, {})
        }

    fun deleteProfile(id: String) {
        // Returns nothing, and the list is refreshed only when the delete succeeds.
        withToken { api.deleteProfile(id, it).enqueue(callback({ refreshProfiles({}, {}) }, {})) }
    }

    fun postProfileSelect(id: String) {
        // The server's answer becomes the current profile through saveProfile.
        withToken { api.postProfileSelect(it, PostProfileSelect(id)).enqueue(callback({ saveProfile(it) }, {})) }
    }

    fun getAvatars(isKids: Boolean): LiveData<String> = fetch({ api.getAvatars(it, isKids) })

    /**
     * The Room save is only queued, so onSuccess gets the JSON before it is written.
     */
    private fun refreshProfiles(onSuccess: (String) -> Unit, onFail: () -> Unit) = withToken { token ->
        api.getProfileList(token).enqueue(callback({
            val json = it.toString()
            io.execute { dao.saveProfiles(ServerDataProfiles(UID, json)) }
            onSuccess(json)
        }, { onFail() }))
    }

    private fun saveProfile(profile: JsonObject) {
        // The profile object must carry "child", which is read with asBoolean.
        sp.profileId = profile.text("_id")
        sp.setIsChild(profile.get("child").asBoolean)
        val json = profile.toString()
        io.execute { dao.saveProfile(ServerDataProfile(UID, json)) }
    }

    // каталог

    fun getFeatured(): LiveData<String> {
        val result = MutableLiveData<String>()
        withToken { token ->
            // баннеры читаются из настроек сразу после ответа featured
            api.promoBanner.enqueue(callback({ sp.promoBanners = it.toString(); featured(token, result) }, { featured(token, result) }))
        }
        return result
    }

    private fun featured(token: String?, result: MutableLiveData<String>) =
        api.getMobileFeatured(token, sp.isChild).enqueue(callback({ saveProducts(it); result.value = it.toString() }, { result.value = null }))

    fun getMain(): LiveData<String> = fetch({ api.getMobileMain(it, sp.isChild) }) { rows ->
        rows.forEach { row -> row.asJsonObject.getAsJsonArray("items")?.let { saveProducts(it) } }
    }

    /** Карточки продуктов по MD5 своего url, как их читают баннеры продукта */
    private fun saveProducts(cards: JsonArray) = cards.forEach { card ->
        card.asJsonObject.text("url")?.let { sp.setProductCommon(UtilWithoutContext.MD5(it), card.toString()) }
    }

    fun getMainWithPagination(offset: Int, limit: Int, genresLimit: Int, avatarsLimit: Int): LiveData<String> =
        fetch({ api.getMobileMainWithPagination(it, sp.isChild, limit, offset, genresLimit, avatarsLimit) })

    fun getCollections(): LiveData<String> = fetch({ api.getMobileCollections(it, sp.isChild) })

    fun getCollectionData(alias: String): LiveData<String> = fetch({ api.getMobileCollectionData(alias, it) })

    fun getGenres(): LiveData<String> = fetch({ api.getMobileGenres(it, sp.isChild) })

    fun getGenre(genreUrl: String): LiveData<String> = fetch({ api.getMobileGenresByUrl(genreUrl, it) })

    fun getPerson(personUrl: String): LiveData<String> = fetch({ api.getMobilePersonByUrl(personUrl, it) })

    fun getPopularSearches(): LiveData<String> = fetch({ api.getPopularQueries(it, sp.isChild) })

    fun postSearch(query: String, limit: Int, skip: Int): LiveData<String> =
        fetch({ api.postMobileSearch(it, sp.isChild, query, limit, skip) })

    fun getFavorites(): LiveData<String> = fetch({ api.getProfileFavorites(sp.profileId, it, DEVICE_TYPE) })

    fun postProfileFavorite(profileId: String?, productId: String?): LiveData<Boolean> =
        success({ api.postProfileFavorite(profileId, it, PostProfileFavorite(productId)) })

    fun deleteProfileFavorite(profileId: String?, productId: String?): LiveData<Boolean> =
        success({ api.deleteProfileFavorite(profileId, it, DeleteProfileFavorite(productId)) })

    fun getMobileContinueWatching(): LiveData<String> = fetch({ api.getMobileContinueWatching(it, DEVICE_TYPE) })

    // продукт, потоки и загрузки

    fun getProductData(productUrl: String): LiveData<String> = fetch({ api.getProduct(productUrl, it) }) {
        val json = it.toString()
        // The product JSON is kept in two places: in preferences under the url's MD5 for banners,
        // and as a timestamped Room row that getProductDataLight reads.
        sp.setProductCommon(UtilWithoutContext.MD5(productUrl), json)
        io.execute { dao.save(ServerData(productUrl, json, System.currentTimeMillis())) }
    }

    /**
     * Reads only the Room row written by getProductData and makes no network request.
     */
    fun getProductDataLight(productUrl: String): LiveData<String> = dao.load(productUrl)

    fun getStreamData(playbackOptions: String, drmEnabled: Boolean): LiveData<StreamDataAndServerNext> {
        val result = MutableLiveData<StreamDataAndServerNext>()
        withToken { token ->
            api.getStreamData(playbackOptions, token, sp.installationId, drmEnabled).enqueue(callback({ stream ->
                val next = stream.text("play_next")
                // With no "play_next", the result holds the stream alone. Otherwise a second
                // request fetches the next item, and only the first element of its array is used.
                if (next == null) return@callback result.setValue(streamResult(stream, null))
                api.getPlayNextData(next, token, sp.installationId).enqueue(callback({
                    result.value = streamResult(stream, it.firstOrNull()?.asJsonObject)
                }, { result.value = streamResult(stream, null) }))
            }, { response ->
                result.value = response?.let { StreamDataAndServerNext(it.code(), it.errorBody()?.string()) }
            }, saveErrors = false))
        }
        return result
    }

    /**
     * Partner fields come from preferences stored by saveAccountFields. When next is absent, its
     * playback options are null and the DRM flag is false.
     */
    private fun streamResult(stream: JsonObject, next: JsonObject?) = StreamDataAndServerNext(stream.toString(),
        next?.text("playback_options"), sp.partnerLogo, sp.partnerMsg, sp.partnerPhone, sp.partnerUrl,
        next?.get("drm_encrypted")?.asBoolean ?: false)

    /** Позиция, сохранённая в истории профиля для этого контента (0, если её нет) */
    fun getProfileHistoryPlayback(profileId: String?, contentId: String?): LiveData<Int> {
        val result = MutableLiveData<Int>()
        // Any failure posts 0, matching the no-position case.
        withToken { api.getProfileHistoryPlayback(profileId, contentId, it).enqueue(callback({ result.value = it }, { result.value = 0 })) }
        return result
    }

    /** Позиция просмотра в истории профиля (продолжить просмотр) */
    fun postProfileHistoryPlayback(profileId: String?, contentId: String?, position: Long, delta: Long) = withToken {
        // Fire and forget: both outcomes are ignored.
        api.postProfileHistoryPlayback(it, PostProfileHistoryPlayback(profileId, contentId, position, delta)).enqueue(callback({}, {}))
    }

    fun getStreamDataForCast(playbackOptions: String): LiveData<String> =
        fetch({ api.getStreamData(playbackOptions, it, sp.installationId, false) })

    fun getDownloadOptions(productId: String): LiveData<String> = fetch({ api.getDownloadOptions(productId, sp.installationId, it) })

    /** true: доступ проверен на сервере (подписки и дата доступа сохранены); false: проверить не удалось */
    fun getOfflineAccessStatus(): LiveData<Boolean> = success({ api.getAccountSubscriptions(it) }) { saveSubscriptions(it) }

    // оплата и промокоды

    /** true: пользователю предлагается подписка (SKU сохранён в sp.gpIdOriginal) */
    val sideButtonStatusData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>().also { renewSideButton(it) } }

    fun renewSideButton() = renewSideButton(sideButtonStatusData)

    private fun renewSideButton(status: MutableLiveData<Boolean>) = withToken { token ->
        api.getBillingSubscriptions(token).enqueue(callback({ offers ->
            val offer = offers.firstOrNull()?.asJsonObject ?: return@callback status.setValue(false)
            sp.setGPidOriginal(offer.text("googleplay_id"))
            sp.setTrialIsAvailable(offer.get("trial_available").asBoolean)
            // True only when the first offer is not already subscribed.
            status.value = !offer.get("subscribed").asBoolean
        }, { status.value = false }))
    }

    fun billingSignUp(si: ScreenInfo?, token: String, productId: String): LiveData<EnumBillingSignupDealStatus> {
        val result = MutableLiveData<EnumBillingSignupDealStatus>()
        withToken { auth ->
            api.postBillingSignup(auth, PostBillingSignup(token, sp.installationId, sp.marketingAppsflyerId, null, productId))
                .enqueue(callback({
                    // The signup response is an account object, and its fields are saved before
                    // SUCCESS is posted.
                    saveAccountFields(it)
                    result.value = EnumBillingSignupDealStatus.SUCCESS
                }, { result.value = EnumBillingSignupDealStatus.FAIL }))
        }
        return result
    }

    fun getPromocodeActivate(promocode: String): LiveData<CouponActivateResponse> {
        val result = MutableLiveData<CouponActivateResponse>()
        withToken {
            api.postCouponActivate(it, PostPromoCouponActivate(promocode)).enqueue(callback({
                // A successful activation returns the updated account, so subscriptions and access
                // dates are saved from it.
                saveAccountFields(it)
                result.value = CouponActivateResponse(CouponActivateResponse.Response.SUCCESS)
            }, { response ->
                result.value = CouponActivateResponse(CouponActivateResponse.Response.fromServer(response?.let { errorMessage(it) }))
            }, saveErrors = false))
        }
        return result
    }

    // вход и учётная запись

    fun postAuthLogin(login: String, password: String, si: ScreenInfo?): LiveData<EnumServerResponse> = auth {
        // The login value picks the email endpoint or the phone endpoint.
        if (UtilWithoutContext.isEmail(login))
            api.postAuthEmailLogin(it, PostEmailLogin(login, password, sp.installationId, DEVICE_TYPE, Build.MODEL, TRAFFIC_SOURCE))
        else
            api.postAuthPhoneLogin(it, PostPhoneLogin(login, password, sp.installationId, DEVICE_TYPE, Build.MODEL, TRAFFIC_SOURCE))
    }

    fun postAuthEmailRegister(email: String, password: String, statusGdpr: Boolean, notificationsOn: Boolean, si: ScreenInfo?): LiveData<EnumServerResponse> =
        auth { api.postAuthEmailRegister(it, DEVICE_TYPE, Build.MODEL, PostEmailRegister(email, password, statusGdpr)) }

    /**
     * The token is ignored for Google and Facebook sign-in, although withToken still ensures
     * device login ran first.
     */
    fun postAuthGoogle(authCode: String?, si: ScreenInfo?): LiveData<EnumServerResponse> = auth { api.postAuthGoogle(PostAuthGoogle(authCode)) }

    fun postAuthFacebook(token: String?, si: ScreenInfo?): LiveData<EnumServerResponse> = auth { api.postAuthFacebook(PostAuthFacebook(token)) }

    /**
     * save is false, so a reset request never replaces the stored token or account.
     */
    fun postAuthPassReset(email: String): LiveData<EnumServerResponse> = auth(save = false) { api.postAuthPassReset(it, PostPassReset(email)) }

    private fun auth(save: Boolean = true, call: (String?) -> Call<JsonObject>): LiveData<EnumServerResponse> {
        val result = MutableLiveData<EnumServerResponse>()
        withToken {
            call(it).enqueue(callback({
                if (save) {
                    // A successful login or registration replaces the device token and account
                    // fields with the signed-in account.
                    saveAccount(it)
                    App.renewSideButton.value = true // кнопка предложения подписки — по вошедшему аккаунту
                }
                result.value = EnumServerResponse.Valid
            }, { response ->
                result.value = response?.let { EnumServerResponse.getEnumByMessage(it.errorBody()) } ?: EnumServerResponse.Unknown
            }, saveErrors = false))
        }
        return result
    }

    fun postAuthEmailChange(newEmail: String, password: String): LiveData<ChangeEmailModel> {
        val result = MutableLiveData<ChangeEmailModel>()
        withToken {
            api.postAuthEmailChange(it, PostEmailChange(newEmail, password)).enqueue(callback({
                saveAccountFields(it)
                result.value = ChangeEmailModel(true, it.text("message"), newEmail)
            }, { response -> result.value = ChangeEmailModel(false, response?.let { errorMessage(it) }, null) }, saveErrors = false))
        }
        return result
    }

    fun getAccountPerson(): LiveData<Boolean> = success({ api.getAccountPerson(it) }) { saveAccountFields(it) }

    fun postAccountPerson(name: String?, birthday: String?, gender: String?): LiveData<ChangeAccountModel> {
        val result = MutableLiveData<ChangeAccountModel>()
        withToken {
            api.postAccountPerson(it, PostAccountPerson(name, birthday, gender)).enqueue(callback({
                saveAccountFields(it)
                // The model is filled from preferences after saveAccountFields, so it carries the
                // server's stored values rather than the request arguments.
                result.value = ChangeAccountModel(true, it.text("message"), sp.accountName, sp.accountGender, sp.accountBirthday)
            }, { response -> result.value = ChangeAccountModel(false, response?.let { errorMessage(it) }, null, null, null) }, saveErrors = false))
        }
        return result
    }

    fun postAccountGdprUpdate(isConsent: Boolean): LiveData<Boolean> =
        success({ api.postAccountGdprUpdate(it, PostAccountGdprUpdate(isConsent)) }) { sp.statusGdpr = if (isConsent) 1 else 0 }

    fun getDevices(): LiveData<String> = fetch({ api.getAccountDevices(it) })

    /** e-mail поддержки */
    fun getEmail(): LiveData<String> = fetch({ api.getSupportEmail(it) }, nullOnFail = false)

    /** телефон поддержки: {phone, comment} */
    fun getPhone(): LiveData<String> = fetch({ api.getSupportPhone(it) })

    fun postFcmToken() = withToken {
        api.postSaveFcmToken(it, PostFcmToken(sp.installationId, sp.fcmToken)).enqueue(callback({}, {}))
    }

    // общие запросы: ответ строкой JSON (null без связи или при ошибке) и признак успеха

    private fun <T> fetch(call: (String?) -> Call<T>, nullOnFail: Boolean = true, onSuccess: (T) -> Unit = {}): LiveData<String> {
        // The call lambda runs only once a token is known, so preferences read inside it, such as
        // isChild or profileId, reflect any pending device login. onSuccess runs before the body's
        // toString is posted.
        val result = MutableLiveData<String>()
        withToken {
            call(it).enqueue(callback({
                onSuccess(it)
                result.value = it.toString()
            }, { if (nullOnFail) result.value = null }))
        }
        return result
    }

    private fun <T> success(call: (String?) -> Call<T>, onSuccess: (T) -> Unit = {}): LiveData<Boolean> {
        // Posts true only when the response is successful with a body, and false for an HTTP error
        // or no response.
        val result = MutableLiveData<Boolean>()
        withToken { call(it).enqueue(callback({ onSuccess(it); result.value = true }, { result.value = false })) }
        return result
    }

    // ошибки и состояние

    fun getError(): LiveData<String> = dao.loadError()

    /**
     * Queued behind any pending DAO writes on the same executor.
     */
    fun cleanErrors() = io.execute { dao.cleanServerError() }

    fun getAuthorisedStatus(): LiveData<String> = dao.loadUnauthorised()

    fun cleanServerData() = io.execute {
        // All three deletions run as one task, after anything already queued.
        dao.deleteFromServerData()
        dao.deleteFromServerDataProfiles()
        dao.deleteFromServerDataProfile()
    }

    // статистика: каждое событие уходит в GET /logger/event

    fun postStatClick(blockable: SampleElement, block: BlockElement? = null, screenInfo: ScreenInfo?) =
        postStatClick(null, blockable, block, screenInfo)

    fun postStatClick(value: String?, blockable: SampleElement, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_CLICK, blockable, block, screenInfo).setActionAttributesStr(value))

    /**
     * Same event as the SampleElement overload, but it reads the element through the
     * IBlockableElement accessors.
     */
    fun postStatClick(value: String?, element: IBlockableElement, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_CLICK, element, block, screenInfo).setActionAttributesStr(value))

    fun postStatClickStartPlay(contentType: String?, contentUid: String?, element: SampleElement, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_START_PLAY, element, block, screenInfo).setContentType(contentType).setContentId(contentUid))

    fun postStatDownloadFinish(download: Download) {
        // The download's request data must decode as DownloadData, which supplies the content id,
        // content type and product id.
        val data = DownloadData.fromByteArray(download.request.data)
        sendEvent(LoggerEvent.newBuilder().setActionId(ACTION_DOWNLOAD_FINISH)
            .setContentId(data.uid).setContentType(data.type).setProductId(data.id))
    }

    fun postStatDropdown(element: SampleElement, expanded: Boolean, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_CLICK, element, block, screenInfo).setActionResult(if (expanded) "open" else "close"))

    fun postStatExperimentDistributionEvent(screen: ScreenInfo) =
        sendEvent(LoggerEvent.newBuilder().setActionId(ACTION_EXPERIMENT_DISTRIBUTION).setScreenInfo(screen))

    fun postStatFavorites(add: Boolean, productId: String?, screenInfo: ScreenInfo?, buttonText: String?) =
        sendEvent(event(ACTION_CLICK, SampleElement(ElementType.BUTTON.nameString, ElementAttribute.ADD_FAVORITES.nameString, null, buttonText), null, screenInfo)
            .setActionResult(if (add) "add" else "remove").setProductId(productId))

    fun postStatInputStart(element: IBlockableElement, block: BlockElement?, inputType: String, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_INPUT_START, element, block, screenInfo).setActionAttributesStr(inputType))

    fun postStatInputFinish(text: String?, valid: Boolean?, element: IBlockableElement, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_INPUT_FINISH, element, block, screenInfo)
            .setActionResult(valid?.let { if (it) "valid" else "invalid" }).setActionAttributesStr(text))

    fun postStatShowPopup(block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_SHOW_POPUP, block, screenInfo))

    fun postStatShowScreen(screenInfo: ScreenInfo) =
        sendEvent(LoggerEvent.newBuilder().setActionId(ACTION_SHOW_SCREEN).setScreenInfo(screenInfo))

    fun postStatShowSlider(productId: String, elementType: String, alias: String, elementIndex: Int, blockAttribute: String, blockIndex: Int, screenInfo: ScreenInfo?) =
        sendEvent(LoggerEvent.newBuilder().setActionId(ACTION_SHOW).setProductId(productId)
            .setElementType(elementType).setElementAttributes(alias).setElementAttributesIndex(elementIndex)
            .setBlockType(BlockType.SLIDER.nameString).setBlockAttributes(blockAttribute).setBlockAttributesIndex(blockIndex)
            .setScreenInfo(screenInfo))

    fun postStatShowTab(productId: String?, screenInfo: ScreenInfo?, tab: String) =
        sendEvent(LoggerEvent.newBuilder().setActionId(ACTION_SHOW).setProductId(productId)
            .setBlockType(BlockType.TAB.nameString).setBlockAttributes(tab).setScreenInfo(screenInfo))

    // индексы элемента и блока уже с единицы (SampleElement, BlockElement, LoggerableElement)
    private fun event(actionId: String, element: SampleElement, block: BlockElement?, screenInfo: ScreenInfo?): LoggerEvent.Builder =
        event(actionId, block, screenInfo).setElementType(element.type).setElementAttributes(element.attribute)
            .setElementAttributesIndex(element.attributeIndex).setElementAttributesText(element.attributeText)

    private fun event(actionId: String, element: IBlockableElement, block: BlockElement?, screenInfo: ScreenInfo?): LoggerEvent.Builder =
        event(actionId, block, screenInfo).setElementType(element.elementType).setElementAttributes(element.elementAttribute)
            .setElementAttributesIndex(element.elementIndex).setElementAttributesText(element.elementText)

    /**
     * Every event builder starts here. A null block leaves all block fields null.
     */
    private fun event(actionId: String, block: BlockElement?, screenInfo: ScreenInfo?): LoggerEvent.Builder =
        LoggerEvent.newBuilder().setActionId(actionId)
            .setBlockType(block?.type).setBlockAttributes(block?.attribute).setBlockAttributesIndex(block?.attributeIndex)
            .setScreenInfo(screenInfo)

    private fun sendEvent(builder: LoggerEvent.Builder) {
        val e = builder.build()
        // The screen A/B tag falls back to the experiment tag. DEVICE_TYPE fills four separate
        // parameters, the timestamp is in milliseconds, and failures are not recorded as errors.
        api.postLoggerEvent(e.actionId, e.actionResult, e.actionAttributes, e.actionAttributesStr, e.actionAttributesAbTag,
            e.screenAttributesAbTag ?: e.experimentTagName, e.productId, e.virtualProfileId, e.contentId, e.contentType,
            e.screenTypeName, e.screenAttributes, e.sourceScreenTypeName, e.sourceScreenAttributes,
            e.blockType, e.blockAttributes, e.blockAttributesIndex, e.elementType, e.elementAttributes, e.elementAttributesIndex,
            e.elementAttributesText, EVENT_VERSION, sp.accountId, sp.accountType, sp.profileId, sp.isChild.toString(),
            sp.sessionId, TRAFFIC_SOURCE, ENVIRONMENT, System.currentTimeMillis(), versionCode(), Build.MANUFACTURER, Build.MODEL,
            DEVICE_TYPE, sp.installationId, Locale.getDefault().language, DEVICE_TYPE, Build.VERSION.RELEASE, EVENT_PRODUCER, DEVICE_TYPE
        ).enqueue(callback({}, {}, saveErrors = false))
    }

    @Suppress("DEPRECATION")
    private fun versionCode(): Int = App.getContext().packageManager.getPackageInfo(App.getContext().packageName, 0).versionCode

    // учётная запись: без токена сначала виртуальный аккаунт устройства (POST /auth/device/login)

    private fun withToken(block: (String?) -> Unit) {
        val token = sp.authenticationToken
        // When a token exists, the block runs immediately on the calling thread.
        if (token != null) return block(token)
        waitingForToken.add(block)
        // Only the first waiting caller starts a login. For example, three calls before any token
        // exists send one device login request, and then all three blocks run.
        if (waitingForToken.size > 1) return
        // Whether the login succeeds or fails, the waiting blocks are released. After a failure
        // they receive whatever token is stored, which may be null.
        api.postAuthDeviceLogin(null, PostDeviceLogin(sp.installationId, DEVICE_TYPE, Build.MODEL, TRAFFIC_SOURCE))
            .enqueue(callback({ saveAccount(it); releaseWaiting() }, { releaseWaiting() }))
    }

    private fun releaseWaiting() {
        // The list is copied and cleared before the blocks run, so a block that calls withToken
        // again starts fresh instead of changing the list being iterated.
        val waiting = waitingForToken.toList()
        waitingForToken.clear()
        waiting.forEach { it(sp.authenticationToken) }
    }

    private fun saveAccount(json: JsonObject) {
        // "auth_token" must be present. Its timestamp is stored in seconds.
        sp.authenticationToken = json.get("auth_token").asString
        sp.authenticationTokenTimestamp = System.currentTimeMillis() / 1000
        val account = json.getAsJsonObject("account")
        saveAccountFields(account)
        // Experiments are re-initialised from the account's tags on every saved login.
        App.getExpHandler().initExperiments(account.getAsJsonArray("tags"), true)
    }

    /** Поля учётной записи из ответа сервера в SharedPrefCustom */
    private fun saveAccountFields(account: JsonObject) {
        sp.accountType = account.text("type")
        sp.setVirtual(sp.accountType == ACCOUNT_VIRTUAL)
        // Email and phone default to "", while the other text fields may be stored as null.
        sp.email = account.text("email") ?: ""
        sp.phone = account.text("phone") ?: ""
        sp.accountName = account.text("name")
        sp.accountBirthday = account.text("birthday")
        sp.accountGender = account.text("gender")
        sp.countryCode = account.text("country_code")
        // When "current_country_code" is missing or null, the current country falls back to
        // "country_code".
        sp.currentCountryCode = account.text("current_country_code") ?: account.text("country_code")
        // Numeric fields are overwritten only when their keys are present.
        account.get("date_created")?.let { sp.dateCreated = it.asLong }
        account.get("status_gdpr")?.let { sp.statusGdpr = it.asInt }
        account.getAsJsonObject("partner")?.let {
            sp.partnerLogo = it.text("logo")
            sp.partnerMsg = it.text("message")
            sp.partnerPhone = it.text("phone")
            sp.partnerUrl = it.text("url")
        }
        account.getAsJsonArray("subscriptions")?.let { saveSubscriptions(it) }
        // A nested profile becomes the current profile, and the account id is written last.
        account.getAsJsonObject("profile")?.let { saveProfile(it) }
        sp.accountId = account.text("_id")
    }

    private fun saveSubscriptions(subscriptions: JsonArray) {
        sp.subscriptions = subscriptions.toString()
        // Keeps the largest "access_date", so access dates 100 and 250 store 250. An empty array
        // leaves accessDate unchanged.
        subscriptions.map { it.asJsonObject.get("access_date").asLong }.maxOrNull()?.let { sp.accessDate = it }
    }

    /**
     * Returns null for a missing key or JSON null, and asString for anything else.
     */
    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    // ответы сервера: 401 в ServerUnauthorised, прочие ошибки в ServerError, без связи null

    private fun <T> callback(onSuccess: (T) -> Unit, onFail: (Response<T>?) -> Unit, saveErrors: Boolean = true) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            // A successful status with an empty body is still treated as a failure.
            if (response.isSuccessful && body != null) return onSuccess(body)
            if (response.code() == 401) {
                // A 401 is always stored as unauthorised, even when saveErrors is false.
                io.execute { dao.saveUnauthorized(ServerUnauthorised(UID, ConstResp.UNAUTHORIZED)) }
            } else if (saveErrors) {
                saveError(errorMessage(response))
            }
            onFail(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Loss of connectivity is not recorded. onFail(null) tells handlers there was no HTTP
            // response.
            if (saveErrors && t !is NoConnectivityException) saveError(t.message)
            onFail(null)
        }
    }

    private fun errorMessage(response: Response<*>): String =
        try {
            // Reads the error body, which can only be consumed once. Any failure, such as no body,
            // non-JSON content or no "message", falls back to the HTTP reason phrase.
            JSONObject(response.errorBody()!!.string()).getString("message")
        } catch (e: Exception) {
            response.message()
        }

    private fun saveError(message: String?) = io.execute { dao.saveError(ServerError(UID, message)) }

    companion object {
        /**
         * Every profile, error and unauthorised row written here uses this one key.
         */
        private const val UID = "0"
        private const val DEVICE_TYPE = "android"
        private const val ACCOUNT_VIRTUAL = "virtual"
        private const val TRAFFIC_SOURCE = "undefined"
        private const val ENVIRONMENT = "production"
        private const val EVENT_VERSION = "1"
        private const val EVENT_PRODUCER = "mobile_app"

        private const val ACTION_CLICK = "click"
        private const val ACTION_START_PLAY = "start_play"
        private const val ACTION_DOWNLOAD_FINISH = "download_finish"
        private const val ACTION_EXPERIMENT_DISTRIBUTION = "experiment_distribution"
        private const val ACTION_INPUT_START = "input_start"
        private const val ACTION_INPUT_FINISH = "input_finish"
        private const val ACTION_SHOW_POPUP = "show_popup"
        private const val ACTION_SHOW_SCREEN = "show_screen"
        private const val ACTION_SHOW = "show"
    }
}
