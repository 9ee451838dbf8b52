/*
 * Shows one calendar entry, or one occurrence of a repeating entry, and lets the user respond to
 * it, edit or delete it, change its alarm, open its attachments and look up attendees among the
 * device contacts. A loader supplies the stored entry, onLoadFinished picks the requested
 * occurrence, and showData renders it into the web body, the address chips and the detail rows.
 * Separately, once the fragment is visible, loadEntry runs two LoadEntryTask passes through the
 * service, the second one with attachments; these passes only drive the progress indicator and
 * switch on attendee statuses. Menu actions open dialogs that collect a comment and, for repeating
 * entries, a this-or-all choice stored in the entry's modifyEntryType, then start background tasks
 * that call the service and, on success, update the local calendar table. The calendarEntry field
 * is shared by the menu, the dialogs and the tasks, and onOptionsItemSelected refuses every action
 * until it is loaded.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.data.provider.table.CalendarTable;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.calendar.CalendarEntryComposeActivity;
import com.dalvavik.mynotes.ui.calendar.utils.CalendarEntryLoader;
import com.dalvavik.mynotes.ui.contacts.ContactViewActivity;
import com.dalvavik.mynotes.ui.view.chips.ChipsTextView;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loader callbacks are typed to CalendarEntry; onViewCreated starts the loader with id 5, and its
 * result arrives in onLoadFinished.
 */
public class CalendarEntryViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<CalendarEntry> {

    /**
     * Base URL passed to the WebView on every body load, so relative references in the body
     * resolve against it.
     */
    private static final String BASE_URL = "http://www.mynotesapp.com";
    /**
     * Argument and saved-state key for the entry unid; the saved value wins over the argument in
     * onCreate.
     */
    public static final String ENTRY_UNID = "entryUnid";
    /**
     * Argument key for the occurrence string that onLoadFinished compares against each item of
     * getInstanceDate.
     */
    public static final String ENTRY_INSTANCE_TIME = "startTime";
    private static final String DETAILS_VISIBILITY = "detailsVisibility";
    private static final String ATTACHMENT_VISIBILITY = "attachmentVisibility";
    /**
     * Request code for the compose screen; onActivityResult acts only on this code.
     */
    private static final int EDIT_ENTRY = 3455;

    /**
     * With count starting at 0, a failing change runs at most three times: the first attempt and
     * then two retries, each 10 000 ms (1000 * 10) after the failure.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_DELAY = 1000 * 10;
    private static final int RETRY_MESSAGE = 1;

    /**
     * Can be replaced by the loaded entry's unid in onLoadFinished, and it is saved across
     * recreation so the restored fragment asks for the same document.
     */
    private String calendarEntryUnid;
    /**
     * Identifies the occurrence to show; a null or unmatched value makes onLoadFinished fall back
     * to the first occurrence.
     */
    private String calendarEntryStartTime;
    /**
     * Set by showData and cleared when the loader yields null or resets; every menu action checks
     * it before doing anything.
     */
    private CalendarEntry calendarEntry;

    private View progress;

    private WebView content;

    private TextView subject;
    private TextView eventType;
    private TextView date;

    private TextView signedEncrypted;
    private TextView detailsButton;

    private ChipsTextView detailsFrom;
    private TextView detailsTo;
    private View detailsFull;
    private View detailsShort;
    private ChipsTextView creator;
    private View creatorBox;
    private ChipsTextView required;
    private View requiredBox;
    private ChipsTextView optional;
    private View optionalBox;
    private ChipsTextView fyi;
    private View fyiBox;
    private TextView starts;
    private TextView ends;
    private View endsBox;
    private TextView repeats;
    private View repeatsBox;
    private TextView alarm;
    private View alarmBox;
    private TextView location;
    private View locationBox;
    private TextView rooms;
    private View roomsBox;
    private TextView category;
    private View categoryBox;
    private TextView privateAvailable;
    private View privateAvailableBox;

    private View attachmentIcon;
    private ViewGroup attachments;
    private View attachmentsButton;
    /**
     * Attachment downloads that are running, keyed by file name; a second download of the same
     * name replaces the entry, and addAttachment removes it when the download finishes.
     */
    private Map<String, LoadAttachmentTask> attachmentsLoaders;

    /**
     * Kept from onCreateOptionsMenu so that invalidateOptionsMenu can adjust item visibility after
     * the data arrives.
     */
    private Menu menu;

    private boolean attachmentsVisibility;
    private boolean detailsVisibility = false;
    /**
     * Attendee chips show statuses only after the first network pass succeeds; showData reapplies
     * this flag on every render, so chips built later also get it.
     */
    private boolean showStatuses = false;

    /**
     * Stays true from loadEntry until the second pass ends or any pass fails.
     */
    private boolean loading;
    /**
     * Set only after the attachments pass, so together with loading it lets loadEntry run its
     * pipeline once per fragment instance; after an error loaded is still false, and a later call
     * starts again.
     */
    private boolean loaded;

    /**
     * Matched in onCreate against the "viewId" argument; stays null when no view has that id.
     */
    private LotusDBView currentView;

    /**
     * Tapping a chip opens the matching device contact, or a new one built from the address; a
     * long press does nothing.
     */
    private ChipsTextView.OnAddressClickListener addressClickListener = new ChipsTextView.OnAddressClickListener() {

        @Override
        public void onAddressClicked(MailAddress address) {
            new SearchAddressTask(getActivity(), address).execute();
        }

        @Override
        public void onAddressLongClicked(MailAddress address) {

        }
    };

