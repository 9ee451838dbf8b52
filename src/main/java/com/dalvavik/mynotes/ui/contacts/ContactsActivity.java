/*
 * Shows the contacts of the inherited lotusDb as a list fragment for one chosen view, and shows
 * details or search either beside it on a tablet or above it on the back stack on a phone. The
 * chosen view is restored by its saved id or defaults to the first available view. Fragment
 * changes for the list are made only while the activity is in the foreground, so a view picked in
 * onCreate is held in newView until onPostResume. LoadViewsTask reloads the database configuration
 * in the background, with the refresh menu item showing a progress action view while it runs.
 */
package com.dalvavik.mynotes.ui.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.ui.base.BaseActivity;
import com.dalvavik.mynotes.ui.contacts.fragment.ContactListBaseFragment;
import com.dalvavik.mynotes.ui.contacts.fragment.ContactListFragment;
import com.dalvavik.mynotes.ui.contacts.fragment.ContactSearchFragment;
import com.dalvavik.mynotes.ui.contacts.fragment.ContactViewFragment;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;

public class ContactsActivity extends BaseActivity {

    /**
     * Holds the id of currentView, matched against lotusDb.getViews() on restore.
     */
    private static final String CURRENT_VIEW_KEY = "currentViewId";
    
    private LotusDBView currentView;
    /**
     * View waiting to be shown at the next onPostResume, then cleared.
     */
    private LotusDBView newView = null;
    private MenuItem refreshView;
    /**
     * Together with viewsLoaded, stops loadViews from starting a second task while one runs or
     * after a successful load.
     */
    private boolean viewsLoading = false;
    private boolean viewsLoaded = false;
    private boolean isTablet = false;
    /**
     * True between onResume and onPause; showFragment does nothing while it is false.
     */
    private boolean isForeground = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contacts_activity);
		
		// Whether the layout has a details container decides the two-pane behaviour used by
		// showContact and showSearch.
		this.isTablet = (findViewById(R.id.details) != null);
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        
    	actionBar.setTitle(this.lotusDb.getTitle());

    	// If the saved id matches no current view, currentView stays null and the first view is
    	// queued below.
    	if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_VIEW_KEY) &&
    			this.lotusDb.getViews() != null) {        
    		long currentViewId = savedInstanceState.getLong(CURRENT_VIEW_KEY);

    		for (LotusDBView view : this.lotusDb.getViews()) {
    			if (view.getId() == currentViewId) { 
    				this.currentView = view;
    				break;
    			}
    		}
    	}
    	
    	if (this.lotusDb.getViews() != null && this.lotusDb.getViews().size() > 0
    			&& this.currentView == null) {
    		
    		// Queued rather than shown now, because isForeground is still false and showFragment
    		// would do nothing.
    		this.newView = this.lotusDb.getViews().get(0);
    	}
    	
        // The replica id becomes part of the task's queue id.
        if (this.lotusDb.getReplicaId() != null) {
        	loadViews();
        }
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	if (this.currentView != null) {
    		outState.putLong(CURRENT_VIEW_KEY, this.currentView.getId());
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
    	// The same id lookup as in onCreate, run against the same bundle.
    	if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_VIEW_KEY) &&
    			this.lotusDb.getViews() != null) {        
    		long currentViewId = savedInstanceState.getLong(CURRENT_VIEW_KEY);

    		for (LotusDBView view : this.lotusDb.getViews()) {
    			if (view.getId() == currentViewId) { 
    				this.currentView = view;
    				break;
    			}
    		}
    	}
    }

    @Override
	protected void lotusDBChanged() {
		super.lotusDBChanged();

		// When the activity is not in the foreground, no view is chosen here.
		if (this.currentView == null && this.lotusDb.getViews() != null
				&& this.lotusDb.getViews().size() > 0 && this.isForeground) {
			changeView(this.lotusDb.getViews().get(0));
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	this.isForeground = true;
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	
    	// Runs after onResume has set isForeground, so showFragment commits the list fragment.
    	if (this.newView != null) {
    		changeView(this.newView);
    		
    		this.newView = null;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	this.isForeground = false;
    }
    
    private boolean changeView(LotusDBView view) {
    	
    	this.currentView = view;

    	showFragment();
    	
		return true;
	}
    
	private void showFragment() {
    	
    	if (this.currentView != null && this.isForeground) {
            FragmentManager fragManager = getSupportFragmentManager();
            // Clears every back-stack entry, so no details or search fragment is left above the
            // new list.
            fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            
            Fragment fragment = new ContactListFragment();
            
            // Each fragment gets a copy of the intent extras plus its own key, here the selected
            // view under "currentView".
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("currentView", this.currentView);
            
            fragment.setArguments(args);
            
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.list, fragment, "list");
            transaction.commit();
    	}
    }
	
	public void showContact(RawContact contact) {
		
		// A null contact removes any details fragment and clears the list selection.
		if (contact == null) {
            Fragment detailsFragment = getSupportFragmentManager().findFragmentByTag("details");
            if (detailsFragment != null) {
            	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            	transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            	transaction.remove(detailsFragment);
            	transaction.commit();
            }
			
            selectContact(null);
		} else {
			Fragment fragment = new ContactViewFragment();
			Bundle args = new Bundle(getIntent().getExtras());
			args.putString("contactUnid", contact.getServerContactId());
			fragment.setArguments(args);
			
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        	transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            // On a tablet the details pane is replaced with no back-stack entry. On a phone the
            // list is replaced and the change goes on the back stack, so Back returns to the list.
            if (this.isTablet) {
                transaction.replace(R.id.details, fragment, "details");
            }
            else {
            	transaction.replace(R.id.list, fragment, "details");
            	transaction.addToBackStack(null);
            }
			transaction.commit();		
			
            selectContact(contact);
		}
	}
	
	public void showSearch() {

		Fragment fragment = new ContactSearchFragment();
		fragment.setArguments(new Bundle(getIntent().getExtras()));
		
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // On a tablet the details pane is emptied first, through its own transaction, before the
        // search replaces the list.
        if (this.isTablet) {
            this.showContact(null);
        }
    	
        // Uses the "list" tag, so later selectContact calls find the search fragment.
        transaction.replace(R.id.list, fragment, "list");
		transaction.addToBackStack(null);
		transaction.commit();		
	}

    private void selectContact(RawContact contact) {
        // Casts whatever fragment holds the "list" tag, so that fragment must be a
        // ContactListBaseFragment.
        ContactListBaseFragment fragment = (ContactListBaseFragment)getSupportFragmentManager().findFragmentByTag("list");
        if (fragment != null) {
        	fragment.setSelectedContact(contact);
        }
    }

	private void loadViews() {
		if (!this.viewsLoading && !this.viewsLoaded) {
			setLoading(true);
			new LoadViewsTask().execute();
		}
	}
	
	private void updateViews() {
		setLoading(false);
		// Set only on success; after an error viewsLoaded stays false, so refresh can try again.
		this.viewsLoaded = true;

		// Makes onPrepareOptionsMenu run again so the refresh item's visibility follows the
		// reloaded views.
		supportInvalidateOptionsMenu();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	getMenuInflater().inflate(R.menu.refresh_view, menu);
    	this.refreshView = menu.findItem(R.id.refresh_view);
    	
    	// The menu can be built while a load is running, so the progress view is restored from
    	// viewsLoading.
    	if (this.viewsLoading) {
    		MenuItemCompat.setActionView(this.refreshView, R.layout.progress_icon);
    	}
    	else {
    		MenuItemCompat.setActionView(this.refreshView, null);    		
    	}
    	
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.refresh_view);
        // Refresh is offered only while the database has no views, whether the list is null or
        // empty.
        menuItem.setVisible(this.lotusDb.getViews() == null || this.lotusDb.getViews().size() == 0);
        
        return true;
    }

    private void setLoading(boolean loading) { 
    	this.viewsLoading = loading;
    	
    	// Before the menu exists only the flag is stored; onCreateOptionsMenu applies it later.
    	if (this.refreshView != null) {
			if (loading) {
	    		MenuItemCompat.setActionView(this.refreshView, R.layout.progress_icon);
	    	}
	    	else {
	    		MenuItemCompat.setActionView(this.refreshView, null);    		
	    	}
    	}
    }
    
    @Override
    protected boolean showError(Exception error) {
    	setLoading(false);
    	
    	return super.showError(error);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            this.onBackPressed();
            return true;

        case R.id.refresh_view:
            loadViews();
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	private class LoadViewsTask extends BackgroundTask<Void, Pair<Exception, LotusDB>> {

    	@Override
    	protected String queueId() {
    		// One queue per replica id, for example "contacts:" followed by the replica id.
    		return "contacts:" + lotusDb.getReplicaId();
    	}
    	
    	@Override
        protected Pair<Exception, LotusDB> doInBackground(Void... voids) {
        	try {
            	// Only IOException is caught; it is returned in first with a null database, while
            	// on success first is null.
            	return new Pair<Exception, LotusDB>(null, service.loadDBConfig(lotusDb, false, 0).second);
        	} 
        	catch (IOException ex) {
        		Log.e("MyNotes", ex.getLocalizedMessage(), ex);
        		return new Pair<Exception, LotusDB>(ex, null);
        	}
        }

        @Override
        protected void onPostExecute(Pair<Exception, LotusDB> params) {
        	super.onPostExecute(params);
        	
    		if (params.first == null) {
    			updateViews();
    		}
        	else {
        		showError(params.first);
        	}
        }
        
        @Override
        protected boolean isNetwork() {
        	return true;
        }
    }

}
