/*
 * Base for calendar list fragments that load entries for a date period in two ways. reload takes
 * the period from the subclass's getPeriodStartEndDate and acts only when it changed: it cancels
 * any running LoadEntriesTask, starts a new one, and restarts loader 2 to query the calendar
 * content provider for the current view and period. The rows shown come only from that loader's
 * cursor, which reaches subclasses through changeCursor. The isPaused and loading flags let the
 * task run only while resumed and one at a time, and onResume and lotusDBChanged trigger it again.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.CalendarTable;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.calendar.CalendarListActivity;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public abstract class CalendarListBaseFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, CalendarListActivity.OnSelectedDateChangeListener {

    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    /**
     * One key serves both the fragment arguments and the saved instance state.
     */
    public static final String SELECTED_DATE = "selectedDate";

    /**
     * Starts true so that no task is started before the first onResume.
     */
    private boolean isPaused = true;
    private boolean loading = false;

    private LoadEntriesTask loadEntriesTask;

    protected Date startDate = null;
    protected Date endDate = null;
    protected LotusDBView currentView = null;

    protected Date selectedDate;

    /**
     * Set to false only through the protected constructor; reload then skips the cursor loader and
     * subclasses receive no rows.
     */
    private boolean loadEvents = true;

    public CalendarListBaseFragment() {
        super();
    }

    protected CalendarListBaseFragment(boolean loadEvents) {
        super();

        this.loadEvents = loadEvents;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If no view matches this id, currentView stays null and loadEntries starts nothing.
        long viewId = getArguments().getLong("viewId");

        if (lotusDb.getViews().size() > 0) {
            for (LotusDBView dbView : lotusDb.getViews())
                if (dbView.getId() == viewId) {
                    currentView = dbView;
                    break;
                }
        }

        // Saved state takes precedence over the arguments; a missing value reads as 0.
        if (savedInstanceState != null)
            selectedDate = new Date(savedInstanceState.getLong(SELECTED_DATE, 0));
        else
            selectedDate = new Date(getArguments().getLong(SELECTED_DATE, 0));

        // A time of 0 means no date was given, so the activity's selected date is used.
        if (selectedDate.getTime() == 0)
            selectedDate = ((CalendarListActivity)getActivity()).getSelectedDate();

        // Subclasses override selectedDateChanged, so their version runs here, before their own
        // onViewCreated code that follows super.
        selectedDateChanged(selectedDate);
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;

        loadEntries();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A task that is already running is not cancelled; only new tasks are blocked while
        // paused.
        isPaused = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(SELECTED_DATE, selectedDate.getTime());
    }

    public void setSelectedEntry(String unid) {

    }

    @Override
    protected void lotusDBChanged() {
        super.lotusDBChanged();

        long viewId = getArguments().getLong("viewId");

        if (lotusDb.getViews().size() > 0) {
            for (LotusDBView dbView : lotusDb.getViews())
                if (dbView.getId() == viewId) {
                    currentView = dbView;
                    break;
                }
        }

        loadEntries();
    }

    @Override
    public void selectedDateChanged(Date date) {
        // reload casts the activity, so nothing is done while detached.
        if (getActivity() == null)
            return;

        reload();
    }

    protected void reload() {
        // The period always comes from the activity's selected date, not from the argument passed
        // to selectedDateChanged.
        Date selDate = ((CalendarListActivity)getActivity()).getSelectedDate();
        Pair<Date, Date> startEndDate = getPeriodStartEndDate(selDate);

        // If the new date falls in the same period, for example another hour of the same day,
        // nothing is reloaded.
        if (this.startDate == null || this.endDate == null || !this.startDate.equals(startEndDate.first) || !this.endDate.equals(startEndDate.second)) {
            this.startDate = startEndDate.first;
            this.endDate = startEndDate.second;

            // The flag is cleared so that loadEntries is not blocked by the task that is being
            // cancelled.
            loading = false;
            if (loadEntriesTask != null) {
                loadEntriesTask.cancel(true);
                loadEntriesTask = null;
            }

            loadEntries();

            if (loadEvents && currentView != null) {
                Bundle bundle = new Bundle();
                bundle.putLong(START_DATE, startDate.getTime());
                bundle.putLong(END_DATE, endDate.getTime());

                // restartLoader, unlike initLoader, makes the loader use this new bundle.
                getLoaderManager().restartLoader(2, bundle, this);
            }
        }
    }

    protected abstract Pair<Date, Date> getPeriodStartEndDate(Date selectedDate);

    private void loadEntries() {
        if (!isPaused && !loading) {
            if (currentView != null) {
                // A null exception only returns false in this class's showError, so nothing is
                // displayed.
                showError(null);
                setLoading(true);

                loadEntriesTask = new LoadEntriesTask(startDate, endDate);
                loadEntriesTask.execute();
            }
        }
    }

    protected void entryClicked(String unid, String calendarDate) {
        CalendarListActivity activity = (CalendarListActivity)getActivity();
        if (activity == null)
            return;

        activity.showEntry(unid, calendarDate);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query path is <viewId>/<startMillis>/<endMillis> under the calendar URI; currentView
        // must be non-null when this runs.
        return new CursorLoader(
                getActivity(),
                Uri.withAppendedPath(CalendarTable.CALENDAR_CONTENT_URI, currentView.getId() + "/" + args.getLong(START_DATE) + "/" + args.getLong(END_DATE)),
                CalendarTable.PROJECTION,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        changeCursor(null);
    }

    protected abstract void changeCursor(Cursor cursor);

    /**
     * The loaded list is not used; only the task reference and the loading flag are reset here.
     */
    private void updateData(List<CalendarEntry> items) {
        loadEntriesTask = null;

        setLoading(false);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
    }

    private void setError(Exception exception) {
        loadEntriesTask = null;

        setLoading(false);
        showError(exception);
    }

    @Override
    protected boolean showError(Exception x) {
        // Null means no error, and the base class is consulted only for a real exception.
        if (x != null)
            return super.showError(x);
        else
            return false;
    }

    /**
     * Keeps its own copy of the period so a later reload does not change what a running task
     * requests.
     */
    private class LoadEntriesTask extends BackgroundTask<Void, Pair<Exception, List<CalendarEntry>>> {

        private Date startDate;
        private Date endDate;

        private LoadEntriesTask(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        protected String queueId() {
            return "calendar: " + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, List<CalendarEntry>> doInBackground(Void... params) {
            try {
                // Only IOException is turned into an error result; other exceptions are not caught
                // here.
                return new Pair<>(null, service.loadCalendarList(lotusDb, currentView, startDate, endDate));
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                return new Pair<>(e, null);
            }
        }

        @Override
        protected void onPostExecute(Pair<Exception, List<CalendarEntry>> result) {
            super.onPostExecute(result);

            if (result.first == null)
                updateData(result.second);
            else
                setError(result.first);
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }

}
