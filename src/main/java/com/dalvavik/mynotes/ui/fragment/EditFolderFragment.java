/*
 * Lets the user name a folder and pick its parent, either for an existing folder found by the
 * "folderId" argument or for a new one, and returns the result to the hosting activity. Folder
 * names are backslash-separated paths. When the view is created, the longest prefix of the name
 * that matches an existing view becomes the parent, and only the remaining segments are shown for
 * editing. Choosing a parent opens a folder list for a result, and the parentChanged flag and the
 * chosen parent are kept in the saved state across recreation. On save the parent path is joined
 * to the edited name and sent back with the folder id and, for new or moved folders, a position.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.ui.FolderListActivity;
import com.dalvavik.mynotes.ui.base.BaseFragment;

/**
 * Fragment to create/edit folder
 */
public abstract class EditFolderFragment extends BaseFragment {

	/**
	 * Request code for the parent-picking activity, matched in onActivityResult.
	 */
	public static final int PARENT_FOLDER = 345;

	private TextView folderName;
	private TextView parentFolderLabel;

	/**
	 * Folder being edited; stays null when creating a folder or when no view has the given id.
	 */
	private LotusDBView folder = null;
	/**
	 * Chosen parent; null stands for the top level, which is labelled with the database title.
	 */
	private LotusDBView parentFolder;
	/**
	 * Set when the user picks a different parent; it decides whether a position is sent on save.
	 */
	private boolean parentChanged = false;
	private static final String PARENT_CHANGED = "parentChanged";
	private static final String PARENT_FOLDER_STATE = "parentFolder";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Without arguments the id stays -1, and the fragment creates a folder instead of editing
		// one.
		long folderId = -1;
		if (getArguments() != null)
			folderId = getArguments().getLong("folderId");
		// Scans every view for the id and keeps the first match.
		if (folderId != -1)
			for (Object item : lotusDb.getViews())
				if (((LotusDBView) item).getId() == folderId) {
					folder = (LotusDBView) item;
					break;
				}
		if(folder != null)
			getActivity().setTitle(R.string.folder_edit);
		else
			getActivity().setTitle(R.string.folder_create);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edit_folder_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		parentFolderLabel = (TextView) view.findViewById(R.id.folder_parent);
		parentFolderLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), getFolderListActivityClass()).putExtra("parentFolder", true), PARENT_FOLDER);
			}
		});
		folderName = (EditText) view.findViewById(R.id.folder_name);
		String fullFolderName = null;
		if (folder != null)
			fullFolderName = folder.getName();

		// A "folderName" argument overrides the stored name of the edited folder.
		if (getArguments() != null)
			if (getArguments().containsKey("folderName"))
				fullFolderName = getArguments().getString("folderName");

		// Restored before the name is parsed so the later check knows whether the saved parent
		// should replace the parsed one.
		if (savedInstanceState != null)
			parentChanged = savedInstanceState.getBoolean(PARENT_CHANGED, false);

		// We need to check, if parent folder exists and show it in UI
		// If parent folder doesn't exist, change folder name to full path
        if(fullFolderName != null) {
            // The regex escapes a single backslash, so "A\B\C" splits into [A, B, C].
            String folderNameParts[] = fullFolderName.split("\\\\");
            // Tries the longest prefix first, leaving out the last segment, and stops at the first
            // match; for A\B\C it checks A\B and then A.
            for (int i = folderNameParts.length - 2; parentFolder == null && i >= 0; i--) {
                StringBuilder pathBuilder = new StringBuilder();
                for (int j = 0; j <= i; j++) {
                    if (j != 0)
                        pathBuilder.append("\\");
                    pathBuilder.append(folderNameParts[j]);
                }
                String path = pathBuilder.toString();
                // Names are compared ignoring case.
                for (LotusDBView view1 : lotusDb.getViews()) {
                    if (view1.getName().equalsIgnoreCase(path)) {
                        parentFolder = view1;

                        // Rebuilds the segments after the matched prefix; with parent A\B and name
                        // A\B\C the field shows C.
                        StringBuilder nameBuilder = new StringBuilder();
                        int counter = i + 1;
                        for (int j = counter; j < folderNameParts.length; j++) {
                            if (j != counter)
                                nameBuilder.append("\\");
                            nameBuilder.append(folderNameParts[j]);
                        }
                        fullFolderName = nameBuilder.toString();
                        break;
                    }
                }
            }

            String name = fullFolderName;

			folderName.setText(name);
			if (parentFolder != null)
				parentFolderLabel.setText(parentFolder.getName());
			else
				parentFolderLabel.setText(lotusDb.getTitle());
        } else
            parentFolderLabel.setText(lotusDb.getTitle());

		// A parent the user picked before recreation replaces the one taken from the name.
		if (savedInstanceState != null && parentChanged) {
			parentFolder = (LotusDBView) savedInstanceState.getSerializable(PARENT_FOLDER_STATE);
			parentFolderLabel.setText(parentFolder != null ? parentFolder.getName() : lotusDb.getTitle());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PARENT_CHANGED, parentChanged);
		// Saved even when unchanged, but read back only when parentChanged is true.
		outState.putSerializable(PARENT_FOLDER_STATE, parentFolder);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PARENT_FOLDER && resultCode == Activity.RESULT_OK) {
			// A null selection means the top level.
			LotusDBView folder = (LotusDBView) data.getSerializableExtra("selectedView");
			// Rejects a chosen parent that is the edited folder itself or one of its descendants,
			// which blocks moving a folder under itself.
			if (this.folder != null && folder != null && (folder.getName().equals(this.folder.getName())
					|| folder.getName().startsWith(this.folder.getName() + "\\"))) {
				Toast.makeText(getActivity(), "Can't move to inner folder", Toast.LENGTH_SHORT).show();
				return;
			}
			// Marks a change only when the new parent differs by reference and by equals; picking
			// the current parent leaves the flag as it was.
			if (folder != parentFolder && (folder == null || !folder.equals(parentFolder)))
				parentChanged = true;
			parentFolder = folder;
			if (parentFolder != null)
				parentFolderLabel.setText(parentFolder.getName());
			else
				parentFolderLabel.setText(lotusDb.getTitle());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.folder_edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			// Trimmed, so a name of only spaces counts as empty and is rejected.
			String editedName = folderName.getText().toString().trim();
			if (editedName.length() == 0) {
				Toast.makeText(getActivity(), "Enter folder name", Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent data = new Intent();
			if (folder != null)
				data.putExtra("folderId", folder.getId());
			// The result name is the full path; parent A with name B gives A\B.
			if (parentFolder != null)
				editedName = parentFolder.getName() + "\\" + editedName;
			// A position is sent only for new or moved folders, with Integer.MAX_VALUE when there
			// is no parent.
			if (folder == null || parentChanged)
				data.putExtra("folderPosition", parentFolder != null ? parentFolder.getPosition() : Integer.MAX_VALUE);
			data.putExtra("folderName", editedName);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Subclasses supply the folder list activity used to pick the parent; it is started with the
	 * "parentFolder" extra.
	 */
	protected abstract Class<? extends FolderListActivity> getFolderListActivityClass();

}