    /**
     * Replays a calendar change carried by RETRY_MESSAGE messages, whose obj must be a
     * RetryParams. Each failure increments count and reschedules the same params after RETRY_DELAY
     * while count is below MAX_RETRY_COUNT, so from 0: fail to 1 and resend, fail to 2 and resend,
     * fail to 3 and stop. A success ends the chain with no further message. The no-argument
     * constructor binds the handler to the looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == RETRY_MESSAGE) {
                final RetryParams params = (RetryParams) msg.obj;
                new ChangeCalendarTask(params.selected, params.params, new ChangeCalendarCallback() {

                    @Override
                    public void onError(Exception error) {
                        params.count++;
                        if (params.count < MAX_RETRY_COUNT) {
                            handler.sendMessageDelayed(Message.obtain(handler, RETRY_MESSAGE, params), RETRY_DELAY);
                        }
                    }

                    @Override
                    public void onFinish(Map<String, Pair<Boolean, String>> result) {
                    }
                }).execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getArguments must not be null here; both values are read once at creation.
        calendarEntryUnid = getArguments().getString(ENTRY_UNID);
        calendarEntryStartTime = getArguments().getString(ENTRY_INSTANCE_TIME);

        // A restored unid takes precedence because onLoadFinished may have replaced the argument's
        // value with the loaded entry's unid.
        if (savedInstanceState != null) {
            this.calendarEntryUnid = savedInstanceState.getString(ENTRY_UNID);
        }

        attachmentsLoaders = new HashMap<String, CalendarEntryViewFragment.LoadAttachmentTask>();

        // Missing argument defaults to 0; if no view matches, currentView remains null.
        long viewId = getArguments().getLong("viewId", 0);
        for (LotusDBView view : lotusDb.getViews()) {
            if (view.getId() == viewId) {
                currentView = view;
                break;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.calendar_entry_view_fragment, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @SuppressWarnings("deprecation")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restored before the toggles are wired, so the setDetailsVisibility and
        // setAttachmentVisibility calls below reproduce the saved pane states.
        if (savedInstanceState != null) {
            attachmentsVisibility = savedInstanceState.getBoolean(ATTACHMENT_VISIBILITY);
            detailsVisibility = savedInstanceState.getBoolean(DETAILS_VISIBILITY);
        }

        detailsFrom = (ChipsTextView) view.findViewById(R.id.details_from);
        detailsTo = (TextView) view.findViewById(R.id.details_to);
        detailsShort = view.findViewById(R.id.details_short);
        detailsFull = view.findViewById(R.id.details_full);
        detailsButton = (TextView) view.findViewById(R.id.details_toggle);
        detailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDetailsVisibility(!detailsVisibility);
            }
        });
        // Syncs the toggle label and both detail panes with the flag before any data arrives.
        setDetailsVisibility(detailsVisibility);

        creator = (ChipsTextView) view.findViewById(R.id.creator);
        creatorBox = view.findViewById(R.id.creator_box);
        required = (ChipsTextView) view.findViewById(R.id.required);
        requiredBox = view.findViewById(R.id.required_box);
        optional = (ChipsTextView) view.findViewById(R.id.optional);
        optionalBox = view.findViewById(R.id.optional_box);
        fyi = (ChipsTextView) view.findViewById(R.id.fyi);
        fyiBox = view.findViewById(R.id.fyi_box);
        starts = (TextView) view.findViewById(R.id.start_date);
        endsBox = view.findViewById(R.id.end_date_box);
        ends = (TextView) view.findViewById(R.id.end_date);
        repeatsBox = view.findViewById(R.id.repeats_box);
        repeats = (TextView) view.findViewById(R.id.repeats);
        alarmBox = view.findViewById(R.id.alarm_box);
        alarm = (TextView) view.findViewById(R.id.alarm);

        content = (WebView) view.findViewById(R.id.text);
        eventType = (TextView) view.findViewById(R.id.type);
        subject = (TextView) view.findViewById(R.id.subject);
        date = (TextView) view.findViewById(R.id.date);
        signedEncrypted = (TextView) view.findViewById(R.id.signed_encrypted);
        location = (TextView) view.findViewById(R.id.location);
        locationBox = view.findViewById(R.id.location_box);
        rooms = (TextView) view.findViewById(R.id.rooms);
        roomsBox = view.findViewById(R.id.rooms_box);
        category = (TextView) view.findViewById(R.id.category);
        categoryBox = view.findViewById(R.id.category_box);
        privateAvailable = (TextView) view.findViewById(R.id.private_available);
        privateAvailableBox = view.findViewById(R.id.private_available_box);

        attachmentIcon = view.findViewById(R.id.attachment_icon);
        attachments = (ViewGroup) view.findViewById(R.id.attachments);
        attachmentsButton = (TextView) view.findViewById(R.id.mail_attachments_toggle);
        attachmentsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setAttachmentVisibility(!attachmentsVisibility);
            }
        });
        setAttachmentVisibility(attachmentsVisibility);

        progress = view.findViewById(R.id.progress);
        // The loading flag lives on the fragment instance, so a load still running from an earlier
        // view of the same instance keeps the new progress indicator visible.
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);

        content.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When the fragment is detached the callback stops here; it does nothing else
                // after a page finishes.
                if (getActivity() == null) {
                    return;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("notes://")) {
                    return true;
                }

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w("MyNotes", e.getLocalizedMessage(), e);
                }
                return true;
            }
        });

        WebSettings settings = content.getSettings();
        // On API 11 and later the on-screen zoom buttons appear only when the device lacks
        // multitouch; built-in zoom is enabled on every device.
        boolean multiTouch = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            settings.setDisplayZoomControls(!multiTouch);
        }
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // JavaScript is kept off for entry bodies whatever the earlier settings calls changed.
        content.getSettings().setJavaScriptEnabled(false);

        // Starts or reconnects loader id 5, which reads the stored entry by unid and delivers it
        // to onLoadFinished.
        getLoaderManager().initLoader(5, null, this);

        // The network load starts only when the page is visible; a hidden page waits until
        // setUserVisibleHint(true) arrives after its view exists.
        if (getUserVisibleHint()) {
            loadEntry();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The unid and pane states are saved. The instance time comes back from the arguments each time.
        outState.putString(ENTRY_UNID, calendarEntryUnid);
        outState.putBoolean(DETAILS_VISIBILITY, detailsVisibility);
        outState.putBoolean(ATTACHMENT_VISIBILITY, attachmentsVisibility);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_view, menu);
        this.menu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Calls this class's private invalidateOptionsMenu, which sets item visibility from the
        // current entry; with no entry or no menu it returns at once and leaves the inflated
        // defaults.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the entry is loaded, every item returns false without reaching the superclass.
        if (calendarEntry == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteEntry();
                return true;
            case R.id.menu_edit:
                // The compose screen gets the unid and the occurrence; a successful edit is
                // handled in onActivityResult.
                Intent intent = new Intent(getActivity(), CalendarEntryComposeActivity.class);
                intent.putExtra("documentUnid", calendarEntryUnid);
                intent.putExtra("documentEntryStartDate", calendarEntryStartTime);
                startActivityForResult(intent, EDIT_ENTRY);
                return true;
            // Response codes sent to the service: 1 accept, 2 tentative, 3 decline;
            // invalidateOptionsMenu compares the entry's status with these same values to hide the
            // current choice.
            case R.id.menu_accept:
                changeStatus(1);
                return true;
            case R.id.menu_tentative:
                changeStatus(2);
                return true;
            case R.id.menu_decline:
                changeStatus(3);
                return true;
            case R.id.menu_notification:
                changeAlarm();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_ENTRY) {
            // A successful edit closes the hosting activity instead of reloading this view.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists, onViewCreated starts the load instead.
        if (isVisibleToUser && (content != null)) {
            loadEntry();
        }
    }

    /**
     * Synchronized, and guarded by both flags, so only one load pipeline runs; setLoading(true)
     * comes before the task starts, so a second call made in between returns early. The first pass
     * requests text without attachments.
     */
    private synchronized void loadEntry() {
        if (loading || loaded) {
            return;
        }
        setLoading(true);
        new LoadEntryTask(calendarEntryUnid, calendarEntryStartTime, true, false).execute();
    }

