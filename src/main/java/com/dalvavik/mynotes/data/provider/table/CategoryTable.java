/*
 * Defines the category table, a tree of named categories per view, and reconciles stored
 * categories with a new list. The list covers either a view's top level or one parent's direct
 * children. Both insert methods read the stored set, match each stored row to a new row by name,
 * give matched rows the stored _id and collect the rest. They then walk the new rows in order,
 * updating rows with an _id and inserting the others with their view (and parent). The collected
 * ids are deleted when the walk reaches a null entry.
 */
package com.dalvavik.mynotes.data.provider.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.provider.DataProvider;

import java.util.List;

public class CategoryTable {
    public static final String TABLE_NAME = "category";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.dalvavik.mynotes.data" + '/' + TABLE_NAME);
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String POSITION = "position";
    public static final String CATEGORY_TYPE = "type";
    public static final String CHILD_COUNT = "childCount";
    public static final String PARENT_CATEGORY = "parentCategory";
    public static final String VIEW_ID = "viewId";


    public static final String[] PROJECTION = {
            ID,
            NAME,
            POSITION,
            CATEGORY_TYPE,
            CHILD_COUNT,
            PARENT_CATEGORY,
            VIEW_ID
    };

    /**
     * Deleting a parent removes its children through the self-referencing cascade, and deleting
     * the view row removes its categories. UNIQUE covers name, parent and view together.
     */
    public static final String CREATE =
            "CREATE TABLE " + TABLE_NAME + '(' +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " +
            NAME + " TEXT NOT NULL" + ", " +
            POSITION + " INTEGER" + ", " +
            CATEGORY_TYPE + " TEXT" + ", " +
            CHILD_COUNT + " INTEGER" + ", " +
            PARENT_CATEGORY + " INTEGER REFERENCES " +
                TABLE_NAME + '(' + ID + ") ON DELETE CASCADE" + ", " +
            VIEW_ID + " INTEGER REFERENCES lotusDBView(_id) ON DELETE CASCADE" +
            ", UNIQUE(" + NAME + ", " + PARENT_CATEGORY + ", " + VIEW_ID + ')' +
            ");";

    public static final String DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Produces exactly one entry per category and no null entries, so by itself it never triggers
     * removal in the insert methods.
     */
    public static ContentValues[] contentValues(List<Category> list) {
        ContentValues[] values = new ContentValues[list.size()];
        int i = 0;
        for (Category category : list) {
            values[i++] = contentValues(category);
        }
        return values;
    }

    public static ContentValues contentValues(Category category) {
        ContentValues contentValues = new ContentValues();
        // An id of 0 means not yet stored, so _id is left out. View and parent are set later by
        // the insert methods, not here.
        if (category.getId() != 0) {
            contentValues.put(ID, category.getId());
        }
        contentValues.put(NAME, category.getCategoryName());
        contentValues.put(POSITION, category.getPosition());
        contentValues.put(CATEGORY_TYPE, category.getCategoryType());
        contentValues.put(CHILD_COUNT, category.getCountChild());
        return contentValues;
    }

