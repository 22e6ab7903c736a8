/*
 * Builds the settings screen from the userpreferences XML and keeps each entry's summary text and
 * enabled state in step with its value. onCreate loads the screen, registers this activity as
 * change listener on every key in the three key arrays and on the sample-rate list, and seeds
 * summaries and dependent enabled states from the stored values. onPreferenceChange repeats the
 * same summary and category updates whenever the user picks a new value, and copies some choices
 * into fields of S. Filter choices can open dialogs that edit a stored filter expression or show
 * the filter graph.
 */
package com.selvodex.noisemeter;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {
	// variables
	SharedPreferences mPrefs;
	/**
	 * Starts at -1 and is passed into S.SetOrientation, which returns the value kept here for the
	 * next call.
	 */
	private int mOrientation = -1;

	/**
	 * Each key is cast to ListPreference in onCreate and onPreferenceChange, so each must name a
	 * ListPreference in the XML or a ClassCastException follows.
	 */
	final String[] listPref = { "PREF_SCREEN_ORIENTATION", "PREF_BATTERY", "PREF_LANGUAGE", "PREF_INPUT_TYPE", "PREF_AUDIO_SOURCE", "PREF_UPDATE_RATE",
			"PREF_AVR_TIME", "PREF_EVENT_TYPE", "PREF_EVENT_REPEAT", "PREF_FILTER" };
	/**
	 * Each key is cast to SeekBarPreference, and its change value is handled as an Integer.
	 */
	final String[] seekPref = { "I_PREF_GAIN", "PREF_EVENT_LEVEL", "PREF_LIGHT_EVENT_LEVEL", "PREF_EVENT_TIME", "I_PREF_FILTER_W", "I_PREF_FILTER_Q" };
	final String[] ringPref = { "PREF_EVENT_RINGTONE" };
	/**
	 * Summary prefixes built in onCreate from string resources; the helpers below read them, so
	 * they must be set before any summary is written.
	 */
	private String preMsg, preAvrMsg, preEventTimeMsg, preEventRepeatMsg, preDefault;
	/**
	 * Held as fields because SetInputCategory removes one of them from the event menu and must
	 * still have it at hand to add it back later.
	 */
	private Preference mPrefSoundEventLevel, mPrefLightEventLevel;

	private void ErrorUserdefineFilter() {
		S.AlertMessage(this, android.R.drawable.ic_dialog_alert, "ERROR", "Parsing error");
	}

	/**
	 * A null or non-numeric type parses as 0, so every event setting is disabled; any positive
	 * value such as "2" enables all six.
	 */
	private void SetEventCategory(String type) {
		int num = 0;
		try {
			num = Integer.parseInt(type);
		} catch (Exception e) {
		}

		mPrefSoundEventLevel.setEnabled(num > 0);
		mPrefLightEventLevel.setEnabled(num > 0);
		findPreference("PREF_EVENT_TIME").setEnabled(num > 0);
		findPreference("PREF_EVENT_VIBRATION").setEnabled(num > 0);
		findPreference("PREF_EVENT_RINGTONE").setEnabled(num > 0);
		findPreference("PREF_EVENT_REPEAT").setEnabled(num > 0);
	}

	/**
	 * Only values 1 to 3 enable the W setting and only 3 enables Q; for example "2" enables W and
	 * disables Q, and an unparseable value disables both.
	 */
	private void SetFilterCategory(String type) {
		int num = 0;
		try {
			num = Integer.parseInt(type);
		} catch (Exception e) {
		}

		findPreference("I_PREF_FILTER_W").setEnabled(1 <= num && num <= 3);
		findPreference("I_PREF_FILTER_Q").setEnabled(3 == num);
	}

	/**
	 * Mode 0 enables the audio source, sample rate, gain and filter menu and shows the sound level
	 * setting in the event menu; any other mode disables them and shows the light level setting
	 * instead.
	 */
	private void SetInputCategory(String type) {
		int mode = 0;
		try {
			mode = Integer.parseInt(type);
		} catch (Exception e) {
		}

		S.gInputType = mode;
		
		findPreference("PREF_AUDIO_SOURCE").setEnabled(mode == 0);
		// PREF_SAMPLE is left disabled by onCreate when no rate list exists, so it is only
		// switched while a list is present.
		if (S.gSampleRateList != null)
			findPreference("PREF_SAMPLE").setEnabled(mode == 0);
		findPreference("I_PREF_GAIN").setEnabled(mode == 0);
		findPreference("PREF_FILTER_MENU").setEnabled(mode == 0);

		PreferenceScreen menu = (PreferenceScreen) findPreference("PREF_EVENT_MENU");
		if (mode == 0) {
			menu.addPreference(mPrefSoundEventLevel);
			menu.removePreference(mPrefLightEventLevel);
		} else {
			menu.removePreference(mPrefSoundEventLevel);
			menu.addPreference(mPrefLightEventLevel);
		}
	}

	/**
	 * Finds the index of mode among the entry values (the last match wins) and shows that entry's
	 * label after the header; with values {"0","1"} and mode "1" the summary becomes header plus
	 * entries[1], and with no match it shows the default text.
	 */
	private void SetListSummary(ListPreference  Pref, String mode, String header) {
		CharSequence[] list = Pref.getEntries();
		CharSequence[] listv = Pref.getEntryValues();
		int num = -1;

		for (int i = 0; i < listv.length; i++)
			if (mode.equals(listv[i]))
				num = i;

		Pref.setSummary(header + ((num == -1) ? preDefault : list[num]));
	}

	/**
	 * A null or empty path, or one RingtoneManager cannot resolve to a titled tone, shows "N/A".
	 */
	private void SetRingtoneSummary(Preference Pref, String path) {
		String name = null;

		if (path != null && path.length() > 0) {
			Ringtone tone = RingtoneManager.getRingtone(this, Uri.parse(path));
			if (tone != null)
				name = tone.getTitle(this);
		}
		if (name == null)
			name = "N/A";

		Pref.setSummary(preMsg + name);
	}

	private void SetSamplingSpeedSummary(Preference Pref, String rate) {
		Pref.setSummary(preMsg + rate + "sample/sec(Hz)");
	}

	/**
	 * Shows a FilterGraph inside a padded layout in a dialog that has only an OK button.
	 */
	private void ShowFilterGraph() {
		FilterGraph graph = new FilterGraph(this);
		LinearLayout layout = new LinearLayout(this);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setPadding(4, 0, 4, 0);
		layout.addView(graph);

		AlertDialog.Builder popup = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		popup.setTitle(R.string.pref_filter_graph).setView(layout).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The edit box is prefilled with the stored PREF_FILTER_FUNC, or with the built-in default
	 * expression when none is stored.
	 */
	public void UserDefineFilter() {
		final EditText func = S.MakeFileNameEditText(this,
				S.GetStringPreference(mPrefs, "PREF_FILTER_FUNC", "(12200^2*f^2)/((f^2+20^2)*(f^2+12200^2))"));
		func.setTypeface(Typeface.MONOSPACE);

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setPadding(20, 10, 20, 10);
		layout.addView(func);

		AlertDialog.Builder popup = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		popup.setIcon(android.R.drawable.ic_menu_edit).setTitle(R.string.pref_filter_user).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String filter = func.getText().toString();

						// The text is stored before UDSet checks it, so an expression that fails
						// to parse is still kept and reappears the next time the dialog opens.
						S.SetStringPreference(mPrefs, "PREF_FILTER_FUNC", filter);
						if (new DigitalFilter().UDSet(filter))
							ShowFilterGraph();
						else
							ErrorUserdefineFilter();
					}
				}).setNegativeButton(android.R.string.cancel, null).setNeutralButton(R.string.msg_default, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resets the stored expression, then reopens this dialog so the box shows the
				// default text.
				S.SetStringPreference(mPrefs, "PREF_FILTER_FUNC", "(12200^2*f^2)/((f^2+20^2)*(f^2+12200^2))");

				UserDefineFilter();
			}
		}).show();
		
	}

	@Override
	public void onContentChanged() {
		// S.SetLocale is applied to the resources on each content change, before the base class
		// handles it.
		S.SetLocale(getResources());
		super.onContentChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		S.GetPreferenceSafe(this);
		mOrientation = S.SetOrientation(this, mOrientation);

		Resources res = getResources();
		S.SetLocale(res);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run before any findPreference call below, since those look up keys in this loaded
		// hierarchy.
		addPreferencesFromResource(R.xml.userpreferences);

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		preMsg = res.getString(R.string.msg_current) + " : ";
		preAvrMsg = res.getString(R.string.pref_avr_time_summary) + "\n" + preMsg;
		preDefault = res.getString(R.string.msg_default);
		preEventTimeMsg = res.getString(R.string.pref_event_time_summary) + "\n" + preMsg;
		preEventRepeatMsg = res.getString(R.string.pref_event_repeat_summary) + "\n" + preMsg;

		mPrefSoundEventLevel = findPreference("PREF_EVENT_LEVEL");
		mPrefLightEventLevel = findPreference("PREF_LIGHT_EVENT_LEVEL");
		ListPreference samplePref = (ListPreference) findPreference("PREF_SAMPLE");

		// Without a rate list the sample preference gets no listener and only shows an error
		// summary.
		if (S.gSampleRateList == null) {
			samplePref.setEnabled(false);
			samplePref.setSummary(R.string.error_noinput);
		} else {
			samplePref.setOnPreferenceChangeListener(this);
			samplePref.setEntries(S.gSampleRateList);
			samplePref.setEntryValues(S.gSampleRateList);

			String mode = samplePref.getValue();
			int num = Integer.parseInt(mode);
			// A stored value of 0 shows the first listed rate instead; with value "0" and a list
			// starting "44100" the summary reads 44100.
			SetSamplingSpeedSummary(samplePref, String.valueOf((num != 0) ? num : Integer.parseInt(S.gSampleRateList[0])));
		}

		for (String data : seekPref) {
			SeekBarPreference seekPreference = (SeekBarPreference) findPreference(data);
			seekPreference.setOnPreferenceChangeListener(this);

			// PREF_EVENT_TIME uses its own description prefix; every other slider uses plain
			// preMsg.
			if (data.equals("PREF_EVENT_TIME"))
				seekPreference.setSummary(preEventTimeMsg + seekPreference.toString(-1));
			else
				seekPreference.setSummary(preMsg + seekPreference.toString(-1));
		}

		for (String data : listPref) {
			ListPreference listPreference = (ListPreference) findPreference(data);
			listPreference.setOnPreferenceChangeListener(this);
			
			// The category setters run here so dependent settings start with the enabled state
			// matching their stored values.
			if (data.equals("PREF_INPUT_TYPE"))
				SetInputCategory(listPreference.getValue());
			if (data.equals("PREF_EVENT_TYPE"))
				SetEventCategory(listPreference.getValue());
			if (data.equals("PREF_FILTER"))
				SetFilterCategory(listPreference.getValue());
			if (data.equals("PREF_AVR_TIME"))
				SetListSummary(listPreference, listPreference.getValue(), preAvrMsg);
			else if (data.equals("PREF_EVENT_REPEAT"))
				SetListSummary(listPreference, listPreference.getValue(), preEventRepeatMsg);
			else
				SetListSummary(listPreference, listPreference.getValue(), preMsg);
		}
		
		for (String data : ringPref) {
			RingtonePreference ringtonePref = (RingtonePreference) findPreference(data);
			ringtonePref.setOnPreferenceChangeListener(this);
			// An unset ringtone key yields null, which SetRingtoneSummary shows as "N/A".
			SetRingtoneSummary(ringtonePref, S.GetStringPreference(mPrefs, data, null));
		}

		findPreference("PREF_ABOUT").setOnPreferenceClickListener(this);
		findPreference("I_PREF_FILTER_GRAPH").setOnPreferenceClickListener(this);
		findPreference("PREF_AD").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up arrow just closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		// 화면 방향
		if (key.equals("PREF_SCREEN_ORIENTATION")) {
			String mode = (String) newValue;
			
			// The chosen orientation is stored in S.gOrientation and then applied at once through
			// S.SetOrientation.
			S.gOrientation = S.StringToInt(mode, 0);
			SetListSummary((ListPreference)preference, mode, preMsg);

			mOrientation = S.SetOrientation(this, mOrientation);
			return true;
		}
		// 배터리
		else if (key.equals("PREF_BATTERY")) {
			SetListSummary((ListPreference)preference, (String) newValue, preMsg);
			return true;
		}
		// Language
		else if (key.equals("PREF_LANGUAGE")) {
			S.gLanguage = (String) newValue;

			// Relaunches this activity with its own intent so onCreate rebuilds every title and
			// summary under the new language.
			Intent data = getIntent();
			finish();
			startActivity(data);
			return true;
		} else if (key.equals("PREF_INPUT_TYPE"))
			SetInputCategory((String) newValue);
		else if (key.equals("PREF_EVENT_TYPE"))
			SetEventCategory((String) newValue);
		else if (key.equals("PREF_FILTER")) {
			// This branch and the two above it do not return, so control continues into the second
			// chain, where the listPref loop also refreshes their summary.
			SetFilterCategory((String) newValue);

			try {
				// An unparseable value leaves S.gFilterType as it was.
				S.gFilterType = Integer.parseInt((String) newValue);
			} catch (Exception e) {
			}

			// Types 4 to 7 open the graph and 8 opens the expression editor; for example "5" shows
			// the graph and "8" opens the editor.
			if (4 <= S.gFilterType && S.gFilterType <= 7)
				ShowFilterGraph();
			else if (8 == S.gFilterType)
				UserDefineFilter();
		}

		// Sampling speed
		if (key.equals("PREF_SAMPLE")) {
			String mode = (String) newValue;
			SetSamplingSpeedSummary(preference, mode);
			return true;
		}
		// 보정시간
		else if (key.equals("PREF_AVR_TIME")) {
			SetListSummary((ListPreference)preference, (String) newValue, preAvrMsg);
			return true;
		} else if (key.equals("PREF_EVENT_REPEAT")) {
			SetListSummary((ListPreference)preference, (String) newValue, preEventRepeatMsg);
			return true;
		} else {
			// The remaining list keys, including those that fell through from the first chain, get
			// the plain preMsg prefix.
			for (String data : listPref) {
				if (key.equals(data)) {
					SetListSummary((ListPreference)preference, (String) newValue, preMsg);
					return true;
				}
			}
			
			// Checked before the seek loop because PREF_EVENT_TIME is also in seekPref and needs
			// its own prefix.
			if (key.equals("PREF_EVENT_TIME")) {
				SeekBarPreference pref = (SeekBarPreference) preference;
				preference.setSummary(preEventTimeMsg + pref.toString(((Integer) newValue).intValue()));
				return true;
			}
			
			for (String data : seekPref) {
				if (key.equals(data)) {
					SeekBarPreference pref = (SeekBarPreference) preference;
					
					if (key.equals("I_PREF_GAIN")) {
						// Gain is the only slider value also copied into S.
						S.gGain = (Integer)newValue;
					}
					
					preference.setSummary(preMsg + pref.toString(((Integer) newValue).intValue()));
					return true;
				}
			}
			
			for (String data : ringPref) {
				if (key.equals(data)) {
					SetRingtoneSummary(preference, (String)newValue);
					return true;
				}
			}
		}

		// Keys matched by none of the branches are still accepted.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("PREF_ABOUT")) {
			S.AboutMessage(this);
			return true;
		}
		if (preference.getKey().equals("I_PREF_FILTER_GRAPH")) {
			ShowFilterGraph();
			return true;
		}
		if (preference.getKey().equals("PREF_AD")) {
			S.IntentActionView(this, "market://search?q=pub:SampleSoft");
			return true;
		}

		// Returning false for other keys leaves the click to default handling.
		return false;
	}
}
