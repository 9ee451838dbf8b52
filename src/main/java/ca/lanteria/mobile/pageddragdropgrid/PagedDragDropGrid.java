/*
 * Lays out cells from an adapter as pages placed one grid width apart along the x axis, and
 * scrolls so that one page shows at a time. notifyDataSetChanged rebuilds every child in
 * page-then-position order. onMeasure takes the column and row counts from the adapter, and
 * onLayout relies on that same order to place the nth child. Touches are split in two steps:
 * onInterceptTouchEvent decides whether a gesture is a swipe or belongs to a cell that a long
 * press picked up, and onTouchEvent then moves that cell or turns the page. drop passes the move
 * to the adapter and rebuilds, so every cell's listeners get its new page and position.
 */
package ca.lanteria.mobile.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A grid of cells in pages side by side, one page shown at a time and swiped through. The adapter
 * gives the pages and their cells; in editable mode a long press picks a cell up, and dropping it
 * moves it within its page, or to the page before or after when dropped at the grid's edge.
 */
public class PagedDragDropGrid extends ViewGroup {

    /**
     * Gets taps with the page and position the cell had when the cells were last built.
     */
    public interface OnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int page, int position);
    }

    /**
     * Called with true when a long press picks a cell up, and with false once drop has passed it
     * to the adapter.
     */
    public interface OnEditStatusListener {
        void onEditStatusChanged(View view, boolean isEditing);
    }

    /** The height of a cell when the adapter leaves the row count to the grid. */
    private static final int CELL_HEIGHT_DP = 100;

    /**
     * While null the grid holds no cells, and showPage ignores every request.
     */
    private PagedDragDropGridAdapter adapter;
    private OnItemClickListener clickListener;
    private OnEditStatusListener editStatusListener;
    private boolean editable;
    /**
     * Index of the page scrolled into view; notifyDataSetChanged and showPage keep it inside the
     * adapter's page range.
     */
    private int currentPage;
    /**
     * Set in onMeasure and shared with onLayout and drop; both start at 1 so the divisions by them
     * work before an adapter is measured.
     */
    private int rows = 1;
    private int columns = 1;

    /**
     * The cell picked up by a long press, or null; while it is set, every touch event is
     * intercepted and drives the drag.
     */
    private View dragged;
    private int draggedPage;
    private int draggedPosition;
    /**
     * Where the gesture's ACTION_DOWN landed, in grid coordinates; the swipe direction and the
     * drag translation are both measured from it.
     */
    private float downX;
    private float downY;
    /**
     * Set once a move passes the touch slop and is more horizontal than vertical; cleared on each
     * down and at the end of each gesture.
     */
    private boolean swiping;
    private final int touchSlop;

    public PagedDragDropGrid(Context context) {
        this(context, null);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagedDragDropGridAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnEditStatusListener(OnEditStatusListener listener) {
        editStatusListener = listener;
    }

    /**
     * Read only when a long press fires, so turning it off does not end a drag already under way.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Builds every page and cell again from the adapter.
     */
    public void notifyDataSetChanged() {
        // Cleared first so the child list holds one view per adapter cell, in the
        // page-then-position order that onLayout counts on.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int page = 0; page < adapter.pageCount(); page++) {
            for (int position = 0; position < adapter.itemCountInPage(page); position++) {
                final View cell = adapter.view(page, position);
                // Final copies for the listeners, so a tap or long press reports the place the
                // cell had at build time; after a move, only a rebuild updates them.
                final int cellPage = page;
                final int cellPosition = position;
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(PagedDragDropGrid.this, cell, cellPage, cellPosition);
                        }
                    }
                });
                cell.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false leaves the long press unhandled when the grid is not
                        // editable.
                        if (!editable) {
                            return false;
                        }
                        startDrag(cell, cellPage, cellPosition);
                        return true;
                    }
                });
                addView(cell);
            }
        }
        // Clamps after a rebuild: with 3 pages and currentPage 4, min gives 2; with no pages, min
        // gives -1 and max lifts it back to 0.
        currentPage = Math.max(0, Math.min(currentPage, adapter.pageCount() - 1));
        requestLayout();
    }

    /**
     * Goes one page back; on the first page showPage ignores it.
     */
    public void scrollLeft() {
        showPage(currentPage - 1);
    }

    private void showPage(int page) {
        if (adapter != null && page >= 0 && page < adapter.pageCount()) {
            currentPage = page;
            // Pages sit one grid width apart, so page 2 on a 720px grid scrolls to x=1440.
            scrollTo(page * getWidth(), 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (adapter != null) {
            // Passes the adapter the rows and columns last set by onMeasure, then rebuilds on a
            // later turn of the message queue instead of inside the size change.
            adapter.gridSizeChanged(rows, columns);
            post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (adapter != null) {
            // At least one column, so the width division cannot be by zero.
            columns = Math.max(1, adapter.columnCount());
            int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CELL_HEIGHT_DP,
                    getResources().getDisplayMetrics());
            // AUTOMATIC fits as many 100dp rows as the height allows: a 600px grid at density 2
            // has 200px cells, which gives 3 rows; a grid shorter than one cell still gets 1.
            rows = adapter.rowCount() != PagedDragDropGridAdapter.AUTOMATIC ? adapter.rowCount() : Math.max(1, height / cellHeight);
        }
        // Every cell gets the same exact size, the grid width over columns by the grid height over
        // rows, with remainders dropped.
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(height / rows, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int cellWidth = width / columns;
        int cellHeight = (b - t) / rows;
        int child = 0;
        for (int page = 0; adapter != null && page < adapter.pageCount(); page++) {
            // Children are matched to cells by counting, which works because notifyDataSetChanged
            // added them in this order; the child bound covers an adapter whose counts have grown
            // since then.
            for (int position = 0; position < adapter.itemCountInPage(page) && child < getChildCount(); position++) {
                // Positions run row by row: with 4 columns, position 6 is column 2 of row 1, at
                // page*width + 2*cellWidth and top cellHeight.
                int left = page * width + position % columns * cellWidth;
                int top = position / columns * cellHeight;
                getChildAt(child++).layout(left, top, left + cellWidth, top + cellHeight);
            }
        }
        // Layout resets the scroll so the current page stays in view after a size change.
        scrollTo(currentPage * width, 0);
    }

    private void startDrag(View cell, int page, int position) {
        dragged = cell;
        draggedPage = page;
        draggedPosition = position;
        // Raised above its siblings so the moving cell draws over the cells it passes.
        cell.bringToFront();
        if (editStatusListener != null) {
            editStatusListener.onEditStatusChanged(cell, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            swiping = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragged == null
                && Math.abs(event.getX() - downX) > touchSlop && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
            // A horizontal move past the slop claims the gesture as a swipe; no swipe starts while
            // a cell is being dragged.
            swiping = true;
        }
        // Once this is true, the rest of the gesture goes to onTouchEvent instead of the cells.
        return dragged != null || swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps the later events of a gesture that began on empty grid
                // space coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    // Measured from the down point, so the cell moves by the finger's offset from
                    // where the long press began.
                    dragged.setTranslationX(event.getX() - downX);
                    dragged.setTranslationY(event.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    drop(event.getX(), event.getY());
                } else if (swiping) {
                    // Ending left of the down point goes to the next page and ending right of it
                    // goes to the previous one; showPage ignores a page out of range.
                    showPage(currentPage + (event.getX() < downX ? 1 : -1));
                }
                swiping = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Hands the drop to the adapter, then shows the cells where it put them.
     */
    private void drop(float x, float y) {
        View cell = dragged;
        // Cleared first, so the grid stops treating the gesture as a drag whichever branch runs.
        dragged = null;
        // The outer tenth on each side is the edge zone: on a 720px grid, x below 72 or above 648.
        int edge = getWidth() / 10;
        if (x < edge && draggedPage > 0) {
            adapter.moveItemToPreviousPage(draggedPage, draggedPosition);
            // The grid follows the cell to its new page; notifyDataSetChanged below clamps the
            // index to the pages that exist.
            currentPage = draggedPage - 1;
        } else if (x > getWidth() - edge) {
            adapter.moveItemToNextPage(draggedPage, draggedPosition);
            currentPage = draggedPage + 1;
        } else {
            // Maps the drop point to a cell: x 500 on a 720px grid with 4 columns is 500/180,
            // column 2. The clamps keep points past the edges inside the grid.
            int column = Math.min(columns - 1, Math.max(0, (int) (x / (getWidth() / columns))));
            int row = Math.min(rows - 1, Math.max(0, (int) (y / (getHeight() / rows))));
            // Row 1 and column 2 with 4 columns give target 6; a target past the page's last cell
            // is pulled back to it, so a drop on empty space moves the cell to the end.
            int target = Math.min(row * columns + column, adapter.itemCountInPage(draggedPage) - 1);
            if (target != draggedPosition) {
                adapter.changeItemPosition(draggedPage, draggedPosition, target);
            }
        }
        if (editStatusListener != null) {
            editStatusListener.onEditStatusChanged(cell, false);
        }
        // Rebuilds so every cell's listeners carry its new page and position.
        notifyDataSetChanged();
    }
}
