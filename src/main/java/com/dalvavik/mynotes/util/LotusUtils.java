/*
 * Static helpers that turn database and view records into user-facing labels, icons and type
 * checks. The nested helper classes each match a view's type string against their own fixed set of
 * type names, mostly ignoring case, and map it to a localized string resource or a drawable.
 * CategoryViewUtils works on category names instead and shortens hierarchical names. The two
 * top-level methods classify a database by its enum type and look up the main mail database's row
 * id through the content provider.
 */
package com.dalvavik.mynotes.util;

import android.content.Context;
import android.database.Cursor;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.provider.table.LotusDBTable;

public class LotusUtils {

    /**
     * True only for the three contact-like database types; every other DBType, including mail,
     * gives false.
     */
    public static boolean isContactDatabase(LotusDB db) {
        return db.getDbType() == LotusDB.DBType.contacts ||
                db.getDbType() == LotusDB.DBType.public_directory ||
                db.getDbType() == LotusDB.DBType.mail_contacts;
    }

    public static long getMainMailDbId(Context context){
        // Selects rows whose mainMailDb column is not 0; with no sort order, if several match, the
        // provider's default order decides which comes first.
        Cursor dbCursor = context.getContentResolver().query(LotusDBTable.CONTENT_URI, new String[]{"_id"},
                "mainMailDb<>?", new String[]{String.valueOf(0)}, null);
        long mainDbId = -1;
        // Checking the count before moveToFirst keeps getLong from reading an empty cursor; with
        // no match the result stays -1, so callers must treat -1 as "no main mail database".
        if (dbCursor.getCount() != 0) {
            dbCursor.moveToFirst();
            mainDbId = dbCursor.getLong(dbCursor.getColumnIndexOrThrow("_id"));
        }
        dbCursor.close();
        return mainDbId;
    }

    /**
     * Maps mail folder view types to display names and icons; the type names here are the values
     * stored in a view's type field.
     */
    public static class MailViewUtils {
        private static final String INBOX_VIEW = "Inbox";
        private static final String SENT_VIEW = "Sent";
        private static final String ALL_DOCUMENTS_VIEW = "AllDocs";
        private static final String CUSTOM_VIEW = "Custom";
        private static final String TRASH_VIEW = "Trash";
        private static final String DRAFT_VIEW = "Draft";
        private static final String OUTBOX_VIEW = "Outgoing";
        private static final String JUNK_VIEW = "Junk";

        public static String getDisplayName(Context context, LotusDBView view) {
            // Only the custom check is case-sensitive: a type of "custom" skips it, matches none
            // of the others, and is shown as the raw string "custom" rather than the view's own
            // name.
            if (view.getType().equals(CUSTOM_VIEW))
                return view.getName();
            else if (view.getType().equalsIgnoreCase(INBOX_VIEW))
                return context.getString(R.string.inbox);
            else if (view.getType().equalsIgnoreCase(DRAFT_VIEW))
                return context.getString(R.string.draft);
            else if (view.getType().equalsIgnoreCase(SENT_VIEW))
                return context.getString(R.string.sent);
            else if (view.getType().equalsIgnoreCase(OUTBOX_VIEW))
                return context.getString(R.string.mail_outbox);
            else if (view.getType().equalsIgnoreCase(ALL_DOCUMENTS_VIEW))
                return context.getString(R.string.alldocs);
            else if (view.getType().equalsIgnoreCase(JUNK_VIEW))
                return context.getString(R.string.junk);
            else if (view.getType().equalsIgnoreCase(TRASH_VIEW))
                return context.getString(R.string.trash);
            // Any unrecognized type is shown as its raw type string, so a new folder type still
            // gets a label.
            return view.getType();
        }

