/*
 * Wraps either a week pager or a day pager as a child fragment, chosen by daysShown, and passes
 * selected-date changes from the calendar activity down to it. daysShown survives recreation
 * through the saved state, since the system recreates a fragment through its empty constructor.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.calendar.CalendarListActivity;

import java.util.Date;

/**
 * The day and the week modes: pages of one day or of a week, swiped through, following the
 * calendar's selected date.
 */
public class CalendarSwitcherDayFragment extends BaseFragment implements CalendarListActivity.OnSelectedDateChangeListener {

    /**
     * Any value other than 7 shows the day pager.
     */
    private int daysShown = 1;

    public CalendarSwitcherDayFragment() {
    }

    /**
     * The pages start at the activity's selected date; daysShown is 1 or 7.
     */
    public CalendarSwitcherDayFragment(long timeMillis, int daysShown) {
        this.daysShown = daysShown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the current value when the key is missing.
            daysShown = savedInstanceState.getInt("daysShown", daysShown);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("daysShown", daysShown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        // The child pager is placed by this id, so the frame must carry R.id.container.
        view.setId(R.id.container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same restore check as HostActivity: a restored child pager is kept, not replaced.
        if (getChildFragmentManager().findFragmentByTag("pager") == null) {
            Fragment pager = daysShown == 7 ? new CalendarWeekPagerFragment() : new CalendarDayPagerFragment();
            // The pager gets a copy of this fragment's arguments, so changes it makes to them do
            // not reach this fragment's bundle.
            pager.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction().replace(R.id.container, pager, "pager").commit();
        }
    }

    @Override
    public void selectedDateChanged(Date date) {
        Fragment pager = getChildFragmentManager().findFragmentByTag("pager");
        // A pager that does not implement the listener misses the change. Before the child is
        // added, findFragmentByTag returns null and nothing happens.
        if (pager instanceof CalendarListActivity.OnSelectedDateChangeListener) {
            ((CalendarListActivity.OnSelectedDateChangeListener) pager).selectedDateChanged(date);
        }
    }
}
