/*
 * Base activity that wraps every screen layout inside a shared alarm layout and shows or hides its
 * alarm view as the remote config listener reports alarm on or off. Listening follows the visible
 * lifetime: it is registered in onStart and removed in onStop.
 */
package ru.zallalin.androidmobile.ui.activities

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible

import kotlinx.android.synthetic.main.activity_with_alarm.*

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.utils.FirebaseRemoteConfigHelper

abstract class ActivityWithAlarm : ActivityBasic(), FirebaseRemoteConfigHelper.IAlarmListener {

    override fun setContentView(layoutResID: Int) {
        val alarmLayout =
            LayoutInflater.from(this).inflate(R.layout.activity_with_alarm, null, false)
        // Inflating with the alarm layout as parent but attachToRoot false gives the child that
        // parent's layout params, and addView then attaches it.
        val view = LayoutInflater.from(this).inflate(layoutResID, alarmLayout as ViewGroup, false)
        alarmLayout.addView(view)
        super.setContentView(alarmLayout)
    }

    override fun onStart() {
        super.onStart()
        App.getRemoteConfig().addListener(this)
    }

    override fun onStop() {
        super.onStop()
        App.getRemoteConfig().removeListener(this)
    }

    override fun onAlarmOn() {
        // The view change is posted to the UI thread, so these callbacks may arrive on any thread.
        runOnUiThread { alarm_view.isVisible = true }
    }

    override fun onAlarmOff() {
        runOnUiThread { alarm_view.isVisible = false }
    }
}
