/*
 * Notebook variant of the folder list screen. It supplies NotebookFolderListFragment through
 * getFragment and, after the base setup in super.onCreate, sets the action bar title to the
 * lotusDb title.
 */
package com.dalvavik.mynotes.ui.notebook;

import android.os.Bundle;

import com.dalvavik.mynotes.ui.FolderListActivity;
import com.dalvavik.mynotes.ui.fragment.FolderListFragment;
import com.dalvavik.mynotes.ui.notebook.fragment.NotebookFolderListFragment;

public class NotebookFolderListActivity extends FolderListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(lotusDb.getTitle());
	}

	@Override
	protected FolderListFragment getFragment()
	{
		return new NotebookFolderListFragment();
	}
}
