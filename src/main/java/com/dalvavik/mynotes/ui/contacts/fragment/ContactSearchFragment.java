/*
 * Searches contacts from text typed into a search box placed in the action bar. A search starts
 * when the user presses the keyboard's action key, or three seconds after the last edit. Every
 * text change replaces the one pending START_SEARCH message, so only the final pause in typing
 * triggers a search. searchText holds the query of the last search, which stops the same query
 * from reloading the list. A search clears the list and calls the base fragment's loadNextPage;
 * startLoading runs a LoadTask for the current query and position, whose result either fills the
 * list or becomes an error.
 */
package com.dalvavik.mynotes.ui.contacts.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.CategoryItem;
import com.dalvavik.mynotes.ui.contacts.ContactsActivity;
import com.dalvavik.mynotes.util.BackgroundTask;

import java.io.IOException;
import java.util.List;

public class ContactSearchFragment extends ContactListBaseFragment {

    /**
     * Bundle key under which the current query is saved and restored.
     */
    private static final String SEARCH_TEXT = "searchText";

    /**
     * Milliseconds to wait after the last keystroke before searching on its own, so typing "abc"
     * quickly leads to one search for "abc", not three.
     */
    private static final int SEARCH_DELAY = 3000;
    private static final int START_SEARCH = 1;
    /**
     * Trimmed queries shorter than this are skipped; with a value of 1, only empty or all-space
     * text is skipped.
     */
    private static final int MIN_SEARCH_LENGTH = 1;

    private EditText edit;
    private LoadTask loadTask;
    /**
     * Query of the last search started; while it is empty, canLoad returns false and no page is
     * loaded.
     */
    private String searchText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the previous query, so the box and later page loads use it after the fragment
        // is recreated.
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(SEARCH_TEXT, "");
        } else {
            searchText = "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SEARCH_TEXT, searchText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Search mode
        View searchView = View.inflate(getActivity(), R.layout.search_view, null);

        edit = (EditText)searchView.findViewById(R.id.edit);
        // The text watcher is added further down, so putting the restored query in here does not
        // schedule a search.
        edit.setText(searchText);

        searchView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the box also fires the text watcher, but the delayed handler ignores
                // the empty text.
                reset();
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                // The keyboard is hidden even when the text is too short to search.
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

                String text = edit.getText().toString().trim();

                if (text.length() >= MIN_SEARCH_LENGTH) {
                    // A delayed search that is still pending later reads the same text and returns
                    // early in searchText.
                    searchText(text);
                }
                // Returning true consumes the action, so the input method does no default
                // handling.
                return true;
            }
        });


        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removing before sending keeps at most one search pending, so each keystroke
                // restarts the three-second wait.
                handler.removeMessages(START_SEARCH);
                handler.sendMessageDelayed(Message.obtain(handler, START_SEARCH), SEARCH_DELAY);
            }
        });

        edit.requestFocus();

        getSupportActivity().getSupportActionBar().setCustomView(searchView);
        getSupportActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show soft keyboard for entering a search request
        if (edit != null && adapter.getCount() == 0) {
            final InputMethodManager mgr = ((InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE));

            // The receiver's Handler uses the main looper, so the result callback runs on the UI
            // thread, where mgr may be used.
            mgr.showSoftInput(edit, 0, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    // Keyboard ended up hidden: toggle it to force it visible
                    if (resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                        mgr.toggleSoftInput(0, 0);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops a pending search so the handler does not read the box after its view is gone.
        handler.removeMessages(START_SEARCH);

        // Takes the search box out of the action bar again.
        getSupportActivity().getSupportActionBar().setCustomView(null);
        getSupportActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);

        final InputMethodManager mgr = ((InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE));

        mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        ((ContactsActivity)getActivity()).showContact(null);
    }

    private void reset() {
        searchText = "";
        // setText fires the text watcher, which schedules a search; the handler ignores it because
        // the box is now empty.
        edit.setText("");
        clearData();
        showError(null);
    }

    private void searchText(String text) {
        // Repeating the last query does nothing, so a timer firing after the action key for the
        // same text does not reload the list.
        if (searchText.equals(text)) { return; }

        searchText = text;

        // The list is emptied first, so the new results start at the top instead of being added to
        // the old ones.
        clearData();
        loadNextPage();
    }

    /**
     * Built with no looper argument, so it runs on the thread that creates the fragment. When the
     * message arrives, it reads the box again, so the search uses the text present after the
     * delay.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == START_SEARCH) {
                String text = edit.getText().toString().trim();

                if (text.length() >= MIN_SEARCH_LENGTH) {
                    searchText(text);
                }
            }
        }
    };

    /// ContactListBaseFragment
    @Override
    protected void startLoading(int position) {
        // The reference is kept so that cancelLoading can stop this task.
        loadTask = new LoadTask(searchText, position);
        loadTask.execute();
    }

    @Override
    protected boolean canLoad() {
        return searchText.length() >= MIN_SEARCH_LENGTH;
    }

    @Override
    protected void cancelLoading() {
        if (loadTask != null) {
            // Clearing the field makes a second cancelLoading call do nothing.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Copies the query and position when it is created, so a later change to searchText does not
     * affect a task that is running. doInBackground returns exactly one non-null half of the pair.
     */
    private class LoadTask extends BackgroundTask<Void, Pair<Exception, List<? extends CategoryItem>>> {
        private String text;
        private int startPosition;

        private LoadTask(String text, int position) {
            this.text = text;
            this.startPosition = position;
        }

        @Override
        protected String queueId() {
            // Tasks for the same database replica get the same queue id.
            return "contacts:" + lotusDb.getReplicaId();
        }

        @Override
        protected Pair<Exception, List<? extends CategoryItem>> doInBackground(Void... voids) {
            try {
                return new Pair<>(null, service.searchContacts(lotusDb, text, startPosition));

            } catch (IOException ex) {
                // Only IOException is caught; it is returned in the pair rather than thrown.
                Log.e("MyNotes", ex.getLocalizedMessage(), ex);
                return new Pair<>(ex, null);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Pair<Exception, List<? extends CategoryItem>> data) {
            super.onPostExecute(data);

            // A null exception means success; the page of items is handed to the base fragment's
            // updateData.
            if (data.first == null) {
                updateData(data.second);
            } else {
                setError(data.first);
            }
        }

        @Override
        protected boolean isNetwork() {
            return true;
        }
    }
}
