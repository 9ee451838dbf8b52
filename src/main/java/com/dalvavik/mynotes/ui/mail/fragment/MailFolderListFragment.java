/*
 * Fits the shared folder list to mail by answering its per-view questions through the LotusUtils
 * mail view rules. These decide which views may hold subfolders, take moved mail or be edited, and
 * how each is named and drawn. It also renames the add action and opens the mail folder editor.
 */
package com.dalvavik.mynotes.ui.mail.fragment;

import android.content.Context;
import android.view.Menu;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.ui.EditFolderActivity;
import com.dalvavik.mynotes.ui.fragment.FolderListFragment;
import com.dalvavik.mynotes.ui.mail.MailEditFolderActivity;
import com.dalvavik.mynotes.util.LotusUtils;

public class MailFolderListFragment extends FolderListFragment {
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.add_folder).setTitle(R.string.folder_create);
    }

    @Override
    protected boolean isViewCanBeParent(LotusDBView view) {
        // Only custom folders can hold subfolders.
        return LotusUtils.MailViewUtils.isCustom(view);
    }

    @Override
    protected boolean canMoveToView(LotusDBView view) {
        // Category entries are never move targets; of real views, only custom folders, the inbox
        // and junk accept moves.
        return !view.isCategory()
                && (LotusUtils.MailViewUtils.isCustom(view) ||
                LotusUtils.MailViewUtils.isInbox(view) ||
                LotusUtils.MailViewUtils.isJunk(view));
    }

    @Override
    protected boolean isViewEditable(LotusDBView view) {
        // Only custom, non-category views can be edited, so built-in mailboxes have no edit path
        // here.
        return LotusUtils.MailViewUtils.isCustom(view) && !view.isCategory();
    }

    @Override
    protected LotusDBView getCustomView(LotusDB lotusDb, String name, int level) {
        return LotusUtils.MailViewUtils.getCustomView(lotusDb, name, level);
    }

    @Override
    protected String getDisplayName(Context context, LotusDBView view) {
        return LotusUtils.MailViewUtils.getDisplayName(context, view);
    }

    @Override
    protected int getViewIcon(LotusDBView currentView) {
        return LotusUtils.MailViewUtils.getViewIcon(currentView);
    }

    @Override
    protected Class<? extends EditFolderActivity> getEditActivityClass() {
        return MailEditFolderActivity.class;
    }

    @Override
    protected boolean isShowUnread() {
        // Always true, so the base list's unread display is on for mail.
        return true;
    }
}
