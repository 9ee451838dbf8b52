/*
 * Shows one stored mail document and runs the actions a user can take on it. A MailLoader reads
 * the mail row and its attachments from the content provider and hands them to onLoadFinished.
 * showData then fills the header chips, the WebView body, the attachment rows and the menu state.
 * When the fragment becomes visible, a delayed handler message starts a single network
 * LoadMailTask. The menu actions (move, delete, restore, mark unread, flag, calendar replies) send
 * a background request to the server and change the local provider rows right away; failed server
 * requests are retried through the same handler. The shared state is mail, mailId and the
 * loading/loaded flags.
 */
package com.dalvavik.mynotes.ui.mail.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.MailAddress;
import com.dalvavik.mynotes.data.data.MailDetails;
import com.dalvavik.mynotes.data.data.RawContact;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.DocumentViewTable;
import com.dalvavik.mynotes.data.provider.table.MailTable;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.ui.contacts.ContactViewActivity;
import com.dalvavik.mynotes.ui.mail.MailComposeActivity;
import com.dalvavik.mynotes.ui.mail.MailFolderListActivity;
import com.dalvavik.mynotes.ui.view.chips.ChipsTextView;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.LotusUtils;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for its own MailLoader. mail holds the latest loader result, and most
 * actions return early while it is null.
 */
public class MailViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<MailDetails> {
	/**
	 * Argument keys read in onCreate. VIEW_ID is matched against the ids of lotusDb.getViews(); if
	 * no view matches, currentView stays null.
	 */
	public static final String MAIL_UNID = "mailUnid";
	public static final String MAIL_IN_TRASH = "mailInTrash";
	public static final String VIEW_ID = "labelId";

	/**
	 * Milliseconds between a visibility change and loadMail. Several posts may pile up, but each
	 * one ends in loadMail, whose guard makes every call after the first do nothing.
	 */
	private static final int LOAD_DELAY = 300;
	/**
	 * Base passed to every loadDataWithBaseURL call, so relative references in a body resolve
	 * against a fixed origin.
	 */
	private final String BASE_URL = "http://www.notes-viewer.example";

	/**
	 * Saved-state keys. Only the local id and the two toggle states are kept, because the mail
	 * itself is delivered again by the loader.
	 */
	private static final String MAIL_ID = "mailId";
	private static final String ATTACHMENT_VISIBILITY = "attachmentVisibility";
	private static final String MAIL_DETAILS_VISIBILITY = "mailDetailsVisibility";

	/**
	 * Failed change requests are retried after 10,000 ms (10 * 1000).
	 */
	private static final int RETRY_DELAY = 10 * 1000;
	/**
	 * Message codes for the handler: a retry carries a RetryParams in obj, and a load carries
	 * nothing.
	 */
	private final int RETRY_MESSAGE = 1;
	private final int LOAD_MESSAGE = 2;
	/**
	 * Traced in handleMessage: the first failure schedules a retry with count 0, and each failed
	 * retry increments count and reschedules only while count < 3. The counts go 1, 2, 3, so at
	 * most three retries follow the original request.
	 */
	private static final int MAX_RETRY_COUNT = 3;

	private static final int REQUEST_CONTACTS_PERMISSIONS = 100;

	/**
	 * Carries one pending server change through the handler: the unids and JSON body of the
	 * original request and the number of failed retries so far. The same instance is mutated and
	 * posted again on each retry.
	 */
	private static class RetryParams {
		public List<String> selected;
		public JSONObject params;
		public int count;

		private RetryParams(List<String> selected, JSONObject params, int count) {
			this.selected = selected;
			this.params = params;
			this.count = count;
		}
	}

	/**
	 * Request code for the folder picker that moveMail starts and onActivityResult checks.
	 */
	private static final int MOVE_TO = 234;

	private ViewGroup attachments;

	private ChipsTextView to;
	private ChipsTextView from;
	private ChipsTextView sender;
	private ChipsTextView cc;
	private ChipsTextView bcc;
	private ChipsTextView replay;
	private TextView subject;
	private TextView date;
	private TextView signedEncrypted;
	private WebView content;
	private ChipsTextView detailsFrom;
	private TextView detailsTo;
	private View mailDetailsShort;
	private View mailDetailsFull;
	private TextView mailDetailsButton;

	private ImageView followUp;
	private ImageView attachmentIcon;

	private TextView attachmentsButton;
	private View progress;

	private String mailUnid;
	private long mailId;

	private boolean loading = false;
	private boolean loaded = false;

	private MailDetails mail;

	private boolean mailDetailsVisibility = false;
	private boolean attachmentsVisibility = false;

	/**
	 * Attachment downloads keyed by file name. openAttachment puts an entry when a download
	 * starts, and addAttachment removes it only after a successful download.
	 */
	private Map<String, LoadAttachmentTask> attachmentsLoaders;

	/**
	 * Folder the mail was opened from. A move sends it as FromFolder, and it decides whether the
	 * local view entry is deleted.
	 */
	private LotusDBView currentView;
	/**
	 * Assigned only when the normal menu is inflated, so in trash mode invalidateOptionsMenu
	 * returns early and leaves the trash menu as inflated.
	 */
	private Menu menu;
	private boolean inTrash = false;
	private View toBox;
	private View ccBox;
	private View bccBox;
	private View senderBox;
	private View replayBox;
	private View fromBox;

	/**
	 * A tap on an address opens the matching contact. Without READ_CONTACTS the address is parked
	 * in savedAddress, and onRequestPermissionsResult resumes the lookup after a grant.
	 */
	private ChipsTextView.OnAddressClickListener addressClickListener = new ChipsTextView.OnAddressClickListener() {
		@Override
		public void onAddressClicked(MailAddress address) {
			if (checkForContactsPermissions(getContext())) {
				new SearchAddressTask(getActivity(), address).execute();
			} else {
				savedAddress = address;
				requestForContactsPermission();
			}
		}

		@Override
		public void onAddressLongClicked(MailAddress address) {

		}
	};

