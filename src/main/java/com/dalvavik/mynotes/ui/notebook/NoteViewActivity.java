/*
 * Shows notes one per page in a swipeable pager, and each page is a NoteViewFragment built from
 * one row's unid. Rows come either from an in-memory cursor, built from an explicit unid list or
 * from the single note when no view matches, or from a CursorLoader over a view or a category.
 * Both paths go through adapter.changeCursor. The first time data arrives, the pager jumps to the
 * note named by the "noteUnid" extra. After a recreate it returns to the saved page instead, so
 * the jump to the starting note happens only once.
 */
package com.dalvavik.mynotes.ui.notebook;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.DocumentCategoryTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.ui.base.BaseActivity;
import com.dalvavik.mynotes.ui.notebook.fragment.NoteViewFragment;
import com.dalvavik.mynotes.util.LotusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoteViewActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String VIEW_ID = "viewId";
	public static final String CATEGORY = "category";
	public static final String SEARCH_STRING = "searchString";
	/**
	 * A String array of unids. When present, it takes priority over loading notes from the view.
	 */
	public static final String NOTE_UNIDS = "noteUnids";
	private static final String CURRENT_POSITION = "position";
	private static final String FIRST_LOAD = "first";

	private Category currentCategory;
	private LotusDBView currentView;
	private String noteUnid;
	private ViewPager pager;

	/**
	 * Stays true until the pager has been placed on the starting note once. It is saved with the
	 * instance state, so a recreated activity does not jump back to that note.
	 */
	private boolean first = true;

	/**
	 * -1 means no page is waiting to be restored. Otherwise it holds the page to show once the
	 * adapter has data, and it is reset to -1 after use.
	 */
	private int startPosition = -1;
	private List<String> unids;
	private NoteViewListAdapter adapter;
	private boolean isTrash = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_view_activity);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		setTitle(lotusDb.getTitle());

		startPosition = -1;

		// The id defaults to 0 when the extra is absent. If no view in lotusDb has that id,
		// currentView stays null and isTrash stays false.
		final long viewId = getIntent().getLongExtra(VIEW_ID, 0);
		currentView = null;
		for (LotusDBView view : lotusDb.getViews())
		{
			if (view.getId() == viewId)
			{
				currentView = view;
				isTrash = LotusUtils.NotebookViewUtils.isTrash(currentView);
				break;
			}
		}

		currentCategory = (Category) getIntent().getSerializableExtra(CATEGORY);
		noteUnid = getIntent().getStringExtra("noteUnid");
		if (savedInstanceState != null)
		{
			first = savedInstanceState.getBoolean(FIRST_LOAD);
			startPosition = savedInstanceState.getInt(CURRENT_POSITION);
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(0);
		pager.setPageMargin(50);
		pager.setPageMarginDrawable(R.drawable.pager_margin);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				super.onPageScrollStateChanged(state);
			}
		});

		adapter = new NoteViewListAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		// Without a unid list and without a matching view, there is nothing to query, so the pager
		// shows only the single requested note.
		if (getIntent().getExtras().containsKey(NOTE_UNIDS))
		{
			unids = Arrays.asList(getIntent().getStringArrayExtra(NOTE_UNIDS));
		}
		else if (currentView == null)
		{
			unids = new ArrayList<String>();
			unids.add(noteUnid);
		}

		// With an explicit list of notes the pager is filled directly, otherwise the notes are loaded from the view
		if (unids != null)
		{
			int count = 0;
			// The single column is named "unid", which is what the adapter reads, so explicit
			// lists and loaded rows are handled the same way. For example, unids [a, b, c] with
			// noteUnid b give rows 0 to 2 and a position of 1.
			MatrixCursor cursor = new MatrixCursor(new String[] { "unid" }, unids.size());
			int position = -1;
			for (String unid : unids)
			{
				cursor.addRow(new String[] { unid });
				if (unid.equals(noteUnid))
				{
					position = count;
				}
				count++;
			}
			// The cursor is handed over before setCurrentItem so the adapter already reports the
			// page count.
			adapter.changeCursor(cursor);

			if (first)
			{
				pager.setCurrentItem(position, false);
				startPosition = -1;
				first = false;
			}
			else if (startPosition != -1)
			{
				pager.setCurrentItem(startPosition, false);
				startPosition = -1;
			}
			// The loader is never started for an explicit list.
			return;
		}

		getSupportLoaderManager().initLoader(2, null, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(FIRST_LOAD, first);
		outState.putInt(CURRENT_POSITION, pager.getCurrentItem());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private String getUnidsString()
	{
		StringBuilder builder = new StringBuilder();
		for (String unid : unids)
		{
			if (builder.length() != 0)
			{
				builder.append(", ");
			}
			builder.append("'");
			builder.append(unid);
			builder.append("'");
		}
		return builder.toString();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// A category, when given, takes precedence over the view. The id is appended as the last
		// path segment of the content URI.
		final Uri uri = currentCategory == null ? Uri.withAppendedPath(DocumentViewTable.CONTENT_URI,
				String.valueOf(currentView.getId())) : Uri.withAppendedPath(DocumentCategoryTable.CONTENT_URI,
				String.valueOf(currentCategory.getId()));
		// Only rows whose documentType is 2 are loaded, ordered by position, so page order follows
		// that column.
		return new CursorLoader(this, uri, NoteTable.PROJECTION, "documentType=?", new String[] { String
				.valueOf(2) }, "position ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		adapter.changeCursor(cursor);
		if (first)
		{
			first = false;
			// The rows are walked until one's unid matches noteUnid. If none matches, the pager
			// keeps its current item.
			int unidColumnIndex = cursor.getColumnIndexOrThrow("unid");
			int position = 0;

			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				if (cursor.getString(unidColumnIndex).equals(noteUnid))
				{
					pager.setCurrentItem(position, false);
					break;
				}
				position++;
				cursor.moveToNext();
			}
		}
		else if (startPosition != -1)
		{
			pager.setCurrentItem(startPosition, false);
			startPosition = -1;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Passing null closes the previous cursor and drops the page count to 0.
		adapter.changeCursor(null);
	}

	private class NoteViewListAdapter extends FragmentStatePagerAdapter
	{
		private Cursor cursor;
		private int unidColumn;

		public NoteViewListAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			NoteViewFragment fragment = new NoteViewFragment();

			// The activity's extras are copied, so each fragment sees the same view and category
			// extras, with noteUnid overridden for its own row.
			Bundle bundle = new Bundle(getIntent().getExtras());
			// The shared cursor is repositioned on every call, so its position is only meaningful
			// right here.
			cursor.moveToPosition(position);
			bundle.putString("noteUnid", cursor.getString(unidColumn));
			bundle.putBoolean("inTrash", isTrash);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount()
		{
			return cursor != null ? cursor.getCount() : 0;
		}

		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}

		public void changeCursor(Cursor cursor)
		{
			// Handing over the cursor already held returns null, so that cursor is not closed.
			final Cursor old = swapCursor(cursor);
			if (old != null)
			{
				old.close();
			}
		}

		public Cursor swapCursor(Cursor newCursor)
		{
			if (cursor == newCursor)
			{
				return null;
			}

			Cursor oldCursor = cursor;
			cursor = newCursor;
			if (newCursor != null)
			{
				// The column index is cached once per cursor rather than looked up on every
				// getItem call.
				unidColumn = newCursor.getColumnIndexOrThrow("unid");
			}

			// Makes the pager call getCount again and rebuild its pages for the new rows.
			notifyDataSetChanged();
			return oldCursor;
		}
	}
}
