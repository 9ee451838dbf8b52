/*
 * Shows the details of one database, the lotusDb inherited from BaseFragment (document count,
 * original title, path, location and size), and lets the user rename it. For the main mail
 * database the field shows a localized label for the calendar, contacts, mail or mail-contacts
 * type; that name can't be edited and the save item is hidden. Saving hands the id and new name
 * back to the calling activity as its result and finishes it; nothing is stored here.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.util.Utils;

public class EditApplicationFragment extends BaseFragment {

	public static final String APPLICATION_ID = "applicationId";
	public static final String APPLICATION_NAME = "applicationName";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edit_appliction_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		name = (EditText) view.findViewById(R.id.name);
		TextView documentsCount = (TextView) view.findViewById(R.id.docs_count);
		TextView originalName = (TextView) view.findViewById(R.id.original_name);
		TextView path = (TextView) view.findViewById(R.id.path);
		TextView source = (TextView) view.findViewById(R.id.location);
		TextView size = (TextView) view.findViewById(R.id.size);

		// lotusDb must be set before the view is created.
		documentsCount.setText(String.valueOf(lotusDb.getDocumentsCount()));
		originalName.setText(lotusDb.getOriginalTitle());
		path.setText(lotusDb.getPath());
		source.setText(lotusDb.getLocation());
		size.setText(Utils.getSizeString(lotusDb.getSize()));

		String databaseName = lotusDb.getTitle();
		if (lotusDb.isMainMailDB()) {
			// Any type other than these four keeps the database title.
			switch (lotusDb.getDbType()) {
				case calendar:
					databaseName = getString(R.string.application_calendar);
					break;
				case contacts:
					databaseName = getString(R.string.application_local_contacts);
					break;
				case mail:
					databaseName = getString(R.string.application_mail);
					break;
				case mail_contacts:
					databaseName = getString(R.string.application_mail_contacts);
					break;
			}
		}
		name.setText(databaseName);
		name.setHint(lotusDb.getOriginalTitle());

		if (lotusDb.isMainMailDB()) {
			name.setEnabled(false);
			name.setInputType(InputType.TYPE_NULL);
		}

	}

	@Override
	protected void lotusDBChanged() {
		super.lotusDBChanged();

		invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.application_edit, menu);
		// Kept so invalidateOptionsMenu can update the save item outside the menu callbacks.
		this.menu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		invalidateOptionsMenu();
	}

	private void invalidateOptionsMenu() {
		// Either may still be null before the menu is created or the database is loaded; then the
		// menu is left as is.
		if (lotusDb != null && menu != null) {
			menu.findItem(R.id.save).setVisible(!lotusDb.isMainMailDB());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save:
				// An empty or whitespace-only name falls back to the original title, e.g. "  "
				// trims to "" and saves the original title.
				String newName = name.getText().toString().trim();
				if (newName.length() == 0) {
					newName = lotusDb.getOriginalTitle();
				}
				Intent applicationData = new Intent();
				applicationData.putExtra(APPLICATION_ID, lotusDb.getId());
				applicationData.putExtra(APPLICATION_NAME, newName);
				getActivity().setResult(Activity.RESULT_OK, applicationData);
				getActivity().finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The editable title, read on save; the menu is the one inflated in onCreateOptionsMenu.
	 */
	private EditText name;
	private Menu menu;
}
