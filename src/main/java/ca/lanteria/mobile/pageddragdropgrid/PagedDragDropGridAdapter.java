package ca.lanteria.mobile.pageddragdropgrid;

import android.view.View;

/**
 * An adapter associated with a PagedDragDropGrid widget.  Provides access to the data items and grid dimensions.
 */
public interface PagedDragDropGridAdapter {
    /**
     * Returns the total count of the number of pages in this grid.
     */
    int pageCount();

    /**
     * Returns the total count of the number of items on the specified page.
     *
     * @param page The index of the page
     * @return The total count of the number of items on the specified page.
     */
    int itemCountInPage(int page);

    /**
     * Move items on a page to the next page.  Useful if you want to move the item that the user dropped onto the
     * previous page, and keep moving subsequent items in that direction (as they're shifted over by the item).
     *
     * @param page     The index of the page of the dropped item
     * @param position The position in the page of the dropped item
     */
    void moveItemToPreviousPage(int page, int position);

    /**
     * Move items on a page to the previous page.  Useful if you want to move the item that the user dropped onto the
     * next page, and keep moving subsequent items in that direction (as they're shifted over by the item).
     *
     * @param page     The index of the page of the dropped item
     * @param position The position in the page of the dropped item
     */
    void moveItemToNextPage(int page, int position);

    /**
     * Returns the row count.  For a set grid, simply return the row count.  For a dynamic grid, return PagedDragDropGridAdapter.AUTOMATIC.
     *
     * @return The row count or PagedDragDropGridAdapter.AUTOMATIC
     */
    int rowCount();

    /**
     * Returns the column count.  For a set grid, simply return the column count.  For a dynamic grid, return PagedDragDropGridAdapter.AUTOMATIC.
     *
     * @return The column count or PagedDragDropGridAdapter.AUTOMATIC
     */
    int columnCount();

    /**
     * Gets the view for the grid item at the specified position.
     *
     * @param page     The index of the page of the item
     * @param position The index of the position within the page of the item
     * @return The view at the specified position
     */
    View view(int page, int position);

    /**
     * Move the item within a page.
     *
     * @param page             The index of the page of the dropped item
     * @param currentPosition  The index of the current position of the item in the grid (or AdapterView.INVALID_POSITION).
     * @param destinationIndex The index of the position to which the item is being dragged.
     */
    void changeItemPosition(int page, int currentPosition, int destinationIndex);

    /**
     * Called by the framework to notify the adapter that the size of the grid has changed.  See PagedDragDropGrid##onSizeChanged.
     *
     * @param rows    New row-count in the grid
     * @param columns New column-count in the grid
     */
    void gridSizeChanged(int rows, int columns);

    int AUTOMATIC = -1;
}
