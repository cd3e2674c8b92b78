/*
 * Stand-in for TextInputLayoutCustom from the in-house fessmax.samples.textinputlayoutcustom
 * text field library, which is not published anywhere. It is written from the app's callers,
 * and only the members that the app calls are here.
 * The view is a vertical LinearLayout: an EditText (hint and inputType come from android:hint and
 * android:inputType), a "show password" CheckBox shown for password input types, and an error line.
 */
package fessmax.samples.textinputlayoutcustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class TextInputLayoutCustom extends LinearLayout {
    // Must stay sorted ascending for obtainStyledAttributes.
    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};

    private final EditText editText;
    private final CheckBox passToggle;
    private final TextView errorView;
    private String error;
    private Function2<View, Boolean, Unit> passToggleListener;

    public TextInputLayoutCustom(Context context) {
        this(context, null);
    }

    public TextInputLayoutCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputLayoutCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        CharSequence hint = a.getText(0);
        int inputType = a.getInt(1, InputType.TYPE_CLASS_TEXT);
        a.recycle();

        editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        passToggle = new CheckBox(context);
        passToggle.setText("Показать пароль");
        passToggle.setVisibility(isPasswordType(inputType) ? VISIBLE : GONE);
        passToggle.setOnCheckedChangeListener((button, isChecked) -> {
            int selection = editText.getSelectionEnd();
            editText.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
            if (selection >= 0) editText.setSelection(selection);
            if (passToggleListener != null) passToggleListener.invoke(button, isChecked);
        });
        addView(passToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        errorView = new TextView(context);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static boolean isPasswordType(int type) {
        int variation = type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /** The field's current text, never null. */
    public String getText() {
        return editText.getText().toString();
    }

    /** The android:hint of the field, or null if none was set. */
    public String getHint() {
        CharSequence hint = editText.getHint();
        return hint == null ? null : hint.toString();
    }

    /** The android:inputType of the field; the password toggle does not change it. */
    public int getInputType() {
        return editText.getInputType();
    }

    public String getError() {
        return error;
    }

    /** Shows the error line under the field; null or empty hides it. */
    public void setError(String error) {
        this.error = error;
        errorView.setText(error);
        errorView.setVisibility(error == null || error.isEmpty() ? GONE : VISIBLE);
    }

    /** Focus changes of the inner EditText are reported with this view as the source. */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener == null ? null
                : (v, hasFocus) -> listener.onFocusChange(this, hasFocus));
    }

    /** Called with the toggle and its new state when the password visibility toggle changes. */
    public void setOnPassToggleCheckedChangeListener(Function2<View, Boolean, Unit> listener) {
        passToggleListener = listener;
    }
}
