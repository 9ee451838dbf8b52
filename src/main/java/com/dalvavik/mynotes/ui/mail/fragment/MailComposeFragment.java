/*
 * Runs the compose screen for new mail, for forwarding a note, for forwarding, replying or
 * replying to all on a message, and for reopening a saved draft. onViewCreated reads the parent
 * note, the parent message and the draft from the arguments and then from saved state, and wires
 * up the fields. loadMessage may then fetch a draft by unid in the background, and showData fills
 * the fields; updateData calls showData again when that fetch returns. The quote array holds an
 * opening header, the quoted body and the closing tags, which getMail splices around the typed
 * text, and extractQuote splits a saved draft back into those pieces. Sending, saving on back
 * press and saving in onSaveInstanceState all write the mail into the local outbox view before or
 * instead of handing it to service.
 */
package com.dalvavik.mynotes.ui.mail.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.data.Note;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.LotusDBViewTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.view.chips.DataServiceSpecifier;
import com.dalvavik.mynotes.ui.view.chips.RecipientEditTextView;
import com.dalvavik.mynotes.ui.view.recepient.EmailAddressAdapter;
import com.dalvavik.mynotes.ui.view.recepient.EmailAddressValidator;
import com.dalvavik.mynotes.ui.view.recepient.RecipientAdapter;
import com.dalvavik.mynotes.util.Address;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * lotusDb and service are used throughout but are never assigned in this class, so they must be
 * ready before any load, save or send runs.
 */
public class MailComposeFragment extends BaseFragment {

    /**
     * Argument keys. PARENT_NOTE and PARENT_MESSAGE hold serialized parents, PARENT_TYPE holds
     * FORWARD, REPLY or REPLY_ALL, MESSAGE_DB_ID holds a local row id, MESSAGE holds a serialized
     * draft and MESSAGE_UNID holds a server id to fetch.
     */
    public static final String PARENT_NOTE = "parentNote";
    public static final String PARENT_MESSAGE = "parentMessage";
    public static final String PARENT_TYPE = "parentType";
    public static final String MESSAGE_UNID = "messageUnid";
    public static final String MESSAGE_DB_ID = "messageDbId";
    public static final String MESSAGE = "message";

    /**
     * Values of parentType. The field keeps its default of 0 unless a parent message is given, so
     * getMail's switch treats every other mail as FORWARD.
     */
    public static final int FORWARD = 0;
    public static final int REPLY = 1;
    public static final int REPLY_ALL = 2;

    private Note parentNote;
    private MailDetails parentMessage;
    private int parentType;
    private MailDetails message;
    private String messageUnid;
    /**
     * Together, loading and loaded stop loadMessage from starting a second fetch while one is
     * running or after one has finished.
     */
    private boolean loading;
    private boolean loaded;
    /**
     * Holds the unid of the parent note, or of the parent message when both are given. The send
     * action uses it to download parent attachments, and SendMailTask passes it to sendEmail.
     */
    private String parentUnid;

    private MultiAutoCompleteTextView mailTo;
    private MultiAutoCompleteTextView mailCc;
    private MultiAutoCompleteTextView mailBcc;
    private EditText mailSubject;
    private EditText mailContent;
    private WebView quotedContent;
    private CheckBox quoteParent;
    private View quotedBox;
    private View mailCcContainer;
    private View mailBccContainer;
    private ViewGroup attachmentsBox;
    private View contextView;

    /**
     * The adapters are typed as DataServiceSpecifier so that both adapter kinds can receive the
     * same service in setupAddressAdapters.
     */
    private DataServiceSpecifier addressAdapterTo;
    private DataServiceSpecifier addressAdapterCc;
    private DataServiceSpecifier addressAdapterBcc;
    /**
     * quote[0] is header HTML that opens a blockquote, quote[1] is the quoted body HTML and
     * quote[2] closes the blockquote. All three stay null until showData fills them, and getMail
     * skips the quote while quote[1] is null.
     */
    private String[] quote = new String[3];
    private boolean isShowCcBcc = false;
    private static final String SHOW_CC_BCC = "showCcBcc";
    /**
     * Attachments the user sees. updateAttachments renders them, and getMail copies them into
     * every mail it builds.
     */
    private List<Attachment> attachments = new ArrayList<>();
    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private static final int FILE_SELECT = 4623;
    /**
     * changesListener, the inline-reply button and adding an attachment set this flag. showData
     * clears it, and the back and save-state paths read it to decide whether a draft must be
     * written.
     */
    private boolean haveChanges = false;
    /**
     * send is set when the user sends; dontSave is set on discard or after a back-press save.
     * Either one stops onSaveInstanceState from writing another local draft row.
     */
    private boolean send = false;
    private boolean dontSave = false;
    public static final String HAVE_CHANGES = "haveChanges";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mail_compose_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view is kept so that the send path can later find the attachment progress view.
        contextView = view;

        if (getArguments() != null) {
            // Arguments are read in a fixed order, so later sources win. The parent message's unid
            // replaces the note's, a serialized MESSAGE replaces a row loaded by MESSAGE_DB_ID,
            // and an explicit MESSAGE_UNID replaces the draft's own unid.
            parentNote = (Note) getArguments().getSerializable(PARENT_NOTE);
            if (parentNote != null) {
                parentUnid = parentNote.getUnid();
            }
            parentMessage = (MailDetails) getArguments().getSerializable(PARENT_MESSAGE);
            if (parentMessage != null) {
                parentUnid = parentMessage.getUnid();
                // When PARENT_TYPE is missing, parentType becomes -1, which matches no case in
                // showData or getMail.
                parentType = getArguments().getInt(PARENT_TYPE, -1);
            }
            long messageDbId = getArguments().getLong(MESSAGE_DB_ID, 0);
            if (messageDbId != 0) {
                // Loads a draft row by its local id. The cursor is moved to the first row and read
                // without a check, so the row is expected to exist.
                Cursor c = getActivity().getContentResolver().query(Uri.withAppendedPath(MailTable.CONTENT_URI, String.valueOf(messageDbId)), MailTable.PROJECTION, null, null, null);
                c.moveToFirst();
                message = MailDetails.build(c);
                c.close();
            }
            if (getArguments().containsKey(MESSAGE)) {
                message = (MailDetails) getArguments().getSerializable(MESSAGE);
            }
            if (message != null) {
                messageUnid = message.getUnid();
            }
            if (getArguments().containsKey(MESSAGE_UNID)) {
                messageUnid = getArguments().getString(MESSAGE_UNID);
            }
        }

