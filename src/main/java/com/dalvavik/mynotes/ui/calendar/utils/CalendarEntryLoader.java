package com.dalvavik.mynotes.ui.calendar.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.CalendarTable;
import com.dalvavik.mynotes.data.provider.table.CalendarTimeTable;
import com.dalvavik.mynotes.data.provider.table.DocumentTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarEntryLoader extends AsyncTaskLoader<CalendarEntry> {

	private long entryId = 0;
	private String entryUnid;
    
	private CalendarEntry entry;
	
	private ForceLoadContentObserver observer;
	
	public CalendarEntryLoader(Context context, String entryUnid) {
		super(context);
		
		this.entryUnid = entryUnid;
	}

    /**
     * This is where the bulk of our work is done. This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public CalendarEntry loadInBackground() {
        
    	Cursor cursor;
    	
    	// The first load looks the entry up by unid and document type 3. Later loads use the row
    	// id cached from that first result.
    	if (this.entryId == 0) {
    		cursor = getContext().getContentResolver().query(
    				DocumentTable.CONTENT_URI, CalendarTable.PROJECTION, "unid=? AND documentType=?", new String[] { this.entryUnid, String.valueOf(3) }, null
    			);
    	}
    	else {
    		cursor = getContext().getContentResolver().query(
	    			DocumentTable.CONTENT_URI, CalendarTable.PROJECTION, "_id=?", new String[] { String.valueOf(this.entryId) }, null
	    		);
    	}
    	
    	CalendarEntry entry = null;
    	// If no row matches, the result is null and the time and attachment queries are skipped.
    	if (cursor.getCount() > 0) {
    		cursor.moveToFirst();
    		entry = CalendarEntry.build(cursor);    		
    		this.entryId = entry.getId();
    	}
    	cursor.close();
    	
    	if (entry != null) {
    		
        	List<Date> startDates = new ArrayList<Date>();
        	List<Date> endDates = new ArrayList<Date>();
        	List<String> instanceDates = new ArrayList<String>();
        	
			cursor = getContext().getContentResolver().query(CalendarTimeTable.CONTENT_URI,
	    			CalendarTimeTable.PROJECTION, "documentId=?", new String[] { String.valueOf(entry.getId()) }, null
	    		);
	        // An empty result leaves the cursor after the last row, so the loop adds nothing.
	        cursor.moveToFirst();
	        int startDateColumn = cursor.getColumnIndexOrThrow("startDate");
	        int endDateColumn = cursor.getColumnIndexOrThrow("endDate");
	        int instanceDateColumn = cursor.getColumnIndexOrThrow("instanceDate");
	        
	        while (!cursor.isAfterLast()) {
	        	startDates.add(new Date(cursor.getLong(startDateColumn)));
	        	// A null endDate adds nothing to endDates, so that list can be shorter than
	        	// startDates and instanceDates. Its indexes need not line up with them.
	        	if (!cursor.isNull(endDateColumn)) {
		        	endDates.add(new Date(cursor.getLong(endDateColumn)));
	        	}
	        	instanceDates.add(cursor.getString(instanceDateColumn));
	        	cursor.moveToNext();
	        }
	        cursor.close();
	        entry.setDates(startDates, endDates, instanceDates);
	        
	        List<Attachment> attachments = new ArrayList<Attachment>();
			cursor = getContext().getContentResolver().query(AttachmentTable.CONTENT_URI,
	    			AttachmentTable.PROJECTION, "documentId=?", new String[] { String.valueOf(entry.getId()) }, null
	    		);
	        cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	attachments.add(Attachment.build(cursor));
	        	cursor.moveToNext();
	        }
	        cursor.close();
	        entry.setAttachments(attachments);
    	}
    	
    	return entry;
    }

    /**
     * Called when there is new data to deliver to the client. The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(CalendarEntry entry) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            releaseResources(entry);
            return;
        }
        CalendarEntry oldApps = this.entry;
        this.entry = entry;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(entry);
        }

        // At this point we can release the resources associated with
        // 'oldApps' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldApps != null && oldApps != entry) {
            releaseResources(oldApps);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
    	
        if (this.entry != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(this.entry);
        }

        // Start watching for changes in the calendar data.
        if (this.observer == null) {
        	this.observer = new ForceLoadContentObserver();
        	// Only the calendar URI is observed, with descendants, so a change there forces a
        	// reload. The time and attachment rows come from other URIs.
        	getContext().getContentResolver().registerContentObserver(CalendarTable.CONTENT_URI, true, this.observer);
        }

        // A reload happens when the observer has flagged a change or there is no cached result
        // yet.
        if (takeContentChanged() || this.entry == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(CalendarEntry entry) {
        super.onCanceled(entry);

        // At this point we can release the resources associated with the entry
        // if needed.
        releaseResources(entry);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with the entry
        // if needed.
        if (this.entry != null) {
            releaseResources(this.entry);
            this.entry = null;
        }

        // Stop monitoring for changes.
        if (this.observer != null) {
        	// The observer is unregistered only on reset, so it keeps firing while the loader is
        	// stopped. The change is then picked up by takeContentChanged on the next start.
        	getContext().getContentResolver().unregisterContentObserver(this.observer);
        	this.observer = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    private void releaseResources(CalendarEntry entry) {
        // A CalendarEntry holds nothing that needs releasing.
    }
}