        /**
         * Each is* predicate returns false for a null view instead of throwing, and compares the
         * type ignoring case.
         */
        public static boolean isCustom(LotusDBView view) {
            if (view == null)
                return false;
            return CUSTOM_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isInbox(LotusDBView view) {
            if (view == null)
                return false;
            return INBOX_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isSent(LotusDBView view) {
            if (view == null)
                return false;
            return SENT_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isDraft(LotusDBView view) {
            if (view == null)
                return false;
            return DRAFT_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isOutbox(LotusDBView view) {
            if (view == null)
                return false;
            return OUTBOX_VIEW.equalsIgnoreCase(view.getType());
        }

        public static LotusDBView getOutboxView(LotusDB dB) {
            // Builds an outbox view for the given database with an empty name and position 3; it
            // uses the six-argument constructor, unlike getCustomView below.
            return new LotusDBView(dB.getId(), "", OUTBOX_VIEW, 3, false, true);
        }

        public static boolean isTrash(LotusDBView view) {
            if (view == null)
                return false;
            return TRASH_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isJunk(LotusDBView view) {
            if (view == null)
                return false;
            return JUNK_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isAllDocs(LotusDBView view) {
            if (view == null)
                return false;
            return ALL_DOCUMENTS_VIEW.equalsIgnoreCase(view.getType());
        }

        public static LotusDBView getCustomView(LotusDB dB, String viewName, int position) {
            // The caller's name becomes the displayed label, because getDisplayName returns the
            // name for views of type "Custom".
            return new LotusDBView(dB.getId(), viewName, CUSTOM_VIEW, position, false);
        }
        
        public static int getViewIcon(LotusDBView view) {
            // The view must not be null, since getType is called on it directly; types with no
            // case here, custom included, fall through to the custom folder icon.
            if (view.getType().equalsIgnoreCase(INBOX_VIEW))
                return R.drawable.folder_icon_inbox;
            else if (view.getType().equalsIgnoreCase(DRAFT_VIEW))
                return R.drawable.folder_icon_draft;
            else if (view.getType().equalsIgnoreCase(SENT_VIEW))
                return R.drawable.folder_icon_sent;
            else if (view.getType().equalsIgnoreCase(OUTBOX_VIEW))
                return R.drawable.folder_icon_outbox;
            else if (view.getType().equalsIgnoreCase(ALL_DOCUMENTS_VIEW))
                return R.drawable.folder_icon_all_docs;
            else if (view.getType().equalsIgnoreCase(JUNK_VIEW))
                return R.drawable.folder_icon_junk;
            else if (view.getType().equalsIgnoreCase(TRASH_VIEW))
                return R.drawable.folder_icon_trash;
            return R.drawable.folder_icon_custom;
        }
    }

    /**
     * Same mapping as MailViewUtils for notebook databases, with their own set of view types.
     */
    public static class NotebookViewUtils {
        private static final String ALL_DOCUMENTS_VIEW = "AllDocs";
        private static final String BY_CATEGORY_VIEW = "ByCategory";
        private static final String BY_DATE_VIEW = "ByDate";
        private static final String CUSTOM_VIEW = "Custom";
        private static final String TRASH_VIEW = "Trash";

        public static String getDisplayName(Context context, LotusDBView view) {
            // As in MailViewUtils, only "Custom" in exactly that case returns the view name; other
            // spellings fall through to the raw type.
            if (view.getType().equals(CUSTOM_VIEW))
                return view.getName();
            else if (view.getType().equalsIgnoreCase(ALL_DOCUMENTS_VIEW))
                return context.getString(R.string.notebook_alldocs);
            else if (view.getType().equalsIgnoreCase(BY_CATEGORY_VIEW))
                return context.getString(R.string.by_category);
            else if (view.getType().equalsIgnoreCase(BY_DATE_VIEW))
                return context.getString(R.string.by_date);
            else if (view.getType().equalsIgnoreCase(TRASH_VIEW))
                return context.getString(R.string.trash);
            return view.getType();
        }

        public static boolean isAllDocs(LotusDBView view) {
            if (view == null)
                return false;
            return ALL_DOCUMENTS_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isCustom(LotusDBView view) {
            if (view == null)
                return false;
            return CUSTOM_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isTrash(LotusDBView view) {
            if (view == null)
                return false;
            return TRASH_VIEW.equalsIgnoreCase(view.getType());
        }

        public static boolean isByCategory(LotusDBView view) {
            if (view == null)
                return false;
            return BY_CATEGORY_VIEW.equalsIgnoreCase(view.getType());
        }

        public static LotusDBView getCustomView(LotusDB dB, String viewName, int position) {
            return new LotusDBView(dB.getId(), viewName, CUSTOM_VIEW, position, false);
        }
        
        public static int getViewIcon(LotusDBView view) {
            // "ByDate" has an icon and label here but no is* predicate; unknown and custom types
            // get the custom icon.
            if (view.getType().equalsIgnoreCase(ALL_DOCUMENTS_VIEW))
                return R.drawable.folder_icon_all_docs;
            else if (view.getType().equalsIgnoreCase(BY_CATEGORY_VIEW))
                return R.drawable.folder_icon_by_category;
            else if (view.getType().equalsIgnoreCase(BY_DATE_VIEW))
                return R.drawable.folder_icon_by_date;
            else if (view.getType().equalsIgnoreCase(TRASH_VIEW))
                return R.drawable.folder_icon_trash;
            return R.drawable.folder_icon_custom;
        }
    }

    /**
     * Builds display strings from category names, where a backslash separates levels of a
     * hierarchy.
     */
    public static class CategoryViewUtils {
        /**
         * A fixed English placeholder shown for the empty category name; unlike the view labels,
         * it does not come from a string resource.
         */
        public static final String NOT_CATEGORIZED_TITLE = "(Not Categorized)";

        public static String getDisplayName(Context context, Category category) {
            String displayedString = category.getCategoryName();

            // An empty category name means the document has no category, so the placeholder is
            // used; a null name would throw here.
            if (category.getCategoryName().length() == 0)
                displayedString = NOT_CATEGORIZED_TITLE;
            else {
                // show only the last part of a hierarchical category name
                int lastSlash = category.getCategoryName().lastIndexOf("\\");
                // Only the text after the last backslash is shown: "Work\Projects" gives lastSlash
                // 4 and length 13, so 13 - 4 = 9 > 1 and "Projects" is returned.
                if (lastSlash != -1) {
                    // A trailing backslash leaves nothing to show: "Work\" gives 5 - 4 = 1, so the
                    // full name "Work\" is kept.
                    if (category.getCategoryName().length() - lastSlash > 1)
                        displayedString = category.getCategoryName().substring(lastSlash + 1);
                }
            }
            return displayedString;
        }

        public static String getDisplayCategory(Context context, Category category) {
            // Unlike getDisplayName, keeps the full hierarchical path and only swaps an empty name
            // for the placeholder.
            String displayedString = category.getCategoryName();
            if (category.getCategoryName().length() == 0)
                displayedString = NOT_CATEGORIZED_TITLE;
            return displayedString;
        }
    }

    public static class CalendarViewUtils {
        /**
         * Calendar views get no special mapping: getDisplayName returns the raw type string, and
         * getViewIcon gives the custom icon for any view.
         */
        private static final String CALENDAR_VIEW = "Calendar";

        public static String getDisplayName(Context context, LotusDBView view) {
            return view.getType();
        }
        
        public static int getViewIcon(LotusDBView view) {
            return R.drawable.folder_icon_custom;
        }
    }
}
