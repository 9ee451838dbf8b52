/*
 * Lists the contacts of one database view, read from the arguments, and loads them page by page in
 * a background task limited to the current category. Each task returns a pair holding either an
 * exception or the loaded list, and onPostExecute passes it to updateData or setError. A search
 * menu item opens search through the activity.
 */
package com.dalvavik.mynotes.ui.contacts.fragment;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.CategoryItem;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.ui.contacts.ContactsActivity;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.List;

public class ContactListFragment extends ContactListBaseFragment {

    /**
     * Argument key for the view; categorySelected carries it over into child fragments.
     */
    public static final String CURRENT_VIEW = "currentView";

    private LotusDBView currentView;
    private LoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Needs arguments to be set; the category itself is read by the base class.
        currentView = (LotusDBView) getArguments().getSerializable(CURRENT_VIEW);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This menu is inflated before the base class adds its refresh item.
        inflater.inflate(R.menu.contact_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContactsActivity a = (ContactsActivity) getActivity();
        // Everything other than search, including refresh, goes to the base class.
        if (a == null || item.getItemId() != R.id.search) {
            return super.onOptionsItemSelected(item);
        }
        a.showSearch();
        return true;
    }

    @Override
    protected void startLoading(int position) {
        // Keeps the task so that cancelLoading can stop it before another one starts.
        loadTask = new LoadTask(currentView, position);
        loadTask.execute();
    }

    @Override
    protected void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
            // Cleared so that later cancel calls do nothing.
            loadTask = null;
        }
    }

    @Override
    protected boolean canLoad() {
        return true;
    }

    private class LoadTask extends BackgroundTask<Void, Pair<Exception, List<? extends CategoryItem>>> {

        private LotusDBView view;
        private int startPosition;

        private LoadTask(LotusDBView view, int position) {
            this.view = view;
            startPosition = position;
        }

        @Override
        protected String queueId() {
            // Makes a key from the database's replica id, which every contact load for the same
            // database shares.
            return "contacts:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, List<? extends CategoryItem>> doInBackground(Void... params) {
            Pair<Exception, List<? extends CategoryItem>> result;

            try {
                // Loads from startPosition within the current category.
                List<? extends CategoryItem> contacts = service.loadContacts(lotusDb, view, startPosition, currentCategory);
                result = new Pair<Exception, List<? extends CategoryItem>>(null, contacts);
            } catch (IOException e) {
                Log.e("MyNotes", e.getLocalizedMessage(), e);
                result = new Pair<Exception, List<? extends CategoryItem>>(e, null);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }

        @Override
        protected void onPostExecute(Pair<Exception, List<? extends CategoryItem>> result) {
            super.onPostExecute(result);
            // Exactly one member of the pair is non-null, so a null exception means the list is
            // present.
            if (result.first == null) {
                updateData(result.second);
            } else {
                setError(result.first);
            }
        }

    }

}
