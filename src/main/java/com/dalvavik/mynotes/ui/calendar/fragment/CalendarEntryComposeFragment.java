/*
 * Lets the user create a new calendar entry or edit an existing one, then sends it to the data
 * service on a background task. onViewCreated picks one of three starting points. It can restore
 * an entry saved in the instance state, start loading the entry named by the unid argument, or
 * build a fresh entry that begins at the next whole hour. showData copies the entry into the
 * widgets and into working fields: start and end dates, alarm shift, repeat settings and
 * attachments. The pickers and dialogs change those fields, and getCalendarEntry reads everything
 * back into a new CalendarEntry when saving or saving state. A shared text watcher sets
 * haveChanges, so that Back can ask before throwing edits away.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.calendar.utils.CalendarEntryLoader;
import com.dalvavik.mynotes.ui.view.DateTimePickerDialog;
import com.dalvavik.mynotes.ui.view.chips.DataServiceSpecifier;
import com.dalvavik.mynotes.ui.view.chips.RecipientEditTextView;
import com.dalvavik.mynotes.ui.view.recepient.EmailAddressAdapter;
import com.dalvavik.mynotes.ui.view.recepient.EmailAddressValidator;
import com.dalvavik.mynotes.ui.view.recepient.RecipientAdapter;
import com.dalvavik.mynotes.util.Address;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Also acts as the loader callback for the CalendarEntry loader that is started with id 5 when an
 * existing entry is opened.
 */
public class CalendarEntryComposeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<CalendarEntry> {

