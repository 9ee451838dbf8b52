/*
 * Lets the user turn a passcode on or off and change it, and the stored "passcode" preference
 * decides which actions are offered. Turning it on opens the entry screen directly. Turning it off
 * or changing it first asks for the old passcode and waits for a result. The change flag records
 * which button started that check and is kept in the saved state across recreation. After a
 * successful check, a change opens the entry screen again, and turning off clears the stored
 * passcode.
 */
package com.dalvavik.mynotes.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.ui.EnterPasscodeActivity;
import com.dalvavik.mynotes.ui.base.BaseFragment;

public class PasscodeSettingsFragment extends BaseFragment {

	private static final int CHECK_PASSCODE = 2;

	private TextView togglePasscode;
	private View changePasscode;

	/**
	 * Key for the change flag in the saved instance state.
	 */
	private final String CHANGE_KEY = "change";
	/**
	 * True when the pending passcode check was started by the change button rather than the
	 * toggle.
	 */
	private boolean change = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.passcode_settings_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		togglePasscode = (TextView) view.findViewById(R.id.toggle_passcode);
		changePasscode = view.findViewById(R.id.change_passcode);

		togglePasscode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change = false;
				// With no passcode stored the toggle turns it on, so there is no old passcode to
				// check.
				if (Preferences.getString(getActivity(), "passcode", null) == null)
					startActivity(new Intent(getActivity(), EnterPasscodeActivity.class).putExtra("change", true));
				else
					startActivityForResult(new Intent(getActivity(), EnterPasscodeActivity.class).putExtra("old", true), CHECK_PASSCODE);
			}
		});

		changePasscode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change = true;
				startActivityForResult(new Intent(getActivity(), EnterPasscodeActivity.class).putExtra("old", true), CHECK_PASSCODE);
			}
		});

		if (savedInstanceState != null)
			change = savedInstanceState.getBoolean(CHANGE_KEY, false);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed in onResume so the labels show a passcode set or cleared in the entry
		// activity; changing is disabled while none is stored.
		if (Preferences.getString(getActivity(), "passcode", null) == null) {
			togglePasscode.setText(R.string.passcode_on_label);
			changePasscode.setEnabled(false);
		} else {
			togglePasscode.setText(R.string.passcode_off_label);
			changePasscode.setEnabled(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHECK_PASSCODE && resultCode == Activity.RESULT_OK) {
			if (change)
				startActivity(new Intent(getActivity(), EnterPasscodeActivity.class).putExtra("change", true));
			else {
				// Turning off stores a null passcode and sets the passcodeEntered flag to true.
				Preferences.putString(getActivity(), "passcode", null);
				Preferences.putBoolean(getActivity(), "passcodeEntered", true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(CHANGE_KEY, change);
	}

}