    /**
     * Insert same view categories form cats to viewId;
     * A null entry in catValues triggers removal of the stored categories missing from the new set.
     * Returns the length of catValues;
     */
    public static int insertViewCategories(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] catValues, long viewId) {
        // Only top-level categories of the view are compared; children are reconciled by
        // insertChildCategories.
        String selection = VIEW_ID + "=? AND " + PARENT_CATEGORY + " IS NULL";
        String[] selectionArgs = new String[]{String.valueOf(viewId)};

        //get view categories from database
        Cursor cursor = database.query(TABLE_NAME, PROJECTION, selection, selectionArgs, null, null, null);
        StringBuilder removeIds = new StringBuilder();
        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow(CategoryTable.ID);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int pos = findCategory(catValues, cursor);
                if (pos == -1) { //this item absent in new set, but exist in database
                    if (removeIds.length() != 0) {
                        removeIds.append(", ");
                    }
                    removeIds.append(cursor.getLong(idIndex));
                } else {//this item exist in new and database sets
                    // The matched row takes the stored _id in place, which turns it into an update
                    // below.
                    catValues[pos].put(CategoryTable.ID, cursor.getLong(idIndex));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // The delete runs when the loop reaches a null entry, so the null's position decides
        // whether stale rows go before or after the updates and inserts. Without a null entry
        // nothing is deleted. Deleting a category cascades to its children and its document links,
        // and DocumentTable.deleteUnlinked runs afterwards.
        for (ContentValues values : catValues) {
            if (values == null) {
                if (removeIds.length() > 0) {
                    String catRemoveWhere = ID + " IN (" + removeIds.toString() + ')';
                    database.delete(CategoryTable.TABLE_NAME, catRemoveWhere, null);
                    DocumentTable.deleteUnlinked(database);
                }
            } else {
                // An update writes only the keys present in values, so the stored view and parent
                // are kept.
                if (values.containsKey(CategoryTable.ID)) {//update category
                    //category updates here
                    database.update(CategoryTable.TABLE_NAME, values, CategoryTable.ID + "=?",
                            new String[]{values.getAsString(CategoryTable.ID)});
                } else {//insert new category
                    values.put(CategoryTable.VIEW_ID, viewId);
                    //category inserts here
                    database.insertOrThrow(CategoryTable.TABLE_NAME, null, values);
                }
            }
        }
        // The count includes null entries.
        return catValues.length;
    }

    /**
     * Insert child categories form cats to parent category;
     */
    public static int insertChildCategories(DataProvider dataProvider, SQLiteDatabase database, ContentValues[] catValues, long parentId) {
        // Reads the parent's view so new children join the same view. parentId must name an
        // existing row, because the value is read right after moveToFirst.
        String selection = ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(parentId)};

        String[] projection = {VIEW_ID};
        Cursor cursor = database.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        int viewIndex = cursor.getColumnIndexOrThrow(VIEW_ID);
        long viewId = cursor.getLong(viewIndex);
        cursor.close();

        // The same selectionArgs holding parentId now select only the parent's direct children;
        // deeper descendants are not compared.
        selection = PARENT_CATEGORY + "=?";
        //get child categories from database
        cursor = database.query(TABLE_NAME, PROJECTION, selection, selectionArgs, null, null, null);
        StringBuilder removeIds = new StringBuilder();
        if (cursor != null) {
            int idIndex = cursor.getColumnIndexOrThrow(CategoryTable.ID);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int pos = findCategory(catValues, cursor);
                if (pos == -1) { //this item absent in new set, but exist in database
                    if (removeIds.length() != 0) {
                        removeIds.append(", ");
                    }
                    removeIds.append(cursor.getLong(idIndex));
                } else {//this item exist in new and database sets
                    catValues[pos].put(CategoryTable.ID, cursor.getLong(idIndex));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        for (ContentValues values : catValues) {
            if (values == null) {
                if (removeIds.length() > 0) {
                    String catRemoveWhere = ID + " IN (" + removeIds.toString() + ')';
                    database.delete(CategoryTable.TABLE_NAME, catRemoveWhere, null);
                    DocumentTable.deleteUnlinked(database);
                }
            } else {
                if (values.containsKey(CategoryTable.ID)) {//update child
                    //category update here
                    database.update(CategoryTable.TABLE_NAME, values, CategoryTable.ID + "=?",
                            new String[]{values.getAsString(CategoryTable.ID)});
                } else {//insert new child
                    // New children get both the parent's view and the parent id, so UNIQUE applies
                    // to the name within that parent and view.
                    values.put(CategoryTable.VIEW_ID, viewId);
                    values.put(CategoryTable.PARENT_CATEGORY, parentId);
                    //category insert here
                    database.insertOrThrow(CategoryTable.TABLE_NAME, null, values);
                }
            }
        }
        return catValues.length;
    }

    //find category with same category name
    //return position in valuesArray, or -1 if not present
    private static int findCategory(ContentValues[] valuesArray, Cursor cursor) {
        // Null entries are skipped, names must match exactly and case-sensitively, and the first
        // match wins. With two new rows of the same name, only the first receives the stored _id.
        int catIndex = cursor.getColumnIndexOrThrow(CategoryTable.NAME);
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i] == null) {
                continue;
            }
            String category = cursor.getString(catIndex);
            if (category.equals(valuesArray[i].getAsString(CategoryTable.NAME))) {
                return i; //position in entries array
            }
        }
        return -1;
    }
}
