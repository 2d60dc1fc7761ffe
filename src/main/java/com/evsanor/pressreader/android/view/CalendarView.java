/*
 * A month grid that enables only the days listed as issue dates and reports a tapped day to a
 * Listener. setData groups the dates into YYYYMM months, keeping the order of first appearance in
 * mMonths, and picks a current month; updateView or changeMonth then renders it. A ViewSwitcher
 * holds two tables: changeMonth fills the hidden one and slides it in, while updateView redraws
 * the visible one. The first render of each table builds a header row and six week rows, and later
 * renders rewrite those cells in place.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout
{
	public interface Listener
	{
		void onDateSelected(Date date);
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public static class State
	{
		public int currentMonth;
	}

	/**
	 * Maps a YYYYMM key to the packed YYYYMMDD values of that month's issue dates.
	 */
	private HashMap<Integer, ArrayList<Integer>> mDatesByMonths;
	private ArrayList<Date> mMonths = new ArrayList<Date>();
	private List<Date> mIssueDates;
	/**
	 * Index into mMonths of the month being shown; the next button lowers it and the prev button
	 * raises it.
	 */
	private int mCurrentMonthIdx;
	private int mNow;
	private Listener mListener;
	private int mSelectedDatePacked;
	private View mSelectedBtn;
	
	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.calendar_view, this);
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Calendar.MONTH is zero-based, so day 15 of the third month of year Y packs as
		// Y*10000+215; every packed value in this class uses the same scheme.
		mNow = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH); // YYYYMMDD
		
		findViewById(R.id.order_but_prev).setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	changeMonth(-1);
		    }
		});
		
		findViewById(R.id.order_but_next).setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	changeMonth(1);
		    }
		});
		
		if (! isInEditMode()) {
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.order_calendar_switcher);
			TableLayout tbl = (TableLayout) switcher.getCurrentView();
			// No issue dates are known yet, so this first render leaves every day disabled.
			updateTable(tbl, cal);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if(mListener != null)
		{
			mListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	public State getState()
	{
		State state = new State();
		state.currentMonth = mCurrentMonthIdx;
		return state;
	}
	
	/**
	 * A dir of 0 does not move the index; it only redraws the current month into the other table
	 * and switches to it.
	 */
	private void changeMonth(int dir)
	{
	    ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.order_calendar_switcher);
		Context context = getContext();
		if (dir != 0)
		{
		    if (dir > 0)
		    {
		        if (mCurrentMonthIdx == 0)
		        	return; // No changes
		        
		        mCurrentMonthIdx--;
		        switcher.setInAnimation(context, R.anim.slide_left_in);
				switcher.setOutAnimation(context, R.anim.slide_left_out);
		    }
		    else
		    {
		        if (mCurrentMonthIdx == mMonths.size()-1)
		        	return; // No changes
		        
		        mCurrentMonthIdx++;
		        switcher.setInAnimation(context, R.anim.slide_right_in);
				switcher.setOutAnimation(context, R.anim.slide_right_out);
		    }
	    }
		TableLayout tbl = (TableLayout) switcher.getNextView();
	    Calendar cal = Calendar.getInstance();
	    // With no months, the grid falls back to the current date.
	    if (!mMonths.isEmpty())
	    	cal.setTime(mMonths.get(mCurrentMonthIdx));

	    SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
	    TextView tv = (TextView)findViewById(R.id.order_month);
	    tv.setText(formatter.format(cal.getTime()));

	    updateTable(tbl, cal);
	    
		switcher.showNext();
		
		// The buttons are enabled only while there is a month further in that direction, matching
		// the early returns above.
		findViewById(R.id.order_but_prev).setEnabled(mCurrentMonthIdx < mMonths.size() - 1);
		findViewById(R.id.order_but_next).setEnabled(mCurrentMonthIdx > 0);
	}

	public boolean setData(Date selectedDate, List<Date> issueDates)
	{
		return setData(selectedDate, issueDates, null);
	}
	
	/**
	 * Only builds the month data when there are issue dates, so callers must then call updateView
	 * to show it; with no dates it renders right away and returns false. A non-null state
	 * overrides the month picked from the selected date.
	 */
	public boolean setData(Date selectedDate, List<Date> issueDates, State state)
	{
		mIssueDates = (issueDates == null) ? new ArrayList<Date>() : issueDates;

		Calendar cal = Calendar.getInstance();

		cal.setTime(selectedDate);
		int selected = cal.get(Calendar.YEAR)*100+cal.get(Calendar.MONTH); // YYYYMM
		mSelectedDatePacked = selected*100+cal.get(Calendar.DAY_OF_MONTH);
		int distance = Integer.MAX_VALUE;
		int idx = -1;
		
		mDatesByMonths = new HashMap<Integer, ArrayList<Integer>>();
		ArrayList<Integer> imonths = new ArrayList<Integer>();
		
		mMonths.clear();
		for (Date date : mIssueDates)
		{
			cal.setTime(date);
			int imonth = cal.get(Calendar.YEAR)*100+cal.get(Calendar.MONTH); // YYYYMM
			if (!mDatesByMonths.containsKey(imonth))
				mDatesByMonths.put(imonth, new ArrayList<Integer>());
			
			mDatesByMonths.get(imonth).add(imonth*100+cal.get(Calendar.DAY_OF_MONTH));
			
			if (!imonths.contains(imonth))
			{
				imonths.add(imonth);
				mMonths.add(date);
				idx++;
				
				// Pick the month closest to the selected one
				int tempDistance = Math.abs(selected-imonth);
				if (mCurrentMonthIdx < 0 || tempDistance < distance)
				{
					distance = tempDistance;
					mCurrentMonthIdx = idx;
				}
			}
		}

		if(state != null)
		{
			mCurrentMonthIdx = state.currentMonth;
		}
		
		boolean success = true;
		if(mIssueDates == null || mIssueDates.size() == 0)
		{
			changeMonth(0);
			success = false;
		}
		return success;
	}
	
	private void updateTable(TableLayout tbl, Calendar cal)
	{
		// A table that already has rows is reused, and only tags, texts and states are rewritten;
		// the click listener is attached only when the cells are created.
		boolean reusable = tbl.getChildCount() > 0;

		OnClickListener onClickListener = null;
		if (!reusable)
		{
	    	TableRow tr = new TableRow(tbl.getContext());
			// getShortWeekdays is indexed 1 to 7 with an unused slot 0, so the header wraps back
			// to 1 instead of 0.
			String[] dows = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
			int wday = cal.getFirstDayOfWeek();
			for (int i=0; i<7; i++)
			{
				TextView tv = new TextView(tr.getContext());
				tv.setText(dows[wday]);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tr.addView(tv);
				if ((++wday) >= dows.length)
					wday = 1;
			}

			tbl.addView(tr);

			onClickListener = new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					changeSelectedDate(v);
				}
			};
		}

		cal.set(Calendar.DAY_OF_MONTH, 1);
		int month = cal.get(Calendar.MONTH);
		int imonth = cal.get(Calendar.YEAR)*100+cal.get(Calendar.MONTH); // YYYYMM
		// Finds how many days the grid starts before day 1. With Monday first and day 1 on a
		// Wednesday, the offset is -2. With day 1 on a Sunday, fdow becomes -5 and the offset is
		// -6, so the grid still opens on a Monday.
		int fdow = cal.getFirstDayOfWeek();
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if (fdow > dow)
			fdow -= 7;
		// Cells before day 1 get packed values that match no real date; idate reaches imonth*100+1
		// exactly at the day-1 cell.
		int idate = imonth*100+cal.get(Calendar.DAY_OF_MONTH)+fdow-dow; // YYYYMMDD
		
		ArrayList<Integer> dates = null;
		if (mDatesByMonths != null && !mDatesByMonths.isEmpty())
			dates = mDatesByMonths.get(imonth);
		
		cal.add(Calendar.DAY_OF_MONTH, fdow-dow);
		for (int i=0; i<6; i++)
		{
			TableRow tr;
			if( reusable )
				tr = (TableRow)tbl.getChildAt(i+1);
			else tr = new TableRow(tbl.getContext());
			
	    	// A sixth row that starts in the next month is made invisible rather than gone, so the
	    	// grid keeps its height.
	    	if (i == 5 && cal.get(Calendar.MONTH) != month)
	    		tr.setVisibility(View.INVISIBLE);
	    	else tr.setVisibility(View.VISIBLE);
	    	
			for (int j=0; j<7; j++)
			{
				TextView btn;
				if(reusable)
				{
					btn = (TextView)tr.getChildAt(j);
				}
				else
				{
					btn = new TextView(tr.getContext());
					btn.setTextAppearance(getContext(), R.style.CalendarTD);
					btn.setGravity(Gravity.CENTER);
					btn.setOnClickListener(onClickListener);
				}
				// The tag is the cell's own date; changeSelectedDate reads it back.
				btn.setTag(cal.getTime());
				
				// Today is highlighted only in a month that has issue dates.
				if (idate == mNow && dates != null && !dates.isEmpty())
				{
					btn.setBackgroundResource(R.drawable.bg_btn_grey_current);
				}
				else
					btn.setBackgroundResource(R.drawable.bg_btn_grey);

				// Cells start disabled; an in-month day is enabled only when its packed date is
				// one of that month's issue dates.
				btn.setEnabled(false);
				if (cal.get(Calendar.MONTH) != month)
				{
					btn.setText(" ");
					btn.setEnabled(false);
					btn.setSelected(false);
				}
				else
				{
					btn.setText("" + cal.get(Calendar.DAY_OF_MONTH));
					if (dates != null)
						btn.setEnabled(dates.contains(idate));
					if (idate == mSelectedDatePacked && dates != null && !dates.isEmpty())
					{
						btn.setSelected(true);
						// The shown selected cell is remembered so the next tap can clear it.
						mSelectedBtn = btn;
					}
					else
						btn.setSelected(false);
				}

				idate++;
				
				if(!reusable)
					tr.addView(btn);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			if(!reusable)
				tbl.addView(tr);
		}
	}

	public boolean updateView() {
		boolean success = true;

		if (mIssueDates == null || mIssueDates.size() == 0) {
			success = false;
		} else {
			// The old cell reference is dropped before redrawing; updateTable sets it again only
			// if the selected date falls in the month being shown.
			mSelectedBtn = null;

			Calendar cal = Calendar.getInstance();
			if (!mMonths.isEmpty()) {
				cal.setTime(mMonths.get(mCurrentMonthIdx));
			}

			SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
			TextView tv = (TextView) findViewById(R.id.order_month);
			tv.setText(formatter.format(cal.getTime()));

			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.order_calendar_switcher);
			TableLayout tbl = (TableLayout) switcher.getCurrentView();
			updateTable(tbl, cal);

			findViewById(R.id.order_but_prev).setEnabled(mCurrentMonthIdx < mMonths.size() - 1);
			findViewById(R.id.order_but_next).setEnabled(mCurrentMonthIdx > 0);
			
		}
		return success;
	}
	
	private void changeSelectedDate(View btn) {
		if(mSelectedBtn != null) {
			mSelectedBtn.setSelected(false);
		}
		mSelectedBtn = btn;
		btn.setSelected(true);
		Date selectedDate = (Date) btn.getTag();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(selectedDate);
		// The tapped date is packed the same way as in setData, so the highlight follows it when
		// months are redrawn.
		mSelectedDatePacked = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH); 

		if(getListener() != null) {
			getListener().onDateSelected(selectedDate);
		}
	}
	
	public void setListener(Listener listener)
	{
		mListener = listener;
	}
	
	public Listener getListener()
	{
		return mListener;
	}
}
