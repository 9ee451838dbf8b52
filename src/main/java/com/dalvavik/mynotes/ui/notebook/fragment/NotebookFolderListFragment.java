/*
 * Adapts the generic folder list to notebooks. Display names, icons and custom views come from
 * LotusUtils.NotebookViewUtils, and unread counts are hidden. Only custom views may serve as
 * parents; moving into a view and editing it also exclude category views. Editing opens
 * NotebookEditFolderActivity.
 */
package com.dalvavik.mynotes.ui.notebook.fragment;

import android.content.Context;
import android.view.Menu;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.ui.EditFolderActivity;
import com.dalvavik.mynotes.ui.fragment.FolderListFragment;
import com.dalvavik.mynotes.ui.notebook.NotebookEditFolderActivity;
import com.dalvavik.mynotes.util.LotusUtils;

public class NotebookFolderListFragment extends FolderListFragment
{

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Relies on the add_folder item already being in the menu; only its title changes here.
		menu.findItem(R.id.add_folder).setTitle(R.string.notebook_folder_create);
	}

	@Override
	protected boolean isViewCanBeParent(LotusDBView view) {
		// Category views still count as possible parents here, unlike in the move and edit checks.
		return LotusUtils.NotebookViewUtils.isCustom(view);
	}
	@Override
	protected boolean canMoveToView(LotusDBView view) {
		return !view.isCategory()&&LotusUtils.NotebookViewUtils.isCustom(view);
	}
	@Override
	protected boolean isViewEditable(LotusDBView view) {
		return LotusUtils.NotebookViewUtils.isCustom(view)&&!view.isCategory();
	}
	@Override
	protected boolean isShowUnread() {
		return false;
	}
	@Override
	protected LotusDBView getCustomView(LotusDB lotusDb, String viewName, int level) {
		return LotusUtils.NotebookViewUtils.getCustomView(lotusDb, viewName, level);
	}
	@Override
	protected Class<? extends EditFolderActivity> getEditActivityClass() {
		return NotebookEditFolderActivity.class;
	}
	@Override
	protected String getDisplayName(Context context, LotusDBView view) {
		return LotusUtils.NotebookViewUtils.getDisplayName(context, view);
	}
	@Override
	protected int getViewIcon(LotusDBView view) {
		return LotusUtils.NotebookViewUtils.getViewIcon(view);
	}

}
