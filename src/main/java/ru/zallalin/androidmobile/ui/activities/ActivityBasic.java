package ru.zallalin.androidmobile.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;

/**
 * Класс базовой активити экрана
 */
public class ActivityBasic extends AppCompatActivity {
    protected ScreenInfo screenInfo;

    /**
     * При возобновлении активити приложения при необходимости вызываются
     * методы обновления записи об экране, присвоения его как родительский и внесения
     * в базу данных отчетности об отображении
     */
    @Override
    public void onResume() {
        super.onResume();

        // Screens that leave screenInfo null are not reported and do not become the referer.
        if (screenInfo != null) {
            // The referer is taken from the previous screen before this screen replaces it as the
            // referer.
            updateScreenInfo();
            App.setReferer_screen_info(screenInfo);
            App.getRepo().postStatShowScreen(screenInfo);
        }
    }

    /**
     * Обновление записи об экране для установки его как родительский
     */
    public void updateScreenInfo() {
        if (screenInfo != null)
            screenInfo.updateReferer(App.getReferer_screen_info());
    }
}