	/**
	 * Address waiting for a permission grant. Each tap without permission overwrites it, so only
	 * the last tapped address is looked up.
	 */
	private MailAddress savedAddress;

	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkForContactsPermissions(Context context) {
		// Below API 23 permissions are granted at install time, so the check passes without a
		// runtime query.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestForContactsPermission() {
		// Does nothing below API 23, where checkForContactsPermissions already returns true and
		// this is never reached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(
					new String[]{Manifest.permission.READ_CONTACTS},
					REQUEST_CONTACTS_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any denied entry ends the method without a search. An empty grantResults array means
		// the request was interrupted, so no search starts either.
		if (requestCode == REQUEST_CONTACTS_PERMISSIONS && grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			new SearchAddressTask(getActivity(), savedAddress).execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// mailUnid is the server key used by every request and by MailLoader. mailId, the local
		// row id, comes from the loader or from saved state and is 0 until then.
		mailUnid = getArguments().getString(MAIL_UNID);
		attachmentsLoaders = new HashMap<String, LoadAttachmentTask>();

		if (savedInstanceState != null) {
			mailId = savedInstanceState.getLong(MAIL_ID);
		}

		// With the default 0 the loop matches only a view whose id is 0.
		long labelId = getArguments().getLong(VIEW_ID, 0);
		for (LotusDBView view : lotusDb.getViews()) {
			if (view.getId() == labelId) {
				currentView = view;
				break;
			}
		}

		// Trash mode selects the trash menu in onCreateOptionsMenu.
		inTrash = getArguments().getBoolean(MAIL_IN_TRASH);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mail_view_fragment, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The toggle flags must be read before the setMailDetailsVisibility and
		// setAttachmentVisibility calls below apply them to the views.
		if (savedInstanceState != null) {
			attachmentsVisibility = savedInstanceState.getBoolean(ATTACHMENT_VISIBILITY);
			mailDetailsVisibility = savedInstanceState.getBoolean(MAIL_DETAILS_VISIBILITY);
		}

		content = (WebView) view.findViewById(R.id.text);
		subject = (TextView) view.findViewById(R.id.subject);
		date = (TextView) view.findViewById(R.id.date);
		signedEncrypted = (TextView) view.findViewById(R.id.signed_encrypted);
		from = (ChipsTextView) view.findViewById(R.id.from);
		fromBox = view.findViewById(R.id.from_box);
		replay = (ChipsTextView) view.findViewById(R.id.reply);
		replayBox = view.findViewById(R.id.reply_box);
		to = (ChipsTextView) view.findViewById(R.id.to);
		toBox = view.findViewById(R.id.to_box);
		cc = (ChipsTextView) view.findViewById(R.id.cc);
		ccBox = view.findViewById(R.id.cc_box);
		bcc = (ChipsTextView) view.findViewById(R.id.bcc);
		bccBox = view.findViewById(R.id.bcc_box);
		sender = (ChipsTextView) view.findViewById(R.id.sender);
		senderBox = view.findViewById(R.id.sender_box);

		detailsFrom = (ChipsTextView) view.findViewById(R.id.mail_details_from);
		detailsTo = (TextView) view.findViewById(R.id.mail_details_to);
		mailDetailsShort = view.findViewById(R.id.mail_details_short);
		mailDetailsFull = view.findViewById(R.id.mail_details_full);

		mailDetailsButton = (TextView) view.findViewById(R.id.mail_details_toggle);

		mailDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMailDetailsVisibility(!mailDetailsVisibility);
			}
		});
		// Applies the restored or default state to both detail panels and to the button label.
		setMailDetailsVisibility(mailDetailsVisibility);

		followUp = (ImageView) view.findViewById(R.id.follow_up_icon);
		attachmentIcon = (ImageView) view.findViewById(R.id.attachment_icon);

		attachments = (ViewGroup) view.findViewById(R.id.attachments);
		attachmentsButton = (TextView) view.findViewById(R.id.mail_attachments_toggle);
		attachmentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setAttachmentVisibility(!attachmentsVisibility);
			}
		});
		setAttachmentVisibility(attachmentsVisibility);

		progress = view.findViewById(R.id.progress);
		// A load started before the view was recreated keeps its spinner visible.
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);

		content.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (getActivity() == null) {
					return;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links with the notes scheme are consumed and ignored. Every other link goes to
				// an external app through ACTION_VIEW, so returning true keeps the WebView on the
				// mail body. A missing handler only shows a toast.
				if (url.startsWith("notes://")) {
					return true;
				}

				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "Can't open link", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		WebSettings settings = content.getSettings();
		// Multitouch devices can pinch to zoom, so the on-screen zoom buttons are hidden there.
		// setDisplayZoomControls needs API 11, hence the version guard.
		boolean isLargeScreen = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(!isLargeScreen);
		}

		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Scripts stay disabled for every body shown here.
		content.getSettings().setJavaScriptEnabled(false);

		// Starts the local-store loader or reconnects to it; its results arrive in onLoadFinished.
		getLoaderManager().initLoader(5, null, this);

		// Covers a fragment that is already visible when its view is created. In other cases,
		// setUserVisibleHint(true) schedules the load later.
		if (getUserVisibleHint()) {
			loadMailDelayed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the local id so that actions after a recreation still target the right row before
		// the loader delivers again.
		outState.putLong(MAIL_ID, mailId);
		outState.putBoolean(ATTACHMENT_VISIBILITY, attachmentsVisibility);
		outState.putBoolean(MAIL_DETAILS_VISIBILITY, mailDetailsVisibility);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Only a visible fragment schedules the network load. loadMail checks the hint again when
		// the message fires, so a fragment hidden within the delay skips the load.
		if (isVisibleToUser) {
			loadMailDelayed();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (!inTrash) {
			inflater.inflate(R.menu.mail_view, menu);
			this.menu = menu;
			if (lotusDb.getBuildVersion() < 359) {
				//if old server version then couldn't mark as unread
				menu.findItem(R.id.menu_mark_unread).setVisible(false);
			}
		} else {
			inflater.inflate(R.menu.mail_trash_edit, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reply, forward and reply all open the compose screen with the current mail and
		// parentType 1, 0 and 2. Delete passes 0 from the normal menu; the trash items pass 1
		// (delete permanently) and 2 (restore). The flag items pass their follow-up value, 0 to 3.
		switch (item.getItemId()) {
			case R.id.menu_delete:
				deleteMail(0);
				return true;

			case R.id.menu_mark_unread:
				markMailReaded(false);
				return true;

			case R.id.add_flag_0:
				addFlagToMail(0);
				return true;

			case R.id.add_flag_1:
				addFlagToMail(1);
				return true;

			case R.id.add_flag_2:
				addFlagToMail(2);
				return true;

			case R.id.add_flag_3:
				addFlagToMail(3);
				return true;

			case R.id.menu_move:
				moveMail();
				return true;

			case R.id.menu_reply:
				startActivity(new Intent(getActivity(), MailComposeActivity.class)
						.putExtra("parentMessage", mail)
						.putExtra("parentType", 1));
				return true;

			case R.id.menu_forward:
				startActivity(new Intent(getActivity(), MailComposeActivity.class)
						.putExtra("parentMessage", mail)
						.putExtra("parentType", 0));
				return true;

			case R.id.menu_reply_all:
				startActivity(new Intent(getActivity(), MailComposeActivity.class)
						.putExtra("parentMessage", mail)
						.putExtra("parentType", 2));
				return true;

			case R.id.menu_accept:
				// Accepting a chair update sends the response at once without a comment. Other
				// accepts, declines and tentatives first open the comment dialog. The response
				// codes are 1 accept, 3 decline and 2 tentative.
				if (!"Update".equalsIgnoreCase(mail.getChairEventUpdate())) {
					calendarResponseWithComment(1);
				} else {
					calendarResponseRequest(1, null);
				}
				return true;

			case R.id.menu_decline:
				calendarResponseWithComment(3);
				return true;

			case R.id.menu_tentative:
				calendarResponseWithComment(2);
				return true;

			case R.id.menu_trash_delete:
				deleteMail(1);
				return true;

			case R.id.menu_trash_restore:
				deleteMail(2);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Reapplies the mail-dependent visibility every time the system prepares the menu.
		invalidateOptionsMenu();
	}

	/**
	 * Needs both the loaded mail and the inflated menu. It is called from showData and from
	 * onPrepareOptionsMenu, so whichever of the two becomes available second gets the items
	 * adjusted.
	 */
	private void invalidateOptionsMenu() {
		if (mail == null || menu == null) {
			return;
		}

		// The item for the current follow-up value is hidden and the others are shown; add_flag_0
		// appears only while some flag is set. For example, follow-up 2 hides add_flag_2 and shows
		// 0, 1 and 3. A nonzero value outside 1 to 3 leaves the flag items as they were.
		if (mail.getFollowUp() != 0) {
			switch (mail.getFollowUp()) {
				case 1:
					menu.findItem(R.id.add_flag_0).setVisible(true);
					menu.findItem(R.id.add_flag_1).setVisible(false);
					menu.findItem(R.id.add_flag_2).setVisible(true);
					menu.findItem(R.id.add_flag_3).setVisible(true);
					break;

				case 2:
					menu.findItem(R.id.add_flag_0).setVisible(true);
					menu.findItem(R.id.add_flag_1).setVisible(true);
					menu.findItem(R.id.add_flag_2).setVisible(false);
					menu.findItem(R.id.add_flag_3).setVisible(true);
					break;

				case 3:
					menu.findItem(R.id.add_flag_0).setVisible(true);
					menu.findItem(R.id.add_flag_1).setVisible(true);
					menu.findItem(R.id.add_flag_2).setVisible(true);
					menu.findItem(R.id.add_flag_3).setVisible(false);
					break;
			}
		} else {
			menu.findItem(R.id.add_flag_0).setVisible(false);
			menu.findItem(R.id.add_flag_1).setVisible(true);
			menu.findItem(R.id.add_flag_2).setVisible(true);
			menu.findItem(R.id.add_flag_3).setVisible(true);
		}

		// Invitations and chair updates put accept and decline in the action bar and push move,
		// delete, reply and flag into overflow. Ordinary mail does the reverse and hides all three
		// calendar actions.
		if (mail.isCalendarInvite() || !TextUtils.isEmpty(mail.getChairEventUpdate())) {
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_accept),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.menu_accept).setVisible(true);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_decline),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.menu_decline).setVisible(true);

			// Tentative is offered only when the attendee type is not fyi and the chair update is
			// not an Update.
			if (!"fyi".equalsIgnoreCase(mail.getAttendeeType()) && !"Update".equalsIgnoreCase(mail.getChairEventUpdate())) {
				MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_tentative),
						MenuItem.SHOW_AS_ACTION_NEVER);
				menu.findItem(R.id.menu_tentative).setVisible(true);
			} else {
				MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_tentative),
						MenuItem.SHOW_AS_ACTION_NEVER);
				menu.findItem(R.id.menu_tentative).setVisible(false);
			}

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_move),
					MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_delete),
					MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_replay_group),
					MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.add_flag_group),
					MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_accept),
					MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.menu_accept).setVisible(false);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_decline),
					MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.menu_decline).setVisible(false);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_tentative),
					MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.menu_tentative).setVisible(false);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_move),
					MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_delete),
					MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_replay_group),
					MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItemCompat.setShowAsAction(menu.findItem(R.id.add_flag_group),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Every action here targets this one mail, but the server call takes a list of unids.
	 */
	private List<String> getSelectedUnids() {
		List<String> list = new ArrayList<String>();
		list.add(mailUnid);
		return list;
	}

	/**
	 * Inserted into the local "IN (...)" selections, so it must be the local row id, not the unid.
	 */
	private String getSelectedIds() {
		return String.valueOf(mailId);
	}

	/**
	 * Opens the folder picker in move mode; onActivityResult handles the choice.
	 */
	private void moveMail() {
		if (mail == null) {
			return;
		}

		startActivityForResult(new Intent(getActivity(), MailFolderListActivity.class)
				.putExtra("moveTo", true), MOVE_TO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MOVE_TO && resultCode == Activity.RESULT_OK) {
			// The chosen destination folder arrives as a serialized LotusDBView.
			final LotusDBView view = (LotusDBView) data.getSerializableExtra("selectedView");

			final List<String> selected = getSelectedUnids();
			// The request body names the source and destination folders as one-element arrays.
			final JSONObject params = new JSONObject();
			try {
				JSONArray fromFolder = new JSONArray();
				fromFolder.put(currentView.getName());
				params.put("FromFolder", fromFolder);

				JSONArray toFolder = new JSONArray();
				toFolder.put(view.getName());
				params.put("ToFolder", toFolder);
			} catch (JSONException e) {

			}

			// The server request runs in the background. The local change below is applied at once
			// without waiting, and a failure only schedules retries through the handler.
			new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
				@Override
				public void onFinish(Map<String, Pair<Boolean, String>> result) {
					List<String> messages = new ArrayList<>();
					for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
						if (entry.getValue().first) {
							messages.add(entry.getKey());
						}
					}
				}

				@Override
				public void onError(String message) {
					handler.sendMessageDelayed(
							Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, params, 0)),
							RETRY_DELAY);
				}
			}).execute();

			// Outside the all-documents view the mail leaves this folder, so its entry for this
			// view is removed from DocumentViewTable and the screen closes. In all-documents the
			// mail stays listed and the screen stays open.
			if (!LotusUtils.MailViewUtils.isAllDocs(currentView)) {
				getActivity().getContentResolver().delete(Uri.withAppendedPath(DocumentViewTable.CONTENT_URI, String.valueOf(currentView.getId())),
						"documentId IN (" + getSelectedIds() + ")", null);
				getActivity().onBackPressed();
			}
		}
	}

	/**
	 * @param type 0 - delete to folder; 1 - delete at all; 2 - restore from trash
	 */
	private void deleteMail(int type) {
		if (mail == null) {
			return;
		}

		Activity activity = getActivity();
		final List<String> selected = getSelectedUnids();

		final JSONObject params = new JSONObject();
		// Each type sends one JSON flag set to "1". Any other type throws before a request is made
		// or a row is changed.
		switch (type) {
			case 0:
				try {
					params.put("Delete", "1");
				} catch (JSONException e) {

				}
				break;

			case 1:
				try {
					params.put("DeletePermanently", "1");
				} catch (JSONException e) {

				}
				break;

			case 2:
				try {
					params.put("UnDelete", "1");
				} catch (JSONException e) {

				}
				break;

			default:
				throw new InvalidParameterException("unknown delete type: " + type);
		}

		new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
			@Override
			public void onFinish(Map<String, Pair<Boolean, String>> result) {
				List<String> messages = new ArrayList<>();
				for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
					if (entry.getValue().first) {
						messages.add(entry.getKey());
					}
				}
			}

			@Override
			public void onError(String message) {
				handler.sendMessageDelayed(
						Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, params, 0)),
						RETRY_DELAY);
			}
		}).execute();

		// The local mail row is deleted for every type, restore included, and the screen closes at
		// once.
		activity.getContentResolver().delete(MailTable.CONTENT_URI, "_id IN (" + getSelectedIds() + ")", null);
		activity.onBackPressed();
	}

	/**
	 * With false, the method sends UnRead "1", writes unreaded 1 locally and closes the screen.
	 * With true, which showData passes for an unread mail after a network load, it sends "0" and
	 * stays on the screen.
	 */
	private void markMailReaded(boolean readed) {
		if (mail == null) {
			return;
		}

		Activity activity = getActivity();
		final List<String> selected = getSelectedUnids();
		final JSONObject params = new JSONObject();
		try {
			params.put("UnRead", readed ? "0" : "1");
		} catch (JSONException e) {

		}
		new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
			@Override
			public void onFinish(Map<String, Pair<Boolean, String>> result) {
				List<String> messages = new ArrayList<>();
				for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
					if (entry.getValue().first) {
						messages.add(entry.getKey());
					}
				}
			}

			@Override
			public void onError(String message) {
				handler.sendMessageDelayed(
						Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, params, 0)),
						RETRY_DELAY);
			}
		}).execute();

		ContentValues values = new ContentValues();
		values.put("unreaded", readed ? 0 : 1);
		getActivity().getContentResolver().update(MailTable.CONTENT_URI, values, "_id IN (" + getSelectedIds() + ")", null);
		if (!readed) {
			activity.onBackPressed();
		}
	}

	private void addFlagToMail(int type) {
		if (mail == null) {
			return;
		}

		Activity activity = getActivity();
		final List<String> selected = getSelectedUnids();
		final JSONObject params = new JSONObject();
		try {
			// The follow-up value goes to the server as a string, so the add_flag_0 item sends
			// "0".
			params.put("FollowUp", String.valueOf(type));
		} catch (JSONException e) {

		}
		invalidateOptionsMenu();

		new ChangeEmailTask(selected, params, new ChangeEmailCallback() {
			@Override
			public void onFinish(Map<String, Pair<Boolean, String>> result) {
				List<String> messages = new ArrayList<>();
				for (Map.Entry<String, Pair<Boolean, String>> entry : result.entrySet()) {
					if (entry.getValue().first) {
						messages.add(entry.getKey());
					}
				}
			}

			@Override
			public void onError(String message) {
				handler.sendMessageDelayed(
						Message.obtain(handler, RETRY_MESSAGE, new RetryParams(selected, params, 0)),
						RETRY_DELAY);
			}
		}).execute();

		ContentValues values = new ContentValues();
		// The same value is written locally to the data18 column of this mail's row.
		values.put("data18", type);
		getActivity().getContentResolver().update(MailTable.CONTENT_URI, values, "_id IN (" + getSelectedIds() + ")", null);
	}

	/**
	 * Opens a dialog with a text field. OK sends the trimmed comment, which may be empty; Cancel
	 * sends nothing.
	 */
	private void calendarResponseWithComment(final int type) {
		if (mail == null) {
			return;
		}

		Activity activity = getActivity();

		final View view = View.inflate(activity, R.layout.dialog_edit_view, null);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.calendar_comment_title)
				.setView(view)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field is looked up in the inflated dialog layout, not in the
						// fragment's views.
						String comment = ((EditText) view.findViewById(R.id.edit)).getText().toString().trim();
						calendarResponseRequest(type, comment);
					}
				})
				.setNegativeButton(R.string.common_cancel, null)
				.show();
	}

	/**
	 * CalendarResponseTask sends the response and, on success, clears columns data21 and data23 on
	 * the local row.
	 */
	private void calendarResponseRequest(int type, String comment) {
		if (mail == null) {
			return;
		}

		Activity activity = getActivity();
		new CalendarResponseTask(activity, mailUnid, type, comment).execute();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// With content null, showData returns early until a new view is created.
		if (content != null) {
			content = null;
		}
	}

	/**
	 * Posts the load message instead of loading at once, so quick visibility changes within 300 ms
	 * fold into guarded loadMail calls.
	 */
	private void loadMailDelayed() {
		handler.sendMessageDelayed(handler.obtainMessage(LOAD_MESSAGE), LOAD_DELAY);
	}

	/**
	 * Runs at most one network load per fragment. loading blocks a second start while one is in
	 * flight, loaded stays true after success, and a hidden fragment skips. After an error
	 * setError clears loading but not loaded, so the next visible moment tries again.
	 */
	private synchronized void loadMail() {
		if (loading || loaded || !getUserVisibleHint()) {
			return;
		}

		setLoading(true);
		new LoadMailTask(mailUnid, true, true).execute();
	}

	/**
	 * Created with the fragment, so it runs on the looper of the constructing thread. Both message
	 * kinds therefore run on that thread, as does the task start each one triggers.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A retry sends the original unids and body again; success is ignored.
			if (msg.what == RETRY_MESSAGE) {
				final RetryParams params = (RetryParams) msg.obj;

				new ChangeEmailTask(params.selected, params.params, new ChangeEmailCallback() {
					@Override
					public void onFinish(Map<String, Pair<Boolean, String>> result) {

					}

					@Override
					public void onError(String message) {
						// The same RetryParams is posted again, so count accumulates across
						// attempts.
						params.count++;
						if (params.count < MAX_RETRY_COUNT) {
							handler.sendMessageDelayed(
									Message.obtain(handler, RETRY_MESSAGE, params),
									RETRY_DELAY);
						}
					}
				}).execute();
			} else if (msg.what == LOAD_MESSAGE) {
				loadMail();
			}
		}
	};

	/**
	 * onFinish receives a map from unid to a (success, message) pair. onError receives the text of
	 * the IOException.
	 */
	private interface ChangeEmailCallback {
		void onFinish(Map<String, Pair<Boolean, String>> result);

		void onError(String message);
	}

	/**
	 * Sends service.changeEmail in the background and reports through the callback on completion.
	 * Its queue id, built from the replica id, is the same as that of LoadMailTask and
	 * CalendarResponseTask.
	 */
	private class ChangeEmailTask extends BackgroundTask<Void, Pair<String, Map<String, Pair<Boolean, String>>>> {
		private List<String> unids;
		private JSONObject params;
		private ChangeEmailCallback callback;

		private ChangeEmailTask(List<String> unids, JSONObject params, ChangeEmailCallback callback) {
			this.callback = callback;
			// Copies the unid list, so the caller's list can change without altering the request.
			this.unids = new ArrayList<>(unids);
			this.params = params;
		}

		@Override
		protected String queueId() {
			return "mail:" + lotusDb.getReplicaId();
		}

		@Override
		protected boolean isNetwork() {
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Pair<String, Map<String, Pair<Boolean, String>>> doInBackground(Void... params) {
			Pair<String, Map<String, Pair<Boolean, String>>> result;
			// An empty unid list skips the server and reports an empty success map.
			if (unids.size() > 0) {
				try {

					Map<String, Pair<Boolean, String>> changeEmailResult = service.changeEmail(lotusDb, unids, this.params);
					result = new Pair<String, Map<String, Pair<Boolean, String>>>(null, changeEmailResult);
				} catch (IOException e) {
					// String.valueOf turns a null message into the text "null". first is then
					// always non-null for an error, which onPostExecute uses to tell failure from
					// success.
					result = new Pair<String, Map<String, Pair<Boolean, String>>>(String.valueOf(e.getLocalizedMessage()), null);
				}
			} else {
				result = new Pair<String, Map<String, Pair<Boolean, String>>>(null, new HashMap<String, Pair<Boolean, String>>());
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Pair<String, Map<String, Pair<Boolean, String>>> result) {
			super.onPostExecute(result);

			// first is null only on success; the second value is never null in that case.
			if (result.first == null) {
				callback.onFinish(result.second);
			} else {
				callback.onError(result.first);
			}
		}
	}

	/**
	 * Sends one invitation response. The result is the IOException that occurred, or null on
	 * success.
	 */
	private class CalendarResponseTask extends BackgroundTask<Void, Exception> {
		private String unid;
		private int type;
		private String comment;
		private Context context;

		private CalendarResponseTask(Context context, String unid, int type, String comment) {
			this.context = context;
			this.unid = unid;
			this.type = type;
			this.comment = comment;
		}

		@Override
		protected String queueId() {
			return "mail:" + lotusDb.getReplicaId();
		}

		@Override
		protected boolean isNetwork() {
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception result;
			try {

				service.responseCalendarInvitation(lotusDb, unid, type, comment);
				result = null;
			} catch (IOException e) {
				result = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// On success the local row, selected by the current mailId, has data21 set to 0 and
			// data23 set to null. A failure is shown and nothing local changes.
			if (result == null) {
				ContentValues values = new ContentValues();
				values.put("data21", 0);
				values.put("data23", (String) null);
				context.getContentResolver().update(MailTable.CONTENT_URI, values, "_id IN (" + getSelectedIds() + ")", null);
			} else {
				showError(result);
			}
		}
	}

	/**
	 * Loads one mail of documentType 1 by unid from MailTable, together with its AttachmentTable
	 * rows. It caches the last result for redelivery and watches MailTable for changes.
	 */
	private static class MailLoader extends AsyncTaskLoader<MailDetails> {
		private Loader<MailDetails>.ForceLoadContentObserver observer = null;

		private MailDetails mail;
		private String mailUnid;

		public MailLoader(Context context, String mailUnid) {
			super(context);

			// The field is always null during construction, so the unid is always stored.
			if (this.mailUnid == null || !this.mailUnid.equals(mailUnid)) {
				this.mailUnid = mailUnid;
			}
		}

		@Override
		public MailDetails loadInBackground() {
			MailDetails result = null;
			Cursor c = getContext().getContentResolver().query(MailTable.CONTENT_URI,
					MailTable.PROJECTION,
					"unid=? AND documentType=?",
					new String[]{mailUnid, String.valueOf(1)}, null);

			// Only the first matching row is used. With no match the result is null;
			// onLoadFinished passes that on, and showData returns early.
			if (c.getCount() > 0) {
				c.moveToFirst();
				result = MailDetails.build(c);
			}
			c.close();

			if (result != null) {
				List<Attachment> attachments = new ArrayList<Attachment>();
				Cursor ac = getContext().getContentResolver().query(AttachmentTable.CONTENT_URI,
						AttachmentTable.PROJECTION,
						"documentId=?",
						new String[]{String.valueOf(result.dbId)}, null);

				// Attachments are matched on the mail's local dbId. An empty cursor gives an empty
				// list, so getAttachmentsList is never null for a loaded mail.
				ac.moveToFirst();
				while (!ac.isAfterLast()) {
					attachments.add(Attachment.build(ac));
					ac.moveToNext();
				}
				ac.close();
				result.setAttachments(attachments);
			}

			return result;
		}

		@Override
		public void deliverResult(MailDetails data) {
			// Once reset, a late result is dropped instead of delivered.
			if (isReset()) {
				if (data != null) {
					releaseResources(data);
				}

				return;
			}

			// The cache lets onStartLoading redeliver immediately, for example after the fragment
			// is recreated.
			MailDetails oldMail = mail;
			mail = data;

			if (isStarted()) {
				super.deliverResult(data);
			}

			if (oldMail != null && oldMail != data) {
				releaseResources(oldMail);
			}
		}

		@Override
		protected void onStartLoading() {
			if (mail != null) {
				deliverResult(mail);
			}

			// Registered once, with descendants, on MailTable. A ForceLoadContentObserver reloads
			// on any change notified under that URI while started, and marks content as changed
			// while stopped.
			if (observer == null) {
				observer = new ForceLoadContentObserver();
				getContext().getContentResolver().registerContentObserver(MailTable.CONTENT_URI, true, observer);
			}

			// A reload runs when something changed while stopped or when nothing is cached yet.
			if (takeContentChanged() || mail == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		protected void onReset() {
			// Reset drops the cache and unregisters the observer; the next onStartLoading
			// registers it again.
			onStopLoading();

			if (mail != null) {
				releaseResources(mail);
				mail = null;
			}

			if (observer != null) {
				getContext().getContentResolver().unregisterContentObserver(observer);
				observer = null;
			}
		}

		@Override
		public void onCanceled(MailDetails data) {
			super.onCanceled(data);

			releaseResources(data);
		}

		/**
		 * Does nothing: MailDetails holds no resources to free here.
		 */
		private void releaseResources(MailDetails data) {

		}
	}

	@Override
	public Loader<MailDetails> onCreateLoader(int id, Bundle args) {
		return new MailLoader(getActivity(), mailUnid);
	}

	@Override
	public void onLoadFinished(Loader<MailDetails> loader, MailDetails mail) {
		// A null result keeps the previous mailId, so local updates still target the last known
		// row.
		this.mail = mail;
		if (mail != null) {
			mailId = mail.dbId;
		}
		showData(this.mail);
	}

	@Override
	public void onLoaderReset(Loader<MailDetails> loader) {
		this.mail = null;
	}

	/**
	 * Called after LoadMailTask succeeds. loadMail passes true for both flags, so this ends the
	 * loading state and sets loaded. The next showData from the loader can then mark the mail
	 * read. The else branch would start another full load.
	 */
	private void updateData(boolean loadText, boolean loadAttachments) {
		if (loadAttachments) {
			setLoading(false);
			loaded = true;
		} else {
			new LoadMailTask(mailUnid, true, true).execute();
		}
	}

	/**
	 * Renders the given mail. It returns early when the view is destroyed, the fragment is
	 * detached or no mail was found.
	 */
	private void showData(final MailDetails mail) {
		this.mail = mail;

		Activity activity = getActivity();
		if (content == null || activity == null || this.mail == null) {
			return;
		}

		// The mail is marked read only after a successful network load, only while visible, and
		// only if it is still unread. That call passes true, so the screen stays open. A screen
		// that is finishing, as after "mark unread", leaves the mail as it is.
		if (!this.mail.isReaded() && loaded && getUserVisibleHint() && !activity.isFinishing()) {
			markMailReaded(true);
		}

		// Body choice: nonblank HTML with inline attachments substituted first, then nonblank
		// plain text, then the abstract as HTML. For example, HTML of "  " and text "Hi" shows
		// "Hi" as text/plain.
		if (this.mail.getBodyHtml() != null && this.mail.getBodyHtml().trim().length() > 0) {
			content.loadDataWithBaseURL(BASE_URL, Utils.prepareInlineAttachments(this.mail.getBodyHtml(), this.mail.getInlineAttachments()),
					"text/html", "utf-8", null);
		} else if (this.mail.getBodyText() != null && this.mail.getBodyText().trim().length() > 0) {
			content.loadDataWithBaseURL(BASE_URL, this.mail.getBodyText(),
					"text/plain", "utf-8", null);
		} else {
			content.loadDataWithBaseURL(BASE_URL, this.mail.getBodyAbstract(),
					"text/html", "utf-8", null);
		}


		showFollowUp();

		if (this.mail.hasAttachment()) {
			attachmentIcon.setVisibility(View.VISIBLE);
		} else {
			attachmentIcon.setVisibility(View.GONE);
		}

		subject.setText(this.mail.getSubject());
		date.setText(Utils.getLongDateFormat(activity, this.mail.getPostedDate()));

		if (this.mail.isSigned() || this.mail.isEncrypted()) {
			signedEncrypted.setVisibility(View.VISIBLE);

			if (this.mail.isSigned() && this.mail.isEncrypted()) {
				signedEncrypted.setText(R.string.mail_encrypted_signed);
			} else if (this.mail.isSigned()) {
				signedEncrypted.setText(R.string.mail_signed);
			} else {
				signedEncrypted.setText(R.string.mail_encrypted);
			}
		}

		List<MailAddress> senderList = this.mail.getSenderList();
		List<MailAddress> fromList = this.mail.getFromList();

		// With no sender list, the two lists swap roles. The From row shows the from addresses,
		// and the Sender row receives the empty sender list and is hidden. For example, sender
		// empty and from [A] gives From A with no Sender row.
		if (senderList == null || senderList.size() <= 0) {
			senderList = this.mail.getFromList();
			fromList = this.mail.getSenderList();
		}

		detailsFrom.setAddresses(senderList != null ? senderList : new ArrayList<MailAddress>(), addressClickListener);
		// Builds the short summary: the To label, the first recipient's name or else its address,
		// and a "more" count over To plus Cc. With no To recipients the text stays empty even when
		// Cc has addresses.
		StringBuilder sb = new StringBuilder();
		if (this.mail.getToList() != null && this.mail.getToList().size() > 0) {
			sb.append(getString(R.string.mail_to));
			sb.append(" ");
			MailAddress first = this.mail.getToList().get(0);

			if (first.getName() != null && first.getName().length() > 0) {
				sb.append(first.getName());
			} else {
				sb.append(first.getMailAddress());
			}

			// For example, 2 To and 3 Cc give count 5, so the suffix is formatted with 4.
			int count = this.mail.getToList().size() + (this.mail.getCcList() != null ? this.mail.getCcList().size() : 0);
			if (count > 1) {
				sb.append(getString(R.string.mail_contacts_more, (count - 1)));
			}
		}

		detailsTo.setText(sb.toString());

		if (senderList == null || senderList.size() == 0) {
			fromBox.setVisibility(View.GONE);
		} else {
			fromBox.setVisibility(View.VISIBLE);
			from.setAddresses(senderList, addressClickListener);
		}

		if (fromList == null || fromList.size() == 0) {
			senderBox.setVisibility(View.GONE);
		} else {
			senderBox.setVisibility(View.VISIBLE);
			sender.setAddresses(fromList, addressClickListener);
		}

		if (this.mail.getToList() == null || this.mail.getToList().size() == 0) {
			toBox.setVisibility(View.GONE);
		} else {
			toBox.setVisibility(View.VISIBLE);
			to.setAddresses(this.mail.getToList(), addressClickListener);
		}

		if (this.mail.getCcList() == null || this.mail.getCcList().size() == 0) {
			ccBox.setVisibility(View.GONE);
		} else {
			ccBox.setVisibility(View.VISIBLE);
			cc.setAddresses(this.mail.getCcList(), addressClickListener);
		}

		if (this.mail.getBccList() == null || this.mail.getBccList().size() == 0) {
			bccBox.setVisibility(View.GONE);
		} else {
			bccBox.setVisibility(View.VISIBLE);
			bcc.setAddresses(this.mail.getBccList(), addressClickListener);
		}

		if (this.mail.getReplyToList() == null || this.mail.getReplyToList().size() == 0) {
			replayBox.setVisibility(View.GONE);
		} else {
			replayBox.setVisibility(View.VISIBLE);
			replay.setAddresses(this.mail.getReplyToList(), addressClickListener);
		}

		final List<Attachment> attachmentsList = this.mail.getAttachmentsList();
		attachments.removeAllViews();
		// Attachment rows are rebuilt on every render. With no attachments the toggle and the list
		// are hidden, and the flag is reset, so saved state records them as hidden.
		if (attachmentsList.size() > 0) {
			attachmentsButton.setVisibility(View.VISIBLE);

			for (final Attachment att : attachmentsList) {
				View v = View.inflate(activity, R.layout.attachment_list_item, null);
				((TextView) v.findViewById(R.id.text)).setText(att.getDisplayName() != null ? att.getDisplayName() : att.getFilename());
				((TextView) v.findViewById(R.id.size)).setText(Utils.getSizeString(att.getSize()));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openAttachment(v, att);
					}
				});

				attachments.addView(v);
			}
		} else {
			attachmentsVisibility = false;
			attachments.setVisibility(View.GONE);
			attachmentsButton.setVisibility(View.GONE);
		}

		invalidateOptionsMenu();
	}

	/**
	 * Follow-up values 1, 2 and 3 pick the high, normal and low icons. Any other value, 0
	 * included, hides the icon.
	 */
	private void showFollowUp() {
		int resource = 0;

		switch (mail.getFollowUp()) {
			case 1:
				resource = R.drawable.follow_up_high;
				break;

			case 2:
				resource = R.drawable.follow_up_normal;
				break;

			case 3:
				resource = R.drawable.follow_up_low;
				break;
		}

		if (resource != 0) {
			followUp.setImageResource(resource);
			followUp.setVisibility(View.VISIBLE);
		} else {
			followUp.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the first contact whose email data equals the address and opens it by id. If none
	 * matches, it opens the contact screen with a new raw contact built from the address's name
	 * and email. It reports itself as non-network work.
	 */
	private class SearchAddressTask extends BackgroundTask<Void, Long> {
		private Context context;
		private MailAddress address;

		private SearchAddressTask(Context context, MailAddress address) {
			this.context = context;
			this.address = address;
		}

		@Override
		protected boolean isNetwork() {
			return false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Void... params) {
			List<Long> result = new ArrayList<Long>();

			Cursor c = context.getContentResolver().query(Data.CONTENT_URI,
					new String[]{Data.CONTACT_ID},
					Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?",
					new String[]{CommonDataKinds.Email.CONTENT_ITEM_TYPE, address.getMailAddress()}, null);
			try {
				while (c.moveToNext()) {
					result.add(c.getLong(0));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			// When several contacts share the email, the first returned row wins.
			if (result.size() > 0) {
				return result.get(0);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			if (result != null) {
				context.startActivity(new Intent(context, ContactViewActivity.class)
						.putExtra("contactId", result));
			} else {
				final RawContact raw = RawContact.createWithEmail(address.getName(), address.getMailAddress());
				context.startActivity(new Intent(context, ContactViewActivity.class)
						.putExtra("contactRaw", raw));
			}
		}
	}

	/**
	 * Receives the downloaded attachment. It drops the pending entry and calls openAttachment
	 * again with no view, so the attachment must now carry a file URI for the dialog branch to
	 * run.
	 */
	private void addAttachment(Attachment attachment) {
		attachmentsLoaders.remove(attachment.getFilename());
		if (getActivity() == null) {
			return;
		}
		openAttachment(null, attachment);
	}

	private void openAttachment(View v, final Attachment attachment) {
		final Activity activity = getActivity();

		// A local file gets the options dialog: index 0 opens it, index 1 saves it. Otherwise a
		// download starts, and the clicked row's attachment_progress view shows its progress.
		if (attachment.getFileUri() != null) {
			if (activity != null) {
				new AlertDialog.Builder(activity)
						.setItems(activity.getResources().getStringArray(R.array.attachment_options), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Utils.openAttachment(activity, attachment);
								} else if (which == 1) {
									Utils.saveAttachment(activity, attachment);
								}
							}
						})
						.setNegativeButton(R.string.common_cancel, null)
						.show();
			}
		} else {
			LoadAttachmentTask task = new LoadAttachmentTask(v.findViewById(R.id.attachment_progress), attachment);
			attachmentsLoaders.put(attachment.getFilename(), task);
			task.execute();
		}
	}

	/**
	 * Downloads one attachment of the current mail by file name on the "utils" queue. It passes
	 * itself as the ProgressListener and a connection id that cancelLoading can disconnect.
	 */
	private class LoadAttachmentTask extends BackgroundTask<Long, Pair<Exception, Attachment>> implements ProgressListener {
		private View progress;
		private Attachment attachment;

		private Long connectionId;

		private LoadAttachmentTask(View progress, Attachment attachment) {
			this.progress = progress;
			this.attachment = attachment;
		}

		@Override
		protected boolean isNetwork() {
			return true;
		}


		@Override
		protected String queueId() {
			return "utils";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Pair<Exception, Attachment> doInBackground(Void... params) {
			// The current time serves as the connection id. It is null until this method starts.
			connectionId = System.currentTimeMillis();

			Pair<Exception, Attachment> result;
			try {
				Attachment attach = service.loadAttachment(lotusDb, mailUnid, attachment.getFilename(), connectionId, this);
				result = new Pair<Exception, Attachment>(null, attach);
			} catch (IOException e) {
				Log.d("MyNotes", e.getLocalizedMessage(), e);
				result = new Pair<Exception, Attachment>(e, null);
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);

			long done = values[0];
			long total = values[1];

			// Percent text, clamped at 100. For example, 512 of 2048 bytes gives 25%, and a total
			// of 0 with bytes done gives infinity, clamped to 100%.
			double progress = ((double) done) * 100D / ((double) total);
			progress = progress > 100 ? 100 : progress;
			((TextView) this.progress).setText(String.format("%.0f%%", progress));
		}

		/**
		 * Cancels the task, then disconnects on a new thread so the calling thread does not wait
		 * on the network.
		 */
		public void cancelLoading() {
			cancel(true);

			new Thread() {
				@Override
				public void run() {
					super.run();

					service.disconnect(connectionId);
				}
			}.start();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			progress.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Pair<Exception, Attachment> result) {
			super.onPostExecute(result);

			progress.setVisibility(View.GONE);
			// Success opens the options dialog. A ConnectException is shown as is. Any other error
			// is replaced by a message naming the file, built only while attached because
			// getString needs an activity.
			if (result.first == null) {
				addAttachment(result.second);
			} else if (result.first instanceof ConnectException) {
				showError(result.first);
			} else {
				if (getActivity() != null) {
					showError(new Exception(getString(R.string.attachment_load_error, attachment.getFilename())));
				}
			}
		}

		@Override
		public void onProgress(long bytesLoaded, long totalBytes) {

		}

		/**
		 * Lets the service see a cancelled download through the listener interface.
		 */
		@Override
		public boolean isCanceled() {
			return super.isCancelled();
		}
	}

	/**
	 * Stores the flag for saved state and shows or hides the list in one place.
	 */
	private void setAttachmentVisibility(boolean visible) {
		attachmentsVisibility = visible;
		attachments.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The short and full detail panels are always shown opposite each other, and the button label
	 * follows the state.
	 */
	private void setMailDetailsVisibility(boolean visible) {
		mailDetailsVisibility = visible;
		mailDetailsFull.setVisibility(visible ? View.VISIBLE : View.GONE);
		mailDetailsShort.setVisibility(visible ? View.GONE : View.VISIBLE);
		mailDetailsButton.setText(visible ? R.string.details_hide : R.string.details_show);
	}

	/**
	 * Fetches the mail from the server. The returned MailDetails is not used: only success or
	 * failure matters, and the rendered copy comes from MailLoader.
	 */
	private class LoadMailTask extends BackgroundTask<Void, Pair<Exception, MailDetails>> {
		private boolean loadText;
		private boolean loadAttachments;
		private String unid;

		private LoadMailTask(String unid, boolean loadText, boolean loadAttachments) {
			this.unid = unid;
			this.loadText = loadText;
			this.loadAttachments = loadAttachments;
		}

		@Override
		protected boolean isNetwork() {
			return true;
		}

		@Override
		protected String queueId() {
			return "mail:" + lotusDb.getReplicaId();
		}

		@Override
		protected Pair<Exception, MailDetails> doInBackground(Void... params) {
			Pair<Exception, MailDetails> result;
			try {
				MailDetails mail = service.loadMail(lotusDb, unid, loadText, loadAttachments);
				result = new Pair<Exception, MailDetails>(null, mail);
			} catch (IOException e) {
				Log.e("MyNotes", e.getLocalizedMessage(), e);
				result = new Pair<Exception, MailDetails>(e, null);
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Pair<Exception, MailDetails> result) {
			super.onPostExecute(result);

			// Success passes the task's own flags to updateData; failure clears the loading state
			// and shows the error.
			if (result.first == null) {
				updateData(loadText, loadAttachments);
			} else {
				setError(result.first);
			}
		}
	}

	/**
	 * Clears loading but leaves loaded false, so the next visibility change retries the load.
	 */
	private void setError(Exception e) {
		setLoading(false);
		showError(e);
	}

	/**
	 * progress is null before the view exists, so only the flag changes then. onViewCreated
	 * applies it later.
	 */
	private void setLoading(boolean l) {
		loading = l;
		if (progress != null) {
			progress.setVisibility(l ? View.VISIBLE : View.GONE);
		}
	}
}
