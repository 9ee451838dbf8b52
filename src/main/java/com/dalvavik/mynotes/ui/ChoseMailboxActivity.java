/*
 * Turns a share or mailto intent into a draft and opens the compose screen for the main mail
 * database. onCreate looks up the main database id and, when one exists, builds MailDetails from
 * the launching intent's extras with extractMail. It passes the id and draft to
 * MailComposeActivity and then finishes either way, so this screen never shows its own layout.
 * extractMail merges recipients, subject and body from the standard intent extras with a mailto
 * URI stored under "intentData", letting the extras win. It also appends the saved signature and
 * collects attachments.
 */
package com.dalvavik.mynotes.ui;

import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.ui.base.BaseActivity;
import com.dalvavik.mynotes.ui.mail.MailComposeActivity;
import com.dalvavik.mynotes.util.Address;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChoseMailboxActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long mainDbId = LotusUtils.getMainMailDbId(this);
        // -1 marks the absence of a main mail database; only a toast is shown and nothing is
        // composed.
        if (mainDbId == -1) {
            Toast.makeText(this, R.string.no_mail_database, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, MailComposeActivity.class);
            intent.putExtra("lotusDbId", mainDbId);
            intent.putExtra("message", extractMail(getIntent().getExtras()));
            startActivity(intent);
        }
        finish();
    }

    /**
     * extras is dereferenced without a check, so the launching intent must carry extras.
     */
    private MailDetails extractMail(Bundle extras)
    {
        List<String> recipients = new ArrayList<>();
        List<Pair<String, Long>> pathList = new ArrayList<>();

        Uri uri = extras.getParcelable("intentData");

        MailTo parsedUri = null;
        if (uri != null) {
            try {
                // A URI that is not mailto makes parse throw, leaving parsedUri null, so every
                // value then comes from the extras alone.
                parsedUri =  MailTo.parse(uri.toString());
            } catch (ParseException e) {
                // not a mailto URI
            }
        }

        if (parsedUri != null) {
            String toParam = parsedUri.getTo();
            if (toParam != null) {
                Collections.addAll(recipients, toParam.split(","));
            }
        }

        String[] recipientsExtra = extras.getStringArray(Intent.EXTRA_EMAIL);
        if (recipientsExtra != null) {
            // EXTRA_EMAIL replaces any recipients taken from the mailto URI rather than adding to
            // them.
            recipients.clear();
            recipients.addAll(Arrays.asList(recipientsExtra));
        }

        // parse subject
        String subject = extras.getString(Intent.EXTRA_SUBJECT);
        if (subject == null && parsedUri != null) {
            subject = parsedUri.getSubject();
        }

        // parse body
        String body = null;
        CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
        if (text != null) {
            body = text.toString();
        } else {
            if (parsedUri != null) {
                body = parsedUri.getBody();
            }
        }
        // A missing body becomes "" so that the signature can still be appended.
        if (body == null) {
            body = "";
        }
        // The signature is appended directly after the body with no separator; the default one
        // (the string resource, when no signature is saved) begins with its own blank line.
        body = body + Preferences.getString(this, "mailSignature", getString(R.string.default_mail_signature));

        // parse attachments
        List<Parcelable> fileUris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
        if (fileUris != null) {
            for (Parcelable fileUri : fileUris) {
                // The pair holds the URI string and the size. A null result or a zero size skips
                // that file with a toast while the rest are still attached.
                Pair<String, Long> attach = Utils.getUriAndSize(this, (Uri) fileUri);
                if (attach == null) {
                    Toast.makeText(this, "Can't open file", Toast.LENGTH_SHORT).show();
                    continue;
                }
                if (attach.second == 0) {
                    Toast.makeText(this, "Can't send zero length file", Toast.LENGTH_SHORT).show();
                    continue;
                }
                pathList.add(attach);
            }
        }

        Uri fileUri = extras.getParcelable(Intent.EXTRA_STREAM);
        if (fileUri != null) {
            Pair<String, Long> attach = Utils.getUriAndSize(this, fileUri);
            if (attach == null) {
                Toast.makeText(this, "Can't open file", Toast.LENGTH_SHORT).show();
            } else {
                if (attach.second == 0) {
                    Toast.makeText(this, "Can't send zero length file", Toast.LENGTH_SHORT).show();
                } else {
                    pathList.add(attach);
                }
            }
        }

        MailDetails mailDetails = new MailDetails();

        List<MailAddress> to = new ArrayList<>();
        for (String str : recipients) {
            for (Address address : Address.parse(str)) {
                to.add(new MailAddress(address.getPersonal(), address.getAddress()));
            }
        }
        mailDetails.setTo(to);
        mailDetails.setSubject(subject);
        mailDetails.setBodyText(body);
        for (Pair<String, Long> pair : pathList) {
            // The extension is whatever follows the last dot of the last path segment, so
            // "report.pdf" gives "pdf". A name with no dot gives the whole segment, because
            // lastIndexOf returns -1 and substring starts at 0. Types the map doesn't know fall
            // back to application/octet-stream.
            Uri path = Uri.parse(pair.first);
            String fileExt = path.getLastPathSegment();
            if (fileExt != null) {
                fileExt = fileExt.substring(fileExt.lastIndexOf(".") + 1);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            // The attachment is named by the last path segment and keeps the size and URI string
            // from the pair.
            mailDetails.addAttachment(new Attachment(path.getLastPathSegment(),
                    null, mimeType, pair.second, pair.first));
        }

        return mailDetails;
    }
}
