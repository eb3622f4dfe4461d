/*
 * Drives a set of wheel views in the hosting activity for picking a pickup or delivery time,
 * either as day offset, hour, minute and AM/PM or as month, day of month and year. The constructor
 * finds those wheels by id, gives them adapters and registers one listener per wheel. Each
 * listener clones calendar, applies the other wheels' current values plus its new one, checks the
 * result against earliestTime and the store's appointment window, and on success passes the
 * calendar to changeListener. resetCalendar must run before any listener, since it supplies
 * calendar, and setEarliestTime must also run first, since every date check reads earliestTime.
 * refreshTime positions all wheels from a date and marks limits as set.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.ordering.ApptWindow;
import com.bridabex.subway.ordering.ApptWindowPolicy;
import com.bridabex.subway.service.Localizer;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

public class SWWheelView extends WheelView {

	/**
	 * Static, so one refreshTime call on any instance makes resetTimeLimits in every instance
	 * rebuild its time from the wheels instead of from calendar.
	 */
	private static boolean timeLimitsSet = false;
	WheelView dayWheel;
	WheelView hourWheel;
	WheelView minsWheel;
	WheelView ampmWheel;
	WheelView monthWheel;
	WheelView dayOfMonthWheel;
	WheelView yearWheel;

	Calendar calendar;
	private Date earliestTime;
	private Context context;
	Date startTime = null;
	Date endTime = null;

	private SettingsEntity settings;
	private int shippingMethodCode;
	private DayWheelAdapter dayAdapter;

	kankan.wheel.widget.b changeListener;

	public SWWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		a(context);
	}

	public SWWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		a(context);
	}

	// Scroll listener for the day wheel
	kankan.wheel.widget.c dayListener = new kankan.wheel.widget.c() {
		public boolean a(int oldValue, int newValue, Integer[] entries) {
			
			Logger.logVerbose("SWWheelView dayListener changed oldValue: %d, newValue=%d", oldValue, newValue); 
			
			// Cloned so a refused change leaves calendar, the base for all offsets, untouched.
			Calendar changedCalendar = (Calendar)calendar.clone();
			
			// Hour values 0 to 11 become hours 1 to 12, which Calendar.HOUR accepts leniently.
			changedCalendar.set(Calendar.HOUR, hourWheel.f()+1);
			changedCalendar.set(Calendar.MINUTE, getMinuteValue(minsWheel.f()));
			changedCalendar.set(Calendar.SECOND, 0);
			changedCalendar.set(Calendar.MILLISECOND, 0);

			// Index 60 is today's offset, so 61 adds one day and 58 goes back two.
			int dayNumber = newValue - 60;

			int hour = hourWheel.f() + 1;
			// Calendar.HOUR 12 adds twelve hours, so 12 with AM is noon and 12 with PM is the next
			// midnight; swapping the half, and stepping back a day when the AM/PM wheel gives 0,
			// makes 0 mean midnight of the chosen day and 1 mean noon.
			if (hour != 12) {
				changedCalendar.set(Calendar.AM_PM, ampmWheel.f() == 0?Calendar.AM:Calendar.PM);
			} else {
				changedCalendar.set(Calendar.AM_PM,  ampmWheel.f() == 0?Calendar.PM:Calendar.AM);	
				if (ampmWheel.f() == 0){
					dayNumber -= 1;
				}
			}

			// The day offset is added last so it counts from the base date already carrying the
			// chosen time.
			changedCalendar.add(Calendar.DATE, dayNumber);

			// The full time is compared, so a day whose chosen time is earlier than earliestTime
			// is refused.
			if (isBeforeEarliest(changedCalendar, true)) {
				return false;
			}

			ApptWindow times = getTimeRange(changedCalendar);
			if (times == null) {
				return false;
			}

			// A closed day refuses the change and writes the neighbouring index in the scroll
			// direction into entries[0], 61 when moving from 60 to 61 forward.
			if (times.closed) {
				// this day is not available. Scroll to next day.
				if (newValue > oldValue) {
					// scrolling down (forward one day)
					entries[0] = newValue+1;
				} else {
					// scrolling up (backward one day)
					entries[0] = entries[0] = newValue-1;
				}
				return false;
			}

			Logger.logVerbose("Resetting time limits");
			Logger.logVerbose("  startTime: %s", times.startTime );
			Logger.logVerbose("  endTime: %s", times.endTime );
			Logger.logVerbose("  changedCalendar: %s", changedCalendar.getTime());

			// The window of the newly chosen day is kept in the fields, which canChangeWheelAtTime
			// and the AM/PM listener later compare against.
			startTime = times.startTime;
			endTime = times.endTime;
			// Instead of refusing, a time outside the window is clamped to its nearer edge, so
			// switching days can move the reported time.
			if( changedCalendar.getTime().before( startTime )){
				/* requested time is before start time, so set new time
				 * to startTime */
				Logger.logVerbose("Resetting time to startTime");
				changedCalendar.setTime( startTime );
			} else if( changedCalendar.getTime().after( endTime )){
				/* requested time is after end time, so set new time
				 * to endTime */
				Logger.logVerbose("Resetting time to endTime");
				changedCalendar.setTime( endTime );
			}

			if (changeListener != null) {
				changeListener.a(changedCalendar);
			}
			return true;
		}
	};

	// Scroll listener for the month wheel
	kankan.wheel.widget.c monthListener = new kankan.wheel.widget.c() {
		public boolean a(int oldValue, int newValue, Integer[] entries) {
			Calendar changedCalendar = (Calendar)calendar.clone();
			// Years are stored as offsets from 1700 to match the year adapter's 1700 to 2300
			// range, and days of month as offsets from 1.
			changedCalendar.set(Calendar.MONTH, newValue);
			changedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonthWheel.f()+1);
			changedCalendar.set(Calendar.YEAR, yearWheel.f()+1700);

			// The date-only comparison lets the earliest day itself pass even when its time of day
			// is later than calendar's.
			if (isBeforeEarliest(changedCalendar, false)) {
				return false;
			}

			if (changeListener != null) {
				changeListener.a(changedCalendar);
			}
			return true;
		}
	};

	// Scroll listener for the day of month wheel
	kankan.wheel.widget.c dayOfMonthListener = new kankan.wheel.widget.c() {
		public boolean a(int oldValue, int newValue, Integer[] entries) {
			Calendar changedCalendar = (Calendar)calendar.clone();
			// Same date-only check as the month wheel, with the new day and the other two wheels'
			// values.
			changedCalendar.set(Calendar.DAY_OF_MONTH, newValue+1);
			changedCalendar.set(Calendar.YEAR, yearWheel.f()+1700);
			changedCalendar.set(Calendar.MONTH, monthWheel.f());

			if (isBeforeEarliest(changedCalendar, false)) {
				return false;
			}

			if (changeListener != null) {
				changeListener.a(changedCalendar);
			}
			return true;
		}
	};

	// Scroll listener for the year wheel
	kankan.wheel.widget.c yearListener = new kankan.wheel.widget.c() {
		public boolean a(int oldValue, int newValue, Integer[] entries) {
			Calendar changedCalendar = (Calendar)calendar.clone();
			// The new value is an offset, so 0 means 1700 and 324 means 2024.
			changedCalendar.set(Calendar.YEAR, newValue+1700);
			changedCalendar.set(Calendar.MONTH, monthWheel.f());
			changedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonthWheel.f()+1);

			if (isBeforeEarliest(changedCalendar, false)) {
				return false;
			}

			if (changeListener != null) {
				changeListener.a(changedCalendar);
			}
			return true;
		}
	};

	// Scroll listener for the hour wheel
	kankan.wheel.widget.c hourListener = new kankan.wheel.widget.c() {
		public boolean a(int oldValue, int newValue, Integer[] entries) {

			Calendar changedCalendar = (Calendar)calendar.clone();
			// Built like the day listener, but the day offset comes from the day wheel and the new
			// hour value from this change.
			changedCalendar.set(Calendar.HOUR, newValue+1);
			changedCalendar.set(Calendar.MINUTE, getMinuteValue(minsWheel.f()));
			changedCalendar.set(Calendar.SECOND, 0);
			changedCalendar.set(Calendar.MILLISECOND, 0);

			int dayNumber = dayWheel.f() - 60;

			// Value 11 is hour 12, which needs the same half swap and day step as in the day
			// listener.
			if (newValue != 11) {
				changedCalendar.set(Calendar.AM_PM, ampmWheel.f() == 0?Calendar.AM:Calendar.PM);
			} else {
				changedCalendar.set(Calendar.AM_PM, ampmWheel.f() == 0?Calendar.PM:Calendar.AM);
				if (ampmWheel.f() == 0){
					dayNumber -= 1;
				}
			}
			changedCalendar.add(Calendar.DATE, dayNumber);

			// A time outside the stored window is refused here rather than clamped as in the day
			// listener.
			if (!canChangeWheelAtTime(changedCalendar)) {
				return false;
			}

			if (changeListener != null) {
				changeListener.a(changedCalendar);
			}
			return true;
		}
	};

	// Scroll listener for the mins wheel
	kankan.wheel.widget.c minsListener = new kankan.wheel.widget.c() {
		public boolean a(int oldValue, int newValue, Integer[] entries) {
			Calendar changedCalendar = (Calendar)calendar.clone();
			changedCalendar.set(Calendar.MINUTE, getMinuteValue(newValue));
			changedCalendar.set(Calendar.HOUR, hourWheel.f()+1);
			changedCalendar.set(Calendar.SECOND, 0);
			changedCalendar.set(Calendar.MILLISECOND, 0);

			int dayNumber = dayWheel.f() - 60;

			int hour = hourWheel.f() + 1;
			if (hour != 12) {
				changedCalendar.set(Calendar.AM_PM, ampmWheel.f() == 0?Calendar.AM:Calendar.PM);
			} else {
				changedCalendar.set(Calendar.AM_PM, ampmWheel.f() == 0?Calendar.PM:Calendar.AM);	
				if (ampmWheel.f() == 0){
					dayNumber -= 1;
				}
			}
			changedCalendar.add(Calendar.DATE, dayNumber);

			if (!canChangeWheelAtTime(changedCalendar)) {
				return false;
			}

			if (changeListener != null) {
				changeListener.a(changedCalendar);
			}
			return true;
		}
	};

	// Scroll listener for the ampm wheel
	kankan.wheel.widget.c ampmListener = new kankan.wheel.widget.c() {
		public boolean a(int oldValue, int newValue, Integer[] entries) {
			Calendar changedCalendar = (Calendar)calendar.clone();
			// The new AM/PM value is used directly, 0 meaning AM, except at hour 12 where it is
			// swapped below.
			changedCalendar.set(Calendar.AM_PM, newValue ==0?Calendar.AM:Calendar.PM);
			changedCalendar.set(Calendar.HOUR, hourWheel.f()+1);
			changedCalendar.set(Calendar.MINUTE, getMinuteValue(minsWheel.f()));
			changedCalendar.set(Calendar.SECOND, 0);
			changedCalendar.set(Calendar.MILLISECOND, 0);

			int dayNumber = dayWheel.f() - 60;

			int hour = hourWheel.f() + 1;
			// At hour 12, 0 becomes PM minus one day, giving midnight of the chosen day.
			if (hour == 12) {
				changedCalendar.set(Calendar.AM_PM, newValue==0 ? Calendar.PM : Calendar.AM) ;
				if (newValue==0){
					dayNumber -=1;
				}
			}
			changedCalendar.add(Calendar.DATE, dayNumber);

			// Compares against the window stored by the last day change or resetTimeLimits and
			// clamps to its edges instead of refusing.
			if( changedCalendar.getTime().before( startTime )){
				/* requested time is before start time, so set new time
				 * to startTime */
				Logger.logVerbose("Resetting time to startTime");
				changedCalendar.setTime( startTime );
			} else if( changedCalendar.getTime().after( endTime )){
				/* requested time is after end time, so set new time
				 * to endTime */
				Logger.logVerbose("Resetting time to endTime");
				changedCalendar.setTime( endTime );
			}

			if (changeListener != null) {
				changeListener.a(changedCalendar);
			}
			return true;
		}
	};

	public SWWheelView(Context context, SettingsEntity settings) {
		super(context);
		super.a(context);
		this.context = context;
		this.settings = settings;

		// The wheels are views of the hosting activity's layout, so the context passed in must be
		// that Activity.
		hourWheel = (WheelView) ((Activity)context).findViewById(R.id.hour);
		kankan.wheel.widget.a.d hourAdapter = new kankan.wheel.widget.a.d(context, 1, 12);
		hourAdapter.b();
		hourAdapter.b(R.id.text);
		hourWheel.a(hourAdapter);
		hourWheel.a(true);

		minsWheel = (WheelView) ((Activity)context).findViewById(R.id.mins);

		int mins[] ;
		// Unsupported intervals get a 15-minute list; refreshTime applies the same fallback when
		// turning minutes into an index, and the two lists must stay in step.
		if( settings.store.timeInterval == 5 ){
			mins = new int[]{0,5,10,15,20,25,30,35,40,45,50,55};
		} else if ( settings.store.timeInterval == 10){
			mins = new int[]{0,10,20,30,40,50};
		} else if ( settings.store.timeInterval == 20 ){
			mins = new int[]{0,20,40};
		} else if( settings.store.timeInterval == 30 ){
			mins = new int[]{0,30};
		} else {
			/* default to 15 */
			mins = new int[]{0,15,30,45};
		}

		kankan.wheel.widget.a.d minsAdapter = new kankan.wheel.widget.a.d( context, mins, "%02d");
		minsAdapter.b();
		minsAdapter.b(R.id.text);
		minsWheel.a(minsAdapter);
		minsWheel.a(true);

		ampmWheel = (WheelView) ((Activity)context).findViewById(R.id.ampm);
		kankan.wheel.widget.a.c ampmAdapter = new kankan.wheel.widget.a.c(context, new String[] { "AM", "PM" } );
		ampmAdapter.b();
		ampmAdapter.b(R.id.text);
		ampmWheel.a(ampmAdapter);

		dayWheel = (WheelView) ((Activity)context).findViewById(R.id.day);
		// calendar is still null here; resetCalendar later sets the adapter's base date.
		dayAdapter = new DayWheelAdapter(this, context, calendar);
		dayWheel.a(dayAdapter);

		monthWheel = (WheelView) ((Activity)context).findViewById(R.id.month_of_year);
		kankan.wheel.widget.a.c monthAdapter = new kankan.wheel.widget.a.c(this.context,
				new String[] {
				Localizer.translate("January", "January"),
				Localizer.translate("February", "February"),
				Localizer.translate("March", "March"),
				Localizer.translate("April", "April"),
				Localizer.translate("May", "May"),
				Localizer.translate("June", "June"),
				Localizer.translate("July", "July"),
				Localizer.translate("August", "August"),
				Localizer.translate("September", "September"),
				Localizer.translate("October", "October"),
				Localizer.translate("November", "November"),
				Localizer.translate("December", "December"),

		});
		monthAdapter.b();
		monthAdapter.b(R.id.text);
		monthWheel.a(monthAdapter);
		monthWheel.a(true);

		dayOfMonthWheel = (WheelView) ((Activity)context).findViewById(R.id.day_of_month);
		kankan.wheel.widget.a.d dayOfMonthAdapter = new kankan.wheel.widget.a.d(this.context, 1, 31);
		dayOfMonthAdapter.b();
		dayOfMonthAdapter.b(R.id.text);
		dayOfMonthWheel.a(dayOfMonthAdapter);
		dayOfMonthWheel.a(true);

		yearWheel = (WheelView) ((Activity)context).findViewById(R.id.year);
		// Covers years 1700 to 2300, matching the 1700 offset used by the listeners and
		// refreshTime.
		kankan.wheel.widget.a.d yearAdapter = new kankan.wheel.widget.a.d(this.context, 1700, 2300);
		yearAdapter.b();
		yearAdapter.b(R.id.text);
		yearWheel.a(yearAdapter);
		yearWheel.a(true);

		// Listeners are attached only after all adapters are set, since each listener reads the
		// other wheels' values.
		dayWheel.a(dayListener);
		hourWheel.a(hourListener);
		minsWheel.a(minsListener);
		ampmWheel.a(ampmListener);
		monthWheel.a(monthListener);
		dayOfMonthWheel.a(dayOfMonthListener);
		yearWheel.a(yearListener);
	}

	public final void resetCalendar(Calendar calendar) {
		Logger.logVerbose("resetCalendar: %s", calendar.getTime());
		this.calendar = calendar;
		// The day adapter shares this calendar, so both count day offsets from the same base.
		dayAdapter.baseDate = this.calendar;
		resetTimeLimits();
	}

	public final void resetTimeLimits(){
		Calendar currentTime = calendar;
		// Until refreshTime has positioned the wheels, their values mean nothing, so calendar
		// itself is used.
		if (timeLimitsSet) {
			Calendar changedCalendar = (Calendar)this.calendar.clone();
			changedCalendar.set(Calendar.HOUR,hourWheel.f()+1);
			changedCalendar.set(Calendar.MINUTE,getMinuteValue(minsWheel.f()));
			changedCalendar.set(Calendar.SECOND, 0);
			changedCalendar.set(Calendar.MILLISECOND, 0);

			// Day wheel index 60 is today
			int dayNumber = (dayWheel.f()-60);

			int hour = hourWheel.f() + 1;
			if (hour != 12) {
				changedCalendar.set(Calendar.AM_PM, ampmWheel.f() == 0?Calendar.AM:Calendar.PM);
			} else {
				changedCalendar.set(Calendar.AM_PM, ampmWheel.f() == 0?Calendar.PM:Calendar.AM);
				if (ampmWheel.f() == 0){
					dayNumber -=1;
				}
			}

			changedCalendar.add(Calendar.DATE, dayNumber);

			currentTime = changedCalendar;
		}

		Logger.logVerbose("resetTimeLimits isSet: %s, date: %s", timeLimitsSet ? "YES" : "NO", currentTime.getTime() );

		// A null window, from an unsupported shipping method, leaves the previous startTime and
		// endTime in place, which are null before the first window is found.
		ApptWindow times = getTimeRange(currentTime);
		if( times != null ){
			Logger.logVerbose("  startTime: %s", times.startTime );
			Logger.logVerbose("  endTime: %s", times.endTime);
			startTime = times.startTime;
			endTime = times.endTime;
		}
	}

	private ApptWindow getTimeRange(Calendar currentTime) {

		// Only "PickUp" and "Delivery" map to a policy code; any other method yields null, which
		// the day listener treats as a refusal.
		if (settings.shippingMethod.equals("PickUp")) {
			shippingMethodCode = ApptWindowPolicy.PICKUP;
		} else if (settings.shippingMethod.equals("Delivery")) {
			shippingMethodCode = ApptWindowPolicy.DELIVERY;
		} else {
			Logger.logVerbose("SWWheelView.storeTimeRange shippingMethod not allowed: %s", settings.shippingMethod);
			return null;
		}

		// The window is looked up for the store, the requested instant and the shipping code kept
		// in shippingMethodCode.
		ApptWindow apptWindow = ApptWindow.getWindow(settings.store, currentTime.getTime(), shippingMethodCode);

		Logger.logVerbose("startTime: %d, endTime: %d", apptWindow.startMinute, apptWindow.endMinute);

		return apptWindow;
	}

	final boolean isBeforeEarliest(Calendar changedCalendar, boolean includeTime) {
		Calendar earliestCalendar = (Calendar)calendar.clone();
		// Cloned from calendar to keep its time zone while taking earliestTime's instant.
		earliestCalendar.setTime(earliestTime);
		boolean isBeforeEarliestTime = false;
		// Both sides are cut to midnight, so any time on the earliest day passes, e.g. 8:00 on a
		// day whose earliest time is 11:30.
		if (!includeTime) {
			// If time is not included we will set the time to midnight
			Calendar earliestDay = (Calendar)earliestCalendar.clone();
			earliestDay.set(Calendar.HOUR_OF_DAY, 0);
			earliestDay.set(Calendar.MINUTE, 0);
			earliestDay.set(Calendar.SECOND, 0);
			earliestDay.set(Calendar.MILLISECOND, 0);
			long earliestMillis = earliestDay.getTimeInMillis();

			Calendar changedDay = (Calendar)changedCalendar.clone();
			changedDay.set(Calendar.HOUR_OF_DAY, 0);
			changedDay.set(Calendar.MINUTE, 0);
			changedDay.set(Calendar.SECOND, 0);
			changedDay.set(Calendar.MILLISECOND, 0);

			if (changedDay.getTimeInMillis() < earliestMillis) {
				isBeforeEarliestTime = true;
			}
		} else {
			// With time included, even one minute before earliestTime is refused.
			if (changedCalendar.before(earliestCalendar)) {
				isBeforeEarliestTime = true;
			}
		}
		return isBeforeEarliestTime;
	}

	/**
	 * Checks for valid time and returns true if it is valid
	 */
	protected final boolean canChangeWheelAtTime(Calendar changedCalendar) {
		Logger.logVerbose("canChangeWheelAtTime: %s", changedCalendar.getTime() );
		
		if (isBeforeEarliest(changedCalendar, true)) {
			Logger.logVerbose("   isBeforeEarliestTime: %s", earliestTime );
			return false;
		}

		Logger.logVerbose("Times: \n   requested=%s, \n   start=%s, \n   end=%s", changedCalendar.getTime(), startTime, endTime);
		// Both edges are inclusive: a time equal to startTime or endTime passes.
		if( changedCalendar.getTime().before( startTime )){
			return false;
		}
		if( changedCalendar.getTime().after( endTime )){
			return false;
		}

		return true;
	}

	private int getMinuteValue(int index){
		kankan.wheel.widget.a.d minsAdapter = (kankan.wheel.widget.a.d)minsWheel.c();
		// The minute is parsed back from the installed minute adapter, so it follows whichever
		// interval list the constructor chose.
		return Integer.parseInt(((Object)minsAdapter.a(index)).toString());
	}

	public final void refreshTime(Date date) {
		WheelView.j = false;

		Calendar changedCalendar = (Calendar)calendar.clone();
		changedCalendar.setTime(date); 

		// Calendar.HOUR 0 means 12, which is wheel value 11; other hours shift down by one, so 3
		// becomes 2, undoing the listeners' plus one.
		int hour = changedCalendar.get(Calendar.HOUR);
		if (hour == 0) {
			// For display, the hours start at 1 and end with 0 odd offset.
			hour = 11;
		} else {
			hour -= 1;
		}
		hourWheel.a( hour );

		int minutes = changedCalendar.get(Calendar.MINUTE);
		int minuteStep = settings.store.timeInterval;
		if (minuteStep != 5 && minuteStep != 10 && minuteStep != 20 && minuteStep != 30) {
			minuteStep = 15;
		}
		// Integer division picks the list entry at or before the time, e.g. 37 minutes with a
		// 15-minute step gives 2, which is 30.
		int minutes_index = minutes/minuteStep;
		minsWheel.a(minutes_index);

		int ampm = changedCalendar.get(Calendar.AM_PM);
		ampmWheel.a(ampm);

		Calendar now = Calendar.getInstance( Locale.getDefault() );
		now.setTimeZone( TimeZone.getTimeZone(settings.store.timeZoneName ));
		// Offset from index 60 by the difference in calendar days from now in the store's time zone,
		// e.g. tomorrow gives 61.
		Calendar nowDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Both days are rebuilt as UTC midnights so the millisecond difference is whole days
		// without daylight-saving shifts.
		nowDay.clear();
		nowDay.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		Calendar changedDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		changedDay.clear();
		changedDay.set(changedCalendar.get(Calendar.YEAR), changedCalendar.get(Calendar.MONTH), changedCalendar.get(Calendar.DAY_OF_MONTH));
		// Dividing by one day in milliseconds gives the day difference, e.g. two days ahead gives
		// 62.
		int dayNumber = 60 + (int)((changedDay.getTimeInMillis() - nowDay.getTimeInMillis()) / (24L * 60 * 60 * 1000));
		dayWheel.a(dayNumber);
		Logger.logVerbose("TimeActivity-refresh time" + " - dayNumber:" + dayNumber + " hour:" + hour + " minutes:" + minutes + " ampm:" +ampm);

		monthWheel.b(changedCalendar.get(Calendar.MONTH));
		dayOfMonthWheel.b(changedCalendar.get(Calendar.DAY_OF_MONTH) - 1);
		// Reverses the listeners' mappings: year minus 1700 and day of month minus 1.
		yearWheel.b(changedCalendar.get(Calendar.YEAR) - 1700);

		// From here on resetTimeLimits reads the wheels for its time.
		timeLimitsSet = true;
		WheelView.j = true;
	}

	public final void setChangeListener(kankan.wheel.widget.b listener) {
		changeListener = listener;
	}

	public final void setEarliestTime(Date date) {
		// Must be set before any wheel change, since isBeforeEarliest reads it unconditionally.
		earliestTime = date;
	}
}
