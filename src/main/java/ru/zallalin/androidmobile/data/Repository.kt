package ru.zallalin.androidmobile.data

import android.os.Build
import androidx.lifecycle.LiveData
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
import ru.zallalin.androidmobile.models.db_models.ServerDAO
import ru.zallalin.androidmobile.models.db_models.ServerError
import ru.zallalin.androidmobile.models.db_models.ServerUnauthorised
import ru.zallalin.androidmobile.models.models_request.PostAccountTags
import ru.zallalin.androidmobile.models.models_request.PostDeviceLogin
import ru.zallalin.androidmobile.services.download.DownloadData
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Репозиторий: запросы к серверу StartFilm, кэш в Room и SharedPrefCustom, статистика
 */
class Repository(private val api: StartFilmApi, private val dao: ServerDAO, private val sp: SharedPrefCustom) {
    private val io = Executors.newSingleThreadExecutor()
    private val waitingForToken = mutableListOf<(String?) -> Unit>()

    // конфигурация

    fun getConfig(): LiveData<JsonArray> {
        val result = MutableLiveData<JsonArray>()
        api.config.enqueue(callback({ result.value = it }, { result.value = null }))
        return result
    }

    fun getAccountTagsConfig(expHandler: ExperimentsHandler): LiveData<JsonArray> {
        val result = MutableLiveData<JsonArray>()
        withToken {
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
                api.postAccountAddTags(token, PostAccountTags(groupTag.name)).enqueue(callback({ result.value = true }, { result.value = false }))
            }, { result.value = false }))
        }
        return result
    }

    // ошибки и состояние

    fun getError(): LiveData<String> = dao.loadError()

    fun cleanErrors() = io.execute { dao.cleanServerError() }

    fun getAuthorisedStatus(): LiveData<String> = dao.loadUnauthorised()

    fun cleanServerData() = io.execute {
        dao.deleteFromServerData()
        dao.deleteFromServerDataProfiles()
        dao.deleteFromServerDataProfile()
    }

    // статистика: каждое событие уходит в GET /logger/event

    fun postStatClick(blockable: SampleElement, block: BlockElement? = null, screenInfo: ScreenInfo?) =
        postStatClick(null, blockable, block, screenInfo)

    fun postStatClick(value: String?, blockable: SampleElement, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_CLICK, blockable, block, screenInfo).setActionAttributesStr(value))

    fun postStatClick(value: String?, element: IBlockableElement, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_CLICK, element, block, screenInfo).setActionAttributesStr(value))

    fun postStatClickStartPlay(contentType: String?, contentUid: String?, element: SampleElement, block: BlockElement?, screenInfo: ScreenInfo?) =
        sendEvent(event(ACTION_START_PLAY, element, block, screenInfo).setContentType(contentType).setContentId(contentUid))

    fun postStatDownloadFinish(download: Download) {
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

    private fun event(actionId: String, block: BlockElement?, screenInfo: ScreenInfo?): LoggerEvent.Builder =
        LoggerEvent.newBuilder().setActionId(actionId)
            .setBlockType(block?.type).setBlockAttributes(block?.attribute).setBlockAttributesIndex(block?.attributeIndex)
            .setScreenInfo(screenInfo)

    private fun sendEvent(builder: LoggerEvent.Builder) {
        val e = builder.build()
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
        if (token != null) return block(token)
        waitingForToken.add(block)
        if (waitingForToken.size > 1) return
        api.postAuthDeviceLogin(null, PostDeviceLogin(sp.installationId, DEVICE_TYPE, Build.MODEL, TRAFFIC_SOURCE))
            .enqueue(callback({ saveAccount(it); releaseWaiting() }, { releaseWaiting() }))
    }

    private fun releaseWaiting() {
        val waiting = waitingForToken.toList()
        waitingForToken.clear()
        waiting.forEach { it(sp.authenticationToken) }
    }

    private fun saveAccount(json: JsonObject) {
        val account = json.getAsJsonObject("account")
        sp.authenticationToken = json.get("auth_token").asString
        sp.authenticationTokenTimestamp = System.currentTimeMillis() / 1000
        sp.accountType = account.get("type").asString
        sp.setVirtual(sp.accountType == ACCOUNT_VIRTUAL)
        sp.accountId = account.get("_id").asString
        App.getExpHandler().initExperiments(account.getAsJsonArray("tags"), true)
    }

    // ответы сервера: 401 в ServerUnauthorised, прочие ошибки в ServerError, без связи null

    private fun <T> callback(onSuccess: (T) -> Unit, onFail: () -> Unit, saveErrors: Boolean = true) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) return onSuccess(body)
            if (response.code() == 401) {
                io.execute { dao.saveUnauthorized(ServerUnauthorised(UID, ConstResp.UNAUTHORIZED)) }
            } else if (saveErrors) {
                saveError(errorMessage(response))
            }
            onFail()
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (saveErrors && t !is NoConnectivityException) saveError(t.message)
            onFail()
        }
    }

    private fun errorMessage(response: Response<*>): String =
        try {
            JSONObject(response.errorBody()!!.string()).getString("message")
        } catch (e: Exception) {
            response.message()
        }

    private fun saveError(message: String?) = io.execute { dao.saveError(ServerError(UID, message)) }

    companion object {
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