        // Saved state is read after the arguments and replaces the draft with the mail that
        // onSaveInstanceState stored. That method always puts MESSAGE, so message is non-null
        // here.
        List<Attachment> restoredAttachments = null;
        if (savedInstanceState != null) {
            isShowCcBcc = savedInstanceState.getBoolean(SHOW_CC_BCC, false);

            if (savedInstanceState.containsKey(MESSAGE_UNID)) {
                messageUnid = savedInstanceState.getString(MESSAGE_UNID);
            }
            message = (MailDetails) savedInstanceState.getSerializable(MESSAGE);

            // Taking the list from the saved mail keeps the user's added and removed attachments
            // across recreation.
            restoredAttachments = message.getAttachmentsList();

            haveChanges = savedInstanceState.getBoolean(HAVE_CHANGES, false);
        }

        mailTo = (MultiAutoCompleteTextView) view.findViewById(R.id.to);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to full-screen extract editing,
        // so the form stays visible. Every field below gets the same flag and shares
        // changesListener, so any edit marks the mail as changed.
        mailTo.setImeOptions(mailTo.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mailTo.addTextChangedListener(changesListener);

        mailCcContainer = view.findViewById(R.id.cc_container);
        mailCc = (MultiAutoCompleteTextView) view.findViewById(R.id.cc);
        mailCc.setImeOptions(mailCc.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mailCc.addTextChangedListener(changesListener);

        mailBccContainer = view.findViewById(R.id.bcc_container);
        mailBcc = (MultiAutoCompleteTextView) view.findViewById(R.id.bcc);
        mailBcc.setImeOptions(mailBcc.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mailBcc.addTextChangedListener(changesListener);

        mailSubject = (EditText) view.findViewById(R.id.subject);
        mailSubject.setImeOptions(mailSubject.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Sentences are capitalized. The content field also gets the multi-line flag so that Enter
        // inserts a line break, which getMail turns into "<br/>".
        mailSubject.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mailSubject.addTextChangedListener(changesListener);

        mailContent = (EditText) view.findViewById(R.id.content);
        mailContent.setImeOptions(mailContent.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mailContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mailContent.addTextChangedListener(changesListener);

        attachmentsBox = (ViewGroup) view.findViewById(R.id.attachments);

        quotedBox = view.findViewById(R.id.quoted_text_area);
        quotedContent = (WebView) view.findViewById(R.id.quoted_text);
        // Moves the parent body into the editable text as plain text: HTML goes through
        // Utils.convertHtmlToText, otherwise the plain body is used. With no parent it falls back
        // to the draft, which must then be non-null. The quote is then unchecked and hidden so
        // that getMail does not append the same text a second time.
        view.findViewById(R.id.respond_inline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String body;
                if (parentNote != null) {
                    String html = parentNote.getBodyHtml();
                    body = TextUtils.isEmpty(html) ? parentNote.getBodyText() : Utils.convertHtmlToText(html);
                } else {
                    MailDetails msg;
                    if (parentMessage != null) {
                        msg = parentMessage;
                    } else {
                        msg = message;
                    }
                    String html = msg.getBodyHtml();
                    body = TextUtils.isEmpty(html) ? msg.getBodyText() : Utils.convertHtmlToText(html);
                }
                mailContent.append("\n\n" + body);
                quoteParent.setChecked(false);
                quotedBox.setVisibility(View.GONE);
                haveChanges = true;
            }
        });

        quoteParent = (CheckBox) view.findViewById(R.id.include_quoted_text);
        // The checkbox only shows or hides the preview. getMail reads isChecked to decide whether
        // to splice in the quote and the inline attachments.
        quoteParent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                quotedContent.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Tapping the label flips the checkbox, which in turn fires the visibility listener above.
        view.findViewById(R.id.include_quoted_text_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quoteParent.setChecked(!quoteParent.isChecked());
            }
        });

        // Each recipient field gets RECIPIENT_FILTER, which turns a space typed after a complete
        // address into a ", " separator.
        mailTo.setFilters(new InputFilter[]{RECIPIENT_FILTER});
        mailCc.setFilters(new InputFilter[]{RECIPIENT_FILTER});
        mailBcc.setFilters(new InputFilter[]{RECIPIENT_FILTER});

        EmailAddressValidator addressValidator = new EmailAddressValidator();

        // Chooses the adapter type for each field and gives all three the same data service.
        setupAddressAdapters();

        // Rfc822Tokenizer splits at commas, so autocomplete and the validator act on one address
        // at a time.
        mailTo.setTokenizer(new Rfc822Tokenizer());
        mailTo.setValidator(addressValidator);
        mailCc.setTokenizer(new Rfc822Tokenizer());
        mailCc.setValidator(addressValidator);
        mailBcc.setTokenizer(new Rfc822Tokenizer());
        mailBcc.setValidator(addressValidator);

        // loadMessage may start a background fetch. showData runs at once with whatever is already
        // known and runs again from updateData when the fetched draft arrives.
        loadMessage();
        showData();
        // The restored list replaces the one showData built from the parent or draft.
        if (restoredAttachments != null) {
            attachments = restoredAttachments;
            updateAttachments();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only afterTextChanged acts. Programmatic setText calls fire it as well, which is why
     * showData resets haveChanges at its end.
     */
    private TextWatcher changesListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            haveChanges = true;
        }
    };

    /**
     * With changes present, the current fields are saved as a draft in the background (send flag
     * false). dontSave then stops the following onSaveInstanceState from inserting a second local
     * copy. The back handling of the base class still decides the result.
     */
    @Override
    public boolean onBackPressed() {
        if (isHaveChanges()) {
            MailDetails mail = getMail();
            mail.setDraft(true);
            new SendMailTask(getActivity(), mail, false).execute();
            dontSave = true;
        }
        return super.onBackPressed();
    }

