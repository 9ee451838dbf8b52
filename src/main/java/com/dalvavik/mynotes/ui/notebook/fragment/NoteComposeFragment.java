/*
 * Edits a new or existing note and sends it to the server. onCreate finds the target view by the
 * id in the arguments and takes the note from saved state if there is one, otherwise from the
 * arguments. onViewCreated binds the widgets, and showData fills them. Any edit sets haveChanges.
 * Save builds a fresh Note through getNote and hands it to SendNoteTask, which writes the local
 * rows before and after the network call and retries on IOException. CategoriesAdapter loads the
 * notebook's categories once, on first typing, and uses them for comma-separated autocomplete.
 */
package com.dalvavik.mynotes.ui.notebook.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.Category;
import com.dalvavik.mynotes.data.data.LotusDB;
import com.dalvavik.mynotes.data.data.LotusDBView;
import com.dalvavik.mynotes.data.data.Note;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.NoteTable;
import com.dalvavik.mynotes.data.service.DataService;
import com.dalvavik.mynotes.ui.base.BaseFragment;
import com.dalvavik.mynotes.util.BackgroundTask;
import com.dalvavik.mynotes.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NoteComposeFragment extends BaseFragment
{
	/**
	 * Request code for the file picker; onActivityResult handles only results that carry this
	 * code.
	 */
	private static final int FILE_SELECT = 4623;
	private static final String HAVE_CHANGES = "haveChanges";

	/**
	 * Argument key for the view id; the view is looked up in onCreate, and currentView stays null
	 * when no view matches.
	 */
	public static final String NOTEBOOK_VIEW_ID = "notebookViewId";
	public static final String NOTE = "editNote";

	/**
	 * Folder the note is sent to; SendNoteTask receives it as its folder argument.
	 */
	private LotusDBView currentView;
	private EditText subject;
	private EditText content;
	private TextView entryDate;
	private MultiAutoCompleteTextView categories;
	/**
	 * Entry date of the note. showData always sets it before the date picker or getNote can read
	 * it.
	 */
	private Date date;
	private ViewGroup attachmentsBox;

	/**
	 * Working attachment list. onActivityResult appends to it, the remove buttons delete from it,
	 * and getNote copies each entry into the outgoing note.
	 */
	private List<Attachment> attachments;

	private CategoriesAdapter categoriesAdapter;
	private Note note;
	private SimpleDateFormat dateFormat;
	private boolean haveChanges=false;

	/**
	 * One watcher is shared by subject, categories and content, so a change in any of them marks
	 * the note as changed.
	 */
	private TextWatcher changesListener=new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) { haveChanges=true; }
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		long viewId=getArguments().getLong(NOTEBOOK_VIEW_ID, 0);

		for (LotusDBView view : lotusDb.getViews())
		{
			if (view.getId()==viewId)
			{
				currentView=view;
				break;
			}
		}
		// A restored instance replaces this with the note that onSaveInstanceState built through
		// getNote, so unsaved edits survive recreation.
		note=(Note) getArguments().getSerializable(NOTE);
		dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		if (savedInstanceState!=null)
		{
			note=(Note) savedInstanceState.getSerializable(NOTE);
			haveChanges=savedInstanceState.getBoolean(HAVE_CHANGES, false);
		}
		// showData creates an attachment list only when this step has left it null.
		if (note!=null) attachments=note.getAttachmentsList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.note_compose_fragment, null);
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		subject=(EditText) view.findViewById(R.id.subject);
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its full-screen extract editor in
		// landscape, so the form stays visible.
		subject.setImeOptions(subject.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		subject.addTextChangedListener(changesListener);
		entryDate=(TextView) view.findViewById(R.id.entry_date);
		entryDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The picker opens on the current entry date, which showData has already set.
				Calendar cal=Calendar.getInstance();
				cal.setTime(date);
				int dateYear=cal.get(Calendar.YEAR);
				int dateMonth=cal.get(Calendar.MONTH);
				int dateDay=cal.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dialog=new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
							// A fresh Calendar keeps the current time of day and replaces only the
							// date fields; the yyyy-MM-dd format drops the time anyway.
							Calendar cal=Calendar.getInstance();
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.MONTH, monthOfYear);
							cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							date=cal.getTime();

							entryDate.setText(dateFormat.format(date));
							haveChanges=true;
						}
					},
					dateYear, dateMonth, dateDay);
				dialog.show();
			}
		});
		categories=(MultiAutoCompleteTextView) view.findViewById(R.id.category);
		categories.setImeOptions(categories.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		categories.addTextChangedListener(changesListener);
		content=(EditText) view.findViewById(R.id.content);
		content.setImeOptions(content.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		content.addTextChangedListener(changesListener);
		attachmentsBox=(ViewGroup) view.findViewById(R.id.attachments);

		// CommaTokenizer lets several categories be typed, one after another. With threshold 1,
		// filtering starts after the first character of each entry.
		categories.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		categoriesAdapter=new CategoriesAdapter(getActivity(), service, lotusDb);
		categories.setAdapter(categoriesAdapter);
		categories.setThreshold(1);

		showData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.note_compose, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.add_attachment:
				// Picks any openable file. The URI returned in onActivityResult becomes a new
				// attachment.
				Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);

				startActivityForResult(intent, FILE_SELECT);
				return true;

			case R.id.save:
				// The activity finishes right away. The send goes on in SendNoteTask, which holds
				// only the application context.
				Note note=getNote();
				new SendNoteTask(getActivity(), lotusDb, note, currentView).execute();
				getActivity().finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode==FILE_SELECT&&resultCode==Activity.RESULT_OK)
		{
			Uri uri=data.getData();
			// A null pair is treated as an unreadable file. first is used as the file URI string
			// and second as the size in bytes.
			Pair<String, Long> pair=Utils.getUriAndSize(getActivity(), uri);
			if (pair==null)
			{
				Toast.makeText(getActivity(), "Can't open file", Toast.LENGTH_SHORT).show();
				return;
			}
			if (pair.second==0)
			{
				Toast.makeText(getActivity(), "Can't send zero length file", Toast.LENGTH_SHORT).show();
				return;
			}
			Uri fileUri=Uri.parse(pair.first);

			String fileName=fileUri.getLastPathSegment();
			// The extension is what follows the last dot: "report.pdf" gives "pdf". A name with no
			// dot gives lastIndexOf -1, so substring(0) returns the whole name.
			String fileExt=fileName!=null ? fileName.substring(fileName.lastIndexOf(".")+1) : fileName;
			String mime=MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
			// Extensions unknown to MimeTypeMap fall back to the generic binary type.
			if (mime==null) mime="application/octet-stream";

			final Attachment attachment=new Attachment(fileName, null, mime, pair.second, pair.first);
			attachments.add(attachment);
			haveChanges=true;
			updateAttachments();
		}
	}

	@Override
	public boolean onBackPressed() {
		// With unsaved changes, Back closes the activity at once and consumes the event. Without
		// changes, the base class decides.
		if (haveChanges)
		{
			getActivity().finish();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The rebuilt note carries the original id and unid, so a restored fragment still edits
		// the same record.
		outState.putSerializable(NOTE, getNote());
		outState.putBoolean(HAVE_CHANGES, haveChanges);
	}

	/**
	 * Fills the form from note. An HTML body is converted to text and wins over the plain body. An
	 * entry date that does not parse as yyyy-MM-dd falls back to the current date. A new note
	 * starts on the current date with no attachments.
	 */
	private void showData()
	{
		if (note!=null)
		{
			subject.setText(note.getSubject());
			categories.setText(note.getCategories());

			if (!TextUtils.isEmpty(note.getBodyHtml()))
				content.setText(Utils.convertHtmlToText(note.getBodyHtml()));
			else if (!TextUtils.isEmpty(note.getBodyText()))
				content.setText(note.getBodyText());

			try {
				date=dateFormat.parse(note.getEntryDate());
			} catch (ParseException e) {
				Log.e("MyNotes", e.getLocalizedMessage(), e);
				date=new Date();
			}
			entryDate.setText(dateFormat.format(date));

			if (attachments==null)
			{
				attachments=new ArrayList<Attachment>();
				attachments.addAll(note.getAttachmentsList());
			}
		}
		else
		{
			date=new Date();
			entryDate.setText(dateFormat.format(date));

			if (attachments==null)
				attachments=new ArrayList<Attachment>();
		}
		updateAttachments();
	}

	private void updateAttachments()
	{
		// Rows are rebuilt from scratch after every add or remove, so view order always matches
		// the list order.
		attachmentsBox.removeAllViews();
		for (final Attachment attachment : attachments)
		{
			View view=View.inflate(getActivity(), R.layout.attachment_list_item, null);

			TextView text=(TextView) view.findViewById(R.id.text);
			text.setText(attachment.getFilename());
			TextView size=(TextView) view.findViewById(R.id.size);
			size.setText(Utils.getSizeString(attachment.getSize()));

			View remove=view.findViewById(R.id.attachment_remove);
			remove.setVisibility(View.VISIBLE);
			remove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Each remove button drops its own Attachment object from the list and redraws
					// the whole box.
					attachments.remove(attachment);
					updateAttachments();
				}
			});

			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
			// Converts 8dp to pixels, and the +0.5 rounds to the nearest pixel. At density 1.75,
			// 14.0+0.5 truncates to 14.
			int spacing=(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())+0.5);
			params.setMargins(spacing, 0, spacing, 0);
			attachmentsBox.addView(view, params);
		}
	}

	/**
	 * Builds a new Note from the current widget state rather than changing the loaded one. Copying
	 * id and unid makes a save update the existing record, while a new note keeps id 0.
	 */
	private Note getNote()
	{
		Note note=new Note();
		note.setSubject(subject.getText().toString().trim());
		note.setEntryDate(dateFormat.format(date));
		note.setCategories(getCategories(categories.getText().toString()));

		String str=content.getText().toString();
		note.setBodyText(str);
		// The typed text becomes HTML by escaping it and turning each newline into a break:
		// "a\nb" becomes "a<br/>b".
		note.setBodyHtml(TextUtils.htmlEncode(str).replaceAll("\n", "<br/>"));

		if (this.note!=null)
		{
			note.setId(this.note.getId());
			note.setUnid(this.note.getUnid());
		}
		for (Attachment att : attachments)
		{
			// Each attachment is copied field by field, so the note handed to the task does not
			// share objects with the working list.
			note.addAttachment(new Attachment(att.getFilename(), att.getDisplayName(), att.getMimeType(),
				att.getSize(), att.getFileUri()));
		}
		return note;
	}

	/**
	 * Turns comma-separated input into a semicolon-separated list and drops empty entries: " work,
	 * ,home " gives "work;home".
	 */
	private String getCategories(String str)
	{
		String[] parts=str.split(",");
		StringBuilder sb=new StringBuilder();
		boolean first=true;
		for (String part : parts)
		{
			part=part.trim();
			if (part.length()>0)
			{
				if (!first) sb.append(";");
				sb.append(part);

				first=false;
			}
		}
		return sb.toString();
	}

	/**
	 * Sends one note and keeps the local content provider in step with the send. onPreExecute
	 * updates an existing row before the send. On success, onPostExecute stores the returned unid.
	 * On IOException, a new task starts with a higher retry count.
	 */
	private static class SendNoteTask extends BackgroundTask<Void, Pair<Exception, String>>
	{
		private static final int RETRY_COUNT=3;
		/**
		 * Milliseconds for Thread.sleep, so ten seconds pass between a failed attempt and its
		 * retry.
		 */
		private static final int RETRY_DELAY=10000;

		private Context context;
		private LotusDB lotusDb;
		private Note note;
		private LotusDBView folder;
		private int retryCount;

		private SendNoteTask(Context context, LotusDB lotusDb, Note note, LotusDBView folder) {
			this(context, lotusDb, note, folder, 0);
		}
		private SendNoteTask(Context context, LotusDB lotusDb, Note note, LotusDBView folder,
			int retry)
		{
			// The application context lets the task outlive the finished activity without holding
			// on to it.
			this.context=context.getApplicationContext();
			this.lotusDb=lotusDb;
			this.note=note;
			this.folder=folder;
			this.retryCount=retry;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Id 0 means the note has no local row yet. Only existing rows are written before the
			// send; new notes are inserted only after a successful one.
			if (note.getId()!=0)
			{
				Uri uri=Uri.withAppendedPath(NoteTable.CONTENT_URI, String.valueOf(note.getId()));
				ContentValues cv=NoteTable.contentValuesFull(note);
				context.getContentResolver().update(uri, cv, null, null);
				context.getContentResolver()
					.bulkInsert(uri, AttachmentTable.contentValues(note.getAllAttachments()));
			}
		}

		@Override
		protected Pair<Exception, String> doInBackground(Void... params) {
			try
			{
				String unid=DataService.getInstance(context).sendNote(lotusDb, note, folder);
				return new Pair<Exception, String>(null, unid);
			}
			catch (IOException e)
			{
				Log.e("MyNotes", e.getLocalizedMessage(), e);

				// Sleeping on the background thread before returning the failure is what delays
				// the retry that onPostExecute starts.
				try { Thread.sleep(RETRY_DELAY); } catch (InterruptedException ex) { }

				// A failure comes back with a null unid, and onPostExecute reads the non-null
				// exception as the signal to retry.
				return new Pair<Exception, String>(e, null);
			}
		}

		@Override
		protected String queueId() {
			return "send";
		}

		@Override
		protected boolean isNetwork() {
			return true;
		}

		@Override
		protected void onPostExecute(Pair<Exception, String> result) {
			super.onPostExecute(result);

			if (result.first==null)
			{
				if (note.getId()!=0)
				{
					ContentValues cv=new ContentValues();
					cv.put("unid", result.second);

					Uri uri=Uri.withAppendedPath(NoteTable.CONTENT_URI, String.valueOf(note.getId()));
					// An update count of 0 means the row is gone, so its attachments are not
					// inserted.
					int count=context.getContentResolver().update(uri, cv, null, null);
					if (count!=0)
					{
						context.getContentResolver()
							.bulkInsert(uri, AttachmentTable.contentValues(note.getAllAttachments()));
					}
				}
				else
				{
					ContentValues cv=NoteTable.contentValuesFull(note);
					cv.put("unid", result.second);
					// The new row is inserted with the server unid included, and its attachments
					// are inserted under the returned URI.
					Uri uri=context.getContentResolver().insert(NoteTable.CONTENT_URI, cv);
					context.getContentResolver()
						.bulkInsert(uri, AttachmentTable.contentValues(note.getAllAttachments()));
				}
			}
			else
			{
				// Trace: attempts run with retryCount 0, 1 and 2. After the third failure the
				// count reaches 3, no task is started, and the note is not saved locally.
				retryCount++;
				if (retryCount<RETRY_COUNT)
					new SendNoteTask(context, lotusDb, note, folder, retryCount).execute();
			}
		}
	}

	/**
	 * Autocomplete source for category names. allItems is loaded once per adapter, inside the
	 * filter. items holds the current matches, and a disabled "Loading..." row is shown while the
	 * load runs.
	 */
	private static class CategoriesAdapter extends BaseAdapter implements Filterable
	{
		private final Object mutex=new Object();

		private List<Category> allItems;
		private List<String> items;
		private boolean loading=false;
		private Context context;
		private DataService service;
		private LotusDB lotusDb;

		private CategoriesAdapter(Context context, DataService service, LotusDB lotusDb)
		{
			this.context=context;
			this.service=service;
			this.lotusDb=lotusDb;
			items=new ArrayList<String>();
		}

		@Override
		public int getCount() {
			// Adds one row for the loading indicator; getItem gives null for that row and
			// isEnabled makes it unselectable.
			return items.size()+(loading ? 1 : 0);
		}
		@Override
		public Object getItem(int position) {
			return position<items.size() ? items.get(position) : null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null)
				convertView=View.inflate(context, android.R.layout.simple_list_item_1, null);

			String str=position<items.size() ? items.get(position) : "Loading...";

			TextView textView=(TextView) convertView.findViewById(android.R.id.text1);
			textView.setText(str);

			return convertView;
		}
		@Override
		public boolean isEnabled(int position) {
			return position<items.size();
		}

		/**
		 * The loading row changes on the main thread, which the list reads the adapter from.
		 */
		private void setLoading(final boolean loading)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run() {
					CategoriesAdapter.this.loading=loading;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public Filter getFilter() {
			return new Filter()
			{
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Double-checked under mutex so concurrent filter calls load the categories
					// only once. A failed load leaves allItems null, and the next filter tries
					// again.
					if (allItems==null)
					{
						synchronized (mutex) {
							if (allItems==null)
							{
								setLoading(true);

								try
								{
									allItems=service.loadNotebookAllCategories(lotusDb);
								}
								catch (IOException ignore)
								{
								}

								setLoading(false);
							}
						}
					}
					// A null result makes publishResults keep the previous suggestions.
					if (allItems==null) return null;
					List<String> ret=new ArrayList<String>();
					if (constraint!=null)
					{
						for (Category category : allItems)
						{
							// Case-insensitive prefix match: "wo" matches "Work". A null
							// constraint yields an empty list.
							if (category.getCategoryName().toLowerCase()
								.startsWith(constraint.toString().toLowerCase()))
							{
								ret.add(category.getCategoryName());
							}
						}
					}

					FilterResults results = new FilterResults();
					results.values=ret;
					results.count=ret.size();
					return results;
				}
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
					FilterResults results) {
					if (results==null) return;

					items=(List<String>) results.values;
					notifyDataSetChanged();
				}
			};
		}
	}

}
