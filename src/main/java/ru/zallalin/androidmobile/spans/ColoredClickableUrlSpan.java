package ru.zallalin.androidmobile.spans;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Класс для обработки кликов на ссылки в договоре и задания цвета для них
 */
public class ColoredClickableUrlSpan extends ClickableSpan {
    private String url;
    private ISpanUrlClick listener;
    /**
     * This is the default color, used by the two-argument constructor.
     */
    private int color = Color.WHITE;

    /**
     * Конструктор класса (использует цвет по умолчанию)
     *
     * @param url ссылка
     * @param listener слушатель
     */
    public ColoredClickableUrlSpan(String url, ISpanUrlClick listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Конструктор класса (использует цвет из параметра)
     *
     * @param url ссылка
     * @param listener слушатель
     * @param color цвет
     */
    public ColoredClickableUrlSpan(String url, ISpanUrlClick listener, int color) {
        this.url = url;
        this.listener = listener;
        this.color = color;
    }

    /**
     * Обработка клика на ссылку
     */
    @Override
    public void onClick(View widget) {
        // A click with no listener does nothing. The url is passed as given, even null.
        if (listener != null) listener.onUrlClick(url);
    }

    /**
     * Задает цвет и стиль ссылки в тексте
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // This replaces the default link style: always underlined, and in this span's color rather
        // than the theme link color.
        ds.setUnderlineText(true);
        ds.setColor(color);
    }

    public interface ISpanUrlClick {
        public void onUrlClick(String url);
    }
}