    /**
     * Fetches only when a unid is known, no fetch is running or has finished, and no draft already
     * came from the arguments or saved state.
     */
    private void loadMessage() {
        if (messageUnid != null && !loading && !loaded && message == null) {
            setLoading(true);
            new LoadMailTask(messageUnid).execute();
        }
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
    }

    private boolean isHaveChanges() {
        return haveChanges;
    }

    /**
     * loaded is set before showData so that loadMessage can never start another fetch for this
     * fragment.
     */
    private void updateData(MailDetails message) {
        setLoading(false);
        loaded = true;
        this.message = message;
        showData();
    }

    /**
     * Clears loading but leaves loaded false, so a later loadMessage call may try again.
     */
    private void setError(Exception e) {
        setLoading(false);
        showError(e);
    }

    /**
     * Fills the fields from the parent note, the parent message or the draft. It returns early
     * when detached because preferences and resources need the activity.
     */
    private void showData() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // On Ice Cream Sandwich and later, the recipient fields are RecipientEditTextView, and
        // dragging is enabled whenever an extra field is shown.
        final boolean canDragAndDrop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        if (parentNote != null) {
            // Nonblank HTML is shown with its inline attachments and stored as is. Plain text is
            // shown as text/plain but stored HTML-encoded with newlines as <br>, so "a<b\nc"
            // becomes "a&lt;b<br>c". A blank body gives an empty quote.
            if (parentNote.getBodyHtml() != null && parentNote.getBodyHtml().trim().length() > 0) {
                quotedContent.loadDataWithBaseURL("email://", Utils.prepareInlineAttachments(parentNote.getBodyHtml(), parentNote.getInlineAttachments()), "text/html", "utf-8", null);
                quote[1] = parentNote.getBodyHtml();
            } else if (parentNote.getBodyText() != null && parentNote.getBodyText().trim().length() > 0) {
                quotedContent.loadDataWithBaseURL("email://", parentNote.getBodyText(), "text/plain", "utf-8", null);
                quote[1] = TextUtils.htmlEncode(parentNote.getBodyText()).replaceAll("\n", "<br>");
            } else {
                quotedContent.loadDataWithBaseURL("email://", "", "text/html", "utf-8", null);
                quote[1] = "";
            }


            StringBuilder sb = new StringBuilder();
            // Builds the note header with subject, entry date, modified time as dd.MM.yyyy HH:mm
            // and, if present, categories. It ends with "<br></div><br>" and leaves the blockquote
            // open for quote[2] to close.
            sb.append("<div><br>Begin forwarded note:<br><br></div>").append("<blockquote class=\"lotus_quote\" style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">").append("<div>").append("<b>Subject:</b> ").append(htmlEncode(parentNote.getSubject())).append("<br>").append("<b>Entry date:</b> ").append(parentNote.getEntryDate()).append("<br>").append("<b>Modified:</b> ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(parentNote.getModified())).append("<br>");
            if (!TextUtils.isEmpty(parentNote.getCategories())) {
                sb.append("<b>Category:</b> <b>").append(htmlEncode(parentNote.getCategories())).append("</b><br>");
            }
            sb.append("<br></div><br>");

            quote[0] = sb.toString();
            quote[2] = "</blockquote><p></p>";

            quoteParent.setChecked(true);
            quotedBox.setVisibility(View.VISIBLE);

            // The checks use lower case, so any letter case matches. "RE: Budget" loses its prefix
            // and becomes "Fwd: Budget", while "fwd: Budget" is left unchanged.
            String subject = parentNote.getSubject() == null ? "" : parentNote.getSubject();
            if (subject.toLowerCase().startsWith("re:")) {
                subject = subject.substring(3).trim();
            }
            if (!subject.toLowerCase().startsWith("fwd:")) {
                subject = "Fwd: " + subject;
            }
            mailSubject.setText(subject);

            mailTo.requestFocus();

            // Parent attachments join the list as removable rows, so getMail forwards them and the
            // send path downloads any that have no local file.
            for (Attachment attachment : parentNote.getAttachmentsList()) {
                attachments.add(attachment);
            }
            updateAttachments();

            // The signature replaces the whole content. The string resource is used when no
            // "mailSignature" preference is set.
            mailContent.setText(Preferences.getString(activity, "mailSignature", getString(R.string.default_mail_signature)));
        }
        if (parentMessage != null) {
            if (parentMessage.getBodyHtml() != null && parentMessage.getBodyHtml().trim().length() > 0) {
                quotedContent.loadDataWithBaseURL("email://", Utils.prepareInlineAttachments(parentMessage.getBodyHtml(), parentMessage.getInlineAttachments()), "text/html", "utf-8", null);
                quote[1] = parentMessage.getBodyHtml();
            } else if (parentMessage.getBodyText() != null && parentMessage.getBodyText().trim().length() > 0) {
                quotedContent.loadDataWithBaseURL("email://", parentMessage.getBodyText(), "text/plain", "utf-8", null);
                quote[1] = TextUtils.htmlEncode(parentMessage.getBodyText()).replaceAll("\n", "<br>");
            } else {
                quotedContent.loadDataWithBaseURL("email://", "", "text/html", "utf-8", null);
                quote[1] = "";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("<div><br>Begin forwarded message:<br><br></div>").append("<blockquote class=\"lotus_quote\" style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">").append("<div>").append("<b>From:</b> ").append((!TextUtils.isEmpty(parentMessage.getSender()) ? parentMessage.getSender() : parentMessage.getFrom()).replace("<", "&lt;").replace(">", "&gt;")).append("<br>").append("<b>Date:</b> ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(parentMessage.getPostedDate())).append("<br>").append("<b>To:</b> ").append(parentMessage.getTo().replace("<", "&lt;").replace(">", "&gt;")).append("<br>").append("<b>Subject:</b> ").append("<b>").append(htmlEncode(parentMessage.getSubject())).append("</b><br>").append("<br></div><br>");

            quote[0] = sb.toString();
            quote[2] = "</blockquote><p></p>";

            quoteParent.setChecked(true);
            quotedBox.setVisibility(View.VISIBLE);

            switch (parentType) {
                case MailComposeFragment.FORWARD:
                    String subject = parentMessage.getSubject() == null ? "" : parentMessage.getSubject();
                    if (subject.toLowerCase().startsWith("re:")) {
                        subject = subject.substring(3).trim();
                    }
                    if (!subject.toLowerCase().startsWith("fwd:")) {
                        subject = "Fwd: " + subject;
                    }
                    mailSubject.setText(subject);

                    mailTo.requestFocus();
                    break;
                // CC becomes the parent's CC plus its To, without the user's own address from the
                // "email" preference, compared ignoring case. Each address is appended with ", ".
                // There is no break, so execution continues into REPLY, which fills To and the
                // subject.
                case MailComposeFragment.REPLY_ALL:
                    List<MailAddress> cc = parentMessage.getCcList();
                    if (cc == null) {
                        cc = new ArrayList<>();
                    }
                    cc.addAll(parentMessage.getToList());

                    String email = Preferences.getString(activity, "email", null);

                    if (cc.size() != 0) {
                        for (MailAddress address : cc) {
                            if (!address.getMailAddress().equalsIgnoreCase(email)) {
                                mailCc.append(address.toString() + ", ");
                            }
                        }
                        mailCcContainer.setVisibility(View.VISIBLE);

                        if (canDragAndDrop) {
                            ((RecipientEditTextView) mailTo).enableDrag();
                            ((RecipientEditTextView) mailCc).enableDrag();
                        }
                    }
                // To gets the first reply-to address, otherwise the first sender, otherwise the
                // first from address; the from list is expected to be non-empty.
                case MailComposeFragment.REPLY:
                    if (parentMessage.getReplyToList() != null && parentMessage.getReplyToList().size() > 0) {
                        mailTo.append(parentMessage.getReplyToList().get(0).toString());
                    } else if (parentMessage.getSenderList() != null && parentMessage.getSenderList().size() > 0) {
                        mailTo.append(parentMessage.getSenderList().get(0).toString());
                    } else {
                        mailTo.append(parentMessage.getFromList().get(0).toString());
                    }

                    // "Fwd: Plan" loses its four-character prefix and becomes "Re: Plan", while
                    // "RE: Plan" is kept as is. Replies focus the body; forwards focus To.
                    subject = parentMessage.getSubject() == null ? "" : parentMessage.getSubject();
                    if (subject.toLowerCase().startsWith("fwd:")) {
                        subject = subject.substring(4).trim();
                    }
                    if (!subject.toLowerCase().startsWith("re:")) {
                        subject = "Re: " + subject;
                    }
                    mailSubject.setText(subject);

                    mailContent.requestFocus();
                    mailContent.setSelection(0);
                    break;
            }

            for (Attachment attachment : parentMessage.getAttachmentsList()) {
                attachments.add(attachment);
            }
            updateAttachments();

            mailContent.setText(Preferences.getString(activity, "mailSignature", getString(R.string.default_mail_signature)));
        } else if (message != null) {
            // Reopens a draft by splitting its HTML with extractQuote. The typed part gets "<br/>"
            // turned back into newlines and its entities decoded, which reverses the conversion in
            // getMail.
            if (message.getBodyHtml() != null && message.getBodyHtml().trim().length() > 0) {
                String[] split = extractQuote(message.getBodyHtml());
                quote[0] = split[2];
                quote[1] = split[0] + split[3] + split[5];
                quote[2] = split[4];

                String body = htmlDecode(split[1].replace("<br/>", "\n"));

                // The quote box is shown only when some quoted HTML remains; otherwise the
                // checkbox is cleared so getMail adds nothing.
                if (!TextUtils.isEmpty(quote[1])) {
                    quotedContent.loadDataWithBaseURL("email://", quote[1], "text/html", "utf-8", null);
                    quoteParent.setChecked(true);
                    quotedBox.setVisibility(View.VISIBLE);
                } else {
                    quoteParent.setChecked(false);
                    quotedBox.setVisibility(View.GONE);
                }

                mailContent.setText(body);
            } else {
                mailContent.setText(message.getBodyText());
            }

            mailSubject.setText(message.getSubject());
            // Each recipient field is cleared and refilled only when its list is non-empty, with
            // every address followed by ", ". CC and BCC rows become visible when used.
            if (message.getToList() != null && message.getToList().size() > 0) {
                mailTo.setText("");
                for (MailAddress address : message.getToList()) {
                    mailTo.append(address.toString() + ", ");
                }
            }
            if (message.getCcList() != null && message.getCcList().size() > 0) {
                mailCc.setText("");
                for (MailAddress address : message.getCcList()) {
                    mailCc.append(address.toString() + ", ");
                }
                mailCcContainer.setVisibility(View.VISIBLE);

                if (canDragAndDrop) {
                    ((RecipientEditTextView) mailTo).enableDrag();
                    ((RecipientEditTextView) mailCc).enableDrag();
                }
            }
            if (message.getBccList() != null && message.getBccList().size() > 0) {
                mailBcc.setText("");
                for (MailAddress address : message.getBccList()) {
                    mailBcc.append(address.toString() + ", ");
                }
                mailBccContainer.setVisibility(View.VISIBLE);

                if (canDragAndDrop) {
                    ((RecipientEditTextView) mailTo).enableDrag();
                    ((RecipientEditTextView) mailBcc).enableDrag();
                }
            }

            mailContent.requestFocus();
            mailContent.setSelection(0);

            // Draft attachments are appended to the list and rendered.
            for (Attachment attachment : message.getAttachmentsList()) {
                attachments.add(attachment);
            }
            updateAttachments();
        } else {
            mailContent.setText(Preferences.getString(activity, "mailSignature", getString(R.string.default_mail_signature)));
        }
        // Cleared after every setText call above, since those fired changesListener; only user
        // edits made after this point count as changes.
        haveChanges = false;
    }

