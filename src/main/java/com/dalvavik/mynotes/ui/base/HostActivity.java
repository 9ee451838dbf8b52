/*
 * Subclasses only supply createFragment. onCreate sets the shared layout, turns on the Up arrow
 * and adds the fragment on first creation only.
 */
package com.dalvavik.mynotes.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dalvavik.mynotes.R;

/**
 * A screen that shows one fragment, given the intent's extras as its arguments, in R.id.container
 * with the tag "fragment"; Up goes back.
 */
public abstract class HostActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a configuration change the fragment manager restores the earlier fragment under
        // the same tag, so a new one is made only the first time. Without this check a fresh copy
        // would replace the restored one and lose its state.
        if (getSupportFragmentManager().findFragmentByTag("fragment") == null) {
            Fragment fragment = createFragment();
            // getExtras returns null when the intent has no extras; the fragment then has no
            // arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "fragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
