/*
 * Base for list screens that browse a category tree: one ListView is backed by a composite adapter
 * with four partitions, holding data rows, category rows, an error row and a progress row in the
 * order of the ITEM_TYPE constants. Subclasses fill the data and category partitions through the
 * shared adapter, supply the data row views and report page loading. showError and setLoading swap
 * one-row placeholder cursors into the error and progress partitions. Picking a deeper category
 * replaces this fragment with a fresh instance of the same subclass on the back stack; picking the
 * current category's parent pops the stack instead.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.view.recepient.CompositeCursorAdapter;
import com.dalvavik.mynotes.util.LotusUtils;

public abstract class CategorisedListBaseFragment extends BaseFragment {
    /**
     * One key serves both the arguments bundle and the saved state, so a restored instance and a
     * freshly pushed one read the category the same way.
     */
    private static final String CURRENT_CATEGORY = "currentCategory";

    /**
     * These values are partition indexes and view types at once; they must match the order of the
     * addPartition calls in onViewCreated.
     */
    protected static final int ITEM_TYPE_DATA = 0;
    protected static final int ITEM_TYPE_CATEGORY = 1;
    protected static final int ITEM_TYPE_ERROR = 2;
    protected static final int ITEM_TYPE_PROGRESS = 3;

    private ListView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView category;
    protected CategorisedListAdapter adapter;

    /**
     * Null stands for the top level, where the category header is hidden.
     */
    protected Category currentCategory;
    /**
     * Captured in onCreateView so categorySelected can replace this fragment in the same
     * container.
     */
    private int containerId;

    /**
     * Kept outside the adapter so the error row can be rebuilt when the view is recreated.
     */
    private String errorMessage = null;

    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle; any saved state read next takes priority over it.
        currentCategory = (Category)getArguments().getSerializable(CURRENT_CATEGORY);
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_CATEGORY)) {
            currentCategory = (Category) savedInstanceState.getSerializable(CURRENT_CATEGORY);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes a non-null container, since its id is needed for later fragment replacement.
        containerId = container.getId();

        return inflater.inflate(R.layout.categorized_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = (ListView)view.findViewById(R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);

        // A new adapter is made every time the view is created, so the placeholder rows are
        // rebuilt from the fields below.
        adapter = new CategorisedListAdapter(getActivity());
        // Partitions are added in ITEM_TYPE order (data, category, error, progress); only the data
        // partition gets true as its first flag.
        adapter.addPartition(true, false);
        adapter.addPartition(false, false);
        adapter.addPartition(false, false);
        adapter.addPartition(false, false);
        // The error row exists only while an error message is held, so a view rebuilt after an
        // error still shows it.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        if (errorMessage != null)
            cursor.addRow(new Object[] {0});
        adapter.changeCursor(ITEM_TYPE_ERROR, cursor);
        cursor = new MatrixCursor(new String[] {"_id"});
        if (loading)
            cursor.addRow(new Object[] {0});
        adapter.changeCursor(ITEM_TYPE_PROGRESS, cursor);
        
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null cursor means no row backs this position, so the click is ignored.
				Cursor lc = (Cursor)adapter.getItem(position);
				if (lc == null)
					return;
				int type = adapter.getItemViewType(position);
				// Error and progress placeholders are not selectable.
				if (type == ITEM_TYPE_ERROR || type == ITEM_TYPE_PROGRESS)
					return;

				// rows without a "unid" column are categories
				int index = lc.getColumnIndex("unid");
				if (index == -1) {
					// After moving to the tapped category, subclasses get the chance to refresh
					// their selection.
					categorySelected(Category.build(lc));
                    checkSelected();
                } else
                    itemClicked(lc.getString(index));
			}
        });
        list.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor lc = (Cursor)adapter.getItem(position);
				if (lc == null)
					return false;

				int index = lc.getColumnIndex("unid");
				// Only data rows carry a unid; returning false for other rows leaves the long
				// press unhandled.
				if (index == -1)
					return false;

				itemLongClicked(lc.getString(index));
                return true;
			}
        });

        category = (TextView)view.findViewById(R.id.category);
        category.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The header is shown only when a category is set, so currentCategory is non-null
                // here; a null parent means going back to the top level.
                categorySelected(currentCategory.getParent());
            }
        });
        showCategory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(CURRENT_CATEGORY, currentCategory);
    }

    /**
     * Shows the display form of the current category as a header, or hides the header at the top
     * level.
     */
    private void showCategory() {
        if (currentCategory != null) {
            category.setVisibility(TextView.VISIBLE);
            category.setText(LotusUtils.CategoryViewUtils.getDisplayCategory(getActivity(), currentCategory));
        } else
            category.setVisibility(TextView.GONE);
    }

    protected ListView getListView() {
        return list;
    }

    protected SwipeRefreshLayout getListSwipeRefreshView() {
        return swipeRefreshLayout;
    }

    /**
     * Hook with no default behaviour; subclasses may override it.
     */
    protected void showData(boolean data) {

    }

    protected boolean showError(Exception e) {
        // The list is refreshed before the error partition changes.
        adapter.notifyDataSetChanged();

        if (e != null) {
            // Storing the message lets bindView show it and lets onViewCreated restore the row
            // later.
            errorMessage = e.getLocalizedMessage();
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {0});
            adapter.changeCursor(ITEM_TYPE_ERROR, cursor);
            return super.showError(e);
        } else {
            errorMessage = null;
            // A null cursor empties the error partition, and false is returned because no error
            // was handled.
            adapter.changeCursor(ITEM_TYPE_ERROR, null);
            return false;
        }
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    protected boolean isLoading() {
        return loading;
    }

    /**
     * The stored flag and the shown row can differ: the progress row follows isPageLoading(), not
     * value, while onViewCreated uses the stored flag.
     */
    protected void setLoading(boolean value) {
        loading = value;

        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        if (isPageLoading())
            cursor.addRow(new Object[] {0});
        adapter.changeCursor(ITEM_TYPE_PROGRESS, cursor);
    }

    protected void categorySelected(Category category) {
        // Going up is undone instead of pushed: with current A/B (parent A), selecting A, or
        // selecting null when the parent is null, pops the back stack; selecting anything else,
        // such as A/B/C, pushes a new fragment.
        if (currentCategory != null && (category == null && currentCategory.getParent() == null || currentCategory.getParent() != null && currentCategory.getParent().equals(category))) {
            getSupportActivity().getSupportFragmentManager().popBackStack();
        } else {
            try {
                FragmentTransaction ft = getSupportActivity().getSupportFragmentManager().beginTransaction();

                // Needs a public no-argument constructor in the subclass; any failure here is
                // swallowed and no navigation happens.
                Fragment newFragment = getClass().newInstance();
                Bundle args = getArguments();
                // The new fragment gets this fragment's other arguments, with the category entry
                // set to the chosen category.
                args.putSerializable(CURRENT_CATEGORY, category);
                newFragment.setArguments(args);
                ft.replace(containerId, newFragment);
                // Adding to the back stack is what lets the pop branch above return to this level.
                ft.addToBackStack(null);
                ft.commit();
            } catch (Exception e) {
                // ignore
            }
        }
    }

	/**
	 * Decides whether setLoading shows the progress row.
	 */
	protected abstract boolean isPageLoading();

	/**
	 * Called from the error row's retry button after the show-error preference is set back to
	 * true.
	 */
	protected abstract void retryLoad();

	/**
	 * Creates the view for a row of the data partition.
	 */
	protected abstract View newItemView(Cursor cursor);

	protected abstract void bindItemView(Cursor cursor, View view);

	/**
	 * Called after a category row is tapped.
	 */
	protected abstract void checkSelected();

    protected abstract void itemClicked(String unid);

	protected abstract void itemLongClicked(String unid);

    /**
     * Non-static so rows can read errorMessage and call the fragment's abstract hooks.
     */
    public class CategorisedListAdapter extends CompositeCursorAdapter {
        private Context context;

        private CategorisedListAdapter(Context context) {
            super(context);

            this.context = context;
        }

        @Override
        protected View newView(Context context, int partition, Cursor c, int position, ViewGroup parent) {
            View v = null;
            switch(partition) {
                case ITEM_TYPE_DATA:
                    v = newItemView(c);
                    break;
                case ITEM_TYPE_CATEGORY:
                    v = View.inflate(context, R.layout.list_category, null);
                    break;
                case ITEM_TYPE_ERROR:
                    v = View.inflate(context, R.layout.list_error, null);
                    break;
                case ITEM_TYPE_PROGRESS:
                    v = View.inflate(context, R.layout.list_progress, null);
                    break;
            }

            return v;
        }

        @Override
        protected void bindView(View view, int partition, Cursor c, int position) {
            // The progress partition needs no binding, so it has no case.
            switch(partition) {
                case ITEM_TYPE_CATEGORY:
                    Category category = Category.build(c);
                    ((TextView)view.findViewById(R.id.text)).setText(LotusUtils.CategoryViewUtils.getDisplayName(context, category));
                    ((TextView)view.findViewById(R.id.count)).setText(null);
                    break;
                case ITEM_TYPE_DATA:
                    bindItemView(c, view);
                    break;
                case ITEM_TYPE_ERROR:
                    ((TextView)view.findViewById(R.id.text)).setText(errorMessage);
                    // The retry listener is set on every bind, so a recycled error row always
                    // calls back into this fragment.
                    view.findViewById(R.id.retry).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Preferences.setShowError(getActivity(), true);
                            retryLoad();
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeCount() {
          // One view type per partition, matching the four ITEM_TYPE constants.
          return 4;
        }

        @Override
        protected int getItemViewType(int partition, int position) {
            // Using the partition index as the view type keeps rows from different partitions from
            // being recycled into each other.
            return partition;
        }
    }

}