    /**
     * Null passes through unchanged, and StringBuilder.append then writes the text "null" for a
     * missing subject or category.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private static String htmlDecode(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * Uses RecipientAdapter only when the platform is Ice Cream Sandwich or later and the field is
     * a RecipientEditTextView; otherwise it uses EmailAddressAdapter. The cast in each setAdapter
     * call must match the type just created.
     */
    private void setupAddressAdapters() {
        final boolean canDragAndDrop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        if (canDragAndDrop && mailTo instanceof RecipientEditTextView) {
            addressAdapterTo = new RecipientAdapter(getActivity());
            mailTo.setAdapter((RecipientAdapter) addressAdapterTo);
        } else {
            addressAdapterTo = new EmailAddressAdapter(getActivity());
            mailTo.setAdapter((EmailAddressAdapter) addressAdapterTo);
        }

        if (canDragAndDrop && mailCc instanceof RecipientEditTextView) {
            addressAdapterCc = new RecipientAdapter(getActivity());
            mailCc.setAdapter((RecipientAdapter)addressAdapterCc);
        } else {
            addressAdapterCc = new EmailAddressAdapter(getActivity());
            mailCc.setAdapter((EmailAddressAdapter)addressAdapterCc);
        }

        if (canDragAndDrop && mailBcc instanceof RecipientEditTextView) {
            addressAdapterBcc = new RecipientAdapter(getActivity());
            mailBcc.setAdapter((RecipientAdapter)addressAdapterBcc);
        } else {
            addressAdapterBcc = new EmailAddressAdapter(getActivity());
            mailBcc.setAdapter((EmailAddressAdapter)addressAdapterBcc);
        }

        // Add service.
        addressAdapterTo.setDataService(service);
        addressAdapterCc.setDataService(service);
        addressAdapterBcc.setDataService(service);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // message is always rebuilt from the fields and marked as a draft, so a recreated fragment
        // reopens through showData's draft branch. A local row is written only when there are
        // changes and the mail was not sent, discarded or saved on back.
        outState.putBoolean(SHOW_CC_BCC, isShowCcBcc);

        outState.putString(MESSAGE_UNID, messageUnid);
        message = getMail();
        message.setDraft(true);
        if (!dontSave && !send && isHaveChanges()) {
            Uri uri;
            String dbViewId = null;
            // Looks for the outbox view of lotusDb. When there is none, it inserts one from
            // getOutboxView and takes the new row id from the last path segment of the returned
            // uri. SendMailTask does the same lookup.
            if (lotusDb.getViews() != null) {
                for (LotusDBView view : lotusDb.getViews()) {
                    if (LotusUtils.MailViewUtils.isOutbox(view)) {
                        dbViewId = String.valueOf(view.getId());
                        break;
                    }
                }
            }

            if (dbViewId == null) {
                LotusDBView outbox = LotusUtils.MailViewUtils.getOutboxView(lotusDb);
                uri = getActivity().getContentResolver().insert(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.contentValues(outbox, lotusDb.getId()));
                dbViewId = uri.getLastPathSegment();
            }

            // Inserts the mail under that view and then its attachments under the returned mail
            // uri. The uri's last segment becomes message.dbId, which getMail copies into every
            // later mail.
            uri = getActivity().getContentResolver().insert(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, dbViewId), MailTable.contentValuesFull(message));
            getActivity().getContentResolver().bulkInsert(uri, AttachmentTable.contentValues(message.getAllAttachments()));
            message.dbId = Long.valueOf(uri.getLastPathSegment());
        }
        outState.putSerializable(MESSAGE, message);
        outState.putBoolean(HAVE_CHANGES, haveChanges);
    }

    /**
     * Rebuilds every row from the list on each call, so the views always match attachments.
     */
    private void updateAttachments() {
        attachmentsBox.removeAllViews();
        for (final Attachment attachment : attachments) {
            View holder = View.inflate(getActivity(), R.layout.attachment_list_item, null);
            TextView text = (TextView) holder.findViewById(R.id.text);
            text.setText(attachment.getFilename());
            TextView size = (TextView) holder.findViewById(R.id.size);
            size.setText(Utils.getSizeString(attachment.getSize()));
            View btnRemove = holder.findViewById(R.id.attachment_remove);
            btnRemove.setVisibility(View.VISIBLE);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the exact object captured for this row and redraws. This does not
                    // set haveChanges.
                    attachments.remove(attachment);
                    updateAttachments();
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 8dp to pixels and rounds by adding 0.5 before truncating. At density 1.33
            // this gives 10.64 + 0.5 = 11.14, which truncates to 11 px.
            int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) + 0.5);
            params.setMargins(px, 0, px, 0);
            attachmentsBox.addView(holder, params);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mail_compose, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem addCcBcc = menu.findItem(R.id.add_cc_bcc);
        // The item stays visible until the user reveals CC and BCC; that action then invalidates
        // the menu so it is hidden.
        if (!isShowCcBcc) {
            addCcBcc.setVisible(true);
        } else {
            addCcBcc.setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case FILE_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the picker intent is expected to carry data with a uri.
                    Uri fileUri = data.getData();

                    String mimeType = getContext().getContentResolver().getType(fileUri);

                    // Reads the display name and size through OpenableColumns from the first row
                    // of the picked uri.
                    Cursor c = getContext().getContentResolver().query(fileUri, null, null, null, null);
                    int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);

                    c.moveToFirst();

                    String name = c.getString(nameIndex);
                    Long size = c.getLong(sizeIndex);
                    c.close();

                    // The first element of the returned pair is cast to String and stored as the
                    // attachment's file uri.
                    Pair uriAndType = Utils.getUriAndSize(getActivity(), fileUri);

                    // An unknown type falls back to application/octet-stream so the attachment
                    // always has a MIME type.
                    if (mimeType == null) mimeType = "application/octet-stream";

                    Attachment attach = new Attachment(name, null, mimeType, size.longValue(), (String) uriAndType.first);

                    attachments.add(attach);
                    haveChanges = true;
                    updateAttachments();
                }
                break;
        }
    }

    /**
     * Builds a new MailDetails from the current fields without changing the fragment's state.
     * Sending, back press and save-state all call it.
     */
    private MailDetails getMail() {
        MailDetails mail = new MailDetails();
        mail.setTo(createList(mailTo.getText().toString()));
        mail.setCc(createList(mailCc.getText().toString()));
        mail.setBcc(createList(mailBcc.getText().toString()));
        mail.setSubject(mailSubject.getText().toString());
        // The text is HTML-encoded and newlines become "<br/>"; showData reverses both when a
        // draft is reopened.
        StringBuilder body = new StringBuilder(TextUtils.htmlEncode(mailContent.getText().toString()).replaceAll("\n", "<br/>"));
        if (quoteParent.isChecked()) {
            if (quote[1] != null) {
                // When quote[1] has a body element, its outer parts wrap everything. For example,
                // quote[1] "<html><body>Q</body></html>" with typed "Hi" gives "<html><body>Hi",
                // then the header, "Q", the closing tags and "</body></html>". Without DOTALL the
                // dot stops at line breaks, so a body element spread over several lines takes the
                // else branch.
                Pattern bodyPattern = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE);
                Matcher m = bodyPattern.matcher(quote[1]);
                if (m.find()) {
                    body.insert(0, quote[1].substring(0, m.start(1)));
                    body.append(quote[0]);
                    body.append(quote[1].substring(m.start(1), m.end(1)));
                    body.append(quote[2]);
                    body.append(quote[1].substring(m.end(1)));
                } else {
                    body.append(quote[0]);
                    body.append(quote[1]);
                    body.append(quote[2]);
                }
            }

            // Inline attachments come from the note, then the parent message, then the draft, and
            // only while the quote is included. Note attachments are copied into new objects,
            // inline with their content ids, as the quoted note refers to them; the others are
            // added as the same objects.
            if (parentNote != null) {
                for (Attachment a : parentNote.getInlineAttachments()) {
                    mail.addAttachment(new Attachment(a.getFilename(), a.getDisplayName(), a.getMimeType(), a.getContentId(), a.isInline(), a.getSize(), a.getFileUri()));
                }
            } else if (parentMessage != null) {
                for (Attachment a : parentMessage.getInlineAttachments()) {
                    mail.addAttachment(a);
                }
            } else if (message != null) {
                for (Attachment a : message.getInlineAttachments()) {
                    mail.addAttachment(a);
                }
            }
        }
        mail.setBodyHtml(body.toString());
        // The plain-text body is derived from the same HTML, so both forms always match.
        mail.setBodyText(Utils.convertHtmlToText(body.toString()));

        // The draft's dbId and unid make later saves target the same local row and server
        // document. Without a draft, the unid from the arguments or from an earlier SendMailTask
        // is used.
        if (message != null) {
            mail.dbId = message.dbId;
            mail.setUnid(message.getUnid());
        } else if (messageUnid != null) {
            mail.setUnid(messageUnid);
        }

        // FORWARD sets 2 and both reply types set 1; any other parentType leaves the value
        // untouched.
        switch (parentType) {
            case FORWARD:
                mail.setRespIcon(2);
                break;
            case REPLY:
            case REPLY_ALL:
                mail.setRespIcon(1);
                break;
        }
        // User attachments are copied into new objects, so setting a file uri on the mail's copies
        // later leaves the displayed list unchanged.
        mail.setPostedDate(new Date());
        for (Attachment attachment : attachments) {
            mail.addAttachment(new Attachment(attachment.getFilename(), attachment.getDisplayName(), attachment.getMimeType(), attachment.getSize(), attachment.getFileUri()));
        }
        mail.setReaded(true);

        return mail;
    }

    /**
     * Returns six parts: [0] the text before the body content, [1] the typed text, [2] the header
     * from the marker up to "<br></div><br>", [3] from there to the last closing tag, [4] the
     * closing tail and [5] the text after the body content. For "<body>Hi" + header +
     * "<br></div><br>Q</blockquote><p></p></body>", [1] is "Hi", [3] is "<br></div><br>Q" and [5]
     * is "</body>".
     */
    private String[] extractQuote(String quoteStr) {
        String[] split = {"", "", "", "", "", ""};
        Pattern bodyPattern = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE);
        Matcher m = bodyPattern.matcher(quoteStr);
        if (m.find()) {
            split[0] = quoteStr.substring(0, m.start(1));
            split[5] = quoteStr.substring(m.end(1));
            quoteStr = m.group(1);
        } else {
            split[0] = "";
            split[5] = "";
        }
        // Only the message header written by showData is searched for, so a body carrying the note
        // header stays whole in split[1] as typed text.
        int firstIndex = quoteStr.indexOf("<div><br>Begin forwarded message:<br><br></div><blockquote class=\"lotus_quote\" style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">");
        if (firstIndex != -1) {
            // The second marker is searched from the header onward and the closing marker is the
            // last one, so nested quotes stay inside [3]. If either is missing, everything is
            // treated as typed text.
            int secondIndex = quoteStr.indexOf("<br></div><br>", firstIndex);
            int thirdIndex = quoteStr.lastIndexOf("</blockquote><p></p>");
            if (secondIndex != -1 && thirdIndex != -1) {
                split[1] = quoteStr.substring(0, firstIndex);
                split[2] = quoteStr.substring(firstIndex, secondIndex);
                split[3] = quoteStr.substring(secondIndex, thirdIndex);
                split[4] = quoteStr.substring(thirdIndex);
            } else {
                split[1] = quoteStr;
            }
        } else {
            split[1] = quoteStr;
        }
        return split;
    }

    private static final String RECIPIENT_TOKEN_STRING = ",";
    /**
     * Replaces a typed space with a separator so that the tokenizer sees a finished address.
     */
    static final InputFilter RECIPIENT_FILTER = new InputFilter() {
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            // A single space typed after an address whose domain contains a dot
            // is turned into a recipient separator.
            if ((end - start) == 1 && source.charAt(start) == ' ') {
                int p = dstart;
                boolean dotFound = false;
                while (--p >= 0) {
                    char c = dest.charAt(p);
                    if (c == ',') {
                        return null;
                    }
                    if (c == '.') {
                        dotFound = true;
                    } else if (c == '@') {
                        if (!dotFound) {
                            return null;
                        }
                        // A Spanned source is rebuilt with SpannableStringBuilder so its spans
                        // survive; the result is the comma followed by the typed space.
                        if (source instanceof Spanned) {
                            SpannableStringBuilder sb = new SpannableStringBuilder(RECIPIENT_TOKEN_STRING);
                            sb.append(source);
                            return sb;
                        } else {
                            return RECIPIENT_TOKEN_STRING + " ";
                        }
                    }
                }
            }
            return null;
        }
    };

    /**
     * Below Marshmallow, permissions are granted at install time, so the check always passes
     * there.
     */
    public boolean checkForFileSelectPermissions(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int checkVal = context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
        return checkVal == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result arrives in onRequestPermissionsResult under REQUEST_FILE_SELECT_PERMISSIONS.
     */
    public void requestForFileSelectPermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_FILE_SELECT_PERMISSIONS);
    }

    private static final int REQUEST_FILE_SELECT_PERMISSIONS = 102;

    /**
     * The picker opens only after every requested permission in this request is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_FILE_SELECT_PERMISSIONS) {
            boolean hasAllPermissions = grantResults.length > 0;
            for(int i : grantResults) {
                if(i != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }

            if(hasAllPermissions) {
                startFileSelect();
            }
        }
    }

    private void startFileSelect() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, FILE_SELECT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_attachment:
                if(checkForFileSelectPermissions(getContext())) {
                    startFileSelect();
                } else {
                    requestForFileSelectPermission();
                }
                return true;
            case R.id.add_cc_bcc:
                // Shows both extra rows, records the state for saving and refreshes the menu so
                // the item is hidden.
                isShowCcBcc = true;
                mailCcContainer.setVisibility(View.VISIBLE);
                mailBccContainer.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((RecipientEditTextView) mailTo).enableDrag();
                    ((RecipientEditTextView) mailCc).enableDrag();
                    ((RecipientEditTextView) mailBcc).enableDrag();
                }

                getSupportActivity().supportInvalidateOptionsMenu();
                return true;
            case R.id.send:
                // With an empty To list, only a toast is shown: nothing is sent and the send flag
                // stays false.
                MailDetails mail = getMail();
                if (mail.getToList() == null || mail.getToList().size() == 0) {
                    Toast.makeText(getActivity(), "Empty recipient", Toast.LENGTH_SHORT).show();
                } else {
                    // send is set first so that a save-state during attachment downloads does not
                    // write another draft row.
                    send = true;
                    mail.setDraft(false);

                    // With a parent, attachments that have a filename or content id but no local
                    // file are downloaded from the parent before the mail goes out.
                    if (parentUnid != null) {
                        List<LoadAttachmentTask> tasks = new ArrayList<>();

                        // The handler starts at 0 and gets the real count before any task runs, so
                        // every completion counts down toward exactly zero. When all downloads
                        // finish it sends the mail and closes the activity.
                        final MultiTaskHandler multiTaskHandler = new MultiTaskHandler(0, mail) {
                            @Override
                            protected void onAllTasksCompleted(MailDetails mail) {
                                new SendMailTask(getActivity(), mail, true).execute();
                                getActivity().finish();
                            }
                        };

                        for (final Attachment attachment : mail.getAllAttachments()) {
                            if ((attachment.getFilename() != null || attachment.getContentId() != null) && attachment.getFileUri() == null) {
                                // Only a successful download calls onTaskCompleted, so one failure
                                // leaves the count above zero and the mail is not sent from here.
                                tasks.add(new LoadAttachmentTask(contextView.findViewById(R.id.attachment_progress), parentUnid, attachment) {
                                    @Override
                                    protected void onTaskCompleted() {
                                        multiTaskHandler.taskComplete();
                                    }
                                });
                            }
                        }

                        int numOfTasks = tasks.size();
                        if (numOfTasks > 0) {
                            multiTaskHandler.setNumOfTasks(numOfTasks);
                            for(LoadAttachmentTask task : tasks) {
                                task.execute();
                            }
                        } else {
                            // Nothing to download, so the mail is sent at once and the activity
                            // finishes; SendMailTask keeps the activity as its context.
                            new SendMailTask(getActivity(), mail, true).execute();
                            getActivity().finish();
                        }
                    } else {
                        new SendMailTask(getActivity(), mail, true).execute();
                        getActivity().finish();
                    }
                }
                return true;
            case R.id.discard:
                dontSave = true;
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Downloads one attachment of the parent and writes the resulting file uri back onto the
     * attachment object it was given. Subclasses decide what happens on success.
     */
    private abstract class LoadAttachmentTask extends BackgroundTask<Long, Pair<Exception, Attachment>> implements ProgressListener {

        private String mailUnid;
        private Attachment attachment;
        private View progress;

        private Long connectionId;

        private LoadAttachmentTask(View progress, String mailUnid, Attachment attachment) {
            this.progress = progress;
            this.attachment = attachment;
            this.mailUnid = mailUnid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Pair<Exception, Attachment> doInBackground(Void... voids) {
            // A timestamp identifies this connection, so cancelLoading can ask service to
            // disconnect that connection alone.
            connectionId = System.currentTimeMillis();
            try {
                return new Pair<Exception, Attachment>(null, service.loadAttachment(lotusDb, mailUnid, attachment.getFilename(), connectionId, this));
            } catch (IOException e) {
                Log.d("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, Attachment>(e, null);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Shows received as a percentage of total, capped at 100; 512 of 2048 shows "25%".
            double percent = (100. * values[0]) / values[1];
            ((TextView) progress).setText(String.format("%.0f%%", percent > 100 ? 100 : percent));
        }

        @Override
        public void onProgress(long received, long totalSize) {
        }

        /**
         * Cancels the task and disconnects on a new thread, keeping network work off the calling
         * thread.
         */
        public void cancelLoading() {
            cancel(true);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    service.disconnect(connectionId);
                }
            }.start();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Pair<Exception, Attachment> result) {
            super.onPostExecute(result);
            progress.setVisibility(View.GONE);

            // On success the file uri is copied onto the attachment before the subclass callback
            // runs, so the mail sent later carries it. A ConnectException is shown as is; other
            // failures get a message naming the file, but only while attached to an activity.
            if (result.first == null) {
                attachment.setFileUri(result.second.getFileUri());
                onTaskCompleted();
            } else if (result.first instanceof ConnectException){
                showError(result.first);
            } else if (getActivity() != null) {
                showError(new Exception(getString(R.string.attachment_load_error, attachment.getFilename())));
            }
        }

        @Override
        public boolean isCanceled() {
            return super.isCancelled();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        protected abstract void onTaskCompleted();

        @Override
        protected String queueId() {
            return "utils";
        }
    }

    /**
     * Fetches a draft by unid in the background and hands it to updateData, or the error to
     * setError.
     */
    private class LoadMailTask extends BackgroundTask<Void, Pair<Exception, MailDetails>> {

        private String unid;

        private LoadMailTask(String unid) {
            this.unid = unid;
        }

        @Override
        protected String queueId() {
            // The queue id is built from the replica id of lotusDb, so fetches for the same
            // database share a queue.
            return "mail:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, MailDetails> doInBackground(Void... voids) {
            try {
                return new Pair<Exception, MailDetails>(null, service.loadMail(lotusDb, unid, true, false));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, MailDetails>(e, null);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation clears loading through setError with no exception.
            setError(null);
        }

        @Override
        protected void onPostExecute(Pair<Exception, MailDetails> result) {
            super.onPostExecute(result);
            if (result.first == null) {
                updateData(result.second);
            } else {
                setError(result.first);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }

    /**
     * Writes the mail into the local outbox view and then calls sendEmail; a false send flag saves
     * a draft instead of sending.
     */
    private class SendMailTask extends BackgroundTask<Void, Pair<String, String>> {

        private Context context;
        private MailDetails mail;
        private boolean send;
        private Uri mailUri = null;
        private String dbViewId = null;

        private SendMailTask(Context context, MailDetails mail, boolean send) {
            this.context = context;
            this.mail = mail;
            this.send = send;
        }

        @Override
        protected Pair<String, String> doInBackground(Void... voids) {
            try {
                if (lotusDb.getViews() != null) {
                    for (LotusDBView view : lotusDb.getViews()) {
                        if (LotusUtils.MailViewUtils.isOutbox(view)) {
                            dbViewId = String.valueOf(view.getId());
                            break;
                        }
                    }
                }

                if (dbViewId == null) {
                    LotusDBView outbox = LotusUtils.MailViewUtils.getOutboxView(lotusDb);
                    Uri uri = context.getContentResolver().insert(LotusDBViewTable.CONTENT_URI, LotusDBViewTable.contentValues(outbox, lotusDb.getId()));
                    dbViewId = uri.getLastPathSegment();
                }

                // The local row and its attachments are inserted before the network call, so the
                // mail exists locally even when sending fails.
                mailUri = context.getContentResolver().insert(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, dbViewId), MailTable.contentValuesFull(mail));
                context.getContentResolver().bulkInsert(mailUri, AttachmentTable.contentValues(mail.getAllAttachments()));

                String realCollapsedUnid = parentUnid;

                // An IOException becomes its message string in the first slot; a null slot means
                // success, with the returned id in the second.
                String unid = service.sendEmail(lotusDb, mail, realCollapsedUnid, send);
                // The local row gets that unid and its link in the outbox view is deleted by
                // documentId here, before the outbox resend queued behind on "send" can find it.
                ContentValues contentValues = new ContentValues();
                contentValues.put("unid", unid);
                context.getContentResolver().update(mailUri, contentValues, null, null);
                context.getContentResolver().delete(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, dbViewId), "documentId=?", new String[]{mailUri.getLastPathSegment()});
                return new Pair<>(null, unid);
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<>(String.valueOf(e.getLocalizedMessage()), null);
            }
        }

        @Override
        protected void onPostExecute(Pair<String, String> result) {
            super.onPostExecute(result);
            // On success, messageUnid takes the returned id. On failure, the fragment's message
            // becomes this mail so a later save carries it.
            if (result.first == null) {
                if (send) {
                    messageUnid = result.second;
                } else {
                    messageUnid = result.second;
                }
            } else {
                MailComposeFragment.this.message = mail;
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected String queueId() {
            return "send";
        }
    }

    /**
     * A blank field gives an empty list without parsing, so getMail always sets non-null lists
     * when parsing returns addresses.
     */
    private List<MailAddress> createList(String list) {
        List<MailAddress> result = new ArrayList<>();
        if (list.trim().length() == 0) return result;

        Address[] addresses = Address.parse(list);
        result.addAll(convertList(addresses));

        return result;
    }

    /**
     * A null array gives null. Each parsed address keeps its personal name and bare address.
     */
    protected static List<MailAddress> convertList(Address[] addresses) {
        if (addresses == null) return null;

        List<MailAddress> result = new ArrayList<>();
        for (Address address : addresses) {
            result.add(new MailAddress(address.getPersonal(), address.getAddress()));
        }
        return result;
    }

    /**
     * Counts down a set number of tasks and calls onAllTasksCompleted once the count reaches zero,
     * unless cancel was called first; reset sets a new count and clears the cancel.
     */
    public abstract class MultiTaskHandler {

        private int mTasksLeft;
        private boolean mIsCanceled = false;
        private MailDetails mail;

        public MultiTaskHandler(int taskNum, MailDetails mail) {
            mTasksLeft = taskNum;
            this.mail = mail;
        }

        public void setNumOfTasks(int tasks) {
            mTasksLeft = tasks;
        }

        public void taskComplete() {
            --mTasksLeft;
            // Fires only when the count is exactly zero, so extra calls drive it negative and
            // never fire again.
            if (mTasksLeft == 0 && !mIsCanceled) {
                onAllTasksCompleted(mail);
            }
        }

        public void reset(int tasksLeft) {
            mTasksLeft = tasksLeft;
            mIsCanceled = false;
        }

        public void cancel() {
            mIsCanceled = true;
        }

        protected abstract void onAllTasksCompleted(MailDetails mail);
    }
}
