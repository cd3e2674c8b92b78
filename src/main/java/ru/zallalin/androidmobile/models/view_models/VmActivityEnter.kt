/*
 * Exposes the entry screen's auth actions as thin calls into the app repository: email
 * registration, login, password reset, and Google and Facebook sign-in. Each call returns the
 * repository's LiveData of server responses. The view model keeps no state of its own. The
 * caller's ScreenInfo is passed through unchanged, and password reset alone takes none.
 */
package ru.zallalin.androidmobile.models.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.data.EnumServerResponse
import ru.zallalin.androidmobile.data.samples.ScreenInfo

/**
 * Open so that VmActivityPromocode can inherit every auth call.
 */
open class VmActivityEnter: ViewModel()
{
    fun getRegistration(email: String,
                        password: String,
                        statusGdpr: Boolean,
                        notificationsOn: Boolean,
                        screenInfo : ScreenInfo
    ): LiveData<EnumServerResponse>
    {
        return App.getRepo().postAuthEmailRegister(email, password, statusGdpr, notificationsOn, screenInfo)
    }

    fun getLogin(email: String, password: String, screenInfo: ScreenInfo): LiveData<EnumServerResponse>
    {
        return App.getRepo().postAuthLogin(email, password, screenInfo)
    }

    fun getRestorePassword(email: String): LiveData<EnumServerResponse>
    {
        return App.getRepo().postAuthPassReset(email)
    }

    /**
     * A null auth code is forwarded to the repository unchecked, and so is a null Facebook token
     * below.
     */
    fun getAuthGoogle(authCode: String?, screenInfo: ScreenInfo): LiveData<EnumServerResponse>
    {
        return App.getRepo().postAuthGoogle(authCode, screenInfo)
    }

    fun getAuthFacebook(token: String?, screenInfo: ScreenInfo): LiveData<EnumServerResponse>
    {
        return App.getRepo().postAuthFacebook(token, screenInfo)
    }
}
