/*
 * Shows a database's calendar in one of four modes (list, one day, seven days, month), picked from
 * the action bar drop-down, and keeps a selected date that it pushes to every attached fragment
 * implementing OnSelectedDateChangeListener. On tablets, detected by a details pane in the layout,
 * it switches between two plate layouts: the list alone, or the list plus details, with the list
 * resized or hidden. The first view is chosen in onCreate but applied only in onPostResume,
 * because showFragment commits nothing while the activity is paused. If no view is current after
 * resume, a background task reloads the database configuration while a spinner runs on the refresh
 * menu item.
 */
package com.dalvavik.mynotes.ui.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.ui.base.BaseActivity;
import com.dalvavik.mynotes.ui.calendar.fragment.CalendarListBaseFragment;
import com.dalvavik.mynotes.ui.calendar.fragment.CalendarListFragment;
import com.dalvavik.mynotes.ui.calendar.fragment.CalendarMonthPagerFragment;
import com.dalvavik.mynotes.ui.calendar.fragment.CalendarSwitcherDayFragment;
import com.dalvavik.mynotes.ui.view.calendar.CalendarController;
import com.dalvavik.mynotes.ui.view.calendar.Utils;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarListActivity extends BaseActivity implements CalendarController {
    /**
     * Extras key that carries the current view's id to the list fragments and to the entry screen.
     */
    public static final String VIEW_ID = "viewId";

    private static final String PLATE_STATE = "plateState";
    private static final String CALENDAR_VIEW = "calendarView";
    /**
     * Plate states: only the list pane, or the list plus the details pane (tablet layouts only).
     */
    private static final int PLATE_STATE_VIEWS_LIST = 0;
    private static final int PLATE_STATE_LIST_DETAILS = 1;
    /**
     * Positions in the navigation drop-down. The selected position is stored straight into
     * calendarViewItem, so these must follow the order of R.array.calendar_navigation.
     */
    private static final int CALENDAR_VIEW_LIST = 0;
    private static final int CALENDAR_VIEW_DAY = 1;
    private static final int CALENDAR_VIEW_WEEK = 2;
    private static final int CALENDAR_VIEW_MONTH = 3;
    /**
     * Bundle key for the selected date as epoch millis; a stored 0 is treated as no date and
     * replaced by the current time.
     */
    private static final String SELECTED_DATE = "selectedDate";

    private LotusDBView currentView;
    /**
     * View picked before the activity is resumed; onPostResume applies it and then clears it.
     */
    private LotusDBView newView = null;
    /**
     * Refresh item whose action view becomes a progress spinner while views load; null until the
     * menu is created.
     */
    private MenuItem refreshView;

    private View list;
    private View details;

    /**
     * viewsLoading blocks a second concurrent load, and viewsLoaded stops any reload after a
     * successful one.
     */
    private boolean viewsLoading = false;
    private boolean viewsLoaded = false;

    private boolean isTablet = false;
    private boolean isPortrait = false;
    /**
     * Starts true so that showFragment builds no fragment before onResume has run.
     */
    private boolean isPaused = true;

    private int platesState = PLATE_STATE_VIEWS_LIST;
    private int calendarViewItem = CALENDAR_VIEW_MONTH;
    private Date selectedDate;
    private NavigationAdapter navigationAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no replica id the layout is never set, so list, details and navigationAdapter stay
        // null.
        if(lotusDb.getReplicaId()==null) {
            return;
        }

        setContentView(R.layout.calendar_activity);

        list = findViewById(R.id.fragment_list);
        details = findViewById(R.id.fragment_details);
        isTablet = details != null;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        float density = displayMetrics.density;

        // Width in density-independent pixels, e.g. 1200 px at density 2.0 gives 600, which is at
        // most 610 and counts as portrait; in list-plus-details that hides the list pane.
        isPortrait = displayMetrics.widthPixels / density <= 610.0f;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(lotusDb.getTitle());
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        navigationAdapter = new NavigationAdapter(this);
        // Choosing a mode stores its position and rebuilds the list fragment for it.
        actionBar.setListNavigationCallbacks(navigationAdapter, new ActionBar.OnNavigationListener() {
            public boolean onNavigationItemSelected(int position, long id) {
                calendarViewItem = position;
                showFragment();

                return true;
            }
        });

        if(savedInstanceState!=null) {
            platesState = savedInstanceState.getInt(PLATE_STATE, PLATE_STATE_VIEWS_LIST);
            calendarViewItem = savedInstanceState.getInt(CALENDAR_VIEW, calendarViewItem);
            // A missing key yields 0, which the check below replaces with now.
            selectedDate = new Date(savedInstanceState.getLong(SELECTED_DATE, 0L));
        } else {
            // On a fresh start, reuse the mode saved by onPause.
            calendarViewItem = Preferences.getInt(this, CALENDAR_VIEW, calendarViewItem);
        }
        if(selectedDate==null || selectedDate.getTime()==0l) {
            selectedDate = Calendar.getInstance().getTime();
        }
        actionBar.setSelectedNavigationItem(calendarViewItem);

        // Queue the database's first view; it is shown only once the activity is resumed.
        if(lotusDb.getViews()!=null && lotusDb.getViews().size()>0 && currentView==null) {
            newView = lotusDb.getViews().get(0);
        }
        if(currentView!=null && getSupportFragmentManager().findFragmentByTag("list")==null) {
            newView = currentView;
        }
        showPlates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the plate state, the mode and the selected date in millis for recreation.
        outState.putInt(PLATE_STATE, platesState);
        outState.putInt(CALENDAR_VIEW, calendarViewItem);
        outState.putLong(SELECTED_DATE, selectedDate.getTime());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and overwrites the plate state and mode read there, with 0 as the
        // default; the selected date is left as onCreate set it.
        platesState = savedInstanceState.getInt(PLATE_STATE, 0);
        calendarViewItem = savedInstanceState.getInt(CALENDAR_VIEW, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Persisting the mode lets the next fresh start open in the same mode.
        Preferences.putInt(this, CALENDAR_VIEW, calendarViewItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Applied here rather than in onCreate because showFragment needs isPaused to be false,
        // which onResume has just set.
        if(newView!=null) {
            changeView(newView);
            newView = null;
        }
        if(isTablet) showPlates();

        // Only loads when no view is current; loadViews also skips if a load is running or has
        // succeeded.
        if(currentView == null) loadViews();
    }

    /**
     * Makes dbView current, shows its display name as the action bar subtitle, and rebuilds the
     * list fragment; always returns true.
     */
    public boolean changeView(LotusDBView dbView) {
        currentView = dbView;

        String subtitle = LotusUtils.CalendarViewUtils.getDisplayName(this, dbView);
        getSupportActionBar().setSubtitle(subtitle);

        showFragment();
        return true;
    }

    @Override
    public void lotusDBChanged() {
        // Only sets a view when none is current, so later database changes keep the view already
        // shown.
        if(currentView==null && lotusDb.getViews()!=null && lotusDb.getViews().size()>0) {
            changeView(lotusDb.getViews().get(0));
        }
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    public void setSelectedDate(Date selectedDate) {
        setSelectedDate(selectedDate, true);
    }

    /**
     * Stores the date and refreshes the drop-down, whose collapsed titles show it; with fireEvent
     * true, every attached fragment implementing OnSelectedDateChangeListener is told the new
     * date.
     */
    public void setSelectedDate(Date selectedDate, boolean fireEvent) {
        this.selectedDate = selectedDate;
        navigationAdapter.notifyDataSetChanged();
        if(fireEvent) {
            // getFragments may return null or hold null slots, hence both checks.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments!=null) {
                for(Fragment frag: fragments) {
                    if(frag==null) continue;
                    if(frag instanceof OnSelectedDateChangeListener) {
                        ((OnSelectedDateChangeListener)frag).selectedDateChanged(selectedDate);
                    }
                }
            }
        }
    }

    @Override
    public long getTime() {
        return selectedDate.getTime();
    }

    @Override
    public void setTime(long time) {
        // Always notifies the listening fragments.
        setSelectedDate(new Date(time), true);
    }

    @Override
    public void viewEntry(String unid, String startTime) {
        showEntry(unid, startTime);
    }

    /**
     * Resets the tablet layout to list-only, then, only with a current view while resumed, clears
     * the back stack and replaces the fragment tagged "list" with one for calendarViewItem.
     */
    private void showFragment() {
        platesState = PLATE_STATE_VIEWS_LIST;
        showPlates();

        if(currentView!=null && !isPaused) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = null;

            // second argument is the number of days shown
            switch (calendarViewItem) {
                case CALENDAR_VIEW_LIST:
                    fragment = new CalendarListFragment();
                    break;
                case CALENDAR_VIEW_DAY:
                    fragment = new CalendarSwitcherDayFragment(selectedDate.getTime(),1);
                    break;
                case CALENDAR_VIEW_WEEK:
                    fragment = new CalendarSwitcherDayFragment(selectedDate.getTime(),7);
                    break;
                case CALENDAR_VIEW_MONTH:
                    fragment = new CalendarMonthPagerFragment();
                    break;
            }

            // Starts from a copy of the launching intent's extras and adds the current view's id.
            Bundle bundle = new Bundle(getIntent().getExtras());
            bundle.putLong(VIEW_ID, currentView.getId());
            fragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_list, fragment, "list");
            ft.commit();

            // On tablets the details pane is emptied, since its entry belonged to the old
            // fragment.
            if(isTablet) showEntry(null, null);
        }
    }

    /**
     * A null unid removes the details fragment and clears the list selection. On phones a non-null
     * unid opens the entry screen for the current view; on tablets a non-null unid does nothing
     * here.
     */
    public void showEntry(String unid, String startDate) {
        if(unid==null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("details");
            if(fragment!=null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
            selectEntry(null);
        } else if(!isTablet) {
            Intent intent = new Intent(this, CalendarEntryViewActivity.class);
            intent.putExtra(VIEW_ID, currentView.getId());
            intent.putExtra("entryUnid", unid);
            intent.putExtra("startTime", startDate);
            startActivity(intent);
        }
    }

    public void showSearch() {
        if(isTablet) {

        } else {

        }
    }

    /**
     * Passes the selected entry to the fragment tagged "list"; the cast expects every such
     * fragment to extend CalendarListBaseFragment.
     */
    private void selectEntry(String unid) {
        if(getSupportFragmentManager().getFragments()!=null) {
            List<Fragment> frags = getSupportFragmentManager().getFragments();
            for(Fragment fragment: frags) {
                if(fragment==null) continue;
                if("list".equals(fragment.getTag())) {
                    CalendarListBaseFragment listFragment = (CalendarListBaseFragment) fragment;
                    listFragment.setSelectedEntry(unid);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In list-plus-details, back collapses to list-only and empties the details pane instead
        // of leaving the activity.
        if(platesState == PLATE_STATE_LIST_DETAILS) {
            platesState = PLATE_STATE_VIEWS_LIST;
            showEntry(null, null);
            showPlates();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tablets only: sets pane visibility, width and which fragments add menu items, following
     * platesState.
     */
    private void showPlates() {
        if(!isTablet) return;

        Fragment viewsFragment = getSupportFragmentManager().findFragmentByTag("views");
        if(viewsFragment!=null) {
            // The fragment tagged "views" never contributes menu items here.
            viewsFragment.setMenuVisibility(false);
        }

        switch(platesState) {
            case PLATE_STATE_VIEWS_LIST: {
                if(list.getVisibility()!=View.VISIBLE) {
                    list.setVisibility(View.VISIBLE);
                }
                if(getSupportFragmentManager().getFragments()!=null) {
                    List<Fragment> frags = getSupportFragmentManager().getFragments();
                    for(Fragment fragment: frags) {
                        if(fragment==null) continue;
                        if("list".equals(fragment.getTag())) {
                            fragment.setMenuVisibility(true);
                        }
                    }
                }
                // Width 0 with weight 1 lets the list fill the row while details is gone.
                list.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                if(details.getVisibility()!=View.GONE) {
                    details.setVisibility(View.GONE);
                }
                Fragment readFragment = getSupportFragmentManager().findFragmentByTag("details");
                if(readFragment!=null) {
                    readFragment.setMenuVisibility(false);
                }
                break;
            }

            case PLATE_STATE_LIST_DETAILS: {
                // In portrait only the details pane shows; in landscape both panes show, and the
                // list's menu follows its visibility.
                int visible = (!isPortrait) ? View.VISIBLE : View.GONE;
                if(list.getVisibility()!=visible) {
                    list.setVisibility(visible);
                }
                if(getSupportFragmentManager().getFragments()!=null) {
                    List<Fragment> frags = getSupportFragmentManager().getFragments();
                    for(Fragment fragment: frags) {
                        if(fragment==null) continue;
                        if("list".equals(fragment.getTag())) {
                            fragment.setMenuVisibility(visible==View.VISIBLE);
                        }
                    }
                }
                // The list gets a fixed width from resources and details takes the rest.
                list.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.tablet_list_width), ViewGroup.LayoutParams.MATCH_PARENT));

                if(details.getVisibility()!=View.VISIBLE) {
                    details.setVisibility(View.VISIBLE);
                }
                Fragment readFragment = getSupportFragmentManager().findFragmentByTag("details");
                if(readFragment!=null) {
                    readFragment.setMenuVisibility(true);
                }
                break;
            }
        }
        // The menu is rebuilt because item visibility depends on platesState.
        supportInvalidateOptionsMenu();
    }

    private void loadViews() {
        if(!viewsLoading && !viewsLoaded) {
            // Shows the spinner before starting, and marks the load as running.
            setLoading(true);
            LoadViewsTask loadViewsTask = new LoadViewsTask();
            loadViewsTask.execute();
        }
    }

    /**
     * Called after a successful load; rebuilding the menu re-evaluates whether refresh is shown.
     */
    private void updateViews() {
        setLoading(false);
        viewsLoaded = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.calendar_list, menu);

        // Held so setLoading can swap its action view later.
        refreshView = menu.findItem(R.id.refresh_view);

        // Restores the spinner if a load began before the menu existed.
        setLoading(viewsLoading);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Refresh is offered only on phones, and only while the database has no views.
        menu.findItem(R.id.refresh_view).setVisible(!isTablet && (lotusDb.getViews()==null || lotusDb.getViews().size()==0));
        // New-entry and today actions are hidden while the details pane is open.
        menu.findItem(R.id.create_new).setVisible(platesState!=PLATE_STATE_LIST_DETAILS);
        menu.findItem(R.id.today).setVisible(platesState!=PLATE_STATE_LIST_DETAILS);

        return true;
    }

    /**
     * Records the loading flag even before the menu exists; the spinner is applied once
     * refreshView is set.
     */
    private void setLoading(boolean loading) {
        this.viewsLoading = loading;
        if(refreshView!=null) {
            if (loading) {
                MenuItemCompat.setActionView(refreshView, R.layout.progress_icon);
            } else {
                MenuItemCompat.setActionView(refreshView, null);
            }
        }
    }

    @Override
    protected boolean showError(Exception e) {
        // Stops the spinner before the base class reports the error.
        setLoading(false);
        return super.showError(e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            case R.id.create_new: {
                // Without a current view nothing is created; otherwise the new entry starts at the
                // selected date.
                if (currentView == null) return true;
                Intent intent = new Intent(this, CalendarEntryComposeActivity.class);
                intent.putExtra("startDate", selectedDate.getTime());
                startActivity(intent);
                return true;
            }

            case R.id.today: {
                // Jumping to today notifies the listening fragments.
                setSelectedDate(Calendar.getInstance().getTime());
                return true;
            }

            case R.id.refresh_view: {
                loadViews();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public interface OnSelectedDateChangeListener {
        public void selectedDateChanged(Date date);
    }

    /**
     * Reloads the database configuration off the main thread; queueId ties the task to this
     * replica, and isNetwork marks it as needing the network.
     */
    private class LoadViewsTask extends BackgroundTask<Void, Pair<Exception, LotusDB>> {

        @Override
        protected String queueId() {
            return "calendar:"+lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, LotusDB> doInBackground(Void... params) {
            try {
                // Only the second element of the returned pair, the database, is kept.
                LotusDB lotusDB = service.loadDBConfig(lotusDb, false, 0).second;
                return new Pair<Exception, LotusDB>(null, lotusDB);
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                // The exception travels back in the pair so onPostExecute can report it on the
                // main thread.
                return new Pair<Exception, LotusDB>(e, null);
            }
        }

        @Override
        protected void onPostExecute(Pair<Exception, LotusDB> result) {
            super.onPostExecute(result);

            // A null exception means success; the loaded database itself is not used here.
            if(result.first==null) {
                updateViews();
            } else {
                showError(result.first);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }

    /**
     * Drop-down adapter over R.array.calendar_navigation. The collapsed bar shows a date-based
     * title with the mode name below; the open list shows mode names only.
     */
    private static class NavigationAdapter extends BaseAdapter {
        private CalendarListActivity context;
        private String[] items;

        private NavigationAdapter(CalendarListActivity context) {
            this.context = context;
            items = context.getResources().getStringArray(R.array.calendar_navigation);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public String getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
                convertView = View.inflate(context, R.layout.ab_navigation_item, null);
            }

            String title;
            // The first position, the list mode, shows an all-entries title instead of a date.
            if(position == 0) {
                title = context.getString(R.string.calendar_all_entries);

            } else {
                long dateMillis = context.getSelectedDate().getTime();
                int style = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
                // The day mode shows a full date; week and month omit the day of month and show
                // only month and year.
                if(position != 1) {
                    style |= DateUtils.FORMAT_NO_MONTH_DAY;
                }
                // Start and end are the same instant, so a single date is formatted.
                title = Utils.formatDateRange(context, dateMillis, dateMillis, style);
            }
            ((TextView)convertView.findViewById(R.id.title)).setText(title);
            ((TextView)convertView.findViewById(R.id.subtitle)).setText(getItem(position));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
                // Inflated with the parent but not attached, so its layout params apply.
                convertView = context.getLayoutInflater().inflate(R.layout.ab_navigation_dropdown_item, parent, false);
            }

            ((TextView)convertView.findViewById(R.id.title)).setText(getItem(position));
            ((TextView)convertView.findViewById(R.id.count)).setVisibility(View.GONE);
            return convertView;
        }
    }
}
