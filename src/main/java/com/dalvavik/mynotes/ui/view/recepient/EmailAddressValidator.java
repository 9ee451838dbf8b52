package com.dalvavik.mynotes.ui.view.recepient;

import android.widget.AutoCompleteTextView;

import com.dalvavik.mynotes.util.Address;

/**
 * One address per token; an invalid token is kept as typed, for the send check to refuse.
 */
public class EmailAddressValidator implements AutoCompleteTextView.Validator {

    @Override
    public boolean isValid(CharSequence text) {
        Address[] addresses = Address.parse(text.toString());
        return addresses.length == 1 && addresses[0].getAddress() != null && addresses[0].getAddress().contains("@");
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return invalidText;
    }
}
