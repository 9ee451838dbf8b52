/*
 * Robolectric tests for the contacts screen, backed by the agent's "contacts" database. Setup
 * pairs the app and builds ContactsActivity. names() reads the full names from the adapter of the
 * fragment tagged "list", and waitForNames polls until that list has an exact size. The tests
 * check the list, a search by part of a name, and the detail view opened for one contact.
 */
package com.dalvavik.mynotes.ui.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.UiTest;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.RawContact;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends UiTest {

    /**
     * Rebuilt for each test by setup, and read by every helper.
     */
    private ContactsActivity activity;

    @Before
    public void openContacts() throws Exception {
        paired();
        LotusDB contacts = database("contacts");
        activity = Robolectric.buildActivity(ContactsActivity.class, new Intent().putExtra("lotusDbId", contacts.getId())).setup().get();
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("list");
        // Returning an empty list before the fragment or its view exists lets waitForNames keep
        // polling instead of throwing.
        if (list == null || list.getView() == null) {
            return names;
        }
        Adapter adapter = ((ListView) list.getView().findViewById(R.id.list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items that are not RawContact are skipped, so only contacts count towards the size.
            if (adapter.getItem(i) instanceof RawContact) {
                names.add(((RawContact) adapter.getItem(i)).getName().getFullName());
            }
        }
        return names;
    }

    private void waitForNames(final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact equality, so a list that is still growing, or one that is too long, keeps
                // the wait going.
                return names().size() == count;
            }
        });
    }

    @Test
    public void theListShowsTheAgentsContacts() throws Exception {
        waitForNames(4);
        // The first name is checked as well, so the adapter's order is part of what is tested.
        assertEquals("Bella Ng", names().get(0));
    }

    private void search(String text) {
        activity.showSearch();
        // Idling lets the search action bar's custom view be attached before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText edit = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.edit);
        edit.setText(text);
        // The search runs on the editor's search action, not on each typed character.
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFindsAContactByPartOfAName() throws Exception {
        waitForNames(4);
        // "rti" sits inside "Ortiz", so the match must work on any part of a name, not only its
        // start.
        search("rti");
        waitForNames(1);
        assertEquals("Ben Ortiz", names().get(0));
    }

    @Test
    public void aContactOpensWithItsPhonesEmailsAndAddress() throws Exception {
        waitForNames(4);
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("list");
        Adapter adapter = ((ListView) list.getView().findViewById(R.id.list)).getAdapter();
        // showContact is called for each matching row; the fixture has a single "Ben Ortiz".
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof RawContact && "Ben Ortiz".equals(((RawContact) adapter.getItem(i)).getName().getFullName())) {
                activity.showContact((RawContact) adapter.getItem(i));
            }
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The email arrives last of the details the test needs, so waiting on it comes
                // before the other checks.
                return texts(activity.findViewById(R.id.content)).contains("ben.ortiz@example.com");
            }
        });
        assertTrue(texts(activity.findViewById(R.id.content)).contains("+1 555 0101"));
        // The address is matched against the whole list's text, so it may sit inside a longer
        // line.
        assertTrue(texts(activity.findViewById(R.id.content)).toString().contains("12 Harbor Road"));
    }

    /**
     * Depth-first walk collecting the text of each TextView, EditTexts included; views of other
     * kinds add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
