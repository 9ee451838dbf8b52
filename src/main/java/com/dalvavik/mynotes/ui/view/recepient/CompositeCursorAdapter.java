/*
 * Flattens several cursors, each held by a Partition, into one adapter position space, laid out
 * partition after partition. Each partition contributes its rows and, optionally, one leading
 * header row. getPartitionForPosition and rowInPartition walk the partitions, subtracting their
 * sizes, to map a flat position to a partition and a cursor row. getView, getItem, getItemId and
 * getItemViewType all build on that mapping. Subclasses supply row views through newView and
 * bindView and may override the header hooks. A partition must be added before changeCursor can
 * address it by index, and changeCursor closes the cursors it replaces.
 */
package com.dalvavik.mynotes.ui.view.recepient;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over several cursors, its partitions, shown one after the other in the order they
 * were added; each partition may lead with a header row.
 */
public abstract class CompositeCursorAdapter extends BaseAdapter {

    /**
     * One partition's display settings and its current cursor. A null cursor counts as zero rows.
     */
    private static class Partition {
        final boolean showIfEmpty;
        final boolean hasHeader;
        Cursor cursor;

        Partition(boolean showIfEmpty, boolean hasHeader) {
            this.showIfEmpty = showIfEmpty;
            this.hasHeader = hasHeader;
        }

        int rowCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        /** Rows shown, its header included. */
        int size() {
            int rows = rowCount();
            // The header counts only when the partition has one and either has rows or is shown
            // when empty. Example: with a header, showIfEmpty false and 0 rows, the size is 0 and
            // the partition vanishes; with 3 rows the size is 4.
            return rows + (hasHeader && (rows != 0 || showIfEmpty) ? 1 : 0);
        }
    }

    private final Context context;
    private final List<Partition> partitions = new ArrayList<Partition>();

    public CompositeCursorAdapter(Context context) {
        this.context = context;
    }

    public void addPartition(boolean showIfEmpty, boolean hasHeader) {
        partitions.add(new Partition(showIfEmpty, hasHeader));
        // Notifying lets an attached list show the header of a new partition that is shown when
        // empty.
        notifyDataSetChanged();
    }

    /**
     * Replaces the partition's cursor, closing the old one.
     */
    public void changeCursor(int partition, Cursor cursor) {
        Cursor old = partitions.get(partition).cursor;
        // Passing the cursor already held does nothing, so that cursor is not closed.
        if (old != cursor) {
            // A cursor already closed elsewhere is skipped rather than closed again.
            if (old != null && !old.isClosed()) {
                old.close();
            }
            partitions.get(partition).cursor = cursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor(int partition) {
        return partitions.get(partition).cursor;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Partition partition : partitions) {
            count += partition.size();
        }
        return count;
    }

    public int getPartitionForPosition(int position) {
        for (int i = 0; i < partitions.size(); i++) {
            int size = partitions.get(i).size();
            // Example: with sizes 4 and 2, position 5 fails 5 < 4, becomes 5 - 4 = 1, and lands in
            // partition 1. A position at or past getCount returns -1.
            if (position < size) {
                return i;
            }
            position -= size;
        }
        return -1;
    }

    /**
     * The row's position inside its partition's cursor; -1 for a header.
     */
    private int rowInPartition(int position) {
        for (Partition partition : partitions) {
            int size = partition.size();
            if (position < size) {
                // A size larger than the row count means a header sits first, so positions shift
                // down by one and the header maps to -1. Example: with a header and 3 rows,
                // position 0 gives -1 and position 2 gives row 1.
                return position - (size > partition.rowCount() ? 1 : 0);
            }
            position -= size;
        }
        return -1;
    }

    /**
     * The partition's cursor moved to the row, or null for a header.
     */
    @Override
    public Object getItem(int position) {
        return cursorAt(position);
    }

    private Cursor cursorAt(int position) {
        int partition = getPartitionForPosition(position);
        int row = rowInPartition(position);
        if (partition == -1 || row == -1) {
            return null;
        }
        Cursor cursor = partitions.get(partition).cursor;
        // The returned cursor is the partition's own and is moved by every later call, so read it
        // before asking for another item.
        cursor.moveToPosition(row);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = cursorAt(position);
        if (cursor == null) {
            return 0;
        }
        int idIndex = cursor.getColumnIndex("_id");
        // A cursor without an _id column gives id 0 for every row.
        return idIndex != -1 ? cursor.getLong(idIndex) : 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    protected int getItemViewType(int partition, int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // One type more than the row types, reserved for headers.
        return getItemViewTypeCount() + 1;
    }

    /**
     * Rows take the types their partitions give, from 0; headers the one after them.
     */
    @Override
    public int getItemViewType(int position) {
        int partition = getPartitionForPosition(position);
        int row = rowInPartition(position);
        if (row == -1) {
            // Headers take type getItemViewTypeCount(), just past the row types 0 to count-1. A
            // subclass that adds row types must raise getItemViewTypeCount to keep them apart from
            // the header type.
            return getItemViewTypeCount();
        }
        return getItemViewType(partition, row);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so they can't be clicked or selected; this is also why
        // areAllItemsEnabled returns false.
        return rowInPartition(position) != -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int partition = getPartitionForPosition(position);
        int row = rowInPartition(position);
        Cursor cursor = partitions.get(partition).cursor;
        if (row == -1) {
            if (cursor != null) {
                // The cursor is set before its first row, so header binding sees no current row.
                cursor.moveToPosition(-1);
            }
            // A recycled view is reused as is, and the separate header view type keeps the list
            // from passing a row view here.
            View view = convertView != null ? convertView : newHeaderView(context, partition, cursor, parent);
            bindHeaderView(view, partition, cursor);
            return view;
        }
        cursor.moveToPosition(row);
        View view = convertView != null ? convertView : newView(context, partition, cursor, row, parent);
        bindView(view, partition, cursor, row);
        return view;
    }

    protected abstract View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent);

    protected abstract void bindView(View v, int partition, Cursor cursor, int position);

    protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent) {
        return new View(context);
    }

    protected void bindHeaderView(View view, int partition, Cursor cursor) {
    }
}
