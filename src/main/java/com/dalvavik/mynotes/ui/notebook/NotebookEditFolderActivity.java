/*
 * Notebook variant of the folder edit screen. It only supplies NotebookEditFolderFragment whenever
 * EditFolderActivity calls getFragment.
 */
package com.dalvavik.mynotes.ui.notebook;

import com.dalvavik.mynotes.ui.EditFolderActivity;
import com.dalvavik.mynotes.ui.fragment.EditFolderFragment;
import com.dalvavik.mynotes.ui.notebook.fragment.NotebookEditFolderFragment;

public class NotebookEditFolderActivity extends EditFolderActivity
{
	@Override
	protected EditFolderFragment getFragment()
	{
		return new NotebookEditFolderFragment();
	}
}
