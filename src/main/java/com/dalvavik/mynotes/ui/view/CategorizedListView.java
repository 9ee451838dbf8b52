/*
 * Shows a flat list that puts a header row before each run of rows sharing a category.
 * setCategorizedAdapter wraps the given adapter in a CategoryWrapper, which maps every list
 * position either to an inner position or to a category. The wrapper listens to the inner adapter
 * and rebuilds that map on each change before passing the change on to the list. Click and
 * long-click listeners are wrapped so that they receive inner positions, and taps on headers never
 * reach them. The wrapper is looked up at tap time, so listeners and the adapter can be set in
 * either order.
 */
package com.dalvavik.mynotes.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose rows are grouped under headers: a header row leads each run of rows of the same
 * category. Click listeners get the positions of the categorized adapter, headers left out.
 */
public class CategorizedListView extends ListView {

    /**
     * getCategory is read for every position in order. Consecutive positions with equal categories
     * share one header, and a null category gets no header.
     */
    public interface CategoryAdapter extends ListAdapter {
        Object getCategory(int position);

        View getCategoryView(Object category, View convertView, ViewGroup parent);
    }

    /**
     * Stays null until setCategorizedAdapter is called; until then the wrapped listeners pass
     * positions through unchanged.
     */
    private CategoryWrapper wrapper;

    public CategorizedListView(Context context) {
        super(context);
    }

    public CategorizedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategorizedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCategorizedAdapter(CategoryAdapter adapter) {
        // The constructor builds the row map at once, so the wrapper's counts are ready before the
        // list first asks for them.
        wrapper = new CategoryWrapper(adapter);
        setAdapter(wrapper);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // A null listener clears the listener. The id passed on is the wrapper's id, which for an
        // item row is the inner adapter's id.
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int inner = wrapper != null ? wrapper.innerPosition(position) : position;
                // A header row maps to -1 and is dropped, so the listener only ever sees positions
                // of real items.
                if (inner != -1) {
                    listener.onItemClick(parent, view, inner, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int inner = wrapper != null ? wrapper.innerPosition(position) : position;
                // A long press on a header returns false, so the list does not treat the event as
                // handled.
                return inner != -1 && listener.onItemLongClick(parent, view, inner, id);
            }
        });
    }

    private static class CategoryWrapper extends BaseAdapter {
        private final CategoryAdapter adapter;
        /** For each row: the inner position, or -1 - index of the category for a header. */
        private final List<Integer> rows = new ArrayList<Integer>();
        private final List<Object> categories = new ArrayList<Object>();

        CategoryWrapper(CategoryAdapter adapter) {
            this.adapter = adapter;
            // Rebuilding before notifying means the list reads the new row count when it reacts to
            // the change.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    rebuild();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    rebuild();
                    notifyDataSetInvalidated();
                }
            });
            rebuild();
        }

        /**
         * Example: categories A, A, B at positions 0 to 2 give rows [-1, 0, 1, -2, 2] and
         * categories [A, B]. A header for category index k is stored as -(k + 1), and -row - 1
         * turns it back into k.
         */
        private void rebuild() {
            rows.clear();
            categories.clear();
            Object previous = null;
            for (int i = 0; i < adapter.getCount(); i++) {
                Object category = adapter.getCategory(i);
                if (category != null && !category.equals(previous)) {
                    categories.add(category);
                    rows.add(-categories.size());
                }
                // previous also takes a null category. So for A, null, A the second A gets its own
                // header again: rows [-1, 0, 1, -2, 2] and categories [A, A].
                previous = category;
                rows.add(i);
            }
        }

        int innerPosition(int position) {
            int row = rows.get(position);
            return row >= 0 ? row : -1;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            int row = rows.get(position);
            return row >= 0 ? adapter.getItem(row) : categories.get(-row - 1);
        }

        @Override
        public long getItemId(int position) {
            int row = rows.get(position);
            // Headers have no inner id, so they report -1.
            return row >= 0 ? adapter.getItemId(row) : -1;
        }

        @Override
        public int getViewTypeCount() {
            // Headers get one extra view type, numbered adapter.getViewTypeCount(), one past the
            // inner adapter's last type. The list then never hands a header view to an item row as
            // convertView, nor the reverse.
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int row = rows.get(position);
            return row >= 0 ? adapter.getItemViewType(row) : adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers are disabled, so not every item is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int row = rows.get(position);
            // A header can never be selected or clicked. An item row keeps the inner adapter's own
            // answer.
            return row >= 0 && adapter.isEnabled(row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int row = rows.get(position);
            // convertView is passed on as it is; the separate view types make sure it is of the
            // matching kind.
            return row >= 0 ? adapter.getView(row, convertView, parent)
                    : adapter.getCategoryView(categories.get(-row - 1), convertView, parent);
        }
    }
}
