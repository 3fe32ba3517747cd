/*
 * Attaches to a text field to show or clear an error label and switch the field's background
 * between rounded green and rounded error drawables as the user types. Android calls
 * beforeTextChanged, onTextChanged and afterTextChanged in that order for each edit, so
 * afterTextChanged has the last word. Without an EditText, only the label is updated.
 */
package com.talnovik.introze.jutil;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.talnovik.introze.R;

public class JErrorTextWatcher implements TextWatcher {
    private TextView tvError;
    private String error, etType;
    private EditText et;

    public JErrorTextWatcher(TextView tvError, String error)
    {
        this.tvError = tvError;
        this.error = error;
    }

    public JErrorTextWatcher(TextView tvError, String error, EditText et)
    {
        this.tvError = tvError;
        this.error = error;
        this.et = et;
    }

    public JErrorTextWatcher(TextView tvError, String error, EditText et, String etType)
    {
        this.tvError = tvError;
        this.error = error;
        this.et = et;
        this.etType = etType;
    }

    /**
     * Resets the background before the edit: green if the field already has text or can take
     * focus, and error only when it is empty and not focusable.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if(et != null) {

            if (et.getText().toString().length() > 0)
                et.setBackgroundResource(R.drawable.bg_et_rounded_green);
            else if(et.isFocusable())
                et.setBackgroundResource(R.drawable.bg_et_rounded_green);
            else
                et.setBackgroundResource(R.drawable.bg_et_rounded_error);
        }

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Turns the field green as soon as the new text is non-empty.
        if(et != null && charSequence.length() > 0)
            et.setBackgroundResource(R.drawable.bg_et_rounded_green);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Empty text shows the stored error message and the error background; any text clears the
        // label but leaves the background set by the earlier callbacks.
        if(TextUtils.isEmpty(editable))
        {
            tvError.setText(error);
            if(et != null)
                et.setBackgroundResource(R.drawable.bg_et_rounded_error);
        }
        else
        {
            tvError.setText("");
        }
    }
}
