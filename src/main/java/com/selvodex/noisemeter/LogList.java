/*
 * Lists the ".txt" logs in a work folder, resolved once under external storage, and shows each
 * log's name, an estimated line count and its modified time. getLogFileList refills the shared
 * mFiles list, sorts it by the saved sort option and re-binds it to the ListView. Tapping a row
 * stores its name in mSelectName and opens an action dialog. Each action (view, hand back, rename,
 * delete, send) builds its path from mWorkPath plus that name, and those that change the folder
 * rescan it afterwards.
 */
package com.selvodex.noisemeter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class LogList extends Activity implements AdapterView.OnItemClickListener {

	ListView mListView;
	ListAdapter mListAdapter;
	SharedPreferences mPrefs;
	int mSortOption;
    /**
     * First visible row, written by the scroll listener and restored after every rescan; being
     * static, it outlives this activity instance.
     */
    static int mListPosition = 0;
    View mMoveButtonBar;
    View mButtonMove;
    View mButtonCancel;
    String mCutFilename = "";
    
	private List<FileStruct> mFiles = new ArrayList<FileStruct>();
	/**
	 * Empty until the first getLogFileList call fills it in; it is static, so later instances
	 * reuse the resolved folder.
	 */
	private static String mWorkPath = "";
	/**
	 * Set by onItemClick before the action dialog appears, so every dialog action works on the row
	 * that was tapped.
	 */
	private String mSelectName;
	
	public class FileStruct {
		String name;
		/**
		 * An estimated line count derived from the file length, not the byte size.
		 */
		int size;
		long date;
	}
		
	// Runtime ListView adapter 
	public class CustomListViewAdapter extends ArrayAdapter<FileStruct> {
		/**
		 * One Calendar in the default time zone is reused for every row, so each row sets its time
		 * before reading fields.
		 */
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
 
		public CustomListViewAdapter(Context context, int resourceId, List<FileStruct> objects) {
			super(context, resourceId, objects);
		}	 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvName;
			TextView tvSize;
			TextView tvDate;
			
			if ( convertView == null ) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				convertView = mInflater.inflate(R.layout.list_loglist, null);
			}
			
			tvName = (TextView)convertView.findViewById(R.id.fl_name);
			tvSize = (TextView)convertView.findViewById(R.id.fl_size);
			tvDate = (TextView)convertView.findViewById(R.id.fl_date);
			
			try {
				FileStruct item = mFiles.get(position);

				tvName.setText(item.name);
				tvSize.setText(String.format("%dline", item.size));
				if ( 0 < item.date ) {
					cal.setTimeInMillis(item.date);
					// Calendar months start at zero, hence the +1: a file changed in March shows
					// as "…/03/…".
					tvDate.setText(String.format("%04d/%02d/%02d %02d:%02d:%02d", 
							cal.get(Calendar.YEAR), 
							cal.get(Calendar.MONTH)+1, 
							cal.get(Calendar.DAY_OF_MONTH),
							cal.get(Calendar.HOUR_OF_DAY),
							cal.get(Calendar.MINUTE),
							cal.get(Calendar.SECOND)
					));
				}
				else tvDate.setText("");
			} catch (Exception e) {
				// If the row lookup or formatting throws, the row is blanked rather than left
				// showing a recycled row's text.
				tvName.setText("");
				tvSize.setText("");
				tvDate.setText("");
			}
			
			return convertView;
		}		
	}

	/**
	 * Any failure of the delete is ignored; the rescan that follows shows whatever is actually
	 * left in the folder.
	 */
	private void deleteListView() {
		File f = new File(mWorkPath + "/" + mSelectName);
		try {
			f.delete();
		} catch (Exception e) {

		}
		getLogFileList();
	}

	private void deleteLogFile() {
		// Only the OK button deletes; cancel just closes the dialog.
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
		.setIcon(android.R.drawable.ic_menu_delete)
		.setTitle(R.string.dialog_delete)
		.setMessage(mSelectName)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface arg0, int arg1) {
				deleteListView();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	
	private void getLogFileList() {

		// If the storage lookup throws, the path falls back to just "/NoiseMeter".
		if (0 == mWorkPath.length()) {
			try {
				mWorkPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			} catch (Exception e) {
				mWorkPath = "";
			}
			mWorkPath += "/NoiseMeter";
		}
		try {
			mFiles.clear();
		} catch (Exception e1) {
			mFiles = new ArrayList<FileStruct>();
		}

		File dirFile = new File(mWorkPath);
		try {
			// For a missing folder, listFiles returns null and the loop throws; the outer catch
			// swallows it, so the list stays empty and the no-data toast shows.
			for (File fp : dirFile.listFiles()) {
				FileStruct item = new FileStruct();
				String name = fp.getName();				
				if (fp.isFile() && name.endsWith(".txt")) {
					long len = 0;
					long date = 0;
					item.name = name;
					try {
						len = fp.length();
					} catch (Exception e) {
					}												
					// Example: a 370-byte file gives (370-10)/36 = 10. Files under 10 bytes come
					// out negative and are clamped to 0 on the next line.
					item.size = (int)((len-10)/36);
					if(0>item.size) item.size=0;
					try {
						date = fp.lastModified();
					} catch (Exception e) {
					}												
					item.date = date;
					mFiles.add(item);
				}
			}
		} catch (Exception e) {
		}

		Collections.sort(mFiles, new Comparator<FileStruct>() {
			@Override
			public int compare(FileStruct f1, FileStruct f2) {
				int cmp = 0;
				// The low seven bits pick the key (0 name, 1 date, 2 size) and bit 0x80 reverses
				// the order, so 0x81 means newest first. Dates are compared in whole seconds, so
				// changes within the same second tie.
				switch (mSortOption&0x7f) {
				case 0: cmp = f1.name.compareTo(f2.name); break;
				case 1: cmp = Long.compare(f1.date/1000, f2.date/1000); break;
				case 2: cmp = f1.size - f2.size; break;
				}
				if ((mSortOption&0x80)==0x80) cmp = -cmp;
				return cmp;
			}
		});
		
		// Setting the adapter again redraws the refilled list; the saved scroll row is then
		// restored.
		mListView.setAdapter(mListAdapter);
		mListView.setSelectionFromTop(mListPosition, 0);
		
		
		if ( mFiles.isEmpty() ) {
			Toast.makeText(this, R.string.log_nodata, Toast.LENGTH_SHORT).show();
		}				
	}
	
	private void runLogView() {

		Intent intent = new Intent(this, LogView.class);
		String path = mWorkPath + "/" + mSelectName;
		intent.putExtra("fn", path);
		startActivity(intent);

	}

	private void sendLogFile() {

		File f = new File(mWorkPath + "/" + mSelectName);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(this, "com.selvodex.noisemeter.provider", f);
		} else {
			uri = Uri.fromFile(f);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		String title = getResources().getString(R.string.app_name);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("text/plain");
		try {
			startActivity(intent);
		} catch (Exception e) {
			// If the direct start fails, the same intent is offered again through a chooser; a
			// second failure is silently dropped.
			try {
				String message = getResources().getString(R.string.dialog_activity_chooser);
				startActivity(Intent.createChooser(intent, message));
			} catch (Exception e2) {
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		S.GetPreferenceSafe(this);
		S.SetOrientation(this, -1);
		S.SetLocale(getResources());
		setContentView(R.layout.activity_loglist);
		S.makeActionOverflowMenuShown(this);

		// Actionbar
		ActionBar abar = getActionBar();
		abar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mListView = (ListView) findViewById(R.id.filelist);
		mListView.setScrollingCacheEnabled(false);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);

		// The adapter is bound to mFiles while it is still empty; getLogFileList below fills the
		// list.
		mListAdapter = new CustomListViewAdapter(this, R.layout.list_loglist, mFiles);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {            
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) { }

	        @Override 
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            mListPosition = firstVisibleItem;            
	        } 
		});

		mPrefs =  PreferenceManager.getDefaultSharedPreferences(this);
		// The sort option must be loaded before getLogFileList, since its comparator reads
		// mSortOption.
		mSortOption = S.GetIntPreference(mPrefs, "PREF_SORT_OPTION", 0, 0, 255);
		
		getLogFileList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String title;
		// Option menu
		MenuItem menuItem;

		title = getResources().getString(R.string.menu_sort_name);
		// Menu ids 1 to 3 are mapped to sort keys 0 to 2 in onOptionsItemSelected.
		menuItem = menu.add(0, 1, Menu.NONE, title);
		menuItem.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		title = getResources().getString(R.string.menu_sort_date);
		menuItem = menu.add(0, 2, Menu.NONE, title);
		menuItem.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		title = getResources().getString(R.string.menu_sort_size);
		menuItem = menu.add(0, 3, Menu.NONE, title);
		menuItem.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		mSelectName = mFiles.get(position).name;

		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
		.setTitle(R.string.menu_log)
		.setIcon(android.R.drawable.ic_menu_more)
		.setItems(R.array.loglist_longclick, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {

				if (0 == which) {
					runLogView();
				}

				if (1 == which) {
					// "day1.txt" becomes "day1". A name whose only dot comes first (p == 0) is
					// kept whole.
					int p = mSelectName.lastIndexOf(".");
					if (0 < p) NoiseMeterActivity.gLogCont = mSelectName.substring(0, p);
					else NoiseMeterActivity.gLogCont = mSelectName;
					finish();
				}

				if (2 == which) {
					// The callback rescans the folder so the list reflects the new name.
					S.RenameFile(LogList.this, mWorkPath, mSelectName, new S.OnUpdate() {
							@Override public void onUpdate() {
								getLogFileList(); }});
				}

				if (3 == which) {
					deleteLogFile();
				}

				if (4 == which) {
					sendLogFile();
				}

			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
		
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
		int sortOption = -1;
		switch (item.getItemId()) {
			case 1: sortOption = 0; break;
			case 2: sortOption = 1; break;
			case 3: sortOption = 2; break;
		}
		
		//	Check sort option
		if (0 <= sortOption && sortOption <= 2) {
			// Choosing the current key again flips only the direction bit. Choosing a new key
			// keeps the direction: from 0x80 (name, reversed), picking date gives 0x81. The result
			// is saved and the list re-sorted.
			if ((mSortOption&0x7f) == sortOption) mSortOption ^= 0x80;
																	else mSortOption = sortOption | (mSortOption&0x80);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			S.SetIntPreference(pref, "PREF_SORT_OPTION", mSortOption);

			getLogFileList();
			result = true;
		}
	
		return result;
	}
    
}
