/*
 * Shows the forced-update screen, whose single button opens the app's store page so a newer
 * version can be installed. Callers start it with the Intent from newIntent.
 */
package ru.zallalin.androidmobile.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import ru.zallalin.androidmobile.R

/**
 * Экран обязательного обновления: версия приложения ниже минимальной из конфигурации сервера
 */
class ActivityForceUpdate : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, ActivityForceUpdate::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
        findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + "ru.zallalin.androidmobile")))
        }
    }
}