    @Override
    public Loader<CalendarEntry> onCreateLoader(int id, Bundle args) {
        // The loader is bound to the unid current when it is created; onCreateLoader runs only
        // when loader id 5 is first created.
        return new CalendarEntryLoader(getActivity(), calendarEntryUnid);
    }

    @Override
    public void onLoadFinished(Loader<CalendarEntry> loader, CalendarEntry data) {
        // A null result clears the entry but leaves the views showing what they had.
        if (data == null) {
            this.calendarEntry = null;
            return;
        }

        // Picks the occurrence whose instance string equals calendarEntryStartTime, and the last
        // match wins because the loop does not break. Example: instances [A, B, C] with start time
        // B give index 1, so the start and end come from item 1 of their lists. The end list is
        // read at the same index, so it must line up with the instance list.
        int index = -1;
        for (int i = 0; i < data.getInstanceDate().size(); i++) {
            if (data.getInstanceDate().get(i).equals(calendarEntryStartTime)) {
                index = i;
            }
        }

        if (index != -1) {
            data.setEntryStartDate(data.getStartDate().get(index));
            if (data.getEndDate().size() > 0) {
                data.setEntryEndDate(data.getEndDate().get(index));
            }
        } else {
            // No match, or a null start time, uses the first occurrence; this needs at least one
            // start date.
            data.setEntryStartDate(data.getStartDate().get(0));
            if (data.getEndDate().size() > 0) {
                data.setEntryEndDate(data.getEndDate().get(0));
            }
        }

        // Adopts the loaded unid, so later actions and the saved state use it.
        calendarEntryUnid = data.getUnid();
        showData(data);
    }

    @Override
    public void onLoaderReset(Loader<CalendarEntry> loader) {
        this.calendarEntry = null;
    }

    /**
     * Runs after a successful LoadEntryTask, and loadAttachments tells which pass finished. The
     * entry fetched by the task is not passed in; what is shown comes from the loader through
     * onLoadFinished.
     */
    private void updateData(boolean loadText, boolean loadAttachments) {
        if (loadAttachments) {
            // second pass with attachments finished
            setLoading(false);
            loaded = true;
        } else {
            // first pass finished, load again with attachments
            new LoadEntryTask(calendarEntryUnid, calendarEntryStartTime, true, true).execute();
            // The second pass is started before the statuses are switched on, and loading stays
            // true across both passes.
            showStatuses = true;
            // A null content view means the view is gone; the chips then pick up showStatuses on
            // the next showData.
            if (content != null) {
                required.setShowStatuses(showStatuses);
                optional.setShowStatuses(showStatuses);
                fyi.setShowStatuses(showStatuses);
            }
        }
    }

