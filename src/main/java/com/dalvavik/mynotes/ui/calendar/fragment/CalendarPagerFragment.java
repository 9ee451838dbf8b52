/*
 * A swipeable calendar base that keeps three pages, for the previous, current and next period,
 * with the current one always at index 1. When a swipe settles on a side page, the selected date
 * moves by one period through the subclass's getFragmentDate and is sent to CalendarListActivity,
 * and the pager snaps back to the middle without animation. The same three fragments stay in
 * place, so each live page is then told its new date at offset index minus one, the same mapping
 * selectedDateChanged and getItem use. Live pages are tracked in a SparseArray that
 * instantiateItem and destroyItem keep up to date.
 */
package com.dalvavik.mynotes.ui.calendar.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.calendar.CalendarListActivity;

import java.util.Date;

public abstract class CalendarPagerFragment extends BaseFragment implements CalendarListActivity.OnSelectedDateChangeListener {

    private ViewPager pager;

    private CalendarViewPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_pager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager makes this fragment the owner of the page fragments.
        adapter = new CalendarViewPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Starting in the middle leaves a page to swipe to on each side.
        pager.setCurrentItem(1, false);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Acting only when scrolling is idle changes the date once per finished swipe, not
                // during the drag.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    CalendarListActivity activity = (CalendarListActivity) getActivity();
                    long selectedDate = activity.getSelectedDate().getTime();
                    // pos is -1 after a swipe to the previous page, +1 for the next, and 0 when
                    // the swipe came back to the middle.
                    int pos = pager.getCurrentItem() - 1;
                    if (pos == 0) {
                        return;
                    }

                    // Shift the selected date by the swiped offset, then recenter the pager
                    selectedDate = getFragmentDate(selectedDate, pos);
                    Date newDate = new Date(selectedDate);
                    ((CalendarListActivity) getActivity()).setSelectedDate(newDate);

                    // Jumping back to index 1 keeps the same fragments, so the loop below gives
                    // indexes 0, 1 and 2 the periods one before newDate, newDate itself and one
                    // after.
                    pager.setCurrentItem(1, false);
                    for (int i = 0; i < adapter.getCount(); i++) {
                        CalendarListBaseFragment fragment = (CalendarListBaseFragment) adapter.getRegisteredFragment(i);
                        if (fragment != null) {
                            fragment.selectedDateChanged(new Date(getFragmentDate(newDate.getTime(), i - 1)));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void selectedDateChanged(Date date) {
        // This reads adapter, so it expects onViewCreated to have run; pages not currently
        // attached are skipped.
        long selectedDate = date.getTime();

        for (int i = 0; i < adapter.getCount(); i++) {
            CalendarListBaseFragment fragment = (CalendarListBaseFragment) adapter.getRegisteredFragment(i);
            if (fragment != null) {
                fragment.selectedDateChanged(new Date(getFragmentDate(selectedDate, i - 1)));
            }
        }
    }

    /**
     * Returns a new page fragment; the adapter calls it once for each page it creates.
     */
    protected abstract CalendarListBaseFragment getFragment();

    /**
     * Returns startDate moved by position periods; negative positions move backwards.
     */
    protected abstract long getFragmentDate(long startDate, int position);

    private class CalendarViewPagerAdapter extends FragmentStatePagerAdapter {

        private SparseArray<Fragment> registeredFragments = new SparseArray<>();
        /**
         * Captured once when the adapter is built; getItem derives each new page's date from it.
         */
        long selectedDate;

        public CalendarViewPagerAdapter(FragmentManager fm) {
            super(fm);
            // The fragment must be attached to a CalendarListActivity when the adapter is
            // constructed.
            CalendarListActivity activity = (CalendarListActivity) getActivity();
            selectedDate = activity.getSelectedDate().getTime();
        }

        @Override
        public Fragment getItem(int position) {
            CalendarListBaseFragment fragment = getFragment();
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            // Page 0 gets one period before selectedDate, page 1 the date itself and page 2 one
            // period after.
            args.putLong("selectedDate", getFragmentDate(selectedDate, position - 1));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment restored from saved state instead of calling
            // getItem, so registering here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry makes getRegisteredFragment return null for pages that are gone,
            // and callers skip those.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }


        // Previous, current and next period
        @Override
        public int getCount() {
            return 3;
        }
    }
}
