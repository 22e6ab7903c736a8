/*
 * Loads the app's settings from the default SharedPreferences into static fields and provides
 * small helpers for dialogs, intents, orientation and locale. GetPreference reads each key, clamps
 * numeric values to a range and writes the default back when a stored value cannot be read or
 * parsed; GetPreferenceSafe runs it only while GpIsValid is false. Before reading the sample rate,
 * CheckAudio probes which rates the microphone accepts and caches the result both in
 * gSampleRateList and in a preference, so the probe is skipped once either holds a list. The
 * dialog helpers build Material alert dialogs and report the user's input through the OnUpdate and
 * OnUpdateString callbacks.
 */
package com.selvodex.noisemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * All members are static, so the g-prefixed fields act as process-wide settings that GetPreference
 * fills and other code reads.
 */
public class S {
    /**
     * Called by RenameFile after a rename succeeds.
     */
    interface OnUpdate {
        void onUpdate();
    }

    /**
     * Called by GetFilename when OK is pressed, with the edited text and the checkbox state.
     */
    interface OnUpdateString {
        void onUpdate(String strChange, boolean isCheck);
    }

    /**
     * Set by ApplySdPath, either from PREF_WORKING_PATH or from the external storage root plus
     * "/NoiseMeter".
     */
    static String gSdPath;
    /**
     * An empty value selects the device default in SetLocale, two characters give a language only,
     * and longer values are split at index 2, so "pt_BR" becomes language "pt" and country "BR".
     */
    static String gLanguage = "";
    /**
     * Clamped to 0..3 by GetPreference and mapped to an ActivityInfo constant by SetOrientation.
     */
    static int gOrientation;
    static int gCafe;
    static boolean gKeepScreen;
    static boolean gFullScreen;
    static int gScreenType;
    static int gBattery;
    static int gInputType;
    static int gAudioSource;
    static int gSampleRate;
    /**
     * Stays null until CheckAudio finds at least one rate that works, and stays null if none
     * works.
     */
    static String[] gSampleRateList;
    static boolean gBackground;
    static int gUpdateRate;
    static int gGain;
    /**
     * Linear amplitude factor equal to 10^(gGain/20), so a gain of 20 dB gives 10 and -40 dB gives
     * 0.01.
     */
    static float gGainPow;
    static int gAvrTime;
    /**
     * Number of update ticks in one averaging window. GetPreference keeps it at least 1 and at
     * most NoiseMeterService.ARRAYSIZE.
     */
    static int gAvrTic = 1;
    static int gFilterType;
    static int gFilterW;
    static int gFilterQ;
    static String gFilterUdFunc;
    static int gEventType;
    static int gEventLevel;
    static int gLightEventLevel;
    static int gEventTime;
    static boolean gEventVibration;
    static String gEventRingtone;
    static int gEventRepeat;
    static boolean gAutoLogging;
    static boolean gShowPeak;
    static boolean gShowMinMax;
    static boolean gLoggingType;
    static int gNumberType;
    static int gBarColor;
    static int gBarType;
    static boolean gSpAutoHide;
    static boolean gSpShowInfo;
    static int gSpColor;
    static int gSpType;
    static int gBackgroundHiDb;
    static int gBackgroundLoDb;
    static int gBackgroundCoH;
    static int gBackgroundCoM;
    static int gBackgroundCoL;

    /**
     * Set at the start of GetPreference and never cleared in this class, so GetPreferenceSafe
     * loads the settings at most once.
     */
    static boolean GpIsValid;

