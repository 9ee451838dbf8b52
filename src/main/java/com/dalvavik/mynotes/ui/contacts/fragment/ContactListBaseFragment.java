/*
 * Adds paged loading to the categorised list. Scrolling near the end, pull-to-refresh, the refresh
 * menu item and the retry button all lead to loadNextPage, which hands an offset to the subclass's
 * startLoading. The subclass answers with updateData or setError. The flags first, loading and
 * finished, shared by these paths, decide the offset, whether a result replaces or extends the
 * list, and when paging stops. On tablets the list also keeps the selected contact checked.
 */
package com.dalvavik.mynotes.ui.contacts.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.CategoryItem;
import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.ui.contacts.ContactsActivity;

import java.util.ArrayList;
import java.util.List;

abstract public class ContactListBaseFragment extends CategorisedContactListBaseFragment {

    /**
     * Private list kept here and handed to showData, so the adapter sees the same object that
     * updateData grows.
     */
    private List<CategoryItem> items;
    /**
     * True until the next result arrives after a start or refresh; such a result replaces the list
     * and the request offset is 0.
     */
    private boolean first = true;
    private boolean loading = false;
    /**
     * Set when a page comes back empty, which stops further paging until refresh or clearData.
     */
    private boolean finished = false;
    private RawContact selectedContact;

    public ContactListBaseFragment() {
        // Retained so the loaded items and flags survive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<CategoryItem>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires within three rows of the end. For example, first 10 + visible 8 = 18 and
                // total 21 - 3 = 18, so the next page loads. The total includes the status row.
                if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 3)) {
                    // No automatic paging while an error is shown, so failures are retried only by
                    // the user.
                    if (getErrorMessage() == null && !loading) {
                        loadNextPage();
                    }
                }
            }
        });

        if (isTablet) {
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            checkSelected();
        }

        SwipeRefreshLayout layout = getListSwipeRefreshView();
        layout.setColorSchemeResources(R.color.progress0, R.color.progress1, R.color.progress2, R.color.progress3);
        // Loads the first page only when nothing is held yet, so a retained instance does not
        // reload.
        layout.setProgressBackgroundColor(R.color.blue);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running load just dismisses the spinner instead of starting
                // another load.
                if (loading) {
                    getListSwipeRefreshView().setRefreshing(false);
                } else {
                    refresh();
                }
            }
        });
        layout.setEnabled(true);

        if (items.size() == 0 && canLoad()) {
            loadNextPage();
        }
    }

    public void setSelectedContact(RawContact contact) {
        selectedContact = contact;
        if (items != null) {
            int index = -1;
            // Matches by equals. Indexes in items equal list positions because the status row
            // always comes last.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(contact)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                getListView().setItemChecked(index, true);
            } else {
                getListView().clearChoices();
            }
        }
    }

    @Override
    public void checkSelected() {
        setSelectedContact(selectedContact);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_list_base, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh consumes the menu event; other items go to the base fragment.
        return item.getItemId() == R.id.refresh ? refresh() : super.onOptionsItemSelected(item);
    }

    /**
     * Resets the flags so that loading restarts at offset 0 and the next result replaces the list.
     * The old rows stay visible until then.
     */
    private boolean refresh() {
        Preferences.setShowError(getActivity(), true);
        cancelLoading();
        loading = false;
        first = true;
        finished = false;
        loadNextPage();
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Synchronised with updateData and clearData over the shared flags. The offset is the current
     * item count, so after 40 items the call is startLoading(40).
     */
    protected synchronized void loadNextPage() {
        if (!loading && !finished && canLoad()) {
            showError(null);
            cancelLoading();
            setLoading(true);
            startLoading(first ? 0 : items.size());
        }
    }

    @Override
    protected void itemClicked(CategoryItem item) {
        ContactsActivity a = (ContactsActivity) getActivity();
        if (a != null) {
            a.showContact((RawContact) item);
        }
    }

    @Override
    protected View getItemView(CategoryItem item, View convertView) {
        // Matches getItemType and the tag check below, so contact rows recycle only among
        // themselves.
        final int ITEM_TYPE = 0;

        if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals(ITEM_TYPE)) {
            convertView = View.inflate(getActivity(), R.layout.contact_list_item, null);
            convertView.setTag(ITEM_TYPE);
        }

        RawContact c = (RawContact) item;
        ((TextView) convertView.findViewById(R.id.name)).setText(c.getName().getFullName());
        ((TextView) convertView.findViewById(R.id.company)).setText(c.getCompany());
        return convertView;
    }

    protected synchronized void updateData(List<? extends CategoryItem> items) {
        // An empty page marks the end of the data.
        finished = items.size() == 0;
        setLoading(false);
        if (!first) {
            // Skips the leading items already held, to allow for pages that overlap. Holding
            // [a,b,c] and receiving [c,d,e] stops at i = 1 and appends d and e.
            int i;
            for (i = 0; i < items.size(); i++) {
                if (this.items.indexOf(items.get(i)) == -1) {
                    break;
                }
            }
            List<? extends CategoryItem> newItems = items.subList(i, items.size());
            this.items.addAll(newItems);
            showData(this.items, false);
        } else {
            // The first result after a start or refresh replaces the whole list.
            first = false;
            this.items.clear();
            this.items.addAll(items);
            showData(this.items, true);
        }
    }

    protected synchronized void clearData() {
        cancelLoading();
        items.clear();
        // Passes the emptied list itself, which sets finished; the flags are then reset so the
        // next load starts afresh.
        updateData(items);
        loading = false;
        first = true;
        finished = false;
    }

    private void setLoading(boolean isLoading) {
        // Any running load is cancelled each time the state changes, including when a result has
        // just arrived.
        cancelLoading();
        loading = isLoading;
        adapter.notifyDataSetChanged();
        SwipeRefreshLayout layout = getListSwipeRefreshView();
        if (layout != null) {
            if (loading) {
                // The spinner is shown only for the first page, and is posted to the layout's
                // queue instead of being set directly.
                if (first && !layout.isRefreshing()) {
                    layout.post(new Runnable() {
                        @Override
                        public void run() {
                            getListSwipeRefreshView().setRefreshing(true);
                        }
                    });
                }
            } else {
                layout.setRefreshing(false);
            }
        }
    }

    /**
     * Stops the loading state before showing the error row.
     */
    protected void setError(Exception error) {
        setLoading(false);
        showError(error);
    }

    /**
     * Must later call updateData or setError. Position is the offset of the first item to fetch.
     */
    protected abstract void startLoading(int position);

    /**
     * Called often, also when nothing is running, so it must tolerate having no load in progress.
     */
    protected abstract void cancelLoading();

    @Override
    protected boolean isLoading() {
        return loading;
    }

    @Override
    protected void retryLoad() {
        loadNextPage();
    }

    protected boolean canLoad() {
        return true;
    }

    @Override
    protected int getItemType(CategoryItem item) {
        return 0;
    }

    @Override
    protected int getItemTypeCount() {
        return 1;
    }

    @Override
    protected void itemLongClicked(CategoryItem item) {
    }
}
