/*
 * Fills a 42-cell month grid for the history screen and moves a selection over it one day or one
 * week at a time. buildMonth lays out leading blanks, the month's days and trailing blanks, and
 * marks the cell of the chosen date; setItems then hands that list to the inner adapter, which
 * draws the cells. selectedPosition and highlightPosition in the adapter are shared state: clicks
 * and the select methods change the first, buildMonth sets the second, and each change is followed
 * by notifyDataSetChanged. Opening or long-pressing a day acts only when that day has plays.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 日历课表，包括刷新当月显示，及移动视口定位
 *
 */
public class CalendarView
{
	private HistoryAdapter adapter;
	private GridView grid;
	private TableLayout dateTable;
	private int selectedDay;
	private int selectedYear;
	private int selectedMonth;
	/**
	 * Indexed by month 1 to 12, with slot 0 unused; getDaysInMonth adds February's leap day.
	 */
	private int[] daysPerMonth = new int[] { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	
	/**
	 * Returns how many blank cells come before day 1, counting from Sunday: 0 for a month starting
	 * on Sunday, up to 6 for Saturday. month is 1-based here and is shifted to the 0-based month
	 * GregorianCalendar expects.
	 */
	public int getWeekdayOffset(int y, int month, int day)
	{
		// always the first day of the month
		GregorianCalendar gc = new GregorianCalendar(y, month - 1, 1);
		int firstDay = gc.get(Calendar.DAY_OF_WEEK);
		int offset;

		switch (firstDay) {
		case Calendar.SUNDAY:
			offset = 0;
			break;
		case Calendar.MONDAY:
			offset = 1;
			break;
		case Calendar.TUESDAY:
			offset = 2;
			break;
		case Calendar.WEDNESDAY:
			offset = 3;
			break;
		case Calendar.THURSDAY:
			offset = 4;
			break;
		case Calendar.FRIDAY:
			offset = 5;
			break;
		case Calendar.SATURDAY:
			offset = 6;
			break;
		default:
			offset = firstDay;
		}
		
		return offset;
	}

	/**
	 * This is enough for any month: at most 7 leading blanks plus 31 days is 38 cells.
	 */
	final static int DAY_COUNT = 7 * 6;
	
	public ArrayList<CalendarDay> buildMonth(int y, int month)
	{
		int i, count;
		ArrayList<CalendarDay> entries = new ArrayList<CalendarDay>();

		// Cleared first, so a month other than the chosen one shows no highlighted day.
		adapter.highlightPosition = -1;
		
		int offset = getWeekdayOffset(y, month, 1);
		// A month starting on Sunday gets a full row of blanks instead of none, so its days begin
		// in the second row.
		if (offset == 0) {
			offset = 7;
		}
		for (i = 0; i < offset; i++) {
			entries.add(new CalendarDay());
		}
		count = getDaysInMonth(y, month);

		for (i = 0; i < count; i++) {	
			CalendarDay date = new CalendarDay();
			date.year = y;
			date.month = month;
			date.day = i + 1;
			date.hasEntry = true;

			// The highlight index is the list size before the add, which is the cell this day
			// lands in. For example, an offset of 3 puts day 10 at position 12.
			if ((y == selectedYear) && (month == selectedMonth)) {
				if (selectedDay == i + 1) {
					adapter.highlightPosition = entries.size();
				}
			}

			entries.add(date);
		}

		//只显示6行， 即42天
		while (entries.size() < DAY_COUNT) {
			entries.add(new CalendarDay());
		}
		
		return entries;
	}
	
	public void hideDateTable()
	{
		dateTable.setVisibility(View.GONE);
	}
	
	/**
	 * 上下选择课程，打开时高亮显示当前课表
	 * @param activity
	 */
	public void openSelected(final ActivityHistory activity)
	{
		// With nothing selected, the first press only moves the selection onto the highlighted
		// day.
		if (adapter.selectedPosition < 0) {
			adapter.selectedPosition = adapter.highlightPosition;
			adapter.notifyDataSetChanged();
			return;
		}
		
		// Only days with plays load their directory; padding and empty days just redraw.
		CalendarDay entry = adapter.entries.get(adapter.selectedPosition);
		if (entry.hasEntry && entry.playCount > 0) {
			activity.loadDirectory(entry.path);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	public int getDaysInMonth(int year, int month)
	{
		// For example, 2024 gives 29 for February. Every other case reads the table directly, so
		// month must be 1 to 12.
		if (isLeapYear(year) && (month == 2)) {
			return daysPerMonth[month] + 1;
		} else {
			return daysPerMonth[month];
		}
	}
	
	public CalendarView(ActivityHistory _activity, int year, int month, int day)
	{
		final ActivityHistory activity = _activity;
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;

		grid = (GridView)activity.findViewById(R.id.historyGridView);
		dateTable = (TableLayout)activity.findViewById(R.id.historyTableLayoutDate);
		adapter = new HistoryAdapter(activity);
		grid.setAdapter(adapter);
		grid.setCacheColorHint(0);
		grid.setFocusable(false);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped cell becomes the selection even when it is padding, so later moves
				// start from there.
				adapter.selectedPosition = position;
				CalendarDay entry = adapter.entries.get(position);
				if (entry.hasEntry && entry.playCount > 0) {
					activity.loadDirectory(entry.path);
				}
				adapter.notifyDataSetChanged();
			}});

		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
			        int position, long id)
			{
				adapter.selectedPosition = position;
				CalendarDay entry = adapter.entries.get(position);
				if (entry.hasEntry && entry.playCount > 0) {
					// The grid position is passed, not the day number.
					activity.confirmDeleteRecords(position);
				}
				adapter.notifyDataSetChanged();
				// Returning true consumes the long press, so the item click does not fire as well.
				return true;
			}});
	}
	
	/**
	 * 选择上一周
	 * 未选中时，定位到当前
	 * @return false 已是第一周
	 */
	public boolean selectPreviousWeek()
	{
		if (adapter.selectedPosition < 0) {
			adapter.selectedPosition = adapter.highlightPosition;
			adapter.notifyDataSetChanged();
			return true;
		}

		// In the first row (positions 0 to 6) the selection still drops by 7 and becomes negative,
		// and the method returns false. The next open, previous-week or day move then re-anchors
		// on the highlighted day.
		if (adapter.selectedPosition < 7) {
			adapter.selectedPosition -= 7;
			adapter.notifyDataSetChanged();
			return false;
		}
		
		adapter.selectedPosition -= 7;
		adapter.notifyDataSetChanged();
		return true;
	}
	
	public void selectPreviousDay()
	{
		if (adapter.selectedPosition < 0) {
			adapter.selectedPosition = adapter.highlightPosition;
			adapter.notifyDataSetChanged();
			return;
		}

		if (adapter.selectedPosition > 0) {
			adapter.selectedPosition--;
			adapter.notifyDataSetChanged();
		}
	}

	public void selectNextDay()
	{
		if (adapter.selectedPosition < 0) {
			adapter.selectedPosition = adapter.highlightPosition;
			adapter.notifyDataSetChanged();
			return;
		}
		
		// 41 is the last of the 42 cells, so moving forward never leaves the grid.
		if (adapter.selectedPosition < 41) {
			adapter.selectedPosition++;
			adapter.notifyDataSetChanged();
		}
	}
	
	public void selectNextWeek()
	{
		if (adapter.selectedPosition < -7) {
			adapter.selectedPosition = adapter.highlightPosition;
			adapter.notifyDataSetChanged();
			return;
		}

		// Positions up to 34 can move down a row; 35 to 41 are the last row and stay put.
		if (adapter.selectedPosition <= 34) {
			adapter.selectedPosition += 7;
			adapter.notifyDataSetChanged();
		}
	}

	public void refresh()
	{
		adapter.notifyDataSetChanged();
	}
	
	public void setItems(ArrayList<CalendarDay> entries)
	{
		adapter.entries = entries;
		adapter.notifyDataSetChanged();
	}
	
	public void showDateTable()
	{
		dateTable.setVisibility(View.VISIBLE);
	}
	
	public boolean isLeapYear(int year)
	{
		// For example, 2000 and 2024 are leap years and 1900 is not.
		if ((year % 4) == 0) {
			if ((year % 100) == 0) {
				return (year % 400) == 0;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * The month grid: one cell a day with its number, and for a day with records their count and
	 * total time. The selected cell and the highlighted (current) day are coloured.
	 */
	class HistoryAdapter extends BaseAdapter
	{
		ArrayList<CalendarDay> entries = new ArrayList<CalendarDay>();
		int selectedPosition = -1;
		int highlightPosition = -1;
		private final Context context;

		HistoryAdapter(Context context)
		{
			this.context = context;
		}

		public int getCount()
		{
			return entries.size();
		}

		public Object getItem(int position)
		{
			return entries.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled view when it is a TextView; otherwise a new one is made.
			TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			CalendarDay day = entries.get(position);
			String text = day.hasEntry ? String.valueOf(day.day) : "";
			if (day.hasEntry && day.playCount > 0) {
				// For example, three plays of a title show the day number, then "3次 " and the
				// title on a second line.
				text += "\n" + day.playCount + "次 " + day.title;
			}
			cell.setText(text);
			cell.setMinHeight(48);
			cell.setTextColor(Color.BLACK);
			// The selection colour overrides the highlight, and the highlight overrides the played
			// or unplayed shade.
			if (position == selectedPosition) {
				cell.setBackgroundColor(0xFFFFD54F);
			} else if (position == highlightPosition) {
				cell.setBackgroundColor(0xFF81D4FA);
			} else {
				cell.setBackgroundColor(day.playCount > 0 ? 0xFFC8E6C9 : Color.WHITE);
			}
			return cell;
		}
	}
}
