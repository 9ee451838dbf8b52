package com.dalvavik.mynotes.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.ui.base.BaseFragment;

import java.util.Calendar;

public class ConnectDeviceInfoFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.connect_device_info_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				if (fragmentManager != null) {
					// Replaces rather than adds, with the same container and tag that
					// ConnectDeviceFragment.onBackPressed uses, so the two screens swap in place
					// without a back-stack entry.
					ConnectDeviceFragment connectFragment = new ConnectDeviceFragment();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.replace(R.id.container, connectFragment, "fragment");
					transaction.commit();
				}
			}
		});

		TextView copyright = (TextView) view.findViewById(R.id.copyright);
		copyright.setText(getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)));
		copyright.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://vendor.example")));
			}
		});

		final View infoContainer = view;
		// Layout-change listeners exist only from API 11, so below it the text block keeps its
		// layout height.
		if (Build.VERSION.SDK_INT >= 11) {
			infoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View view, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {

					View textContainer = view.findViewById(R.id.text_container);
					// If the text block is shorter than 40% of the screen (height / 2.5, e.g.
					// 400px of 1000px), it is given weight 1 to fill the free space. Once it has
					// been given weight 1, layout does not repeat.
					float desiredHeight = view.getHeight() / 2.5f;
					ViewGroup.LayoutParams current = textContainer.getLayoutParams();
					boolean weighted = current instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) current).weight == 1f;
					if (desiredHeight > textContainer.getHeight() && !weighted) {
						textContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
						view.requestLayout();
					}
				}
			});
		}

		((TextView) view.findViewById(R.id.hint)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onResume() {
		super.onResume();

		AppCompatActivity activity = getSupportActivity();
		if (activity != null) {
			Drawable noShadow = activity.getResources().getDrawable(R.drawable.ab_blue);
			activity.getSupportActionBar().setBackgroundDrawable(noShadow);
			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// No stored username means no account yet, so home and up are hidden and the Cancel
			// view finishes the activity instead.
			if (Preferences.getString(activity, "username", null) == null) {
				activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
				activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				View cancel = View.inflate(activity, R.layout.action_bar_title, null);
				((TextView) cancel.findViewById(R.id.action_bar_title)).setText(R.string.common_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						activity.finish();
					}
				});
				activity.getSupportActionBar().setCustomView(cancel);
			}
		}
	}
}
