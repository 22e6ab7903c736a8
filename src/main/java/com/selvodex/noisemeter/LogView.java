/*
 * Loads a tab-separated log file, whose path comes from the "fn" extra, into a list of rows. The
 * first line supplies column headers (mLegend). Each later line gives a date string, two readings
 * and an optional third, and at most MAXLINES rows are kept. The options menu is built from the
 * headers and offers a summary dialog (min, max, mean and standard deviation per column) and
 * column sorts. Sorting reorders logData in place and re-binds a new adapter; picking the same
 * column again reverses the order.
 */
package com.selvodex.noisemeter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogView extends Activity {

	String mLogFn;
	ListView mList;
	private List<LogStruct> logData = new ArrayList<LogStruct>();
	final int MAXLINES = 10000;
	/**
	 * Counts only rows that parsed, so it always equals logData.size().
	 */
	int mLines=0;
	/**
	 * Stays an empty array if the header can't be read; its length decides which summary sections
	 * and sort menu items appear.
	 */
	String mLegend[] = new String[0];
	/**
	 * The first and last rows in file order, captured once while loading; later sorts don't change
	 * them.
	 */
	LogStruct mFrom,mTo;
	/**
	 * Key 0, the initial value, makes the comparator return 0 for every pair. Keys 1 to 4 are
	 * date, db, maxdb and laeq.
	 */
	int mSortType; 
	/**
	 * When true the comparison is negated, so the first sort on a column is descending.
	 */
	boolean mSortOrder; 

	
	public class LogStruct {
		String date;
		float db;
		float maxdb;
		/**
		 * Set to -1 when the line has no fourth column.
		 */
		float laeq;
	}
	
	// Runtime ListView adapter for the log data 
	public class CustomListViewAdapter extends ArrayAdapter<LogStruct> {
 
		public CustomListViewAdapter(Context context, int resourceId, List<LogStruct> objects) {
			super(context, resourceId, objects);
		}	 
		
		@SuppressWarnings("unchecked")
		class ItemWrapper {
			TextView tv0,tv1,tv2,tv3,tv4,tv5;
			ItemWrapper(View base) {
				tv0 = (TextView)base.findViewById(R.id.lv_left);
				tv1 = (TextView)base.findViewById(R.id.lv_time);
				tv2 = (TextView)base.findViewById(R.id.lv_db);
				tv3 = (TextView)base.findViewById(R.id.lv_maxdb);
				tv4 = (TextView)base.findViewById(R.id.lv_laeq);
				tv5 = (TextView)base.findViewById(R.id.lv_right);
			}
		}
		
		

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemWrapper wrapper;
			
			if ( convertView == null ) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				convertView = mInflater.inflate(R.layout.list_logview, null);
				wrapper = new ItemWrapper(convertView);
				convertView.setTag(wrapper);
			}
			wrapper = (ItemWrapper)convertView.getTag();
			
			// Index 9999, the last one the 10000-row cap allows, is drawn as a "more..." marker
			// instead of its data.
			if ( 9999 == position ) {
				wrapper.tv1.setText("more...");
				wrapper.tv2.setText("");
				wrapper.tv3.setText("");
				wrapper.tv4.setText("");
			} else {
				try {
					LogStruct item = getItem(position);
					wrapper.tv1.setText(item.date);
					wrapper.tv2.setText(String.format("%.1f", item.db));
					wrapper.tv3.setText(String.format("%.1f", item.maxdb));
					// The -1 placeholder for a missing laeq is shown as blank.
					wrapper.tv4.setText(item.laeq != -1 ? String.format("%.1f", item.laeq) : "");
				} catch (Exception e) {
					wrapper.tv1.setText("");
					wrapper.tv2.setText("");
					wrapper.tv3.setText("");
					wrapper.tv4.setText("");
				}
			}

			int color = Color.BLACK;
			// Rows are shaded in bands of five: positions 0–4 black, 5–9 dark grey. Position 7
			// gives 7/5 = 1, and 1 % 2 = 1, so grey.
			if ((position/5%2)==1) color = 0xff202020;
			wrapper.tv0.setBackgroundColor(color);
			wrapper.tv1.setBackgroundColor(color);
			wrapper.tv2.setBackgroundColor(color);
			wrapper.tv3.setBackgroundColor(color);
			wrapper.tv4.setBackgroundColor(color);
			wrapper.tv5.setBackgroundColor(color);			
			
			return convertView;
		}		
	}
	
	
	/**
	 * Makes two passes. The first finds min, max and sums; the second adds up squared deviations
	 * from the mean, which are divided by count (not count-1) before the square root.
	 */
	private void ShowSummary() {
		
		double db,maxdb,laeq,sum_db,sum_maxdb,sum_laeq,avr_db,avr_maxdb,avr_laeq,std_db,std_maxdb,std_laeq;
		double min_db,min_maxdb,min_laeq;
		double max_db,max_maxdb,max_laeq;
		int count=0;
		String title = (new File(mLogFn)).getName() + " ("+mLines+")";
		String message;
		
		if (1 > mLines ) {
			title += "\n\n" + getResources().getString(R.string.log_nodata);
			S.AlertMessage(this, android.R.drawable.ic_dialog_alert, R.string.menu_summary, title);
			return;
		}

		sum_db=0;
		sum_maxdb=0;
		sum_laeq=0;
		
		min_db=0;
		min_maxdb=0;
		min_laeq=0;

		max_db=0;
		max_maxdb=0;
		max_laeq=0;
		
		for ( LogStruct item : logData ) {

			db = item.db;
			maxdb = item.maxdb;
			laeq = item.laeq;
			
			// The first row seeds min and max, so the zero starting values set above never reach
			// the result.
			if (0==count) {
				min_db=db;
				min_maxdb=maxdb;
				min_laeq=laeq;
				max_db=db;
				max_maxdb=maxdb;
				max_laeq=laeq;
			} else {
				if (db<min_db) min_db=db;
				if (max_db<db) max_db=db;
				if (maxdb<min_maxdb) min_maxdb=maxdb;
				if (max_maxdb<maxdb) max_maxdb=maxdb;
				if (laeq<min_laeq) min_laeq=laeq;
				if (max_laeq<laeq) max_laeq=laeq;
			}

			sum_db+=db;
			sum_maxdb+=maxdb;
			sum_laeq+=laeq;
			count++;
		}
		if ( 0==count ) return;
		
		avr_db = sum_db/count;
		avr_maxdb = sum_maxdb/count;
		avr_laeq = sum_laeq/count;

		std_db=0;
		std_maxdb=0;
		std_laeq=0;
		for ( LogStruct item : logData ) {
			db = item.db;
			maxdb = item.maxdb;
			laeq = item.laeq;
			
			std_db += (db-avr_db)*(db-avr_db);
			std_maxdb += (maxdb-avr_maxdb)*(maxdb-avr_maxdb);
			std_laeq += (laeq-avr_laeq)*(laeq-avr_laeq);
		}
		std_db = Math.sqrt(std_db/count);
		std_maxdb = Math.sqrt(std_maxdb/count);
		std_laeq = Math.sqrt(std_laeq/count);
		
		
		message = title;
		// Uses file-order endpoints, whatever the list's current sort.
		message += "\n\nfrom " + mFrom.date;
		message += "\n     to " + mTo.date;

		if (1 < mLegend.length) {
			message += "\n\n" + mLegend[1];
			message += String.format("\n    Min=%.1f",min_db);
			message += String.format("\n    Max=%.1f",max_db);
			message += String.format("\n    Avr=%.1f",avr_db);
			message += String.format("\n    StdDev=%.1f",std_db);
		}
		if (2 < mLegend.length) {
			message += "\n\n" + mLegend[2];
			message += String.format("\n    Min=%.1f",min_maxdb);
			message += String.format("\n    Max=%.1f",max_maxdb);
			message += String.format("\n    Avr=%.1f",avr_maxdb);
			message += String.format("\n    StdDev=%.1f",std_maxdb);
		}
		if (3 < mLegend.length) {
			// A negative minimum, such as rows holding the -1 placeholder, hides the laeq section.
			if (0<min_laeq && 0<max_laeq) {
				message += "\n\n" + mLegend[3];
				message += String.format("\n    Min=%.1f",min_laeq);
				message += String.format("\n    Max=%.1f",max_laeq);
				message += String.format("\n    Avr=%.1f",avr_laeq);
				message += String.format("\n    StdDev=%.1f",std_laeq);
			}
		}	
		
		S.AlertMessage(this, android.R.drawable.ic_menu_info_details, R.string.menu_summary, message);
		
	}
	
	@SuppressWarnings("unchecked")
	private void SortList() {

		if (1 > mLines) {
			Toast.makeText(this, R.string.log_nodata, Toast.LENGTH_SHORT).show();
			return;
		}
		Collections.sort(logData, new Comparator<LogStruct>() {
			@Override
			public int compare(LogStruct o1, LogStruct o2) {
				int cmp = 0;
				switch (mSortType) {
				case 1:
					try {
						// Dates are compared as plain strings.
						cmp = o1.date.compareTo(o2.date);
					} catch (Exception e) {
						cmp = 0;
					}
					break;
				case 2: cmp = Float.compare(o1.db, o2.db); break;
				case 3: cmp = Float.compare(o1.maxdb, o2.maxdb); break;
				case 4: cmp = Float.compare(o1.laeq, o2.laeq); break;
				}
				if (mSortOrder) cmp = -cmp;
				return cmp;
			}
		});

		CustomListViewAdapter adapter = new CustomListViewAdapter(this, R.layout.list_logview, logData);
		mList.setAdapter(adapter);		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		S.GetPreferenceSafe(this);
		S.SetOrientation(this, -1);
		S.SetLocale(getResources());
		setContentView(R.layout.activity_logview);
		S.makeActionOverflowMenuShown(this);		

		// Actionbar
		ActionBar abar = getActionBar();        
		abar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		
		mList = (ListView)findViewById(R.id.FileView);
		mList.setScrollingCacheEnabled(false);
		mList.setFastScrollEnabled(true);
		mSortType = 0;
		mSortOrder = true;
				
		// If the file is missing or can't be opened, the method returns before any adapter is set,
		// leaving the list empty.
		mLogFn = getIntent().getStringExtra("fn");
		File logfile = new File(mLogFn);
		abar.setTitle(logfile.getName());
		
		boolean chk = false;
		try {
			chk = logfile.isFile();
		} catch (Exception e) {
		}
		if ( !chk ) {
			Toast.makeText(this, R.string.log_nofile, Toast.LENGTH_SHORT).show();
			return;			
		}
		
		FileInputStream fis;
		try 
		{
			fis = new FileInputStream(logfile);
		} catch (Exception e1) 
		{
			Toast.makeText(this, R.string.log_nofile, Toast.LENGTH_SHORT).show();
			return;
		}
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(fis));	
		} catch (Exception e) {
			try {
				fis.close();
			} catch (IOException e1) {
			}
			Toast.makeText(this, R.string.log_nofile, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			String line = reader.readLine();
			String item[];
			try {
				// If the file is empty, line is null and split throws; the catch leaves mLegend as
				// an empty array.
				mLegend = line.split("\t");
				// legend header views use consecutive ids
				for(int i=0;i<4;i++) {
					TextView text = (TextView)findViewById(2131099678+i);
					// Header slots beyond the number of legend columns are cleared.
					if ( i<mLegend.length ) text.setText( mLegend[i]); 
						else text.setText("");
				}
			}  catch (Exception e) {
			}
			
			while (true) {
		        line = reader.readLine();
		        if (line == null) break;	
		        // Lines under 5 characters, lines with fewer than 3 fields and lines whose numbers
		        // fail to parse are skipped without being counted.
		        if (line.length()<5) continue;
		        try {
			        item = line.split("\t");
			        if (3 > item.length) continue;
			        LogStruct log = new LogStruct();
			        log.date = item[0];
			        log.db = Float.parseFloat(item[1]);
			        log.maxdb = Float.parseFloat(item[2]);
			        log.laeq = 3<item.length ? Float.parseFloat(item[3]) : -1;
			        logData.add(log);
	
			        mLines++;
		        } catch (Exception e) {
		        	continue;
		        }			  			
				// Checked after each stored row, so loading stops at exactly MAXLINES rows with a
				// toast.
				if ( MAXLINES <= mLines ) {
					Toast.makeText(this, R.string.log_buffoverflow, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// close reader;
			reader.close();
			fis.close();
		} catch(Exception e) {
		}
		
		if ( 0<mLines ) {
			mFrom = logData.get(0);
			mTo   = logData.get(mLines-1);
		} else {
			Toast.makeText(this, R.string.log_nodata, Toast.LENGTH_SHORT).show();
		}
		
		// setAdapter
		CustomListViewAdapter adapter = new CustomListViewAdapter(this, R.layout.list_logview, logData);
		mList.setAdapter(adapter);		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String title;
		
		//	Option menu
		MenuItem menuItem;
		
		title = getResources().getString(R.string.menu_summary);
		menuItem = menu.add(0, 1, Menu.NONE, title);
		menuItem.setIcon(R.drawable.button_info);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// Adds one sort item per header column, up to four, with ids 2 to 5.
		for(int i=0;i<mLegend.length && i<4;i++ ) {
			title = "Sort by " + mLegend[i];
			menuItem = menu.add(0, 2+i, Menu.NONE, title);
			menuItem.setIcon(android.R.drawable.ic_menu_sort_by_size);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);			
		}
		

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		
		boolean result = false;
		switch (item.getItemId()) {
			// menu summary
			case 1:
				ShowSummary();
				result = true;
				break;		
			case 2:
			case 3:
			case 4:
			case 5:
				// Subtracting one maps the item id to the comparator key: id 2 (first column)
				// gives key 1, the date. The same column again flips mSortOrder; a new column
				// keeps the current order.
				if ( mSortType == item.getItemId() - 1 ) mSortOrder = !mSortOrder;
																		else mSortType = item.getItemId() - 1;
				SortList();
				result = true;
				break;			
		}
		return result;
	}    
}
