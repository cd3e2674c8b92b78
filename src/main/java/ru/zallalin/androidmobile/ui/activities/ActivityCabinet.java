package ru.zallalin.androidmobile.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;

import ru.zallalin.androidmobile.R;

/**
 * Главный экран приложения
 */
public class ActivityCabinet extends ActivityBasic {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet);
    }
}
