/*
 * Full-screen consent screen with agree and refuse buttons, which posts a popup statistic when
 * shown. Either button saves the choice for the current profile and finishes with RESULT_OK,
 * carrying the choice as the boolean extra EXTRA_RESULT. Back is ignored, so the buttons are the
 * only way out.
 */
package ru.zallalin.androidmobile.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.R
import ru.zallalin.androidmobile.analytics.loggerable.LoggerableUtils

class ActivityRestricted18: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_restricted_18)
        val mainView = findViewById<View>(R.id.main_view)
        App.getRepo().postStatShowPopup(LoggerableUtils.getElementBlock(mainView), App.getReferer_screen_info())
        findViewById<Button>(R.id.button_agree).setOnClickListener {
            clickFinishWithResult(true)
        }
        findViewById<Button>(R.id.button_refuse).setOnClickListener {
            clickFinishWithResult(false)
        }
    }

    private fun clickFinishWithResult(result: Boolean) {
        val data = Intent().putExtra(EXTRA_RESULT, result)
        App.getSp().setRestricted18Agree(App.getCurrentProfileId(), result)
        // RESULT_OK is set for both answers; the caller reads EXTRA_RESULT to tell them apart.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Empty override that blocks back, forcing a button choice.
     */
    override fun onBackPressed() {
    }

    companion object {
        val EXTRA_RESULT = "EXTRA_RESULT"

        fun newIntent(context: Context):Intent {
            return Intent(context, ActivityRestricted18::class.java)
        }
    }
}