    private void showData(CalendarEntry entry) {
        // Stored before the checks, so menu actions and a later render see the entry even when no
        // view or activity exists yet.
        this.calendarEntry = entry;
        Context context = getActivity();
        if ((content == null) || (context == null) || (calendarEntry == null)) {
            return;
        }

        // Body preference: non-blank HTML with inline attachments merged by
        // Utils.prepareInlineAttachments, then non-blank plain text, and otherwise an empty HTML
        // page that clears any earlier body.
        if ((calendarEntry.getBodyHtml() != null) && (calendarEntry.getBodyHtml().trim().length() > 0)) {
            content.loadDataWithBaseURL(BASE_URL, Utils.prepareInlineAttachments(calendarEntry.getBodyHtml(), calendarEntry.getInlineAttachments()), "text/html", "utf-8",
                    null);
        } else if ((calendarEntry.getBodyText() != null) && (calendarEntry.getBodyText().trim().length() > 0)) {
            content.loadDataWithBaseURL(BASE_URL, calendarEntry.getBodyText(), "text/plain", "utf-8", null);
        } else {
            content.loadDataWithBaseURL(BASE_URL, "", "text/html", "utf-8", null);
        }

        detailsFrom.setAddresses(calendarEntry.getCreator() != null ? Collections.nCopies(1, calendarEntry.getCreator()) : new ArrayList<MailAddress>(),
                addressClickListener);
        StringBuilder toSB = new StringBuilder();
        // Counts every recipient for the short summary. Example: 2 required, 1 optional and no fyi
        // give 3, so the line reads the mail_to label, the first required name (or its address
        // when the name is empty), then mail_contacts_more filled with 2. getRequired must not be
        // null at this point.
        int contactsRemains = calendarEntry.getRequired().size()
                + (calendarEntry.getOptional() != null ? calendarEntry.getOptional().size() : 0)
                + (calendarEntry.getFyi() != null ? calendarEntry.getFyi().size() : 0);
        if (contactsRemains > 0) {
            toSB.append(getString(R.string.mail_to));
            toSB.append(" ");
            MailAddress mailAddress = null;
            // The first recipient shown is taken in the order required, optional, fyi.
            if (calendarEntry.getRequired().size() > 0) {
                mailAddress = calendarEntry.getRequired().get(0);
            } else if ((calendarEntry.getOptional() != null) && (calendarEntry.getOptional().size() > 0)) {
                mailAddress = calendarEntry.getOptional().get(0);
            } else if ((calendarEntry.getFyi() != null) && (calendarEntry.getFyi().size() > 0)) {
                mailAddress = calendarEntry.getFyi().get(0);
            }

            if (mailAddress != null) {
                if ((mailAddress.getName() != null) && (mailAddress.getName().length() > 0)) {
                    toSB.append(mailAddress.getName());
                } else {
                    toSB.append(mailAddress.getMailAddress());
                }
            }

            if (contactsRemains > 1) {
                toSB.append(getString(R.string.mail_contacts_more, (contactsRemains - 1)));
            }
            detailsButton.setVisibility(View.VISIBLE);
        } else {
            // With no recipients the toggle and the summary are hidden and the full details are
            // collapsed.
            detailsButton.setVisibility(View.GONE);
            detailsTo.setVisibility(View.GONE);
            setDetailsVisibility(false);
        }
        detailsTo.setText(toSB.toString());

        if (calendarEntry.getCreator() == null) {
            creatorBox.setVisibility(View.GONE);
        } else {
            creatorBox.setVisibility(View.VISIBLE);
            creator.setAddresses(Collections.nCopies(1, calendarEntry.getCreator()), addressClickListener);
        }

        if ((calendarEntry.getRequired() == null) || (calendarEntry.getRequired().size() == 0)) {
            requiredBox.setVisibility(View.GONE);
        } else {
            requiredBox.setVisibility(View.VISIBLE);
            // The owner's own chip is given the document's invitation status; see
            // updateInviteStatus.
            List<CalendarEntry.MailAddressStatus> requiredList = updateInviteStatus(calendarEntry.getRequired(), lotusDb.getOwner(), calendarEntry.getInvitationStatus());
            required.setAddresses(requiredList, addressClickListener);
            required.setShowStatuses(showStatuses);
        }

        if ((calendarEntry.getOptional() == null) || (calendarEntry.getOptional().size() == 0)) {
            optionalBox.setVisibility(View.GONE);
        } else {
            optionalBox.setVisibility(View.VISIBLE);
            List<CalendarEntry.MailAddressStatus> optionalList = updateInviteStatus(calendarEntry.getOptional(), lotusDb.getOwner(), calendarEntry.getInvitationStatus());
            optional.setAddresses(optionalList, addressClickListener);
            optional.setShowStatuses(showStatuses);
        }

        if ((calendarEntry.getFyi() == null) || (calendarEntry.getFyi().size() == 0)) {
            fyiBox.setVisibility(View.GONE);
        } else {
            fyiBox.setVisibility(View.VISIBLE);
            List<CalendarEntry.MailAddressStatus> fyiList = updateInviteStatus(calendarEntry.getFyi(), lotusDb.getOwner(), calendarEntry.getInvitationStatus());
            fyi.setAddresses(fyiList, addressClickListener);
            fyi.setShowStatuses(showStatuses);
        }

        // The time of day is shown only for entries that are not all-day.
        starts.setText(Utils.getLongDateFormat(context, calendarEntry.getEntryStartDate(), !CalendarEntry.isAllDayEvent(calendarEntry.getType())));

        // The end row appears only for timed entries that are not reminders.
        if (!CalendarEntry.isAllDayEvent(calendarEntry.getType()) && (calendarEntry.getType() != CalendarEntry.CalendarEntryType.reminder)) {
            endsBox.setVisibility(View.VISIBLE);
            ends.setText(Utils.getLongDateFormat(context, calendarEntry.getEntryEndDate(), !CalendarEntry.isAllDayEvent(calendarEntry.getType())));
        } else {
            endsBox.setVisibility(View.GONE);
        }

        // The repeat text is built line by line: the interval, then the parameters when any exist,
        // then the until date without a time.
        if ((calendarEntry.getRepeat() != null) && (calendarEntry.getRepeat().getType() != null)) {
            repeatsBox.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.calendar_repeats_interval,
                    Utils.getRepeatsIntervalString(context, calendarEntry.getRepeat().getType(), calendarEntry.getRepeat().getShift())));
            sb.append("\n");

            if ((calendarEntry.getRepeat().getParams() != null) && (calendarEntry.getRepeat().getParams().size() > 0)) {
                sb.append(context.getString(R.string.calendar_repeats_params,
                        Utils.getRepeatsParamsString(context, calendarEntry.getRepeat().getType(), calendarEntry.getRepeat().getParams())));
                sb.append("\n");
            }