    static final InputFilter RECIPIENT_FILTER = new InputFilter() {

        // Lets a typed space act as a recipient delimiter: when the space follows
        // an address whose part after the '@' contains a dot, a comma is inserted.
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Only an insertion of exactly one space goes further. Returning null tells the
            // framework to keep the source text unchanged, so pastes and every other character
            // pass through as typed.
            if (end - start != 1 || source.charAt(start) != ' ') { // quick check - the common case
                return null;
            }

            // Walks backwards from the insertion point over the text already in the field, looking
            // at the token the space would end.
            int scanBack                = dstart;
            boolean dotFound       = false;
            while (scanBack > 0) {

                final char c = dest.charAt(--scanBack);

                switch (c) {

                    case '.':  dotFound = true;              // one or more dots are req'd
                        break;

                    case ',':  return null;

                    case '@':
                        if (!dotFound) {
                            return null; // early-exit: unqualified @ char
                        }

                        // When the source carries spans, the comma is put in front of the original
                        // source rather than a new string, so those spans and the typed space are
                        // kept.
                        if (source instanceof Spanned) {

                            SpannableStringBuilder      ssb = new SpannableStringBuilder(",");
                            ssb.append(source);
                            return ssb;
                        }
                        return ", ";
                }
            }
            // Reached the start of the text without finding an '@' or a comma, so the space is
            // kept as typed.
            return null;
        }
    };
    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read in onViewCreated.
     */
    private static final String LOADED = "loaded";
    private static final String HAVE_CHANGES = "haveChanges";
    private static final String ENTRY = "entry";
    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private static final int FILE_SELECT = 4623;
    /**
     * Serves two purposes: the number of interval choices offered (1 to 10), and the number of
     * repeat periods used to build the default "until" date.
     */
    private static final int MAX_REPEATS_INTERVAL = 10;
    /**
     * Argument keys: START_DATE is read only for new entries, while DOCUMENT_UNID and
     * DOCUMENT_ENTRY_INSTANCE_DATE pick an existing entry and one of its instances.
     */
    public static final String START_DATE = "startDate";
    public static final String DOCUMENT_UNID = "documentUnid";
    public static final String DOCUMENT_ENTRY_INSTANCE_DATE = "documentEntryStartDate";
    /**
     * The entry whose values the form currently shows. Loading replaces it, and
     * onSaveInstanceState replaces it with one rebuilt from the widgets.
     */
    private CalendarEntry entry;

    /**
     * Non-null means an existing entry is being edited. This triggers loading, locks the type and
     * repeat controls, and may bring up the edit-scope dialog on save.
     */
    private String entryUnid;
    /**
     * Instance date string passed to the loader and matched against the entry's instance list in
     * fillInstanceDate. It is also sent back as modifyInstanceDate.
     */
    private String entryInstanceDate;
    private View attendeesTitle;
    private View attendeesRequiredTitle;
    private View requiredContainer;
    private MultiAutoCompleteTextView required;
    private View optionalContainer;
    private MultiAutoCompleteTextView optional;
    private View fyiContainer;
    private MultiAutoCompleteTextView fyi;
    private Spinner entryType;
    private MultiAutoCompleteTextView category;
    private EditText subject;
    private EditText location;
    private EditText content;
    private ViewGroup attachmentsBox;

    private CheckBox markPrivate;
    private CheckBox markAvailable;
    private TextView startTime;
    private TextView endTime;
    private TextView duration;
    private TextView repeatType;
    private TextView repeatInterval;
    private TextView repeatParams;
    private TextView repeatUntil;
    private TextView alarm;
    /**
     * Working list of attachments shown in attachmentsBox. getCalendarEntry copies each item into
     * the entry it builds.
     */
    private List<Attachment> attachments = new ArrayList<Attachment>();
    private View progress;
    /**
     * True while a LoadEntryTask is running, so loadEntry does not start a second one.
     */
    private boolean loading;
    /**
     * Set by any text change and by adding an attachment. onBackPressed reads it to decide whether
     * to ask before discarding.
     */
    private boolean haveChanges;
    private EntryTypeAdapter entryTypeAdapter;
    private DateFormat timeFormatter;
    private DateFormat dateFormatter;
    /**
     * Alarm offset in milliseconds. The entry stores minutes, so showData multiplies by 60000 and
     * getCalendarEntry divides back.
     */
    private long alarmShift;
    /**
     * Repeat settings being edited. showData fills them from the entry's Repeat or from defaults,
     * and getCalendarEntry wraps them into a new Repeat.
     */
    private CalendarEntry.Repeat.RepeatType repeatsType;
    private int repeatsInterval;
    private List<CalendarEntry.Repeat.RepeatParam> repeatsParams;
    private Date repeatUntilDate;
    /**
     * True once LoadEntryTask has delivered the entry. It is kept in the saved state, so a
     * recreated fragment does not reload over the user's edits.
     */
    private boolean loaded;

    /**
     * The dialogs change these Date objects in place with setTime rather than replacing them, so
     * every handler sees the same instances that showData took from the entry.
     */
    private Date startTimeDate;
    private Date endTimeDate;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the discard, attach and save actions
        // appear.
        setHasOptionsMenu(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.calendar_entry_compose_fragment, container, false);

    }

    /**
     * Ties the view to its data source: state first, then arguments, then widget setup, and
     * showData last, once every field it touches has been found.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The restored entry is the one getCalendarEntry built in onSaveInstanceState, so its
        // attachments become the working list again.
        if (savedInstanceState != null) {

            entry = (CalendarEntry) savedInstanceState.getSerializable(ENTRY);
            attachments = entry.getAttachmentsList();
            haveChanges = savedInstanceState.getBoolean(HAVE_CHANGES, false);
            loaded = savedInstanceState.getBoolean(LOADED, false);
        }

        progress = view.findViewById(R.id.progress);

        if (getArguments() != null) {
            entryUnid = getArguments().getString(DOCUMENT_UNID);
            entryInstanceDate = getArguments().getString(DOCUMENT_ENTRY_INSTANCE_DATE);
        }
        if (entryUnid != null) {
            // Loading is skipped when the saved state says the entry already arrived. Otherwise
            // both the loader and LoadEntryTask are started; whichever result arrives while loaded
            // is still false fills the form.
            if (!loaded) {
                getLoaderManager().initLoader(5, null, this);
                loadEntry();
            }
        }
        else {
            // A fresh entry is built only when nothing was restored, so rotating during
            // composition keeps the edited entry.
            if (entry == null) {
                entry = new CalendarEntry();
                long startTime = System.currentTimeMillis();
                if (getArguments() != null) {
                    startTime = getArguments().getLong(START_DATE);
                }
                // Rounds the start down to the whole hour and then moves it one hour on, with the
                // end one hour later. Example: 14:37:12 gives a start of 15:00 and an end of
                // 16:00.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                entry.setEntryStartDate(calendar.getTime());
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                entry.setEntryEndDate(calendar.getTime());
            }
        }

        // Both formatters follow the device's locale and its 12- or 24-hour setting. They are used
        // for every start, end and until label.
        timeFormatter = android.text.format.DateFormat.getTimeFormat(getActivity());
        dateFormatter = android.text.format.DateFormat.getMediumDateFormat(getActivity());

        attendeesTitle = view.findViewById(R.id.attendees_title);
        attendeesRequiredTitle = view.findViewById(R.id.attendees_required_title);

        requiredContainer = view.findViewById(R.id.required_container);
        required = view.findViewById(R.id.required);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to the full-screen extract
        // editor in landscape. The same flag is added to every text field below.
        required.setImeOptions(required.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The shared watcher fires on any text change, including the setText calls that showData
        // makes while filling the form.
        required.addTextChangedListener(changesListener);

        optionalContainer = view.findViewById(R.id.optional_container);
        optional = view.findViewById(R.id.optional);
        optional.setImeOptions(optional.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        optional.addTextChangedListener(changesListener);

        fyiContainer = view.findViewById(R.id.fyi_container);
        fyi = view.findViewById(R.id.fyi);
        fyi.setImeOptions(fyi.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        fyi.addTextChangedListener(changesListener);

        entryType = view.findViewById(R.id.entry_type);

        subject = view.findViewById(R.id.subject);
        subject.setImeOptions(subject.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        subject.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        subject.addTextChangedListener(changesListener);

        location = view.findViewById(R.id.location);
        location.setImeOptions(location.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        location.addTextChangedListener(changesListener);

        category = view.findViewById(R.id.category);
        category.setImeOptions(category.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        category.addTextChangedListener(changesListener);

        content = view.findViewById(R.id.content);
        content.setImeOptions(content.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        content.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        content.addTextChangedListener(changesListener);

        attachmentsBox = view.findViewById(R.id.attachments);

        markPrivate = view.findViewById(R.id.entry_private);
        markAvailable = view.findViewById(R.id.entry_available);

        startTime = view.findViewById(R.id.starts);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for time as well as date only when the selected type is not an all-day
                // type.
                boolean withTime = !CalendarEntry.isAllDayEvent((CalendarEntry.CalendarEntryType) entryType.getSelectedItem());
                setupDateAndTime(startTime, startTimeDate, withTime, new DateSetListener() {
                    @Override
                    public void dateSet(Date date) {
                        // Keeps the duration when the start moves. The shift must be taken before
                        // startTimeDate changes. Example: from 10:00–11:30, moving the start to
                        // 14:00 gives a shift of 90 minutes and an end of 15:30.
                        if (endTimeDate != null) {
                            long shift = endTimeDate.getTime() - startTimeDate.getTime();
                            endTimeDate.setTime(date.getTime() + shift);
                        }

                        // The start is updated in place. showDateTime then re-renders both labels
                        // and checks that the end is still after the start.
                        startTimeDate.setTime(date.getTime());
                        showDateTime();
                    }
                });
            }
        });

        endTime = view.findViewById(R.id.ends);
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean withTime = !CalendarEntry.isAllDayEvent((CalendarEntry.CalendarEntryType) entryType.getSelectedItem());
                setupDateAndTime(endTime, endTimeDate, withTime, new DateSetListener() {
                    @Override
                    public void dateSet(Date date) {
                        // The end is set as picked. If it is not after the start, checkDuration,
                        // reached through showDateTime, moves it to start plus one hour.
                        endTimeDate.setTime(date.getTime());
                        showDateTime();
                    }
                });
            }
        });

        duration = view.findViewById(R.id.duration);

        alarm = view.findViewById(R.id.alarm);
        alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.calendar_event_alarm_title)
                        .setItems(Utils.getAlarmShiftStrings(getActivity()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // ALARM_SHIFTS holds minutes and is indexed in the same order as
                                // the dialog's strings. Example: 15 becomes 15 × 1000 × 60 =
                                // 900000 ms.
                                alarmShift = Utils.ALARM_SHIFTS[which] * 1000l * 60l;
                                alarm.setText(Utils.getAlarmShiftString(getActivity(), alarmShift));
                            }
                        })
                        .show();
            }
        });

        repeatType = view.findViewById(R.id.repeat);
        repeatType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.calendar_repeats_type)
                        .setItems(getRepeatsStrings(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes RepeatType.values() directly. This works because
                                // getRepeatsStrings builds the dialog items in that same order.
                                repeatsType = CalendarEntry.Repeat.RepeatType.values()[which];
                                // Picking a type resets the interval to 1 and the parameters to
                                // the default for today, so parameters left over from the old type
                                // are dropped.
                                repeatsInterval = 1;
                                repeatsParams = getDefaultRepeatsParam(repeatsType);
                                // Approximate period length per type. no_repeats keeps 0, so its
                                // until date is simply today's midnight.
                                long repeatDuration = 0l;
                                switch (repeatsType) {
                                    case daily:
                                        repeatDuration = 24 * 3600 * 1000l; // 1 day
                                        break;
                                    case monthly_date:
                                    case monthly_day:
                                        repeatDuration = 30 * 24 * 3600 * 1000l; // 30 days
                                        break;
                                    case weekly:
                                        repeatDuration = 7 * 24 * 3600 * 1000l; // 7 days
                                        break;
                                    case yearly:
                                        repeatDuration = 365 * 24 * 3600 * 1000l; // 365 day
                                        break;
                                }
                                // Until date = today's midnight + 10 periods, counted from today
                                // rather than from the entry start. Example: weekly gives 7 × 10 =
                                // 70 days after today's midnight.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                long startTime = calendar.getTimeInMillis();
                                // Changes the shared Date in place. showData always assigns
                                // repeatUntilDate before this dialog can open.
                                repeatUntilDate.setTime(startTime + repeatDuration * MAX_REPEATS_INTERVAL);
                                repeatType.setText(getRepeatsString(repeatsType));
                                repeatInterval.setText(getString(R.string.calendar_repeats_interval, Utils.getRepeatsIntervalString(getActivity(), repeatsType, repeatsInterval)));
                                repeatParams.setText(getString(R.string.calendar_repeats_params, Utils.getRepeatsParamsString(getActivity(), repeatsType, repeatsParams)));
                                repeatUntil.setText(getString(R.string.calendar_repeats_until, dateFormatter.format(repeatUntilDate)));
                                // Shows or hides the interval, parameter and until rows to match
                                // the new type.
                                showRepeatFields();
                            }
                        })
                        .show();
            }
        });

        repeatInterval = view.findViewById(R.id.repeat_shift);
        repeatInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.calendar_repeats_type)
                        .setItems(getRepeatsIntervalStrings(repeatsType), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog lists intervals 1 to MAX_REPEATS_INTERVAL, so
                                // position 0 maps to an interval of 1 and position 9 to 10.
                                repeatsInterval = which + 1;
                                repeatInterval.setText(getString(R.string.calendar_repeats_interval, Utils.getRepeatsIntervalString(getActivity(), repeatsType, repeatsInterval)));
                            }
                        })
                        .show();
            }
        });

        repeatParams = view.findViewById(R.id.repeat_params);
        repeatParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offers every parameter valid for the current type. Each box starts checked when
                // repeatsParams already contains that parameter, which relies on RepeatParam
                // equality.
                final List<CalendarEntry.Repeat.RepeatParam> params = getRepeatsParams(repeatsType);
                String[] pp = new String[params.size()];
                boolean[] checks = new boolean[params.size()];
                for (int i = 0; i < params.size(); i++) {
                    pp[i] = Utils.getRepeatsParamString(getActivity(), repeatsType, params.get(i));
                    checks[i] = repeatsParams.contains(params.get(i));
                }
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.calendar_repeats_type)
                        .setMultiChoiceItems(pp, checks, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                CalendarEntry.Repeat.RepeatParam param = params.get(which);
                                // Toggling a box edits repeatsParams directly, so the choices take
                                // effect without waiting for OK.
                                if (isChecked) repeatsParams.add(param);
                                else repeatsParams.remove(param);
                                repeatParams.setText(getString(R.string.calendar_repeats_params, Utils.getRepeatsParamsString(getActivity(), repeatsType, repeatsParams)));
                            }
                        })
                        .setPositiveButton(R.string.common_ok, null)
                        .create();
                // The dismiss listener runs for OK, Back and tapping outside. An empty selection
                // falls back to today's default, so a repeating entry always has at least one
                // parameter.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (repeatsParams.size() == 0) {
                            repeatsParams = getDefaultRepeatsParam(repeatsType);
                        }
                        repeatParams.setText(getString(R.string.calendar_repeats_params, Utils.getRepeatsParamsString(getActivity(), repeatsType, repeatsParams)));
                    }
                });
                dialog.show();
            }
        });

        repeatUntil = view.findViewById(R.id.repeat_till);
        repeatUntil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The until picker is date-only. Its result changes repeatUntilDate in place and
                // refreshes the label.
                setupDateAndTime(repeatUntil, repeatUntilDate, false, new DateSetListener() {
                    @Override
                    public void dateSet(Date date) {
                        repeatUntilDate.setTime(date.getTime());
                        repeatUntil.setText(getString(R.string.calendar_repeats_until, dateFormatter.format(repeatUntilDate)));
                    }
                });
            }
        });
        // One filter array is shared by the three attendee fields, since the filter keeps no state
        // between calls.
        InputFilter[] recipientFilters = new InputFilter[] { RECIPIENT_FILTER };
        required.setFilters(recipientFilters);
        optional.setFilters(recipientFilters);
        fyi.setFilters(recipientFilters);

        EmailAddressValidator validator = new EmailAddressValidator();
        // Chooses an autocomplete adapter for each attendee field and hands it the data service.
        setupAddressAdapters();

        // Rfc822Tokenizer splits on commas and completes addresses in RFC 822 form, which matches
        // the ", " separators the filter and showData insert.
        required.setTokenizer(new Rfc822Tokenizer());
        required.setValidator(validator);
        optional.setTokenizer(new Rfc822Tokenizer());
        optional.setValidator(validator);
        fyi.setTokenizer(new Rfc822Tokenizer());
        fyi.setValidator(validator);
        // Categories are separated by commas. The adapter below suggests matches after one typed
        // character.
        category.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        CategoriesAdapter adapter = new CategoriesAdapter(getActivity(), service, lotusDb);
        category.setAdapter(adapter);
        category.setThreshold(1);

        entryTypeAdapter = new EntryTypeAdapter(getActivity());
        entryType.setAdapter(entryTypeAdapter);
        // Changing the type re-runs the visibility rules and redraws the dates, switching between
        // date-only and date-time labels.
        entryType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Fills the form. When editing and the load has not finished, entry is still null and
        // showData returns at once; the load result calls it again.
        showData();
    }

    /**
     * Assigned when the fragment is constructed, so it already exists when onViewCreated attaches
     * it to the fields.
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

            // Only marks a change; showData puts back the value it found.
            haveChanges = true;
        }
    };

    /**
     * Labels for all repeat types in values() order, so a dialog position maps straight back to a
     * RepeatType.
     */
    private String[] getRepeatsStrings() {
        CalendarEntry.Repeat.RepeatType[] types = CalendarEntry.Repeat.RepeatType.values();
        String[] result = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = getRepeatsString(types[i]);
        }
        return result;
    }

    private String getRepeatsString(CalendarEntry.Repeat.RepeatType type) {
        switch (type) {
            case daily:
                return getString(R.string.calendar_repeats_daily);
            case monthly_date:
                return getString(R.string.calendar_repeats_monthly_date);
            case monthly_day:
                return getString(R.string.calendar_repeats_monthly_day);
            case weekly:
                return getString(R.string.calendar_repeats_weekly);
            case yearly:
                return getString(R.string.calendar_repeats_yearly);
            case no_repeats:
                return getString(R.string.calendar_repeats_no);
        }
        // Falls back to the enum constant's name for any type without a string resource.
        return type.name();
    }

    /**
     * Builds labels for intervals 1 through MAX_REPEATS_INTERVAL for the given type. The position
     * in the array is the interval minus one.
     */
    private String[] getRepeatsIntervalStrings(CalendarEntry.Repeat.RepeatType type) {
        String[] result = new String[MAX_REPEATS_INTERVAL];
        for (int i = 0; i < MAX_REPEATS_INTERVAL; i++) {
            result[i] = getString(R.string.calendar_repeats_interval, Utils.getRepeatsIntervalString(getActivity(), type, i + 1));
        }
        return result;
    }

    /**
     * Lists every selectable parameter for a type. daily, yearly and no_repeats get an empty list,
     * and those types have their parameter row hidden.
     */
    private List<CalendarEntry.Repeat.RepeatParam> getRepeatsParams(CalendarEntry.Repeat.RepeatType type) {
        List<CalendarEntry.Repeat.RepeatParam> result = new ArrayList<CalendarEntry.Repeat.RepeatParam>();
        Calendar calendar = Calendar.getInstance();
        if (type == CalendarEntry.Repeat.RepeatType.weekly) {
            // Weekly: seven days starting from the locale's first day of the week, for example
            // Monday to Sunday where the week starts on Monday.
            int dayOfWeek = calendar.getFirstDayOfWeek();
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            for (int i = 0; i < 7; i++) {
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                result.add(CalendarEntry.Repeat.RepeatParam.getParamDay(day));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        else if (type == CalendarEntry.Repeat.RepeatType.monthly_date) {
            // monthly_date: one parameter for each day of the month, 1 through 31.
            for (int i = 0; i < 31; i++) {
                result.add(CalendarEntry.Repeat.RepeatParam.getParamDate(i + 1));
            }
        }
        else if (type == CalendarEntry.Repeat.RepeatType.monthly_day) {
            // monthly_day: five rows of seven weekdays. The row ordinal goes 1, 2, 3, 4; after the
            // fourth row n becomes 5, which is turned into -1, so the fifth row uses -1.
            int dayOfWeek = calendar.getFirstDayOfWeek();
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            int n = 1;
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 7; j++) {
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    result.add(CalendarEntry.Repeat.RepeatParam.getParamMonthDay(n, day));
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                n++;
                if (n == 5) n = -1;
            }
        }
        return result;
    }

    /**
     * Default parameter taken from today's date, not from the entry's start. Types without
     * parameters get an empty list.
     */
    private List<CalendarEntry.Repeat.RepeatParam> getDefaultRepeatsParam(CalendarEntry.Repeat.RepeatType type) {
        List<CalendarEntry.Repeat.RepeatParam> result = new ArrayList<CalendarEntry.Repeat.RepeatParam>();
        Calendar calendar = Calendar.getInstance();
        if (type == CalendarEntry.Repeat.RepeatType.weekly) {
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            result.add(CalendarEntry.Repeat.RepeatParam.getParamDay(day));
        }
        else if (type == CalendarEntry.Repeat.RepeatType.monthly_date) {
            // Example: on the 18th, monthly_date defaults to date 18.
            int n = calendar.get(Calendar.DAY_OF_MONTH);
            result.add(CalendarEntry.Repeat.RepeatParam.getParamDate(n));
        }
        else if (type == CalendarEntry.Repeat.RepeatType.monthly_day) {
            // Week of month 5 or 6 is turned into -1. Example: a Friday in week 5 gives (-1,
            // Friday), while a Wednesday in week 3 gives (3, Wednesday).
            int n = calendar.get(Calendar.WEEK_OF_MONTH);
            if (n > 4) n = -1;
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            result.add(CalendarEntry.Repeat.RepeatParam.getParamMonthDay(n, day));
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_compose, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Discard closes the screen without asking, unlike Back. The attach action opens a picker
        // for any openable type, and save rebuilds the entry from the form.
        switch (item.getItemId()) {
            case R.id.discard:
                getActivity().finish();
                return true;

            case R.id.add_attachment:

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, FILE_SELECT);
                return true;

            case R.id.save:

                sendData(getCalendarEntry());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Activity is null when the fragment has been detached. In that case nothing is sent.
     */
    private void sendData(final CalendarEntry entry) {

        Activity activity = getActivity();
        if (activity == null) return;
        // New entries and entries without a repeat are sent at once. Only an existing repeating
        // entry asks whether the change covers one instance or all of them.
        if (entryUnid == null || entry.getRepeat() == null || entry.getRepeat().getType() == CalendarEntry.Repeat.RepeatType.no_repeats) {
            // if this is new or single one - no dialogs
            new SaveEntryTask(getActivity(), lotusDb, entry).execute();
            return;
        }

        // ask for edit type
        View view = View.inflate(activity, R.layout.calendar_entry_edit_comment, null);
        final EditText commentField = view.findViewById(R.id.comment);
        // The first choice is preselected, but the list listener runs only on a tap. Until the
        // user taps, modifyEntryType keeps the value the entry already had.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.calendar_entry_edit_title)
                .setSingleChoiceItems(new String[]{activity.getString(R.string.calendar_entry_edit_this), activity.getString(R.string.calendar_entry_edit_all)},
                        0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0 ("this instance") maps to 0, and any other position
                                // ("all") maps to 1.
                                entry.modifyEntryType = which == 0 ? 0 : 1;
                            }
                        })
                .setView(view)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The comment is trimmed before sending. Cancel closes the dialog and
                        // sends nothing.
                        entry.modifyComment = commentField.getText().toString().trim();
                        new SaveEntryTask(getActivity(), lotusDb, entry).execute();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();

    }

    @Override
    public Loader<CalendarEntry> onCreateLoader(int id, Bundle args) {

        // The loader is built only from entryUnid; the id and args are not used.
        return new CalendarEntryLoader(getActivity(), entryUnid);
    }

    @Override
    public void onLoadFinished(Loader<CalendarEntry> loader, CalendarEntry data) {

        // Results are taken only while loaded is false. Afterwards the loader is destroyed so it
        // cannot deliver again over later edits.
        if (!loaded) {
            entry = data;
            attachments = entry.getAllAttachments();
            fillInstanceDate();
            showData();

            getLoaderManager().destroyLoader(loader.getId());
        }
    }

    /**
     * Picks the instance to edit. It finds the position of entryInstanceDate in the entry's
     * instance list and uses that position in the parallel start and end date lists. Example:
     * instances [A, B, C] with B requested gives index 1. A missing or unmatched instance date
     * uses index 0.
     */
    private void fillInstanceDate() {

        CalendarEntry.CalendarEntryType type = entry.getType();
        int index = 0;
        if (entryInstanceDate != null) {
            List<String> list = entry.getInstanceDate();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(entryInstanceDate)) {
                    index = i;
                    break;
                }
            }
        }
        entry.setEntryStartDate(entry.getStartDate().get(index));
        // Only types that have an end time take an end date from the list; the others keep
        // whatever end date the entry already has.
        if (type == CalendarEntry.CalendarEntryType.appointment
                || type == CalendarEntry.CalendarEntryType.eventAnnouncement
                || type == CalendarEntry.CalendarEntryType.meeting) {
            entry.setEntryEndDate(entry.getEndDate().get(index));
        }
    }

    @Override
    public void onLoaderReset(Loader<CalendarEntry> loader) {

    }

    /**
     * On API 14 and later, and when the layout provided a RecipientEditTextView, a field gets a
     * RecipientAdapter; otherwise it gets an EmailAddressAdapter. Both adapters implement
     * DataServiceSpecifier, so the service can be handed to either one afterwards.
     */
    private void setupAddressAdapters() {

        boolean recipientSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        DataServiceSpecifier requiredSpecifier;
        if (recipientSupported && required instanceof RecipientEditTextView) {
            RecipientAdapter r = new RecipientAdapter(getActivity());
            required.setAdapter(r);
            requiredSpecifier = r;
        }
        else {
            EmailAddressAdapter e = new EmailAddressAdapter(getActivity());
            required.setAdapter(e);
            requiredSpecifier = e;
        }

        DataServiceSpecifier optionalSpecifier;
        if (recipientSupported && optional instanceof RecipientEditTextView) {
            RecipientAdapter r = new RecipientAdapter(getActivity());
            optional.setAdapter(r);
            optionalSpecifier = r;
        }
        else {
            EmailAddressAdapter e = new EmailAddressAdapter(getActivity());
            optional.setAdapter(e);
            optionalSpecifier = e;
        }

        DataServiceSpecifier fyiSpecifier;
        if (recipientSupported && fyi instanceof RecipientEditTextView) {
            RecipientAdapter r = new RecipientAdapter(getActivity());
            fyi.setAdapter(r);
            fyiSpecifier = r;
        }
        else {
            EmailAddressAdapter e = new EmailAddressAdapter(getActivity());
            fyi.setAdapter(e);
            fyiSpecifier = e;
        }

        requiredSpecifier.setDataService(service);
        optionalSpecifier.setDataService(service);
        fyiSpecifier.setDataService(service);

    }

    @Override
    public boolean onBackPressed() {

        // Returning true consumes Back while the discard dialog is open. Only the Discard button
        // finishes the activity.
        if (isHaveChanges()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.calendar_entry_discard)
                    .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
            return true;
        }
        return super.onBackPressed();
    }

    private void loadEntry() {

        // Starts a load only for an existing entry, and only when none is running and none has
        // finished.
        if (entryUnid != null && !loading && !loaded) {
            setLoading(true);
            new LoadEntryTask(entryUnid, entryInstanceDate).execute();
        }

    }

    private void setLoading(boolean v) {
        loading = v;
        // The progress view follows the loading flag. SaveEntryTask shows and hides the same view
        // directly.
        progress.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    private boolean isHaveChanges() {

        return haveChanges;
    }

    /**
     * Success path of LoadEntryTask. loaded is set before the form is filled, so a later
     * onLoadFinished call is ignored.
     */
    private void updateData(CalendarEntry entry) {
        setLoading(false);
        loaded = true;
        this.entry = entry;
        attachments = entry.getAllAttachments();
        fillInstanceDate();
        showData();
    }

    private void setError(Exception e) {

        setLoading(false);
        showError(e);
    }

    /**
     * Opens the date-time picker, pre-set to date. The dateTime flag chooses whether time can be
     * picked as well, and the chosen Date goes to listener.
     */
    private void setupDateAndTime(TextView textView, Date date, boolean dateTime, final DateSetListener listener) {

        // show dialog
        DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity(), R.string.set_date_title, new DateTimePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, Date date) {
                listener.dateSet(date);
            }
        }, date, dateTime);
        dialog.show();
    }

    /**
     * Keeps the end after the start. If the end is equal to or earlier than the start, it becomes
     * start plus one hour and its label is redrawn. Example: start 15:00 and end 14:00 become
     * 15:00 and 16:00, shown as a duration of 1 hour.
     */
    private void checkDuration(boolean dateTime) {

        // Types without an end time have no end date, so there is nothing to check or show.
        if (endTimeDate == null) return;

        if (!startTimeDate.before(endTimeDate)) {
            endTimeDate.setTime(startTimeDate.getTime() + 3600 * 1000l);
            String date = dateFormatter.format(endTimeDate);
            if (dateTime) {
                date = date + " " + timeFormatter.format(endTimeDate);
            }
            endTime.setText(date);
        }

        long duration = endTimeDate.getTime() - startTimeDate.getTime();
        this.duration.setText(getString(R.string.calendar_event_duration, Utils.getTimeString(getActivity(), duration)));

    }


    /**
     * Copies the entry into the working fields first, then selects the type, fixes visibility and
     * labels, and fills the text fields last.
     */
    private void showData() {

        if (getActivity() == null || entry == null) return;
        // The setText calls below fire changesListener; they are not the user's changes.
        boolean changes = haveChanges;

        startTimeDate = entry.getEntryStartDate();
        endTimeDate = entry.getEntryEndDate();
        // The entry stores minutes. Example: 30 becomes 1800000 ms.
        alarmShift = entry.getAlarmShift() * 1000l * 60;
        CalendarEntry.Repeat repeat = entry.getRepeat();
        if (repeat != null) {
            repeatsType = repeat.getType();
            repeatsInterval = repeat.getShift();
            repeatsParams = repeat.getParams();
            repeatUntilDate = repeat.getUntil();
        }
        else {
            // No repeat: interval 1, no parameters, and an until date of today's midnight, which
            // the repeat dialog later replaces.
            repeatsType = CalendarEntry.Repeat.RepeatType.no_repeats;
            repeatsInterval = 1;
            repeatsParams = new ArrayList<CalendarEntry.Repeat.RepeatParam>();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            repeatUntilDate = calendar.getTime();
        }

        // Selects the list position whose type matches the entry's. A type that is not in the
        // adapter leaves the current selection unchanged.
        for (int i = 0; i < entryTypeAdapter.getCount(); i++) {
            if (entryTypeAdapter.getItem(i) == entry.getType()) {
                entryType.setSelection(i);
            }
        }
        showFields();

        showRepeatFields();

        showDateTime();


        subject.setText(entry.getSubject());
        content.setText(entry.getBodyText());
        location.setText(entry.getLocation());
        category.setText(entry.getCategory());
        markPrivate.setChecked(entry.getMarkPrivate());
        markAvailable.setChecked(entry.getMarkAvailable());
        alarm.setText(Utils.getAlarmShiftString(getActivity(), alarmShift));
        repeatType.setText(getRepeatsString(repeatsType));
        repeatInterval.setText(getString(R.string.calendar_repeats_interval, Utils.getRepeatsIntervalString(getActivity(), repeatsType, repeatsInterval)));
        repeatParams.setText(getString(R.string.calendar_repeats_params, Utils.getRepeatsParamsString(getActivity(), repeatsType, repeatsParams)));
        repeatUntil.setText(getString(R.string.calendar_repeats_until, dateFormatter.format(repeatUntilDate)));

        // An existing entry cannot change its type or repeat settings here; only new entries
        // unlock these controls.
        if (entryUnid != null) {
            repeatType.setEnabled(false);
            repeatInterval.setEnabled(false);
            repeatParams.setEnabled(false);
            repeatUntil.setEnabled(false);
            entryType.setEnabled(false);
        }
        else {
            repeatType.setEnabled(true);
            repeatInterval.setEnabled(true);
            repeatParams.setEnabled(true);
            repeatUntil.setEnabled(true);
            entryType.setEnabled(true);
        }

        // Recipients are listed by display name, each followed by ", ". A field is cleared only
        // when the list has names, so an empty list leaves the current text in place.
        if (entry.getRequired() != null && entry.getRequired().size() > 0) {
            required.setText("");
            for (MailAddress mailAddress : entry.getRequired()) {
                String name = mailAddress.getName();
                required.append(name + ", ");
            }
        }
        if (entry.getOptional() != null && entry.getOptional().size() > 0) {
            optional.setText("");
            for (MailAddress mailAddress : entry.getOptional()) {
                String name = mailAddress.getName();
                optional.append(name + ", ");
            }
        }
        if (entry.getFyi() != null && entry.getFyi().size() > 0) {
            fyi.setText("");
            for (MailAddress mailAddress : entry.getFyi()) {
                String name = mailAddress.getName();
                fyi.append(name + ", ");
            }
        }

        // On API 14 and later the attendee fields are cast to RecipientEditTextView, so the layout
        // must supply that view there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            RecipientEditTextView field = (RecipientEditTextView) required;
            field.enableDrag();
            field = (RecipientEditTextView) optional;
            field.enableDrag();
            field = (RecipientEditTextView) fyi;
            field.enableDrag();
        }
        haveChanges = changes;

        updateAttachments();
    }

    /**
     * Shows the date only for all-day types and the date plus time for the others. It then runs
     * checkDuration so the end and duration labels stay consistent.
     */
    private void showDateTime() {
        if (startTimeDate == null && endTimeDate == null) return;
        boolean dateTime = !CalendarEntry.isAllDayEvent((CalendarEntry.CalendarEntryType) entryType.getSelectedItem());
        String date = dateFormatter.format(startTimeDate);
        if (dateTime) {
            date = date + " " + timeFormatter.format(startTimeDate);
        }
        startTime.setText(date);

        if (endTimeDate != null) {
            date = dateFormatter.format(endTimeDate);
            if (dateTime) {
                date = date + " " + timeFormatter.format(endTimeDate);
            }
            endTime.setText(date);
        }

        checkDuration(dateTime);
    }

    /**
     * Visibility by type: meeting shows all three attendee lists, eventAnnouncement shows only
     * required attendees, and appointment shows end and duration with no attendees. The local
     * variable named entry holds the selected type, not the field.
     */
    private void showFields() {
        CalendarEntry.CalendarEntryType entry = (CalendarEntry.CalendarEntryType) this.entryType.getSelectedItem();
        attendeesTitle.setVisibility(entry == CalendarEntry.CalendarEntryType.eventAnnouncement
                || entry == CalendarEntry.CalendarEntryType.meeting ? View.VISIBLE : View.GONE);
        // The required-attendees title is hidden only for eventAnnouncement.
        attendeesRequiredTitle.setVisibility(entry == CalendarEntry.CalendarEntryType.eventAnnouncement ? View.GONE : View.VISIBLE);
        requiredContainer.setVisibility(entry == CalendarEntry.CalendarEntryType.eventAnnouncement
                || entry == CalendarEntry.CalendarEntryType.meeting ? View.VISIBLE : View.GONE);
        optionalContainer.setVisibility(entry == CalendarEntry.CalendarEntryType.meeting ? View.VISIBLE : View.GONE);
        fyiContainer.setVisibility(entry == CalendarEntry.CalendarEntryType.meeting ? View.VISIBLE : View.GONE);
        endTime.setVisibility(entry == CalendarEntry.CalendarEntryType.appointment
                || entry == CalendarEntry.CalendarEntryType.eventAnnouncement
                || entry == CalendarEntry.CalendarEntryType.meeting ? View.VISIBLE : View.GONE);
        duration.setVisibility(entry == CalendarEntry.CalendarEntryType.appointment
                || entry == CalendarEntry.CalendarEntryType.eventAnnouncement
                || entry == CalendarEntry.CalendarEntryType.meeting ? View.VISIBLE : View.GONE);
        // Redraws the dates because the selected type decides whether times are shown.
        showDateTime();
    }

    private void showRepeatFields() {
        // Interval and until rows show for any repeating type. The parameter row shows only for
        // weekly and the two monthly types.
        repeatInterval.setVisibility(repeatsType == CalendarEntry.Repeat.RepeatType.no_repeats ? View.GONE : View.VISIBLE);
        repeatParams.setVisibility(repeatsType == CalendarEntry.Repeat.RepeatType.no_repeats || repeatsType == CalendarEntry.Repeat.RepeatType.daily || repeatsType == CalendarEntry.Repeat.RepeatType.yearly ? View.GONE : View.VISIBLE);
        repeatUntil.setVisibility(repeatsType == CalendarEntry.Repeat.RepeatType.no_repeats ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The entry is rebuilt from the widgets before saving, so edits, attachments and repeat
        // choices survive recreation.
        entry = getCalendarEntry();
        outState.putSerializable(ENTRY, entry);
        outState.putBoolean(HAVE_CHANGES, haveChanges);
        outState.putBoolean(LOADED, loaded);

    }

    /**
     * Rebuilds every attachment row from the working list. Each remove button drops its own
     * Attachment object and redraws the list.
     */
    private void updateAttachments() {

        attachmentsBox.removeAllViews();

        for (final Attachment file : attachments) {
            View view = View.inflate(getActivity(), R.layout.attachment_list_item, null);
            ((TextView) view.findViewById(R.id.text)).setText(file.getFilename());
            ((TextView) view.findViewById(R.id.size)).setText(Utils.getSizeString(file.getSize()));
            View v = view.findViewById(R.id.attachment_remove);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(file);
                    updateAttachments();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Turns 8 dp into pixels, rounded. Example: at density 2.0 the value is 16 + 0.5 =
            // 16.5, which the cast makes 16.
            int shift = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) + 0.5);
            params.setMargins(shift, 0, shift, 0);
            attachmentsBox.addView(view, params);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from this fragment's file picker is handled; a cancelled pick
        // leaves the attachments unchanged.
        if (requestCode == FILE_SELECT && resultCode == Activity.RESULT_OK) {

            Uri selectedImage = data.getData();
            // Gets the URI string and size of the chosen file. A null result or a size of zero is
            // refused with a short toast.
            Pair<String, Long> uriAndSize = Utils.getUriAndSize(getActivity(), selectedImage);
            if (uriAndSize == null) {
                Toast.makeText(getActivity(), "Can't open file", Toast.LENGTH_SHORT).show();
                return;
            }
            if (uriAndSize.second == 0) {
                Toast.makeText(getActivity(), "Can't send zero length file", Toast.LENGTH_SHORT).show();
                return;
            }

            // The extension is the text after the last dot of the final path segment. Example:
            // "report.pdf" gives "pdf". A name with no dot gives the whole name, and an unknown
            // type falls back to application/octet-stream.
            String filename = Uri.parse(uriAndSize.first).getLastPathSegment();
            String extension = filename == null ? filename : filename.substring(filename.lastIndexOf(".") + 1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime == null) mime = "application/octet-stream";
            // The display name is left null; the file URI string and size go into the attachment,
            // and the change marks the form as edited.
            Attachment file = new Attachment(filename, null, mime, uriAndSize.second, uriAndSize.first);
            attachments.add(file);
            haveChanges = true;
            updateAttachments();
        }
    }

    /**
     * Builds a new CalendarEntry from the widgets and working fields. It is used both for saving
     * and for instance state.
     */
    private CalendarEntry getCalendarEntry() {

        CalendarEntry.CalendarEntryType type = (CalendarEntry.CalendarEntryType) entryType.getSelectedItem();
        String subject = this.subject.getText().toString().trim();
        String location = this.location.getText().toString().trim();
        String category = this.category.getText().toString().trim();
        boolean markPrivate = this.markPrivate.isChecked();
        boolean markAvailable = this.markAvailable.isChecked();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTimeDate);
        // For all-day types the time is truncated to local midnight, then the zone offset is
        // added, so the stored instant is midnight UTC of that date. Example: in UTC+3, local
        // midnight of 5 January is 4 January 21:00 UTC; adding 3 hours gives 5 January 00:00 UTC.
        if (CalendarEntry.isAllDayEvent(type)) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
        }
        Date startTime = calendar.getTime();
        // an all-day entry, anniversary or reminder read back has no end: its start stands for it
        calendar.setTime(endTimeDate != null ? endTimeDate : startTimeDate);
        if (CalendarEntry.isAllDayEvent(type)) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
        }
        Date endTime = calendar.getTime();
        // Turns the milliseconds back into minutes. Example: 900000 gives 15.
        long alarm = this.alarmShift / 1000 / 60;
        // A Repeat object is always attached, even for no_repeats. sendData checks the type to
        // tell a single entry from a repeating one.
        CalendarEntry.Repeat repeat = new CalendarEntry.Repeat(repeatsType, repeatsInterval, repeatsParams, repeatUntilDate);
        // Each attendee field's text is parsed into addresses; blank text gives an empty list.
        List<MailAddress> res = createList(required.getText().toString());
        List<MailAddress> opt = createList(optional.getText().toString());
        List<MailAddress> fy = createList(fyi.getText().toString());
        String body = content.getText().toString().trim();

        CalendarEntry entry = new CalendarEntry();
        entry.setType(type);
        entry.setEntryStartDate(startTime);
        // Only types with an end time keep an end date; the others are sent with a null end.
        if (type == CalendarEntry.CalendarEntryType.appointment
                || type == CalendarEntry.CalendarEntryType.eventAnnouncement
                || type == CalendarEntry.CalendarEntryType.meeting) {
            entry.setEntryEndDate(endTime);
        } else {
            entry.setEntryEndDate(null);
        }
        entry.setSubject(subject);
        entry.setBodyText(body);
        entry.setLocation(location);
        entry.setCategory(category);
        entry.setMarkPrivate(markPrivate);
        entry.setMarkAvailable(markAvailable);
        entry.setAlarmShift(alarm);
        entry.setRepeat(repeat);
        entry.setRequired(res);
        entry.setOptional(opt);
        entry.setFyi(fy);
        // Each attachment is copied into a new Attachment, so the built entry does not hold the
        // objects in the working list.
        for (Attachment attachment : attachments) {
            entry.addAttachment(new Attachment(attachment.getFilename(), attachment.getDisplayName(), attachment.getMimeType(), attachment.getSize(), attachment.getFileUri()));
        }
        // unid is null for new entries. The instance date tells the service which occurrence of an
        // existing entry is being edited.
        entry.setUnid(entryUnid);
        entry.modifyInstanceDate = entryInstanceDate;

        return entry;
    }

    private List<MailAddress> createList(String text) {

        List<MailAddress> result = new ArrayList<MailAddress>();
        // Whitespace-only text gives an empty list and is never parsed.
        if (text.trim().length() == 0) return result;
        result.addAll(convertList(Address.parse(text)));

        return result;
    }

    /**
     * Maps each parsed address to a MailAddress of personal name and address. A null array gives
     * null.
     */
    protected static List<MailAddress> convertList(Address[] addresses) {

        if (addresses == null) return null;
        List<MailAddress> result = new ArrayList<MailAddress>();
        for (Address address : addresses) {
            result.add(new MailAddress(address.getPersonal(), address.getAddress()));
        }
        return result;
    }

    private interface DateSetListener {

        void dateSet(Date date);
    }

    /**
     * Suggests categories. On the first filter call it loads every category from the service, then
     * matches name prefixes without regard to case. While loading it adds one extra, disabled
     * "Loading..." row.
     */
    private static class CategoriesAdapter extends BaseAdapter implements Filterable {

        private Context context;
        private List<String> items;
        private DataService service;
        private LotusDB lotusDb;
        private boolean loading;
        private List<Category> allItems;
        /**
         * Lock for the check-lock-check load in performFiltering, so parallel filter runs load the
         * category list only once.
         */
        private final Object mutex = new Object();

        private CategoriesAdapter(Context context, DataService service, LotusDB lotusDb) {
            super();
            this.context = context;
            this.service = service;
            this.lotusDb = lotusDb;
            loading = false;
            items = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            // The extra row during loading is the "Loading..." placeholder that getView draws.
            return items.size() + (loading ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(context, android.R.layout.simple_list_item_1, null);
            }
            String item = position < items.size() ? items.get(position) : "Loading...";
            ((TextView) view.findViewById(android.R.id.text1)).setText(item);
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // The placeholder row cannot be selected.
            return position < items.size();
        }

        /**
         * The loading row changes on the main thread, which the list reads the adapter from.
         */
        private void setLoading(final boolean loading) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CategoriesAdapter.this.loading = loading;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public Filter getFilter() {

            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the Filter's worker thread. The second null check inside the lock
                    // stops a waiting thread from loading again.
                    if (allItems == null) {
                        synchronized (mutex) {
							if (allItems == null) {
								setLoading(true);
								// An empty list is in place before the service call. If the call
								// throws IOException the list stays empty and non-null, and it is
								// never loaded again.
								allItems = new ArrayList<Category>();
								try {
									allItems = service.loadCalendarAllCategories(lotusDb);
								} catch (IOException e) {
								}
								setLoading(false);
							}
                        }
                    }
					// A null list from the service makes the filter return null, and
					// publishResults then leaves the current items as they are.
					if (allItems == null) return null;
                    List<String> filtered = new ArrayList<String>();
                    // Example: "wo" matches "Work" and "World" but not "Network".
                    if (constraint != null) {
                        for (Category category : allItems) {
                            if (category.getCategoryName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
                                filtered.add(category.getCategoryName());
                        }
                    }
                    Filter.FilterResults results = new Filter.FilterResults();
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results == null) return;
                    // Replaces the shown items with the filtered names; the cast matches the list
                    // that performFiltering stored.
                    items = (List<String>) results.values;
                    notifyDataSetChanged();
                }
            };

        }

    }

    /**
     * Fixed, ordered list of types offered in the spinner. The spinner position indexes this
     * array, and eventAnnouncement is not among the choices.
     */
    private static class EntryTypeAdapter extends BaseAdapter {

        private CalendarEntry.CalendarEntryType[] items = new CalendarEntry.CalendarEntryType[]{
                CalendarEntry.CalendarEntryType.meeting,
                CalendarEntry.CalendarEntryType.appointment,
                CalendarEntry.CalendarEntryType.allDayEvent,
                CalendarEntry.CalendarEntryType.anniversary,
                CalendarEntry.CalendarEntryType.reminder,
        };
        private Context context;

        public EntryTypeAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public CalendarEntry.CalendarEntryType getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(Utils.getCalendarEntryTypeDisplayName(context, getItem(position)));

            return view;
        }
    }

    /**
     * Loads the entry over the network and hands the result back on the main thread, either to
     * updateData or to setError.
     */
    private class LoadEntryTask extends BackgroundTask<Void, Pair<Exception, CalendarEntry>> {

        private String unid;
        private String instanceTime;

        private LoadEntryTask(String unid, String instanceTime) {

            super();
            this.unid = unid;
            this.instanceTime = instanceTime;
        }

        @Override
        protected String queueId() {

            // Tasks are queued per database replica id, so calendar loads for the same database
            // share one queue.
            return "calendar:" + lotusDb.getReplicaId();

        }

        @Override
        protected boolean isNetwork() {

            return true;
        }

        @Override
        protected Pair<Exception, CalendarEntry> doInBackground(Void... params) {

            try {

                // Any IOException is logged and returned in the pair instead of being thrown, so
                // onPostExecute can choose the path.
                CalendarEntry entry = service.loadCalendarEntry(lotusDb, unid, instanceTime, true, true);
                return new Pair<Exception, CalendarEntry>(null, entry);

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
            // A null exception means success; the entry from the pair fills the form.
            if (result.first == null) {
                updateData(result.second);
            }
            else {
                setError(result.first);
            }
        }

    }

    /**
     * Sends the built entry. On success the activity gets RESULT_OK and finishes; on failure the
     * error is shown and the form stays open for another try.
     */
    private class SaveEntryTask extends BackgroundTask<Void, Exception> {

        private Activity context;
        private LotusDB lotusDB;
        private CalendarEntry entry;

        private SaveEntryTask(Activity context, LotusDB lotusDB, final CalendarEntry entry) {

            super();
            this.context = context;
            this.lotusDB = lotusDB;
            this.entry = entry;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Shows the shared progress view for the length of the send; onPostExecute hides it.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected boolean isNetwork() {

            return true;
        }

        @Override
        protected String queueId() {

            // All sends share the "send" queue.
            return "send";
        }

        @Override
        protected Exception doInBackground(Void... params) {

            try {

                // An IOException is logged and returned so that onPostExecute, on the main thread,
                // can report it.
                service.sendCalendarEntry(lotusDb, entry);
                return null;

            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);

                return e;
            }

        }

        @Override
        protected void onPostExecute(Exception e) {

            super.onPostExecute(e);
            progress.setVisibility(View.GONE);
            if (e == null) {
                // The result is set before finish, so the caller sees RESULT_OK.
                context.setResult(Activity.RESULT_OK);
                context.finish();
            }
            else {
                showError(e);
            }
        }

    }

}
