/*
 * Supplies NotebookFolderListActivity as the folder-list activity class for the inherited
 * folder-editing screen.
 */
package com.dalvavik.mynotes.ui.notebook.fragment;

import com.dalvavik.mynotes.ui.FolderListActivity;
import com.dalvavik.mynotes.ui.fragment.EditFolderFragment;
import com.dalvavik.mynotes.ui.notebook.NotebookFolderListActivity;

public class NotebookEditFolderFragment extends EditFolderFragment
{

	@Override
	protected Class<? extends FolderListActivity> getFolderListActivityClass() {
		return NotebookFolderListActivity.class;
	}

}
