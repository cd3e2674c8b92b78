/*
 * Polls Firebase Remote Config every ten minutes and tells listeners whether the "alarm" parameter
 * equals "on". The first addListener call starts a non-daemon timer. Each tick fetches and
 * activates the config, then calls onAlarmOn or onAlarmOff on every listener. With no listeners
 * and an old last tick, the timer stops itself until the next addListener.
 */
package ru.zallalin.androidmobile.utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.Timer
import kotlin.concurrent.timer
import ru.zallalin.androidmobile.R

class FirebaseRemoteConfigHelper {
    interface IAlarmListener {
        fun onAlarmOn()
        fun onAlarmOff()
    }

    companion object {
        /**
         * Seconds for the minimum fetch interval; multiplied by 1000 for the timer's milliseconds,
         * giving 600000 ms.
         */
        private const val PERIOD = 10L * 60L // 10 минут
    }

    @Volatile
    private var _timer: Timer? = null
    /**
     * Set up once at construction; the settings and defaults are applied asynchronously and are
     * not awaited here.
     */
    private val remoteConfig: FirebaseRemoteConfig = init()
    // Таймер запускается из addListener(), когда список уже создан
    private val listeners: ArrayList<IAlarmListener>? = ArrayList()
    private var lastCheckTime = System.currentTimeMillis()

    private fun init(): FirebaseRemoteConfig {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(PERIOD)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        return remoteConfig
    }

    private fun hasAliveListeners(): Boolean {
        // Keeps the timer alive while any listener is registered, or while less than PERIOD
        // seconds have passed since the previous tick.
        return !listeners.isNullOrEmpty() || (System.currentTimeMillis() - lastCheckTime) <= PERIOD * 1000
    }

    private fun fetchConfig() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener {
                    // Runs once the fetch completes, whether it succeeded or failed, so listeners
                    // get the activated or the previous value.
                    if (isAlarmOn())
                        alarmOn()
                    else
                        alarmOff()
                }
    }

    private fun isAlarmOn(): Boolean =
            remoteConfig.getString("alarm") == "on"

    fun addListener(listener: IAlarmListener?) {
        if (_timer == null) {
            startTimer()
        }
        if (listeners != null && listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
        }
        // A new listener hears the current state at once instead of waiting for the next fetch; a
        // null listener gets nothing.
        if (isAlarmOn())
            listener?.onAlarmOn()
        else
            listener?.onAlarmOff()
    }

    fun removeListener(listener: IAlarmListener) {
        listeners?.remove(listener)
    }

    private fun alarmOn() {
        listeners?.forEach {
            it.onAlarmOn()
        }
    }

    private fun alarmOff() {
        listeners?.forEach {
            it.onAlarmOff()
        }
    }

    fun getString(key: String) : String
            = remoteConfig.getString(key)

    private fun startTimer() {
        // Cancels any earlier timer first so that only one runs.
        _timer?.cancel()
        _timer = timer("alarm_timer", false, initialDelay = 0, period = PERIOD * 1000, action = {
            if (hasAliveListeners()) {
                fetchConfig()
            } else {
                destroy()
            }
            lastCheckTime = System.currentTimeMillis()
        })
    }

    private fun destroy() {
        _timer?.cancel()
        _timer = null
    }
}
