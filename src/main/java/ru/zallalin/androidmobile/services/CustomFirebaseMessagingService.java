package ru.zallalin.androidmobile.services;

import com.google.firebase.messaging.FirebaseMessagingService;

import ru.zallalin.androidmobile.App;

/**
 * Сервис приема токена от FCM
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Получение обновленного токена и отправка на сервер
     * @param token FCM токен
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is saved before the post call, which takes no token argument.
        App.getSp().setNewFcmToken(token);
        App.getRepo().postFcmToken();
    }
}