            sb.append(context.getString(R.string.calendar_repeats_until, Utils.getLongDateFormat(context, calendarEntry.getRepeat().getUntil(), false)));
            repeats.setText(sb.toString());
        } else {
            repeatsBox.setVisibility(View.GONE);
        }

        // The alarm shift is kept in minutes and converted to milliseconds for display, e.g. 15
        // becomes 15 * 1000 * 60 = 900 000; a shift of 0 hides the row.
        if (calendarEntry.getAlarmShift() != 0) {
            alarmBox.setVisibility(View.VISIBLE);
            long shift = calendarEntry.getAlarmShift() * 1000 * 60;
            alarm.setText(Utils.getAlarmShiftString(context, shift));
        } else {
            alarmBox.setVisibility(View.GONE);
        }

        if (calendarEntry.isHasAttachments()) {
            attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            attachmentIcon.setVisibility(View.GONE);
        }

        subject.setText(calendarEntry.getSubject());
        eventType.setText(Utils.getCalendarEntryTypeDisplayName(context, calendarEntry.getType()));

        Date modifiedDate = calendarEntry.getModified();
        if (modifiedDate != null) {
            date.setText(Utils.getLongDateFormat(context, modifiedDate));
        } else {
            date.setVisibility(View.GONE);
        }

        if (calendarEntry.isSigned() || calendarEntry.isEncrypted()) {
            signedEncrypted.setVisibility(View.VISIBLE);
            if (calendarEntry.isSigned() && calendarEntry.isEncrypted()) {
                signedEncrypted.setText(R.string.mail_encrypted_signed);
            } else if (calendarEntry.isSigned()) {
                signedEncrypted.setText(R.string.mail_signed);
            } else {
                signedEncrypted.setText(R.string.mail_encrypted);
            }
        }

        if (TextUtils.isEmpty(calendarEntry.getLocation())) {
            locationBox.setVisibility(View.GONE);
        } else {
            locationBox.setVisibility(View.VISIBLE);
            location.setText(calendarEntry.getLocation());
        }

        if ((calendarEntry.getRooms() == null) || (calendarEntry.getRooms().size() == 0)) {
            roomsBox.setVisibility(View.GONE);
        } else {
            roomsBox.setVisibility(View.VISIBLE);
            rooms.setText(calendarEntry.getRoomsString());
        }

        if (TextUtils.isEmpty(calendarEntry.getCategory())) {
            categoryBox.setVisibility(View.GONE);
        } else {
            categoryBox.setVisibility(View.VISIBLE);
            category.setText(calendarEntry.getCategory());
        }

        // With both flags set the row reads the private string, a comma, then the available
        // string; the length checks add a separator only before the second part.
        if (!calendarEntry.getMarkPrivate() && !calendarEntry.getMarkAvailable()) {
            privateAvailableBox.setVisibility(View.GONE);
        } else {
            privateAvailableBox.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            if (calendarEntry.getMarkPrivate()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(context.getString(R.string.calendar_event_private));
            }
            if (calendarEntry.getMarkAvailable()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(context.getString(R.string.calendar_event_available));
            }
            privateAvailable.setText(sb.toString());
        }

        List<Attachment> attachmentList = calendarEntry.getAttachmentsList();
        // Rows are rebuilt on every render; clearing them first keeps a re-render from listing
        // attachments twice.
        attachments.removeAllViews();
        if (attachmentList.size() > 0) {
            attachmentsButton.setVisibility(View.VISIBLE);
            for (final Attachment att : attachmentList) {
                View item = View.inflate(context, R.layout.attachment_list_item, null);
                ((TextView) item.findViewById(R.id.text)).setText(att.getDisplayName() != null ? att.getDisplayName() : att.getFilename());
                ((TextView) item.findViewById(R.id.size)).setText(Utils.getSizeString(att.getSize()));
                item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The row view is passed on so that a download can show progress inside
                        // this row.
                        openAttachment(v, att);
                    }
                });
                attachments.addView(item);
            }
        } else {
            // Without attachments the pane is forced collapsed, so the saved state also records it
            // as hidden.
            attachmentsVisibility = false;
            attachments.setVisibility(View.GONE);
            attachmentsButton.setVisibility(View.GONE);
        }

        // The menu may not exist yet; in that case onPrepareOptionsMenu applies the same rules
        // once it is created.
        invalidateOptionsMenu();
    }

    /**
     * Sets item visibility from the owner's role. An owner whose name matches the creator's,
     * ignoring case, sees edit and delete and no notification item. Anyone else sees the response
     * items except the one matching the current status, and tentative is hidden when the owner is
     * an FYI recipient; notification is hidden when the status is 4 or 5. Example: an attendee
     * with status 1 sees decline and tentative but not accept. lotusDb.getOwner() must not be
     * null.
     */
    private void invalidateOptionsMenu() {
        if ((calendarEntry == null) || (menu == null)) {
            return;
        }

        String owner = lotusDb.getOwner();
        int invitationStatus = calendarEntry.getInvitationStatus();
        boolean isCreator = calendarEntry.getCreator() != null && owner.equalsIgnoreCase(calendarEntry.getCreator().getName());
        boolean statusProceed = (invitationStatus == 4) || (invitationStatus == 5);

        menu.findItem(R.id.menu_edit).setVisible(isCreator);
        menu.findItem(R.id.menu_delete).setVisible(isCreator);
        menu.findItem(R.id.menu_notification).setVisible(!isCreator && !statusProceed);

        if (!isCreator) {
            boolean isFyi = false;
            if (calendarEntry.getFyi() != null) {
                for (MailAddress address : calendarEntry.getFyi()) {
                    if (owner.equalsIgnoreCase(address.getName())) {
                        isFyi = true;
                    }
                }
            }

            menu.findItem(R.id.menu_accept).setVisible(invitationStatus != 1);
            menu.findItem(R.id.menu_decline).setVisible(invitationStatus != 3);

            if (!isFyi) {
                menu.findItem(R.id.menu_tentative).setVisible(invitationStatus != 2);
            } else {
                menu.findItem(R.id.menu_tentative).setVisible(false);
            }

            // With status 4 or 5, accept and decline always sit in the action bar; otherwise
            // accept gets flag 0 and decline is never shown there.
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_accept), statusProceed ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : 0);
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_decline), statusProceed ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Returns the given list unchanged when the status is 0 or the owner is not in it. Otherwise
     * it returns a copy in which the owner's first match is replaced at the same index by a new
     * MailAddressStatus carrying the document status, so the entry's own list is left untouched.
     * owner must not be null.
     */
    private List<CalendarEntry.MailAddressStatus> updateInviteStatus(List<CalendarEntry.MailAddressStatus> addresses, String owner, int docInvitationStatus) {
        List<CalendarEntry.MailAddressStatus> list = addresses;
        if (docInvitationStatus != 0) {
            for (int i = 0; i < list.size(); i++) {
                CalendarEntry.MailAddressStatus mailAddress = list.get(i);
                if (owner.equalsIgnoreCase(mailAddress.getName())) {
                    list = new ArrayList<CalendarEntry.MailAddressStatus>(list);
                    list.remove(i);
                    list.add(i, new CalendarEntry.MailAddressStatus(mailAddress.getName(), mailAddress.getMailAddress(), docInvitationStatus));
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Updates the flag and the pane together, so the saved state always matches what is on screen.
     */
    private void setAttachmentVisibility(boolean isVisible) {
        this.attachmentsVisibility = isVisible;
        attachments.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The short and full panes are shown alternately and the label follows, so exactly one pane is
     * visible.
     */
    private void setDetailsVisibility(boolean isVisible) {
        this.detailsVisibility = isVisible;
        detailsFull.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        detailsShort.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        detailsButton.setText(isVisible ? R.string.details_hide : R.string.details_show);
    }

    /**
     * Called when a download finishes: the loader entry is dropped first, then, if the fragment is
     * still attached, the attachment is opened again, which shows the open-or-save dialog when the
     * returned attachment has a file URI.
     */
    private void addAttachment(Attachment attachment) {
        attachmentsLoaders.remove(attachment.getFilename());
        if (getActivity() == null) {
            return;
        }
        openAttachment(null, attachment);
    }

    /**
     * Two paths: with no file URI yet, or no activity, a LoadAttachmentTask is started using the
     * row's progress view and tracked by file name; otherwise a choice dialog offers index 0 to
     * open and index 1 to save, and cancel does nothing.
     */
    private void openAttachment(View v, final Attachment attachment) {
        final Activity activity = getActivity();
        if ((attachment.getFileUri() == null) || (activity == null)) {
            LoadAttachmentTask loader = new LoadAttachmentTask(v.findViewById(R.id.attachment_progress), attachment);
            attachmentsLoaders.put(attachment.getFilename(), loader);
            loader.execute();
        } else {
            new AlertDialog.Builder(activity).setItems(getResources().getStringArray(R.array.attachment_options), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Utils.openAttachment(activity, attachment);
                    } else if (which == 1) {
                        Utils.saveAttachment(activity, attachment);
                    }
                }
            }).setNegativeButton(R.string.common_cancel, null).show();
        }
    }

    private void deleteEntry() {
        if (calendarEntry == null) {
            return;
        }

        final Activity activity = getActivity();
        // The dialog captures this entry and the occurrence string when it opens, so later changes
        // to the fields do not affect the request.
        final CalendarEntry entry = calendarEntry;
        entry.modifyEntryType = 0;
        final String instance = calendarEntryStartTime;
        boolean repeating;
        // Repeating means there is a repeat whose type is not no_repeats; only then is the
        // this-or-all choice offered.
        if ((entry.getRepeat() != null) && (calendarEntry.getRepeat().getType() != CalendarEntry.Repeat.RepeatType.no_repeats)) {
            repeating = true;
        } else {
            repeating = false;
        }

        View commentLayout = View.inflate(activity, R.layout.calendar_entry_edit_comment, null);
        final EditText commentField = (EditText) commentLayout.findViewById(R.id.comment);
        final boolean repeatingCopy = repeating;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.calendar_entry_delete_title).setView(commentLayout)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        entry.modifyComment = commentField.getText().toString().trim();
                        // Delete type: 2 means all occurrences were chosen, 1 means this
                        // occurrence of a repeating entry, 0 means a single entry. modifyEntryType
                        // is reset when the dialog opens, so an earlier choice made in another
                        // dialog does not carry over.
                        new DeleteEntryTask(getActivity(), calendarEntryUnid, instance, entry.modifyEntryType == 1 ? 2 : repeatingCopy ? 1 : 0, entry.modifyComment)
                                .execute();
                        // The activity is finished right after the task starts, without waiting
                        // for the result; a failure goes to showError from the task.
                        activity.finish();
                    }
                }).setNegativeButton(R.string.common_cancel, null);

        // The choice list preselects index 0 (this occurrence) and writes 0 or 1 into
        // entry.modifyEntryType, which the positive button then reads.
        if (repeating) {
            builder.setSingleChoiceItems(new String[] { activity.getString(R.string.calendar_entry_edit_this), activity.getString(R.string.calendar_entry_edit_all) }, 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            entry.modifyEntryType = which == 0 ? 0 : 1;
                        }
                    });
        }
        builder.show();
    }

    /**
     * selected is the response code 1, 2 or 3. The dialog asks for a comment and, for repeating
     * entries whose status is not 4 or 5, also for this-or-all. On OK the occurrence string is
     * sent unless the status is 4 or 5 or all was chosen, in which case the instance is null.
     * Example: a repeating entry with status 0 and all chosen sends null.
     */
    private void changeStatus(final int selected) {
        if (calendarEntry == null) {
            return;
        }

        final Activity aty = getActivity();
        final CalendarEntry entry = calendarEntry;
        // Starts at 0 to match the preselected this-occurrence item.
        entry.modifyEntryType = 0;
        final String instance = calendarEntryStartTime;

        boolean repeating;
        if ((entry.getRepeat() != null) && (calendarEntry.getRepeat().getType() != CalendarEntry.Repeat.RepeatType.no_repeats)) {
            repeating = true;
        } else {
            repeating = false;
        }

        View commentLayout = View.inflate(aty, R.layout.calendar_entry_edit_comment, null);
        final EditText commentField = (EditText) commentLayout.findViewById(R.id.comment);

        AlertDialog.Builder builder = new AlertDialog.Builder(aty).setTitle(R.string.calendar_comment_title).setView(commentLayout)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        entry.modifyComment = commentField.getText().toString().trim();
                        String instanceDate = instance;
                        if ((entry.getInvitationStatus() == 4) || (entry.getInvitationStatus() == 5)) {
                            instanceDate = null;
                        } else if (entry.modifyEntryType == 1) {
                            instanceDate = null;
                        }
                        calendarResponseRequest(selected, entry.modifyComment, instanceDate);
                    }
                }).setNegativeButton(R.string.common_cancel, null);

        if (repeating && (entry.getInvitationStatus() != 4) && (entry.getInvitationStatus() != 5)) {
            builder.setSingleChoiceItems(new String[] { aty.getString(R.string.calendar_entry_edit_this), aty.getString(R.string.calendar_entry_edit_all) }, 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            entry.modifyEntryType = which == 0 ? 0 : 1;
                        }
                    });
        }
        builder.show();
    }

    /**
     * Starts ChangeStatusTask, then closes the screen after a decline or when the entry's status
     * is 4 or 5; for accept or tentative the screen stays open and the menu is not refreshed here.
     */
    private void calendarResponseRequest(int responseStatus, String comment, String instance) {
        if (calendarEntry == null) {
            return;
        }
        Activity activity = getActivity();

        new ChangeStatusTask(activity, calendarEntryUnid, instance, responseStatus, comment).execute();

        if ((responseStatus == 3) || (calendarEntry.getInvitationStatus() == 4) || (calendarEntry.getInvitationStatus() == 5)) {
            activity.finish();
        }
    }

    /**
     * ALARM_SHIFTS holds minutes, indexed like the displayed strings; the pick is converted to
     * milliseconds in long arithmetic, e.g. 30 becomes 30 * 1000 * 60 = 1 800 000.
     */
    private void changeAlarm() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.calendar_event_alarm_title)
                .setItems(Utils.getAlarmShiftStrings(getActivity()), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long shift = Utils.ALARM_SHIFTS[which];
                        shift *= 1000L;
                        shift *= 60L;
                        changeAlarm(shift);
                    }
                }).show();
    }

    /**
     * Needs calendarEntry to be non-null, which the menu guard ensures. A repeating entry gets a
     * this-or-all dialog and the task runs on OK; otherwise the task runs at once with type 0. The
     * occurrence string is read when the task starts.
     */
    private void changeAlarm(final long alarmShift) {
        final Activity activity = getActivity();
        final CalendarEntry entry = calendarEntry;
        entry.modifyEntryType = 0;
        if ((entry.getRepeat() != null) && (entry.getRepeat().getType() != CalendarEntry.Repeat.RepeatType.no_repeats)) {
            new AlertDialog.Builder(activity).setTitle(R.string.calendar_entry_edit_title)
                    .setSingleChoiceItems(new String[] { activity.getString(R.string.calendar_entry_edit_this), activity.getString(R.string.calendar_entry_edit_all) }, 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    entry.modifyEntryType = which == 0 ? 0 : 1;
                                }
                            })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ChangeAlarmTask(getActivity(), calendarEntry, calendarEntryStartTime, alarmShift, entry.modifyEntryType).execute();
                        }
                    }).setNegativeButton(R.string.common_cancel, null).show();
        } else {
            new ChangeAlarmTask(getActivity(), calendarEntry, calendarEntryStartTime, alarmShift, entry.modifyEntryType).execute();
        }
    }

    /**
     * Clears loading before reporting; loaded stays false, so loadEntry can start over the next
     * time the page becomes visible.
     */
    private void setError(Exception error) {
        setLoading(false);
        showError(error);
    }

    private void setLoading(boolean isLoading) {
        loading = isLoading;

        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fetches the entry through the service on the calendar queue of this database replica, shared
     * with the other calendar tasks; only the outcome, not the fetched entry, is used when it
     * finishes.
     */
    private class LoadEntryTask extends BackgroundTask<Void, Pair<Exception, CalendarEntry>> {

        private String unid;
        private String instanceDate;
        private boolean loadText;
        private boolean loadAttachments;

        private LoadEntryTask(String unid, String instanceDate, boolean loadText, boolean loadAttachments) {
            this.unid = unid;
            this.instanceDate = instanceDate;
            this.loadText = loadText;
            this.loadAttachments = loadAttachments;
        }

        @Override
        protected String queueId() {
            return "calendar:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected Pair<Exception, CalendarEntry> doInBackground(Void... params) {
            try {
                // Only IOException is turned into an error pair; any other exception propagates
                // out of the task.
                return new Pair<Exception, CalendarEntry>(null, service.loadCalendarEntry(lotusDb, unid, instanceDate, loadText, loadAttachments));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, CalendarEntry>(e, null);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Pair<Exception, CalendarEntry> result) {
            super.onPostExecute(result);
            if (result.first == null) {
                // Passes this task's own flags on, so updateData can tell which of the two passes
                // finished.
                updateData(loadText, loadAttachments);
            } else {
                setError(result.first);
            }
        }
    }

    /**
     * Downloads one attachment on the "utils" queue, showing percentage progress in the row's
     * progress view, which must be a TextView, and can be cancelled through cancelLoading.
     */
    private class LoadAttachmentTask extends BackgroundTask<Long, Pair<Exception, Attachment>> implements ProgressListener {

        private View progress;
        private Attachment attachment;
        private Long connectionId;

        private LoadAttachmentTask(View progress, Attachment attachment) {
            this.progress = progress;
            this.attachment = attachment;
        }

        @Override
        protected String queueId() {
            return "utils";
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Pair<Exception, Attachment> doInBackground(Void... params) {
            // The start time serves as the connection id, and it is set before the request so that
            // cancelLoading can pass it to service.disconnect.
            connectionId = System.currentTimeMillis();
            try {
                return new Pair<Exception, Attachment>(null, service.loadAttachment(lotusDb, calendarEntryUnid, attachment.getFilename(), connectionId, this));
            } catch (IOException e) {
                Log.d("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<Exception, Attachment>(e, null);
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            // The first value over the second as a percentage, capped at 100: 512 of 1024 shows
            // "50%", and any overshoot shows "100%".
            double percents = 100d * progress[0] / progress[1];
            ((TextView) this.progress).setText(String.format("%.0f%%", percents > 100d ? 100d : percents));
        }

        @Override
        public void onProgress(long total, long progress) {
        }

        /**
         * Exposes the task's cancelled state through ProgressListener, so the service can check it
         * during the transfer.
         */
        @Override
        public boolean isCanceled() {
            return super.isCancelled();
        }

        /**
         * cancel(true) marks the task cancelled and may interrupt it; the disconnect call runs on
         * a fresh thread, so the caller's thread never waits on the connection.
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
            // The progress view is hidden on both outcomes; a ConnectException is shown as it is,
            // and any other failure is replaced by a message naming the file.
            progress.setVisibility(View.GONE);
            if (result.first == null) {
                addAttachment(result.second);
            } else {
                if (result.first instanceof ConnectException) {
                    showError(result.first);
                } else {
                    showError(new Exception(getString(R.string.attachment_load_error, attachment.getFilename())));
                }
            }
        }
    }

    /**
     * Deletes the entry or an occurrence through the service; type is 0, 1 or 2 as chosen in
     * deleteEntry. A failure is shown, and nothing local is changed here.
     */
    private class DeleteEntryTask extends BackgroundTask<Void, Exception> {

        private Context context;
        private String unid;
        private String instance;
        private int type;
        private String comment;

        private DeleteEntryTask(Context context, String unid, String instance, int type, String comment) {
            this.context = context;
            this.unid = unid;
            this.instance = instance;
            this.type = type;
            this.comment = comment;
        }

        @Override
        protected String queueId() {
            return "calendar:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The comment and the occurrence string travel with the request; instance is the
                // occurrence captured when the dialog opened.
                service.deleteCalendarEntry(lotusDb, unid, instance, type, comment);
                return null;
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                showError(result);
            }
        }
    }

    /**
     * Sends an invitation response through the service; instance is null when the response covers
     * the whole entry.
     */
    private class ChangeStatusTask extends BackgroundTask<Void, Exception> {

        private Context context;
        private String unid;
        private String instance;
        private int type;
        private String comment;

        private ChangeStatusTask(Context context, String unid, String instance, int type, String comment) {
            this.context = context;
            this.unid = unid;
            this.instance = instance;
            this.type = type;
            this.comment = comment;
        }

        @Override
        protected String queueId() {
            return "calendar:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                service.responseCalendarInvitation(lotusDb, unid, instance, type, comment);
                return null;
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result == null) {
                // On success the new response code is written into the "data23" column of every
                // local row whose unid matches and whose documentType is "3".
                ContentValues values = new ContentValues();
                values.put("data23", type);
                context.getContentResolver().update(CalendarTable.CONTENT_URI, values, "unid=? AND documentType=?",
                        new String[] { unid, String.valueOf(3) });
            } else {
                showError(result);
            }
        }
    }

    /**
     * Changes the alarm by sending the whole entry back through the service. The constructor edits
     * the shared entry before anything is sent.
     */
    private class ChangeAlarmTask extends BackgroundTask<Void, Exception> {

        private Context context;
        private CalendarEntry entry;
        private String instance;
        private long alarmShift;

        private ChangeAlarmTask(Context context, CalendarEntry entry, String instance, long alarmShift, int type) {
            this.context = context;
            this.entry = entry;
            this.instance = instance;
            this.alarmShift = alarmShift;

            // Writes the occurrence, the this-or-all type and the alarm in minutes (1 800 000 ms
            // becomes 30) into the entry that the service will send.
            entry.modifyInstanceDate = instance;
            entry.modifyEntryType = type;
            entry.setAlarmShift(alarmShift / 1000 / 60);

            // The occurrence whose instance string matches, ignoring case, sets the entry's start
            // and end; with no match the current dates stay as they are.
            for (int i = 0; i < entry.getInstanceDate().size(); i++) {
                if (entry.getInstanceDate().get(i).equalsIgnoreCase(entry.modifyInstanceDate)) {
                    entry.setEntryStartDate(entry.getStartDate().get(i));
                    if ((entry.getEndDate() != null) && (entry.getEndDate().size() > 0)) {
                        entry.setEntryEndDate(entry.getEndDate().get(i));
                    }
                    break;
                }
            }
        }

        @Override
        protected String queueId() {
            return "calendar:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                service.sendCalendarEntry(lotusDb, entry);
                return null;
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result == null) {
                ContentValues values = new ContentValues();
                // On success the minutes value is written into "data21" of the local row whose _id
                // is the current calendarEntry's id.
                values.put("data21", alarmShift / 1000 / 60);

                context.getContentResolver().update(CalendarTable.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(calendarEntry.getId()) });
            } else {
                showError(result);
            }
        }
    }

    /**
     * Runs a calendar change for a list of unids and reports to a callback, which must not be
     * null. The list is copied, so later changes by the caller do not affect the task.
     */
    private class ChangeCalendarTask extends BackgroundTask<Void, Pair<Exception, Map<String, Pair<Boolean, String>>>> {

        private ChangeCalendarCallback callback;
        private List<String> unids;
        private JSONObject params;

        private ChangeCalendarTask(List<String> unids, JSONObject params, ChangeCalendarCallback callback) {
            this.callback = callback;
            if (unids != null) {
                this.unids = new ArrayList<String>(unids);
            }
            this.params = params;
        }

        @Override
        protected String queueId() {
            return "calendar:" + lotusDb.getReplicaId();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pair<Exception, Map<String, Pair<Boolean, String>>> doInBackground(Void... params) {
            // Always returns a null exception and an empty map, so onFinish receives an empty map.
            return new Pair<Exception, Map<String, Pair<Boolean, String>>>(null, new HashMap<String, Pair<Boolean, String>>());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Pair<Exception, Map<String, Pair<Boolean, String>>> result) {
            super.onPostExecute(result);
            if (result.first == null) {
                callback.onFinish(result.second);
            } else {
                callback.onError(result.first);
            }
        }

    }

    /**
     * Looks up a mail address among device contacts on a non-network queue and opens the contact
     * screen.
     */
    private class SearchAddressTask extends BackgroundTask<Void, Long> {

        private Context context;
        private MailAddress address;

        private SearchAddressTask(Context ctx, MailAddress address) {
            this.context = ctx;
            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... params) {
            List<Long> contactsList = new ArrayList<Long>();
            Cursor cursor = null;
            try {
                // Selects the contact ids of email data rows whose address equals this one; the
                // finally block closes the cursor even when reading fails.
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.CONTACT_ID },
                        ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Email.DATA1 + "=?",
                        new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, address.getMailAddress() }, null);
                while (cursor.moveToNext()) {
                    contactsList.add(cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Several matches resolve to the first contact id returned; none gives null.
            if (contactsList.size() > 0) {
                return contactsList.get(0);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if (result != null) {
                context.startActivity(new Intent(context, ContactViewActivity.class).putExtra("contactId", result));
            } else {
                // With no match, the contact screen gets a raw contact built from the chip's name
                // and address instead of an id.
                RawContact rawContact = RawContact.createWithEmail(address.getName(), address.getMailAddress());
                context.startActivity(new Intent(context, ContactViewActivity.class).putExtra("contactRaw", rawContact));
            }
        }

        @Override
        protected boolean isNetwork() {
            return false;
        }
    }

    /**
     * Outcome of a ChangeCalendarTask, delivered in onPostExecute: onError when the result carries
     * an exception, otherwise onFinish with the map.
     */
    private interface ChangeCalendarCallback {
        public void onFinish(Map<String, Pair<Boolean, String>> result);

        public void onError(Exception error);
    }

    /**
     * State of one retried change: the unids and parameters to resend, and the count of attempts
     * so far, which the handler increments on each failure.
     */
    private static class RetryParams {
        public List<String> selected;
        public JSONObject params;
        public int count;

        private RetryParams(List<String> selected, JSONObject params, int count) {
            this.selected = selected;
            this.params = params;
            this.count = count;
        }
    }
}
