/*
 * Formats a phone number field as the user types, into groups of three, three and the rest, joined
 * by dashes. While the field is empty, a companion text view shows an error message. The
 * constructor installs a key listener that flags backspace presses, so the next text change is
 * left unformatted. The watcher detaches itself each time it rewrites the field.
 */
package com.talnovik.introze.jutil;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PhoneNumberTextWatcher implements TextWatcher {

    private static final String TAG = PhoneNumberTextWatcher.class.getSimpleName();
    private EditText edTxt;
    private TextView tvError;

    /**
     * Set by the key listener on a delete key. afterTextChanged clears it and skips one formatting
     * pass, so a dash can be removed.
     */
    private boolean isDelete;

    public PhoneNumberTextWatcher(EditText edTxt, TextView tvError) {
        this.tvError = tvError;
        this.edTxt = edTxt;
        edTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    //this is for backspace
                    isDelete = true;
                }
                return false;
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The error text updates on every change, before either early return below.
        if (TextUtils.isEmpty(editable)) {
            tvError.setText("Mobile number must be 10 digits.");
        } else {
            tvError.setText("");
        }
        // A full number such as 555-123-4567 is 12 characters, so longer text is left ungrouped.
        if (editable.length() > 12) {
            return;
        }

        if (isDelete) {
            isDelete = false;
            return;
        }

        String num = editable.toString();
        if (num != null && num.length() > 0) {
            // Existing dashes are stripped so grouping starts again from the bare characters.
            // Other non-digit characters are kept.
            num = num.replace("-", "");
            StringBuffer stringBuffer = new StringBuffer();

            String part1 = "";
            String part2 = "";
            String part3 = "";
            if (num.length() >= 3) {
                part1 = num.substring(0, 3);
            } else if (num.length() < 3) {
                part1 = num.substring(0,num.length());
            }

            if (num.length() >= 6) {
                part2 = num.substring(3, 6);
                part3 = num.substring(6, num.length());
            } else if (num.length() > 3 && num.length() < 6) {
                part2 = num.substring(3, num.length());
            }

            // A dash follows a group only when that group is full. For example, 5551234 becomes
            // 555-123-4, and 555 becomes 555- with a trailing dash.
            if (part1 != null && part1.length() > 0) {
                stringBuffer.append(part1);
                if(part1.length() == 3) {
                    stringBuffer.append("-");
                }
            }

            if (part2 != null && part2.length() > 0) {
                stringBuffer.append(part2);
                if(part2.length() == 3) {
                    stringBuffer.append("-");
                }
            }

            if (part3 != null && part3.length() > 0) {
                stringBuffer.append(part3);
            }

            // Detaching before setText stops this method from firing again on its own change. The
            // cursor is then moved to the end.
            edTxt.removeTextChangedListener(this);
            edTxt.setText(stringBuffer.toString());
            edTxt.setSelection(edTxt.getText().toString().length());
            edTxt.addTextChangedListener(this);
        } else {
            edTxt.removeTextChangedListener(this);
            edTxt.setText("");
            edTxt.addTextChangedListener(this);
        }
    }
}
