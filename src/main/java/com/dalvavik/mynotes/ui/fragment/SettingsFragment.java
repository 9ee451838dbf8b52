/*
 * Builds the settings screen and wires each row to a click handler that opens another activity,
 * shows a dialog, or flips a flag in Preferences. The notification rows share state:
 * setNotificationEnabled writes the master flag and enables or disables the sound and vibration
 * rows, so onViewCreated binds all those views before it calls it at the end. A sound choice goes
 * out through the system ringtone picker tagged with SELECT_SOUND and returns in onActivityResult,
 * which saves the URI, refreshes the label and rebuilds the notification channel. The clear menu
 * item starts ClearConfigTask off the UI thread, guarded by the loading flag and a progress dialog
 * that configCleared dismisses when the task ends.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.provider.DataProvider;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;
import com.dalvavik.mynotes.fcm.FCMUtils;
import com.dalvavik.mynotes.fcm.MyNotesFirebaseMessagingService;
import com.dalvavik.mynotes.ui.AboutActivity;
import com.dalvavik.mynotes.ui.ConnectDeviceActivity;
import com.dalvavik.mynotes.ui.PasscodeSettingsActivity;
import com.dalvavik.mynotes.ui.SubscriptionActivity;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsFragment extends BaseFragment {
    /**
     * Request code for the ringtone picker; onActivityResult compares against it to tell the
     * picker's result apart from any other.
     */
    private static final int SELECT_SOUND = 4523;

    /**
     * True from clearConfig until configCleared runs, so a second clear request is ignored while
     * one is in progress.
     */
    private boolean loading;
    /**
     * Progress dialog shown while clearing, or null when none is showing; setLoading checks it so
     * two dialogs are never stacked.
     */
    private Dialog dialog;

    /**
     * Filled in onResume rather than here, so a date stored while another activity was in front
     * shows when the screen returns.
     */
    private TextView subscriptionTill;

    /**
     * Kept as fields because setNotificationEnabled and the vibration click handler update these
     * views after onViewCreated has returned.
     */
    private View notificationCheckBox;
    private View notificationSoundToggle;
    private TextView notificationSound;
    private View notificationVibration;
    private View notificationVibrationCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the fragment to receive onOptionsItemSelected calls for the clear item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView pair = view.findViewById(R.id.pair);
        pair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ConnectDeviceActivity.class));
            }
        });

        TextView sync = view.findViewById(R.id.sync);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Sync does nothing until a username is stored; no dialog or message is shown.
            if (Preferences.getString(getActivity(), "username", null) == null) {
                return;
            }
            // Reads every row of LotusDBTable into LotusDB objects by walking the cursor from
            // first row to after-last; an empty table leaves the list empty and the dialog shows
            // no entries.
            final List<LotusDB> databases = new ArrayList<>();
            Cursor cursor = getActivity().getContentResolver().query(LotusDBTable.CONTENT_URI, LotusDBTable.PROJECTION, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                databases.add(LotusDB.build(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            // Works on a copy of the saved sync config, so ticking rows only edits the copy;
            // nothing is stored until OK, and Cancel discards the changes.
            final List<String> syncList = new ArrayList<>(Preferences.getSyncConfig(getActivity()));
            final List<LotusDB> items = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<Boolean> flags = new ArrayList<>();
            // names, flags and items are filled in step, so the index `which` passed by the dialog
            // maps straight to items.get(which). Only contact databases are listed, and a row
            // starts checked when its replica id is already in syncList.
            for (LotusDB database : databases) {
                if (LotusUtils.isContactDatabase(database)) {
                    names.add(database.getTitle());
                    flags.add(syncList.contains(database.getReplicaId()));
                    items.add(database);
                }
            }
            // setMultiChoiceItems takes a primitive boolean array, so the Boolean list is unboxed
            // element by element.
            boolean[] flagsChecked = new boolean[flags.size()];
            for (int i = 0; i < flags.size(); i++) {
                flagsChecked[i] = flags.get(i);
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_contacts_sync_directories)
                    .setMultiChoiceItems(names.toArray(new String[names.size()]), flagsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            LotusDB item = items.get(which);
                            // The contains checks keep syncList free of duplicates; ticking,
                            // unticking and ticking the same row again leaves exactly one entry
                            // for its replica id.
                            if (isChecked && !syncList.contains(item.getReplicaId())) {
                                syncList.add(item.getReplicaId());
                            } else if (!isChecked && syncList.contains(item.getReplicaId())) {
                                syncList.remove(item.getReplicaId());
                            }
                        }
                    })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the edited list first, then requests a manual, non-expedited,
                            // no-retry sync of the contacts authority on the first account of type
                            // com.dalvavik.mynotes; when no such account exists only a toast is
                            // shown.
                            Preferences.saveSyncConfig(getActivity(), syncList);
                            Bundle extras = new Bundle();
                            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
                            extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
                            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                            AccountManager accountManager = AccountManager.get(getActivity());
                            Account[] accounts = accountManager.getAccountsByType("com.dalvavik.mynotes");
                            if (accounts.length > 0) {
                                ContentResolver.requestSync(accounts[0], ContactsContract.AUTHORITY, extras);
                            } else {
                                Toast.makeText(getActivity(), "No My Notes account found", Toast.LENGTH_SHORT).show();
                            }

                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
            }
        });

        TextView about = view.findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

        View subscription = view.findViewById(R.id.subscription);
        subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SubscriptionActivity.class));
            }
        });
        subscriptionTill = view.findViewById(R.id.subscription_till);
        // The row is disabled when customerId is unset, because the default is then the same value
        // being compared, or when it holds that value; any other stored id leaves it clickable.
        if (Preferences.getString(getActivity(), "customerId", "26005365").equals("26005365")) {
            subscription.setEnabled(false);
        }

        TextView signature = view.findViewById(R.id.signature);
        signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSignature();
            }
        });

        TextView passcode = view.findViewById(R.id.passcode);
        passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PasscodeSettingsActivity.class));
            }
        });

        view.findViewById(R.id.notifications_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverts the stored master flag, which counts as true when never set, so the
                // first tap turns notifications off.
                boolean enabled = !Preferences.getBoolean(getActivity(), "notificationEnabled", true);
                setNotificationEnabled(enabled);
            }
        });
        notificationCheckBox = view.findViewById(R.id.notifications_check_box);

        notificationSoundToggle = view.findViewById(R.id.notifications_sound_toggle);
        // On API 26 and above the sound row and its separator are hidden and the row collapsed to
        // zero height; its listener is still attached below but the row cannot be reached.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationSoundToggle.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = notificationSoundToggle.getLayoutParams();
            layoutParams.height = 0;
            notificationSoundToggle.setLayoutParams(layoutParams);
            view.findViewById(R.id.notifications_sound_separator).setVisibility(View.INVISIBLE);
        }
        notificationSoundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker for notification sounds with default and silent entries,
                // preselecting the saved URI; when none is saved, null is passed.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_notifications_sound));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                String model = Preferences.getString(getActivity(), "notificationSoundUri", null);
                Uri modelUri = model == null ? null : Uri.parse(model);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, modelUri);
                startActivityForResult(intent, SELECT_SOUND);
            }
        });
        notificationSound = view.findViewById(R.id.notifications_sound);
        // Shows the initial label from the saved URI; a missing value reaches showSoundName as
        // null and shows the silent text.
        String model = Preferences.getString(getActivity(), "notificationSoundUri", null);
        Uri modelUri = model == null ? null : Uri.parse(model);
        showSoundName(modelUri);

        notificationVibration = view.findViewById(R.id.notifications_vibration_toggle);
        notificationVibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverts the stored vibration flag (true when unset) and gives the check box view
                // the opposite enabled state, the same pairing used at startup below.
                boolean enabled = !Preferences.getBoolean(getActivity(), "notificationVibrationEnabled", true);
                notificationVibrationCheckBox.setEnabled(!enabled);
                Preferences.putBoolean(getActivity(), "notificationVibrationEnabled", enabled);
            }
        });
        notificationVibrationCheckBox = view.findViewById(R.id.notifications_vibration_check_box);
        boolean vibrationEnabled = Preferences.getBoolean(getActivity(), "notificationVibrationEnabled", true);
        notificationVibrationCheckBox.setEnabled(!vibrationEnabled);

        boolean notificationEnabled = Preferences.getBoolean(getActivity(), "notificationEnabled", true);
        // Runs last because setNotificationEnabled touches the sound and vibration views, which
        // must already be bound; it also writes the flag back to Preferences unchanged.
        setNotificationEnabled(notificationEnabled);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the picker is handled; cancelling leaves the saved sound as it
        // was. Picking silent yields a null URI, which is stored as null.
        if (requestCode == SELECT_SOUND && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Preferences.putString(getActivity(), "notificationSoundUri", uri == null ? null : uri.toString());
            showSoundName(uri);
            // The channel is rebuilt after the new URI is saved, so it is created once the
            // preference already holds the new choice.
            MyNotesFirebaseMessagingService.createNotificationChannel(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Zero, which is also the default when nothing is stored, means no date and clears the
        // text; any other value is treated as epoch milliseconds and formatted with the user's
        // date format.
        long till = Preferences.getLong(getActivity(), "subscriptionTill", 0L);
        if (till == 0) {
            subscriptionTill.setText(null);
        } else {
            subscriptionTill.setText(DateFormat.getDateFormat(getActivity()).format(new Date(till)));
        }
    }

    /**
     * Stores the master flag and updates views: the check box view gets the inverse enabled state,
     * while the sound and vibration rows follow the flag. Used both for taps and for the initial
     * display.
     */
    private void setNotificationEnabled(boolean checked) {
        Preferences.putBoolean(getActivity(), "notificationEnabled", checked);
        notificationCheckBox.setEnabled(!checked);
        notificationSoundToggle.setEnabled(checked);
        notificationSoundToggle.setEnabled(checked);
        notificationVibration.setEnabled(checked);
    }

    private void showSoundName(Uri uri) {
        // Returns early when called before the label view is bound, so no text is set.
        if (notificationSound == null) {
            return;
        }
        if (uri != null) {
            // A non-null URI is shown by its ringtone title; null shows the silent string.
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
            // a sound that can't be found any more is shown by its uri
            notificationSound.setText(ringtone != null ? ringtone.getTitle(getActivity()) : uri.toString());
        } else {
            notificationSound.setText(R.string.settings_notifications_sound_silent);
        }
    }

    private void changeSignature() {
        // The editor is built in code: four lines, text from the top, no full-screen extract UI,
        // prefilled with the saved signature or the default one when none is stored.
        final EditText edit = new EditText(getActivity());
        edit.setImeOptions(edit.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setLines(4);
        edit.setGravity(Gravity.TOP);
        edit.setText(Preferences.getString(getActivity(), "mailSignature", getString(R.string.default_mail_signature)));
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_signature_hint)
                .setView(edit)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK stores the text exactly as typed, including an empty string.
                        Preferences.putString(getActivity(), "mailSignature", edit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .create();
        // Registered with a null listener only so the neutral button exists when the dialog is
        // shown.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.set_default), (DialogInterface.OnClickListener) null);
        dialog.show();
        // Replaced after show() so the neutral button resets the text without closing the dialog
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setText(getString(R.string.default_mail_signature));
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear item is handled here; anything else goes to the base class.
        switch (item.getItemId()) {
            case R.id.clear:
                clearConfig();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The synchronized method and the loading flag together make a second call return at once
     * while a clear is still running.
     */
    private synchronized void clearConfig() {
        if (loading) {
            return;
        }
        setLoading(true, getString(R.string.clear_message));
        // The task gets the application context, which it uses for clearing Preferences and for
        // the FCM check after success.
        new ClearConfigTask(getActivity().getApplicationContext()).execute();
    }

    /**
     * Called from the task's onPostExecute; it always dismisses the progress dialog, and the
     * failure toast appears only while the fragment is still attached to an activity.
     */
    private void configCleared(boolean success) {
        setLoading(false, null);
        if (!success) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, getString(R.string.clear_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Setting true shows an indeterminate, non-cancelable progress dialog only if none exists;
     * setting false dismisses it and drops the reference so the next clear can show a new one.
     */
    private void setLoading(boolean loading, String message) {
        this.loading = loading;
        if (loading) {
            if (dialog == null) {
                dialog = ProgressDialog.show(getActivity(), null, message, true, false);
            }
        } else {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Clears stored state in order and stops at the first failure: if Preferences.clear fails it
     * returns false without touching data; otherwise it deletes every row under
     * DataProvider.CONTENT_URI and returns the result of service.clear().
     */
    private class ClearConfigTask extends BackgroundTask<Void, Boolean> {

        private Context context;

        private ClearConfigTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!Preferences.clear(context)) {
                return false;
            }
            context.getContentResolver().delete(DataProvider.CONTENT_URI, null, null);
            return service.clear();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // configCleared runs first to close the dialog and report failure; the FCM check runs
            // only after a successful clear.
            configCleared(success);
            if (success) {
                FCMUtils.checkFcmService(context);
            }
        }

        @Override
        protected boolean isNetwork() {
            return false;
        }

    }

}
