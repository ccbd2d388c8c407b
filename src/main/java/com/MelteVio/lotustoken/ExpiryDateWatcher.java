package com.MelteVio.lotustoken;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the card expiry field as MM/YY: the digits typed are kept (at most four) and a "/" is put
 * after the month once a year digit follows, e.g. typing 1225 gives 12/25. Deleting the first
 * year digit drops the "/" again.
 */
public class ExpiryDateWatcher implements TextWatcher {
    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        if (!formatted.equals(s.toString())) {
            // The replace calls this watcher again; the flag stops it from formatting twice.
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
