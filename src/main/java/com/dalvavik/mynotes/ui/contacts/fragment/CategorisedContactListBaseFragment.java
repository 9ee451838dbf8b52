/*
 * Shows a list of category items in which category rows open a deeper level and all other rows are
 * drawn and handled by subclasses. The inner adapter reads the fragment's items, errorMessage and
 * isLoading() directly, and adds one trailing progress or error row after the items. Selecting a
 * category either pops the back stack (going up to the parent) or replaces the fragment's
 * container with a new instance of the same class that has the chosen category in its arguments.
 * Subclasses feed rows through showData and report failures through showError.
 */
package com.dalvavik.mynotes.ui.contacts.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.CategoryItem;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.util.LotusUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CategorisedContactListBaseFragment extends BaseFragment {

    /**
     * Key used both in the fragment arguments and in the saved instance state.
     */
    private final static String CURRENT_CATEGORY = "currentCategory";

    /**
     * These are negative so they stay apart from the types that subclasses return from
     * getItemType; ContactListBaseFragment uses 0.
     */
    protected final static int ITEM_TYPE_ERROR = -1;
    protected final static int ITEM_TYPE_PROGRESS = -2;
    protected final static int ITEM_TYPE_CATEGORY = -3;

    private ListView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    protected CategorisedListAdapter adapter;
    private List<? extends CategoryItem> items;
    protected Category currentCategory;
    private TextView category;
    /**
     * Set in onCreateView and used by categorySelected as the target of the fragment replace.
     */
    private int containerId;
    /**
     * Null means no error. A non-null value turns the trailing status row into an error row with a
     * retry button.
     */
    private String errorMessage = null;

    protected class CategorisedListAdapter extends BaseAdapter {

        private Context context;

        private CategorisedListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Returns the item count plus one status row while loading or in error. For example,
            // 20 items while loading gives 21, and position 20 then has a null item. When items is
            // null the count is 0 even while loading.
            int count = 0;
            if (items != null) {
                count = items.size();
                if (isLoading() || errorMessage != null) {
                    count += 1;
                }
            }
            return count;
        }

        @Override
        public int getViewTypeCount() {
            // The three fixed row kinds plus the subclass's own kinds, for example 3 + 1 = 4 in
            // ContactListBaseFragment.
            return 3 + getItemTypeCount();
        }

        @Override
        public CategoryItem getItem(int position) {
            CategoryItem item = null;
            // A position past the list yields null, and callers treat null as the trailing status
            // row.
            if (items != null && position < items.size()) {
                item = items.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View v = null;

            if (type == ITEM_TYPE_ERROR || type == ITEM_TYPE_PROGRESS || type == ITEM_TYPE_CATEGORY) {
                // The tag holds the boxed row type, so a recycled view is reused only when it was
                // inflated for the same fixed kind. Otherwise a fresh layout is inflated.
                if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals(type)) {
                    if (type == ITEM_TYPE_CATEGORY) {
                        v = View.inflate(context, R.layout.list_category, null);
                        v.setTag(type);
                    } else if (type == ITEM_TYPE_PROGRESS) {
                        v = View.inflate(context, R.layout.list_progress, null);
                        v.setTag(type);
                    } else if (type == ITEM_TYPE_ERROR) {
                        v = View.inflate(context, R.layout.list_error, null);
                        v.setTag(type);
                    }
                } else {
                    v = convertView;
                }

                if (type == ITEM_TYPE_CATEGORY) {
                    // The cast holds because ITEM_TYPE_CATEGORY is returned only when isCategory()
                    // is true.
                    Category c = (Category) getItem(position);
                    ((TextView) v.findViewById(R.id.text)).setText(LotusUtils.CategoryViewUtils.getDisplayName(context, c));
                    // Categories show no count
                    ((TextView) v.findViewById(R.id.count)).setText(null);
                } else if (type == ITEM_TYPE_PROGRESS) {
                    // Nothing to bind for progress items
                } else if (type == ITEM_TYPE_ERROR) {
                    ((TextView) v.findViewById(R.id.text)).setText(errorMessage);
                    // A new listener is attached on every bind. Retry turns the show-error
                    // preference back on before asking the subclass to reload.
                    v.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Preferences.setShowError(getActivity(), true);
                            retryLoad();
                        }
                    });
                }

            } else {
                // Regular rows are built entirely by the subclass, which receives the recycled
                // view as is.
                v = getItemView(getItem(position), convertView);
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            CategoryItem item = getItem(position);
            if (item == null) {
                // If the fragment is both loading and in error, the error row wins.
                return errorMessage != null ? ITEM_TYPE_ERROR : ITEM_TYPE_PROGRESS;
            }
            if (item.isCategory()) {
                return ITEM_TYPE_CATEGORY;
            }
            return CategorisedContactListBaseFragment.this.getItemType(item);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty list so the adapter has data before the first showData.
        items = new ArrayList<CategoryItem>();
        // Needs arguments to be set. A missing key leaves currentCategory null, which hides the
        // category header.
        currentCategory = (Category) getArguments().getSerializable(CURRENT_CATEGORY);
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_CATEGORY)) {
            // State saved on rotation takes precedence over the category in the arguments.
            currentCategory = (Category)savedInstanceState.getSerializable(CURRENT_CATEGORY);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CURRENT_CATEGORY, currentCategory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be non-null here, since its id is kept for later replacement.
        containerId = container.getId();
        return inflater.inflate(R.layout.categorized_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view.findViewById(R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        adapter = new CategorisedListAdapter(getActivity());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // After a category is chosen, checkSelected lets a subclass re-apply its checked row.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If this item is in loading or error state the position will be higher than
                // the size of the item list - ignore clicks here
                CategoryItem item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (item.isCategory()) {
                    categorySelected((Category)item);
                    checkSelected();
                } else {
                    itemClicked(item);
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns true only for regular items, so long presses on categories or the status
                // row are not consumed.
                boolean clickedItem = true;
                CategoryItem item = adapter.getItem(position);
                if (item == null) {
                    clickedItem = false;
                } else if (item.isCategory()) {
                    clickedItem = false;
                } else {
                    itemLongClicked(item);
                }
                return clickedItem;
            }
        });

        category = (TextView)view.findViewById(R.id.category);
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header is visible only when currentCategory is non-null, so getParent is
                // safe here. A top-level category passes null, which goes back up to the
                // uncategorised list.
                categorySelected(currentCategory.getParent());
            }
        });
        showCategory();
    }

    private void showCategory() {
        if (currentCategory != null) {
            category.setVisibility(View.VISIBLE);
            category.setText(LotusUtils.CategoryViewUtils.getDisplayCategory(getActivity(), currentCategory));
        } else {
            category.setVisibility(View.GONE);
        }
    }

    protected void categorySelected(Category newCategory) {
        // Detects going up one level. If the current category is A/B with parent A and A is
        // selected, or the parent and the new category are both null, the previous fragment is
        // popped instead of pushing a new one.
        if (currentCategory != null && ((newCategory == null && currentCategory.getParent() == null) || (currentCategory.getParent() != null && currentCategory.getParent().equals(newCategory)))) {
            getSupportActivity().getSupportFragmentManager().popBackStack();
        } else {
            try {
                FragmentTransaction transaction = getSupportActivity().getSupportFragmentManager().beginTransaction();
                // Needs a public no-argument constructor on the concrete class. Any failure here
                // is swallowed and no navigation happens.
                Fragment f = (Fragment)this.getClass().newInstance();
                Bundle b = getArguments();
                // Reuses this fragment's arguments, so other entries (such as the view in
                // ContactListFragment) carry over with only the category replaced.
                b.putSerializable(CURRENT_CATEGORY, newCategory);
                f.setArguments(b);
                transaction.replace(containerId, f);
                // Added to the back stack so the up-navigation branch above can pop back to this
                // level.
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (Exception e) {
                // Fragment could not be created; ignore
            }
        }
    }

    protected ListView getListView() {
        return list;
    }

    protected SwipeRefreshLayout getListSwipeRefreshView() {
        return swipeRefreshLayout;
    }

    protected void showData(List<? extends CategoryItem> items, boolean newDataSet) {
        // The adapter reads this reference directly. The adapter is null before onViewCreated,
        // hence the check.
        this.items = items;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean showError(Exception e) {
        // A non-null error stores its message and lets the base class report it, returning that
        // result. Null clears the message and refreshes the list so the error row disappears; that
        // path needs the adapter to exist.
        boolean ok = false;
        if (e != null) {
            errorMessage = e.getLocalizedMessage();
            ok = super.showError(e);
        } else {
            errorMessage = null;
            adapter.notifyDataSetChanged();
        }
        return ok;
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Controls whether the trailing progress row is counted.
     */
    protected abstract boolean isLoading();

    /**
     * Must return a view whose tag differs from the three negative types, so recycling in getView
     * does not mix them.
     */
    protected abstract View getItemView(CategoryItem item, View convertView);

    protected abstract void itemClicked(CategoryItem item);

    protected abstract void itemLongClicked(CategoryItem item);

    /**
     * Called from the error row's retry button.
     */
    protected abstract void retryLoad();

    /**
     * Row type for a non-category item, which must not clash with the negative fixed types.
     */
    protected abstract int getItemType(CategoryItem item);

    /**
     * Number of extra row types the subclass adds to the three fixed ones.
     */
    protected abstract int getItemTypeCount();

    /**
     * Hook run after a category is selected; it does nothing here.
     */
    protected void checkSelected() {
    }
}