    /**
     * The mapping uses gOrientation, not the argument. The argument is the orientation that is
     * currently requested, and setRequestedOrientation is called only when the mapped value
     * differs from it. The mapped value is returned so the caller can pass it in next time; a
     * value of 3 or anything outside 0..2 maps to SCREEN_ORIENTATION_USER.
     */
    public static int SetOrientation(Activity activity, int orientation) {
        int rvalue;

        if (gOrientation == 0) {// 자동 모드
            rvalue = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        } else if (gOrientation == 1) {// 세로 모드
            rvalue = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (gOrientation == 2) {// 가로 모드
            rvalue = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            rvalue = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        if (rvalue != orientation)
            activity.setRequestedOrientation(rvalue);

        return rvalue;
    }

    /**
     * The title is the app name followed by versionName, which stays empty if the package lookup
     * throws. The negative button opens the store page through IntentActionView.
     */
    public static void AboutMessage(final Context context) {
        Resources res = context.getResources();

        String app_name = res.getString(R.string.app_name);
        String tmp = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            tmp = pi.versionName;
        } catch (Exception e) {
        }

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);

        builder.setIcon(R.drawable.icon);

        builder.setTitle(app_name + " " + tmp);

        // info_msg is rendered as HTML so that it can contain links.
        builder.setMessage(Html.fromHtml(res.getString(R.string.info_msg)));

        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(R.string.dialog_market,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        IntentActionView(context, "market://details?id=com.selvodex.noisemeter");
                    }
                });

        // The message TextView exists only after show(), so LinkMovementMethod, which makes the
        // links clickable, is set afterwards. Any failure here is swallowed.
        try {
            Dialog dialog = builder.show();
            ((TextView) dialog.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
        }

    }

    /**
     * Returns defvalue when parsing fails, so "12" gives 12 while "abc" or null gives defvalue.
     */
    public static int StringToInt(String str, int defvalue) {
        int i = defvalue;
        try {
            i = Integer.parseInt(str);
        } catch (Exception e) {
            i = defvalue;
        }
        return i;
    }

    /**
     * commit() writes synchronously. The value is returned so the Get methods can return it
     * directly from their catch blocks.
     */
    public static boolean SetBooleanPreference(SharedPreferences sp, String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
        return value;
    }

    /**
     * The catch handles a key stored with another type, which makes getBoolean throw; that stored
     * value is then overwritten with defvalue.
     */
    public static boolean GetBooleanPreference(SharedPreferences sp, String key,
                                               boolean defvalue) {
        boolean rvalue;
        try {
            rvalue = sp.getBoolean(key, defvalue);
        } catch (Exception e) {
            rvalue = SetBooleanPreference(sp, key, defvalue);
        }

        return rvalue;
    }

    public static String SetStringPreference(SharedPreferences sp, String key,
                                             String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
        return value;
    }

    public static String GetStringPreference(SharedPreferences sp, String key,
                                             String defvalue) {
        String rvalue;
        try {
            rvalue = sp.getString(key, defvalue);
        } catch (Exception e) {
            rvalue = SetStringPreference(sp, key, defvalue);
        }

        return rvalue;
    }

    public static int SetIntPreference(SharedPreferences sp, String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
        return value;
    }

    /**
     * If the read throws, the stored value is replaced and the default is returned without
     * clamping. Clamping applies only when minval < maxval, so equal bounds such as 0,0 turn it
     * off. For example, a stored 120 with bounds -40..60 returns 60, but the stored value itself
     * is left as it is.
     */
    public static int GetIntPreference(SharedPreferences sp, String key, int defvalue,
                                       int minval, int maxval) {
        int value;
        int rvalue;

        try {
            value = sp.getInt(key, defvalue);
        } catch (Exception e) {
            return SetIntPreference(sp, key, defvalue);
        }

        rvalue = value;

        if (minval < maxval) {// min < max 일 경우만 체크한다.
            if (rvalue < minval)
                rvalue = minval;

            if (maxval < rvalue)
                rvalue = maxval;
        }

        return rvalue;
    }

    /**
     * The value is stored as a string and parsed. A missing key falls back to defstr, and a
     * non-numeric or wrongly typed entry is replaced by defstr, whose parsed value is returned
     * without clamping. defstr must therefore be numeric, or the parse in the catch block throws
     * out of this method. Example: a stored "abc" with defstr "0" rewrites the key to "0" and
     * returns 0.
     */
    public static int GetStringToIntPreference(SharedPreferences sp, String key,
                                               String defstr, int minval, int maxval) {
        String str;
        int value;
        int rvalue;

        try {
            str = sp.getString(key, defstr);
            value = Integer.parseInt(str);
        } catch (Exception e) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, defstr);
            editor.commit();
            return Integer.parseInt(defstr);
        }

        rvalue = value;

        if (minval < maxval) {// min < max 일 경우만 체크한다.
            if (rvalue < minval)
                rvalue = minval;

            if (maxval < rvalue)
                rvalue = maxval;
        }

        return rvalue;
    }

    /**
     * A non-empty stored path is used as it is. An empty one is rebuilt from the external storage
     * root and saved, so later loads take the first branch. If the storage lookup throws, the path
     * becomes "/NoiseMeter".
     */
    private static void ApplySdPath(SharedPreferences sp, String value) {
        if (value.length() > 0) {
            gSdPath = value;
        } else {
            try {
                gSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } catch (Exception e) {
                gSdPath = "";
            }

            gSdPath += "/NoiseMeter";
            SetStringPreference(sp, "PREF_WORKING_PATH", gSdPath);
        }
    }

    /**
     * Checks a rate in two steps: the minimum buffer size must be valid, and an AudioRecord on the
     * mono MIC must reach STATE_INITIALIZED. The recorder is released right away, and any
     * exception counts as unsupported.
     */
    private static boolean CheckAudioFormat(int sampleRate, int audioFormat) {
        boolean rvalue = false;
        int recBufSize;

        try {
            recBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, audioFormat);
            if (recBufSize == AudioRecord.ERROR_BAD_VALUE)
                return false;

            AudioRecord mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    audioFormat, recBufSize);

            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                rvalue = true;
            }
            mAudioRecord.release();
        } catch (Exception e) {
            rvalue = false;
        }

        return rvalue;
    }

    /**
     * Order of sources: the in-memory list, then the comma-separated PREF_SAMPLE_LIST, and only
     * then a live probe of every rate in R.array.pref_sample.
     */
    private static void CheckAudio(Context context, SharedPreferences sp) {
        if (null != gSampleRateList)
            return;

        String sampleList = GetStringPreference(sp, "PREF_SAMPLE_LIST", null);
        if (null != sampleList && 0 < sampleList.length()) {
            gSampleRateList = sampleList.split(",");
            return;
        }

        String[] samples = context.getResources().getStringArray(R.array.pref_sample);
        sampleList = null;

        String value;
        for (int i = 0; i < samples.length; i++) {
            value = samples[i];
            // Rates that pass are joined in array order. For example, if only "8000" and "44100"
            // pass, the list saved is "8000,44100".
            if (CheckAudioFormat(Integer.parseInt(value), AudioFormat.ENCODING_PCM_16BIT)) {// 모노
                if (null == sampleList)
                    sampleList = value;
                else
                    sampleList += "," + value;
            }
        }

        // If no rate passes, nothing is saved and gSampleRateList stays null, so the next call
        // probes again.
        if (null != sampleList) {
            SetStringPreference(sp, "PREF_SAMPLE_LIST", sampleList);
            gSampleRateList = sampleList.split(",");
        }
    }

    // 설정 값을 읽어 변수에 적용한다.
    public static void GetPreference(Context context) {
        // The flag is set before any reads, so it stays true even if a later read throws.
        GpIsValid = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // This must run before the sample rate is resolved, because the fallback below takes its
        // value from gSampleRateList.
        CheckAudio(context, sp);

        ApplySdPath(sp, GetStringPreference(sp, "PREF_WORKING_PATH", ""));
        gOrientation = GetStringToIntPreference(sp, "PREF_SCREEN_ORIENTATION", "0", 0, 3);
        gLanguage = GetStringPreference(sp, "PREF_LANGUAGE", "");
        gCafe = GetIntPreference(sp, "PREF_CAFE", 0, 0, 0);
        gBattery = GetStringToIntPreference(sp, "PREF_BATTERY", "1", 0, 2);
        gKeepScreen = GetBooleanPreference(sp, "PREF_KEEP_SCREEN", false);
        gFullScreen = GetBooleanPreference(sp, "PREF_FULL_SCREEN", false);
        gInputType = GetStringToIntPreference(sp, "PREF_INPUT_TYPE", "0", 0, 1);

        gAudioSource = GetStringToIntPreference(sp, "PREF_AUDIO_SOURCE", "1", 0, 15);

        // The default "0" means no rate has been chosen, and the bounds 0,0 turn off clamping.
        gSampleRate = GetStringToIntPreference(sp, "PREF_SAMPLE", "0", 0, 0);

        if (0 == gSampleRate) {
            if (null != gSampleRateList) {
                int len = gSampleRateList.length;
                if (0 < len) {
                    // Picks the last probed rate and saves it, so "8000,16000,44100" gives 44100.
                    // After that the stored rate is non-zero and this branch no longer runs.
                    gSampleRate = Integer.parseInt(gSampleRateList[len - 1]);
                    SetStringPreference(sp, "PREF_SAMPLE", String.valueOf(gSampleRate));
                }
            }
        }

        gBackground = GetBooleanPreference(sp, "PREF_BACKGROUND", false);
        gUpdateRate = GetStringToIntPreference(sp, "PREF_UPDATE_RATE", "0", 0, 0);
        gGain = GetIntPreference(sp, "I_PREF_GAIN", 0, -40, 60);
        // Converts the gain from decibels to a linear factor.
        gGainPow = (float) Math.pow(10, gGain * 0.05f);

        gAvrTime = GetStringToIntPreference(sp, "PREF_AVR_TIME", "300", 0, 0);

        // ut is the update interval in milliseconds: a positive rate n gives n seconds, 0 gives
        // 500 ms and a negative rate gives 125 ms. gUpdateRate is not clamped, because its bounds
        // are 0,0.
        int ut = 0;
        if (0 < gUpdateRate) {
            ut = 1000 * gUpdateRate;
        } else if (0 == gUpdateRate) {
            ut = 500;
        } else {
            ut = 125;
        }

        // Example: the defaults, an update rate of 0 (500 ms) and an averaging time of 300 s, give
        // 300000 / 500 = 600 ticks, which is then capped at ARRAYSIZE. An averaging time of 0
        // gives 1 tick.
        int at = 1000 * gAvrTime;
        if (ut < at)
            gAvrTic = at / ut;
        else
            gAvrTic = 1;

        if (NoiseMeterService.ARRAYSIZE < gAvrTic)
            gAvrTic = NoiseMeterService.ARRAYSIZE;

        gFilterType = GetStringToIntPreference(sp, "PREF_FILTER", "0", 0, 8);
        gFilterW = GetIntPreference(sp, "I_PREF_FILTER_W", 1000, 40, 10000);
        gFilterQ = GetIntPreference(sp, "I_PREF_FILTER_Q", 500, 40, 10000);
        gFilterUdFunc = GetStringPreference(sp, "PREF_FILTER_FUNC", "");

        // Bounds of 0,0 leave the event type and the repeat setting below unclamped.
        gEventType = GetStringToIntPreference(sp, "PREF_EVENT_TYPE", "0", 0, 0);

        // Event thresholds are clamped to at least 1, so a stored 0 becomes 1.
        gEventLevel = GetIntPreference(sp, "PREF_EVENT_LEVEL", 60, 1, 200);
        gLightEventLevel = GetIntPreference(sp, "PREF_LIGHT_EVENT_LEVEL", 500, 1, 100000);
        gEventTime = GetIntPreference(sp, "PREF_EVENT_TIME", 2, 1, 200);

        gEventVibration = GetBooleanPreference(sp, "PREF_EVENT_VIBRATION", true);
        gEventRingtone = GetStringPreference(sp, "PREF_EVENT_RINGTONE", "");
        gEventRepeat = GetStringToIntPreference(sp, "PREF_EVENT_REPEAT", "0", 0, 0);

        gAutoLogging = GetBooleanPreference(sp, "PREF_AUTO_LOGGING", false);

        gShowPeak = GetBooleanPreference(sp, "PREF_SHOW_PEAK", true);
        gShowMinMax = GetBooleanPreference(sp, "PREF_SHOW_MINMAX", true);
        gLoggingType = GetBooleanPreference(sp, "PREF_LOG_TYPE", false);
        gScreenType = GetIntPreference(sp, "PREF_SCREEN_TYPE", 0, 0, 3);
        gNumberType = S.GetIntPreference(sp, "PREF_NUMBER_TYPE", 0, 0, 5);
        gBarColor = S.GetIntPreference(sp, "PREF_COLOR_GRAPH", 1, 0, 6);
        gBarType = S.GetIntPreference(sp, "PREF_BAR_TYPE", 0, 0, 1);
        gSpColor = S.GetIntPreference(sp, "PREF_COLOR_TYPE", 0, 0, 1);
        gSpType = S.GetIntPreference(sp, "PREF_GRAPH_TYPE", 0, 0, 2);
        gSpAutoHide = S.GetBooleanPreference(sp, "PREF_SP_AUTOHIDE", false);
        gSpShowInfo = S.GetBooleanPreference(sp, "PREF_SP_SHOWINFO", true);

        // The high and low levels are clamped separately, so nothing keeps HiDb above LoDb.
        gBackgroundHiDb = S.GetIntPreference(sp, "PREF_BACKGROUND_HIDB", 60, 10, 100);
        gBackgroundLoDb = S.GetIntPreference(sp, "PREF_BACKGROUND_LODB", 40, 10, 100);
        gBackgroundCoH = S.GetIntPreference(sp, "PREF_BACKGROUND_COH", 0, 0, 10);
        gBackgroundCoM = S.GetIntPreference(sp, "PREF_BACKGROUND_COM", 0, 0, 10);
        gBackgroundCoL = S.GetIntPreference(sp, "PREF_BACKGROUND_COL", 0, 0, 10);
    }

    // 프리퍼런스 값을 읽을 때 아직 설정 값이 읽히지 않은경우 읽는다.
    public static void GetPreferenceSafe(Context context) {
        // Once any load has run, this does nothing, even after preferences change. Call
        // GetPreference directly to reload.
        if (!GpIsValid) {
            GetPreference(context);
        }
    }

    /**
     * Changes the Configuration returned by res in place and pushes it back with
     * updateConfiguration. A null res or any exception leaves the locale unchanged.
     */
    public static void SetLocale(Resources res) {
        try {
            if (null == res)
                return;

            Configuration config;
            Locale locale;

            if (2 == gLanguage.length()) {
                locale = new Locale(gLanguage);
            } else if (2 < gLanguage.length()) {
                // Assumes a separator at index 2, so "zh-TW" gives "zh" and "TW".
                locale = new Locale(gLanguage.substring(0, 2),
                        gLanguage.substring(3));
            } else {
                locale = Locale.getDefault();
            }

            config = res.getConfiguration();
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false on the
     * instance for this context. If the field is missing or cannot be accessed, the exception is
     * swallowed and nothing changes.
     */
    public static void makeActionOverflowMenuShown(Context context) {
        // devices with hardware menu button (e.g. Samsung Note) don't show
        // action overflow menu
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tries a direct ACTION_VIEW first and falls back to a chooser. If both fail, nothing is
     * shown.
     */
    public static void IntentActionView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                context
                        .startActivity(Intent.createChooser(
                                intent,
                                context.getResources().getString(
                                        R.string.dialog_activity_chooser)));
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Resolves both resource ids to strings and delegates to the String, String overload.
     */
    public static void AlertMessage(Context context, int icon, int title, int msg) {
        AlertMessage(context, icon, context.getResources().getString(title), context.getResources().getString(msg));
    }

    /**
     * Resolves only the title id and passes the message through.
     */
    public static void AlertMessage(Context context, int icon, int title, String msg) {
        AlertMessage(context, icon, context.getResources().getString(title), msg);
    }

    /**
     * Shows a dialog whose only button is OK, which just closes it.
     */
    public static void AlertMessage(Context context, int icon, String title, String msg) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);

        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Prefilled with the given name and left multi-line, with the keyboard's action set to Done.
     */
    public static EditText MakeFileNameEditText(Context context, String filename) {
        EditText edittext = new EditText(context);

        edittext.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edittext.setSingleLine(false);
        edittext.setVerticalScrollBarEnabled(true);

        edittext.setText(filename);

        return edittext;
    }

    /**
     * The title argument fills the filename field; the dialog's own title is always
     * dialog_filename. If the layout or either view is missing, no dialog appears. The callback
     * runs only on OK and gets the text without any checks.
     */
    public static void GetFilename(final Context context, String title, boolean checked, OnUpdateString callback) {
        final LayoutInflater factory = LayoutInflater.from(context);
        final View layout = factory.inflate(R.layout.dialog_log, null);
        if (null == layout)
            return;

        final EditText te = (EditText) layout.findViewById(R.id.filename);
        final CheckBox cb = (CheckBox) layout.findViewById(R.id.logtype);
        if (null != te && null != cb) {
            te.setText(title);
            cb.setChecked(checked);

            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);

            builder.setIcon(android.R.drawable.ic_menu_edit);
            builder.setTitle(R.string.dialog_filename);
            builder.setView(layout);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != callback) {
                                callback.onUpdate(te.getText().toString(), cb.isChecked());
                            }
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel, null);

            builder.show();
        }
    }

    /**
     * Filter types 4, 5 and 6 give the A, B and C weighted labels; any other type gives plain
     * "Leq".
     */
    public static String GetLeqStr() {
        String tmp;

        switch (S.gFilterType) {
            case 4:
                tmp = "LAeq";
                break;
            case 5:
                tmp = "LBeq";
                break;
            case 6:
                tmp = "LCeq";
                break;
            default:
                tmp = "Leq";
                break;
        }

        return tmp;
    }

    /**
     * Refuses when a regular file already exists at the target, so no log is overwritten. A failed
     * rename or an exception returns false.
     */
    private static boolean RenameFileWork(String from, String to) {
        File file = new File(from);
        File dest = new File(to);

        try {
            if (dest.isFile()) {// 파일 이미 존재
                return false;
            }

            if (file.renameTo(dest)) {// 성공적으로 바뀜
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Splits the name at the last dot, so "log.2.csv" gives the base "log.2" and the extension
     * "csv". A name with no dot returns without showing a dialog. The user edits only the base
     * name, and the extension is kept.
     */
    public static void RenameFile(final Context context, final String workpath, final String filename, OnUpdate callback) {
        int pos = filename.lastIndexOf(".");
        if (pos < 0)
            return;

        final String basename = filename.substring(0, pos);
        final String fileext = filename.substring(pos + 1);

        final EditText te = MakeFileNameEditText(context, basename);

        LinearLayout layout = new LinearLayout(context);

        layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        layout.setPadding(20, 10, 20, 10);
        layout.addView(te);

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);

        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setTitle(R.string.dialog_rename);
        builder.setView(layout);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String strname = te.getText().toString();
                // An unchanged name closes the dialog without renaming and without calling the
                // callback.
                if (basename.compareTo(strname) == 0)// 기존 이름과 같음
                    return;

                String fromfile = workpath + "/" + filename;
                String tofile = workpath + "/" + strname + "." + fileext;
                // The file stays in workpath. On success the callback runs, and on failure an
                // error dialog is shown instead.
                if (RenameFileWork(fromfile, tofile)) {
                    if (null != callback) {
                        callback.onUpdate();
                    }
                } else {
                    AlertMessage(context, android.R.drawable.ic_dialog_alert, R.string.dialog_error, R.string.error_rename);
                }
            }
        };

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
