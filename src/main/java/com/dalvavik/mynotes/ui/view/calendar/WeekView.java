/*
 * Shows calendar entries for one or more consecutive days. The view is a vertical layout with an
 * all-day strip on top and, below it, a scrolling 24-hour grid of timed entries. setEntries splits
 * the incoming list between the two children. In onDraw, each child turns its entries into cached
 * pixel rectangles (ViewEntry) whenever the column width or the entry count changes. A tap is
 * matched against those same rectangles and passed to the listener. Both children share startTime,
 * daysShow, the entry lists and one Paint. The static scroll offset is shared by every WeekView in
 * the process.
 */
package com.dalvavik.mynotes.ui.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalvavik.mynotes.data.data.CalendarEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeekView extends LinearLayout {
	
	/**
	 * Sizes are in dp. The fields below convert them to pixels for drawing, while onMeasure
	 * converts the raw constants again to compute minimum sizes.
	 */
	public static final int TIME_HEADERS_WIDTH = 50;
	
	public static final int DAY_HEADERS_HEIGHT = 30;
	
	public static final int EVENT_COLUMN_WIDTH = 50;
	
	public static final int ONE_HOUR_HEIGHT = 70;
	
	public static final int ALL_DAY_EVENT_HEIGHT = 25;
	
	/**
	 * Field initializers run after the superclass constructor returns, so getContext() is already
	 * available here.
	 */
	private float timeHeadersWidth =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TIME_HEADERS_WIDTH, getContext().getResources().getDisplayMetrics());
	private float dayHeadersHeight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DAY_HEADERS_HEIGHT, getContext().getResources().getDisplayMetrics());
	private float oneHourHeight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ONE_HOUR_HEIGHT, getContext().getResources().getDisplayMetrics());
	private float allDayEventsHeight =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ALL_DAY_EVENT_HEIGHT, getContext().getResources().getDisplayMetrics());
	
	private AllDayView allDayView;
	private EventsView eventsView;
	private ScrollView scrollView;
	
	private Paint paint;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d");
	private java.text.DateFormat timeFormat;
	private int daysShow;
	private long startTime;
	/**
	 * Largest number of all-day entries that share one start instant. It sets how many stacked
	 * rows the all-day strip measures.
	 */
	private int allDayEventsMax = 0;
	private OnItemClickListener listener = null;
	private List<CalendarEntry> allDayEntries = new ArrayList<CalendarEntry>();
	private List<CalendarEntry> entries = new ArrayList<CalendarEntry>();
	/**
	 * Cached rectangles for hit-testing and drawing. They are rebuilt lazily in onDraw, and
	 * clearing them forces a rebuild when the sizes no longer match the source lists.
	 */
	private List<ViewEntry> allDayViewEntries = new ArrayList<ViewEntry>();
	private List<ViewEntry> eventsViewEntries = new ArrayList<ViewEntry>();
	/**
	 * -1 means no automatic scroll has happened yet. Because the field is static, the first offset
	 * computed is kept for later instances and for date changes.
	 */
	private static int scroll = -1;
	
	public static interface OnItemClickListener {
		public void onItemClick(CalendarEntry calendarEntry, String instanceDate);
	}
	
	public WeekView(Context context) {
		super(context);
		this.init();
	}
	
	public WeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public WeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}
	
	public WeekView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.init();
	}
	
	/**
	 * Every constructor funnels here. The all-day strip wraps its content, and the ScrollView gets
	 * weight 1 with zero height so it fills whatever height the strip leaves.
	 */
	private void init() {
		this.setDrawingCacheEnabled(false);
		this.timeFormat = DateFormat.getTimeFormat(getContext());
		this.allDayView = new AllDayView(getContext());
		this.eventsView = new EventsView(getContext());
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(this.allDayView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.scrollView = new ScrollView(getContext());
		this.scrollView.addView(this.eventsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		this.scrollView.setFillViewport(true);
		// On older platforms no layout listener is added, so the grid is not scrolled to the
		// current hour.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.scrollView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if(scroll == -1) {
						int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						// Scrolls so the current hour sits at the top. For example, with a 1680 px
						// grid at 9 o'clock the offset is 1680 * 9 / 24 = 630.
						scroll = (eventsView.getHeight() * hour) / 24;
						scrollView.setScrollY(scroll);
					}
				}
			});
		}
		this.addView(this.scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		
		// A single day draws no day-header row in the all-day strip.
		this.daysShow = 1;
		
		// Truncates the current time to local midnight, the origin every column and position is
		// measured from.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		this.startTime = cal.getTime().getTime();
		
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
	
	public void setDaysShow(int daysShow) {
		this.daysShow = daysShow;
	}
	
	/**
	 * Normalizes any time of day to local midnight. Calling again with a time on the same day
	 * returns early and keeps the current entries.
	 */
	public void setStartTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		time = cal.getTime().getTime();

		if(this.startTime == time) {
			return;
		}
		this.startTime = time;
		// Applies the saved offset immediately and once more in a posted runnable, which runs on
		// the UI thread after this call returns.
		if(WeekView.scroll != -1 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.scrollView.setScrollY(WeekView.scroll);
			this.scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.setScrollY(WeekView.scroll);
				}
			});
		}
		// Drops the previous day's entries so nothing stale is drawn until setEntries supplies a
		// new list. onDraw then rebuilds the rectangle caches because their sizes differ.
		this.allDayEntries.clear();
		this.entries.clear();
		this.invalidate();
		this.requestLayout();
		this.allDayView.invalidate();
		this.allDayView.requestLayout();
		this.eventsView.invalidate();
		this.eventsView.requestLayout();
	}
	
	public void setEntries(List<CalendarEntry> list) {
		this.allDayEntries.clear();
		this.entries.clear();
		// count all-day events per start day; the largest count sets the height of the all-day area
		Map<Long, Integer> eventsPerDay = new HashMap<Long, Integer>();
		for(CalendarEntry entry : list) {
			if(CalendarEntry.isAllDayEvent(entry.getType())) {
				this.allDayEntries.add(entry);
				// Keyed by the exact start instant. Two all-day entries on the same date but with
				// different start milliseconds are counted, and later stacked, separately.
				long day = entry.getEntryStartDate().getTime();
				Integer count = eventsPerDay.get(day);
				count = count == null ? 1 : count + 1;
				eventsPerDay.put(day, count);
			}
			else {
				this.entries.add(entry);
			}
		}
		// Timed entries must be sorted by start, because findSameTimeEntries only scans forward
		// over consecutive entries. All-day entries keep their input order.
		Collections.sort(this.entries, new Comparator<CalendarEntry>() {
			@Override
			public int compare(CalendarEntry lhs, CalendarEntry rhs) {
				return lhs.getEntryStartDate().compareTo(rhs.getEntryStartDate());
			}
		});
		this.allDayEventsMax = 0;
		for(Integer count : eventsPerDay.values()) {
			if(this.allDayEventsMax < count) {
				this.allDayEventsMax = count;
			}
		}
		this.allDayViewEntries.clear();
		this.eventsViewEntries.clear();
		// requestLayout is needed so the all-day strip is measured again with the new
		// allDayEventsMax.
		this.invalidate();
		this.requestLayout();
		this.allDayView.invalidate();
		this.allDayView.requestLayout();
		this.eventsView.invalidate();
		this.eventsView.requestLayout();
	}
	
	
	/**
	 * Draws all-day entries as stacked boxes, one column per day, under an optional row of day
	 * headers.
	 */
	private class AllDayView extends View {
		
		private GestureDetector detector;
		private float width = 0;
		
		public AllDayView(Context context) {
			super(context);
			this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true from onDown lets the detector receive the rest of the
					// gesture. Without it, onSingleTapUp would never fire.
					return true;
				}
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					for(ViewEntry entry : allDayViewEntries) {
						// Bounds are strict, so a tap exactly on an edge misses. The first
						// matching box wins.
						if(entry.left < e.getX() && entry.top < e.getY() && entry.right > e.getX() && entry.bottom > e.getY()) {
							if(listener != null) {
								listener.onItemClick(entry.calendarEntry, entry.calendarEntry.getEntryInstanceDate());
							}
							break;
						}
					}
					return true;
				};
			});
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return this.detector.onTouchEvent(event);
		}
	
		
		/**
		 * Rows stack by counting how many earlier entries share the same start instant. For
		 * example, with width 100 and timeHeadersWidth 75, the second entry starting two days
		 * after startTime gets days = 2, so left = 75 + 200 + 1 = 276, and c = 2, so top = one row
		 * height plus the header height when daysShow > 1. Rounding the day difference absorbs the
		 * hour gained or lost across a daylight-saving change.
		 */
		private void populateViewEntries(float width) {
			this.width = width;
			// the boxes of the entries shown before go
			allDayViewEntries.clear();
			Map<Long, Integer> map = new HashMap<Long, Integer>();
			for(CalendarEntry entry : allDayEntries) {
				long time = entry.getEntryStartDate().getTime();
				Integer c = map.get(time);
				c = c == null ? 1 : c + 1;
				map.put(time, c);
				long days = Math.round((time - startTime) / (24.0 * 60 * 60 * 1000));
				float left = timeHeadersWidth + days * width + 1;
				float top = (c - 1) * allDayEventsHeight + (daysShow > 1 ? dayHeadersHeight : 0);
				allDayViewEntries.add(new ViewEntry(left, top, left + width - 2, top + allDayEventsHeight - 2, time, time, entry));
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Each day column gets an equal share of the width left after the time-label column.
			float width = (getWidth() - timeHeadersWidth) / daysShow;
			
			// Rebuilds when the width changes or when setEntries or setStartTime changed the entry
			// count.
			if(this.width != width || allDayViewEntries.size() != allDayEntries.size()) {
				this.populateViewEntries(width);
			}
			
			// vykreslim eventy
			for(ViewEntry entry : allDayViewEntries) {
				// barvu pozadi
				paint.setColor(entry.calendarEntry.getBackgroundColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(entry.left, entry.top, entry.right, entry.bottom, paint);
				// barvu okraje
				paint.setColor(entry.calendarEntry.getTextColor());
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(entry.left, entry.top, entry.right, entry.bottom, paint);
				// data.
				paint.setColor(entry.calendarEntry.getTextColor());
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(allDayEventsHeight / 2);
				String subject = entry.calendarEntry.getSubject();
				// Drops trailing characters one at a time until the subject fits the column with a
				// 12 px margin.
				while (paint.measureText(subject) > width - 12) {
					subject = subject.substring(0, subject.length() - 1);
				}
				canvas.drawText(subject,
					entry.left + 5, entry.top + paint.getTextSize(),
					paint);
			}
			// vykresleni mrizky
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(0xA0666666);
			// The header row and its separator exist only for multi-day display, matching the
			// header offset used in populateViewEntries and onMeasure.
			if(daysShow > 1) {
				// svisle
				for(int i = 0; i < daysShow; i++) {
					canvas.drawLine(timeHeadersWidth + i * width, 0, timeHeadersWidth + i * width, getHeight(), paint);
				}
				// popisy dnu
				paint.setTextSize(dayHeadersHeight / 3);
				paint.setColor(Color.BLACK);
				paint.setTextAlign(Paint.Align.CENTER);
				for(int i = 0; i < daysShow; i++) {
					// Each header date is startTime plus a whole number of 24-hour periods.
					String c = dateFormat.format(new Date(startTime + i * (24L * 60 * 60 * 1000)));
					
					canvas.drawText(c,
						timeHeadersWidth + i * width + width / 2, dayHeadersHeight / 2 + paint.getTextSize() / 2,
						paint);
				}
				// vodorovne
				paint.setStrokeWidth(1);
				paint.setColor(0xA0666666);
				canvas.drawLine(0, dayHeadersHeight - 1, getWidth(), dayHeadersHeight - 1, paint);
			}
			
			paint.setStrokeWidth(1);
			paint.setColor(0xA0666666);
			// The bottom separator is drawn only when the strip actually holds rows.
			if(allDayEventsMax > 0) {
				canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Minimum size is computed in dp, then converted to pixels rounded to the nearest
			// integer. For example, 7 days with at most 3 all-day entries gives 50 + 7 * 50 = 400
			// dp wide and 30 + 3 * 25 = 105 dp tall. UNSPECIFIED mode keeps these minimums.
			int minw = TIME_HEADERS_WIDTH + daysShow * EVENT_COLUMN_WIDTH;
			Resources res = this.getContext().getResources();
			int w = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minw, res.getDisplayMetrics()) + 0.5);
			int minh = (daysShow > 1 ? DAY_HEADERS_HEIGHT : 0) + allDayEventsMax * ALL_DAY_EVENT_HEIGHT;
			int h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minh, res.getDisplayMetrics()) + 0.5);
			
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			//Measure Width
			if (widthMode == MeasureSpec.EXACTLY) {
				//Must be this size
				w = widthSize;
			} else if (widthMode == MeasureSpec.AT_MOST) {
				//Can't be bigger than...
				w = Math.min(w, widthSize);
			}

			//Measure Height
			if (heightMode == MeasureSpec.EXACTLY) {
				//Must be this size
				h = heightSize;
			} else if (heightMode == MeasureSpec.AT_MOST) {
				//Can't be bigger than...
				h = Math.min(h, heightSize);
			}
			setMeasuredDimension(w, h);
		}
	}
	
	/**
	 * Draws the scrollable 24-hour grid with time labels and timed entries positioned by their
	 * start and duration.
	 */
	private class EventsView extends View {
		
		private GestureDetector detector;
		private float width;
		
		public EventsView(Context context) {
			super(context);
			this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Same strict hit test as the all-day strip, against the timed rectangles.
					for(ViewEntry entry : eventsViewEntries) {
						if(entry.left < e.getX() && entry.top < e.getY() && entry.right > e.getX() && entry.bottom > e.getY()) {
							if(listener != null) {
								listener.onItemClick(entry.calendarEntry, entry.calendarEntry.getEntryInstanceDate());
							}
							break;
						}
					}
					return true;
				};
			});
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return this.detector.onTouchEvent(event);
		}
		
		/**
		 * Walks the sorted entries in overlap groups. c is the group size found at the group's
		 * first entry, j is the position inside the group, and each member gets 1/c of the column.
		 * For example, entries at 9:00–10:00, 9:30–11:00 and 12:00 form a group of 2, drawn side
		 * by side at half width, followed by a group of 1 at full width. When j + 1 reaches c,
		 * both counters reset for the next group.
		 */
		private void populateViewEntries(float width) {
			this.width = width;
			eventsViewEntries.clear();
			for(int i = 0, j = 0, c = 0; i < entries.size(); i++, j++) {
				CalendarEntry entry = entries.get(i);
				if(c == 0) {
					c = this.findSameTimeEntries(i);
				}
				long duration = this.getEntryDuration(entry);
				float w = (width - 2) / c;
				
				long time = entry.getEntryStartDate().getTime();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				// Milliseconds elapsed since local midnight of the entry's own start day.
				long hour = ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
				// Column index is the rounded number of days between the entry's midnight and
				// startTime.
				long day = Math.round((time - hour - startTime) / (24.0 * 60 * 60 * 1000));
				float left = timeHeadersWidth + day * width + 1 + j * w;
				// Scales milliseconds since midnight onto a 24-hour-tall grid. For example, 9:30
				// is 34,200,000 ms, and with a 70 px hour that gives 34,200,000 * 1680 /
				// 86,400,000 = 665 px.
				float top = hour * oneHourHeight * 24 / (24 * 60 * 60 * 1000);
				float bottom = (hour + duration) * oneHourHeight * 24 / (24 * 60 * 60 * 1000);
				// Without an end date, the stored end is the start plus the 15-minute minimum from
				// getEntryDuration.
				long end = entry.getEntryEndDate() != null ? entry.getEntryEndDate().getTime() : time + duration;
				eventsViewEntries.add(new ViewEntry(left, top, left + w, bottom, time, end, entry));
				
				if(j + 1 == c) {
					// uz je zpracovano.
					j = -1;
					c = 0;
				}
			}
		}
		
		/**
		 * Returns the number of consecutive entries, starting at pos, whose time ranges overlap.
		 * 
		 * @param pos index of the first entry in the group
		 */
		private int findSameTimeEntries(int pos) {
			CalendarEntry entry = entries.get(pos);
			long start = entry.getEntryStartDate().getTime();
			long end = start + this.getEntryDuration(entry);
			
			int count = 1;
			
			for(int i = pos + 1; i < entries.size(); i++) {
				CalendarEntry e = entries.get(i);
				long s = e.getEntryStartDate().getTime();
				long fin = s + this.getEntryDuration(entries.get(i));
				// end grows to the furthest finish seen so far. A chain where A overlaps B and B
				// overlaps C therefore counts all three, even if A and C do not overlap.
				if(s >= end) {
					// nezacina driv, nez tato jiz skoncila.
					break;
				}
				count++;
				if(fin > end) {
					end = fin;
				}
			}
			return count;
		}
		
		/**
		 * Missing, zero, negative or short durations are raised to 15 minutes. With a 70 px hour,
		 * such an entry is drawn 17.5 px tall.
		 */
		private long getEntryDuration(CalendarEntry entry) {
			long duration = entry.getEntryEndDate() != null ? (entry.getEntryEndDate().getTime() - entry.getEntryStartDate().getTime()) : 0;
			if(duration < (15 * 60 * 1000)) {
				duration = 15 * 60 * 1000;
			}
			return duration;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Uses the same column-width formula as populateViewEntries, so the rebuild check
			// below compares like with like.
			float width = (getWidth() - timeHeadersWidth) / daysShow;
			float height = this.getHeight();
			if(this.width != width || eventsViewEntries.size() != entries.size()) {
				this.populateViewEntries(width);
			}
			
			// vykreslim eventy
			for(ViewEntry entry : eventsViewEntries) {
				// barvu pozadi
				paint.setColor(entry.calendarEntry.getBackgroundColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(entry.left, entry.top, entry.right, entry.bottom, paint);
				// barvu okraje
				paint.setColor(entry.calendarEntry.getTextColor());
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(entry.left, entry.top, entry.right, entry.bottom, paint);
				// data.
				paint.setColor(entry.calendarEntry.getTextColor());
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(allDayEventsHeight / 2);
				String subject = entry.calendarEntry.getSubject();
				// The length check stops trimming at an empty string when the box is too narrow
				// for any text.
				while (subject.length() > 0 && paint.measureText(subject) > entry.right - entry.left - 10) {
					subject = subject.substring(0, subject.length() - 1);
				}
				canvas.drawText(subject,
					entry.left + 5, entry.top + paint.getTextSize(),
					paint);
			}
			// vykresleni mrizky
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(0xA0666666);
			// svisle
			for(int i = 0; i < daysShow; i++) {
				canvas.drawLine(timeHeadersWidth + i * width, 0, timeHeadersWidth + i * width, height, paint);
			}
			// vodorovne hodiny
			height = this.getHeight() / 24f;
			for(int i = 1; i < 24; i++) {
				float y = i * height - 1;
				canvas.drawLine(0, y, getWidth(), y, paint);
			}
			// pulhodiny
			paint.setColor(0x30666666);
			// Fainter half-hour lines sit midway between the hour lines.
			for(int i = 0; i < 24; i++) {
				float y = i * height + height / 2 - 1;
				canvas.drawLine(0, y, getWidth(), y, paint);
			}
			
			// casove 
			paint.setTextSize(dayHeadersHeight / 2.5f);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.RIGHT);
			// Labels use the device's locale time format, applied to startTime plus whole hours.
			for(int i = 0; i < 24; i++) {
				canvas.drawText(timeFormat.format(new Date(startTime + i * 60 * 60 * 1000)),
					timeHeadersWidth * 0.9f, i * oneHourHeight + paint.getTextSize(),
					paint);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int minw = TIME_HEADERS_WIDTH + daysShow * EVENT_COLUMN_WIDTH;
			Resources res = this.getContext().getResources();
			int w = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minw, res.getDisplayMetrics()) + 0.5);
			// 24 hours of ONE_HOUR_HEIGHT dp each, which is 1680 dp, the grid's minimum height.
			int minh = 24 * 70;
			int h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minh, res.getDisplayMetrics()) + 0.5);
			
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			//Measure Width
			if (widthMode == MeasureSpec.EXACTLY) {
				//Must be this size
				w = widthSize;
			} else if (widthMode == MeasureSpec.AT_MOST) {
				//Can't be bigger than...
				w = Math.min(w, widthSize);
			}

			//Measure Height
			if (heightMode == MeasureSpec.EXACTLY) {
				//Must be this size
				h = heightSize;
			} else if (heightMode == MeasureSpec.AT_MOST) {
				//Can't be bigger than...
				h = Math.min(h, heightSize);
			}
			setMeasuredDimension(w, h);
		}
	}
	
	/**
	 * Pixel rectangle of one drawn entry in its parent view's coordinates, together with the
	 * entry's start and end instants and the source entry.
	 */
	private static class ViewEntry {
		public float left;
		public float top;
		public float right;
		public float bottom;
		public long startTime;
		public long endTime;
		public CalendarEntry calendarEntry;
		
		public ViewEntry(float left, float top, float right, float bottom, long startTime, long endTime, CalendarEntry calendarEntry) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.startTime = startTime;
			this.endTime = endTime;
			this.calendarEntry = calendarEntry;
		}
	}
}
