package com.dalvavik.mynotes.ui.view.recepient;

import android.content.Context;

/**
 * The address suggestions of plain text fields; they are those of the recipients fields.
 */
public class EmailAddressAdapter extends RecipientAdapter {

    public EmailAddressAdapter(Context context) {
        super(context);
    }
}
