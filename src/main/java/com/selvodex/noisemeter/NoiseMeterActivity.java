/*
 * Runs the main noise-meter screen: it starts and stops NoiseMeterService through intents, then
 * polls the service's static state every 125 ms on a Handler to refresh the view, show error
 * toasts and update the event counter label. A tick counter in mHeadState hides the action bar and
 * enters fullscreen after a few idle seconds, and touch, back or focus loss bring the bar back.
 * The options menu opens settings, starts or stops logging and opens the log list. A billing
 * dialog links three buttons to six in-app items, whose ownership is kept as bits in S.gCafe.
 */
package com.selvodex.noisemeter;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NoiseMeterActivity extends Activity implements PurchasesUpdatedListener, View.OnClickListener {
    private Resources       mRes;
    private String          mLanguage;
    private SharedPreferences mPrefs;
    private ActionBar       gAB;
    private NoiseMeterView  gView;
    private View            mProgressBar;
    private TextView        mTextCenter;
    private int             mEventCnt;
    private boolean         mEventShow;

    /**
     * The saved display settings stay -1 until the first onResume copies them, so an onPause
     * before that writes nothing to preferences.
     */
    private int             mSaveScreenType = -1;
    private int             mSaveNumberType = -1;
    private int             mSaveBarColor = -1;
    private int             mSaveBarType = -1;
    private int             mSaveSpColor = -1;
    private int             mSaveSpType = -1;
    private int             mOrientation = -1;
    /**
     * Permission request stage: 0 checks storage, 1 checks the microphone, 2 means both steps have
     * run.
     */
    int                     mPermission = 0;

    /**
     * Milliseconds since the bar was last shown, stepped by 125 per tick and capped at 3000. The
     * value 9999 marks the state where the bar is hidden and fullscreen is on.
     */
    private int             mHeadState;
    boolean                 mFocus = true;
    long                    mPrevBackTime = 0;
    MenuItem                gMenuCafe = null;
    int                     mRecentResId = R.string.event_ready;

    public static NoiseMeterActivity   gActivity;
    public static String               gLogCont;

    /**
     * Three purchase buttons share six items: button b stands for item indexes b and b +
     * ITEM_TYPE, and bit i of S.gCafe marks item i as owned.
     */
    final int           ITEM_TYPE = 3;
    final int           ITEM_MAX = 6;

    private BillingClient   mBillingClient = null;
    boolean                 mBillingEnable = false;
    boolean                 mPrevRunState;
    Button[]                mBillingBt = new Button[ITEM_TYPE];
    /**
     * Indexed by item index 0 to 5. An entry stays null until the details query answers, and
     * GoPurchase does nothing for a null entry.
     */
    SkuDetails[]            mSkuDetails = new SkuDetails[ITEM_MAX];

    Handler gHandler = new Handler();
    /**
     * Re-posts itself every 125 ms from onResume until removeCallbacks in onPause, the settings
     * menu, back or DestroyMeasure stops it.
     */
    Runnable gRunnable = new Runnable() {
        public void run() {
            // Fullscreen starts on the first tick where the counter has reached 3000. Setting it
            // to 9999 takes it out of the 3000–5000 window, so the bar is hidden only once. From
            // 125 in onResume it takes 23 steps to reach 3000, so the bar hides on the 24th tick,
            // about 3 s later.
            if (S.gFullScreen && mFocus && 3000 <= mHeadState && mHeadState < 5000) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                gAB.hide();
                mHeadState = 9999;
            }

            // Negative measure states are error codes, and each known code picks its own message
            // for the view. gUpdate is then set, and IsNeedUpdate is checked later in the same
            // tick.
            int err = NoiseMeterService.GetMeasureState();
            if (err < 0) {
                if (err == -1) {
                    gView.gExpMsg = mRes.getString(R.string.error_system);
                }
                if (err == -101) {
                    gView.gExpMsg = mRes.getString(R.string.error_noinput);
                }
                if (err == -102) {
                    gView.gExpMsg = String.format("Error. %dsample/sec(Hz)", S.gSampleRate);
                }
                if (err == -103) {
                    gView.gExpMsg = mRes.getString(R.string.error_recording);
                }
                Toast.makeText(gActivity, gView.gExpMsg, Toast.LENGTH_SHORT).show();
                NoiseMeterService.gUpdate = true;
            }
            if (0 < S.gEventType) {
                // A change in the service's event count redraws the label: a positive count gives
                // the highlighted box and text with the count. After that, the label returns to
                // the dimmed ready text once the service reports it is ready again.
                if (NoiseMeterService.gEventCnt != mEventCnt) {
                    mEventCnt = NoiseMeterService.gEventCnt;
                    if (0 < mEventCnt) {
                        mTextCenter.setBackgroundResource(R.drawable.hbox2);
                        ShowEventMsg(R.string.event_msg);
                        mTextCenter.setTextColor(Color.WHITE);
                    }
                    mEventShow = true;
                }
                else {
                    if (mEventShow && NoiseMeterService.IsEventReady()) {
                        mEventShow = false;
                        mTextCenter.setBackgroundResource(R.drawable.hbox1);
                        ShowEventMsg(R.string.event_ready);
                        mTextCenter.setTextColor(0xc0ffffff);
                    }
                }
            }
            // The progress bar is only visible when the update rate is 2 or more (see onResume),
            // so only then is it redrawn.
            if (2 <= S.gUpdateRate) {
                mProgressBar.invalidate();
            }
            if (NoiseMeterService.IsNeedUpdate()) {
                gView.invalidate();
            }
            
            if (mHeadState < 3000) {
                mHeadState += 125;
            }
            gHandler.postDelayed(gRunnable, 125);
        }
    };

    public NoiseMeterActivity() {
    }
    
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // set sensor orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // Asks for permissions before any setup. The user's answers come back later through
        // onRequestPermissionsResult.
        GetPermission();
        gActivity = this;
        S.GetPreference(this);
        // mOrientation is passed in and replaced by the return value. onResume and
        // onConfigurationChanged repeat this, so they all keep the same value.
        mOrientation = S.SetOrientation(this, mOrientation);
        mRes = getResources();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mLanguage = S.gLanguage;
        S.SetLocale(mRes);

        // set progress / overflow on titlebar
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_main);
        // The layout must already be set here, because the views below are looked up from it.
        S.makeActionOverflowMenuShown(this);
        gAB = getActionBar();
        gAB.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        mProgressBar = findViewById(R.id.progress_bar);
        gView = (NoiseMeterView) findViewById(R.id.noiseMeterView);
        mTextCenter = (TextView) findViewById(R.id.text_center);
        mTextCenter.setOnClickListener(this);
        
        // Marks measuring as running. The service itself is only started by StartMeasure in
        // onResume.
        NoiseMeterService.SetMeasureRun(true);
    }

    // for Option Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.add(0, Menu.FIRST + 0, 0, R.string.menu_cafe);
        item.setIcon(R.drawable.button_cafe);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Kept so other code can refer to this menu entry.
        gMenuCafe = item;
        item = menu.add(0, Menu.FIRST + 1, 0, R.string.menu_option);
        item.setIcon(R.drawable.button_pref);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(0, Menu.FIRST + 2, 0, R.string.log_start);
        item.setIcon(android.R.drawable.ic_menu_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(0, Menu.FIRST + 3, 0, R.string.menu_agenda);
        item.setIcon(android.R.drawable.ic_menu_agenda);
        item.setIntent(new Intent(this, LogList.class));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id = NoiseMeterService.gIsLogging ? R.string.log_stop : R.string.log_start;
        // Position 2 is the logging entry added third in onCreateOptionsMenu, so its title shows
        // start or stop to match the current logging state.
        menu.getItem(2).setTitle(id);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 0:
                CafeWindow();
                return true;
            case Menu.FIRST + 1:
                // Polling and the service are stopped before settings open. onResume reloads the
                // preferences and starts both again on return.
                gHandler.removeCallbacks(gRunnable);
                StopMeasure();
                Intent intent = new Intent(this, Preferences.class);
                startActivity(intent);
                return true;
            case Menu.FIRST + 2:
                if (!NoiseMeterService.gIsLogging) {
                    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                    long millis = cal.getTimeInMillis();
                    // The default name is "log" plus whole seconds since the epoch, so 5000123 ms
                    // gives "log5000". The callback gets the chosen name and logging type, and
                    // stores the type in preferences only if it changed.
                    S.GetFilename(this, "log" + (millis/1000), S.gLoggingType, new S.OnUpdateString() {
                        public void onUpdate(String s, boolean d) {
                            if (S.gLoggingType != d) {
                                S.gLoggingType = d;
                                S.SetBooleanPreference(mPrefs, "PREF_LOG_TYPE", S.gLoggingType);
                            }
                            int resId = NoiseMeterService.StartLogging(s);
                            Toast.makeText(NoiseMeterActivity.this, resId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    NoiseMeterService.StopLogging();
                    Toast.makeText(this, R.string.log_stop, Toast.LENGTH_SHORT).show();
                }
                return true;
            case Menu.FIRST + 3:
                intent = new Intent(this, LogList.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                S.AboutMessage(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Any tap restores a hidden bar and restarts the idle count. A tap on the event label also
        // clears the service's events.
        CheckHeadState();
        if (mTextCenter == view) {
            NoiseMeterService.EventClear();
        }
    }

    @Override
    protected void onResume() {
        S.GetPreference(this);
        // onConfigurationChanged reapplies the locale and records the new language, so the next
        // resume no longer sees a difference.
        if (!S.gLanguage.equals(mLanguage)) {
            Configuration config = mRes.getConfiguration();
            onConfigurationChanged(config);
        }

        mOrientation = S.SetOrientation(this, mOrientation);
        
        // Records the display settings seen now, so onPause writes only those that changed while
        // the screen was shown.
        mSaveScreenType = S.gScreenType;
        mSaveNumberType = S.gNumberType;
        mSaveBarColor = S.gBarColor;
        mSaveBarType = S.gBarType;
        mSaveSpColor = S.gSpColor;
        mSaveSpType = S.gSpType;
        gView.onResume();
        if (S.gKeepScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gAB.show();
        mHeadState = 0;
        try {
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            PackageInfo ai = pm.getPackageInfo(packageName, 0);
            String newVer = ai.versionName;
            // Stores the app's version name under PREF_SHOW_ADV whenever it changes. The about
            // message depends on how the stored value compares with the empty default. Lookup
            // failures are ignored.
            String oldVer = S.GetStringPreference(mPrefs, "PREF_SHOW_ADV", "");
            if (!newVer.equals(oldVer)) {
                S.SetStringPreference(mPrefs, "PREF_SHOW_ADV", newVer);
                if (oldVer == "") {
                    S.AboutMessage(this);
                }
            }
        } catch (Exception e) {
        }
        // Takes the service's current count as already shown, so the first tick does not redraw
        // the label; the label text itself is not refreshed here.
        mEventCnt = NoiseMeterService.gEventCnt;
        mEventShow = true;
        mTextCenter.setVisibility(0 < S.gEventType ? View.VISIBLE : View.INVISIBLE);

        // Builds the info line for the view. For example, rate 44100, filter 0 and gain 3 give
        // "44100sample/sec(Hz) +3dB". A filter type of 1 to 3 uses the "Hz" unit instead and adds
        // the rounded filter width, so 999.6 becomes " (1000Hz)".
        if (S.gInputType == 0) {
            gView.gExpMsg = String.valueOf(S.gSampleRate);
            gView.gExpMsg += 0 < S.gFilterType && S.gFilterType < 4 ? "Hz" : "sample/sec(Hz)";
            if (S.gGain != 0) {
                gView.gExpMsg += String.format(" %+ddB", S.gGain);
            }
            try {
                // Finds the position of the current averaging time in the values array and appends
                // the label at the same position in the options array. No label is added if
                // nothing matches, or if the lookup throws.
                String[] opts1 = mRes.getStringArray(R.array.pref_avr_time_values);
                String avrStr = String.valueOf(S.gAvrTime);
                for (int i = 0; i < opts1.length; ++i) {
                    if (avrStr.equals(opts1[i])) {
                        String[] opts2 = mRes.getStringArray(R.array.pref_avr_time_options);
                        gView.gExpMsg += ", " + opts2[i];
                        break;
                    }
                }
            } catch (Exception e) {
            }
            if (0 < S.gFilterType) {
                String[] opts2 = mRes.getStringArray(R.array.pref_filter_options);
                gView.gExpMsg += String.format(", %s", opts2[S.gFilterType]);
                if (S.gFilterType < 4) {
                    gView.gExpMsg += String.format(" (%dHz)", (int)(S.gFilterW + 0.5f));
                }
            }
        }
        else {
            gView.gExpMsg = "Light sensor";
        }
        if (2 <= S.gUpdateRate) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
        }
        StartMeasure();

        // The counter is set to 125 before the first post, so the first hide comes on the 24th
        // tick.
        mHeadState = 125;
        gHandler.postDelayed(gRunnable, 125);

        // A log name left in the static gLogCont starts logging once on this resume and is then
        // cleared, so it is not used again.
        if (gLogCont != null) {
            Toast.makeText(this, NoiseMeterService.StartLogging(gLogCont), Toast.LENGTH_SHORT).show();
            gLogCont = null;
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Writes only settings that changed since onResume. The saved copy is updated too, so a
        // second pause with no change writes nothing.
        if (0 <= mSaveScreenType && mSaveScreenType != S.gScreenType) {
            mSaveScreenType = S.gScreenType;
            S.SetIntPreference(mPrefs, "PREF_SCREEN_TYPE", S.gScreenType);
        }
        if (0 <= mSaveNumberType && mSaveNumberType != S.gNumberType) {
            mSaveNumberType = S.gNumberType;
            S.SetIntPreference(mPrefs, "PREF_NUMBER_TYPE", S.gNumberType);
        }
        if (0 <= mSaveBarColor && mSaveBarColor != S.gBarColor) {
            mSaveBarColor = S.gBarColor;
            S.SetIntPreference(mPrefs, "PREF_COLOR_GRAPH", S.gBarColor);
        }
        if (0 <= mSaveBarType && mSaveBarType != S.gBarType) {
            mSaveBarType = S.gBarType;
            S.SetIntPreference(mPrefs, "PREF_BAR_TYPE", S.gBarType);
        }
        if (0 <= mSaveSpColor && mSaveSpColor != S.gSpColor) {
            mSaveSpColor = S.gSpColor;
            S.SetIntPreference(mPrefs, "PREF_COLOR_TYPE", S.gSpColor);
        }
        if (0 <= mSaveSpType && mSaveSpType != S.gSpType) {
            mSaveSpType = S.gSpType;
            S.SetIntPreference(mPrefs, "PREF_GRAPH_TYPE", S.gSpType);
        }

        if (S.gKeepScreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        gHandler.removeCallbacks(gRunnable);
        // With background measuring on, the service keeps running while the screen is hidden, and
        // only the UI polling stops.
        if (!S.gBackground) {
            StopMeasure();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DestroyMeasure();
    }

    @Override
    public void onBackPressed() {
        // While the bar is hidden, the first back press only brings it back.
        if (CheckHeadState()) {
            return;
        }
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // Without background measuring, back leaves at once. With it, a second press within 2500
        // ms of the last warned press is needed. For example, presses 3000 ms apart each show the
        // toast again.
        if (!S.gBackground || (mPrevBackTime + 2500L) >= nowTime)
        {
            gHandler.removeCallbacks(gRunnable);
            super.onBackPressed();
            return;
        }
        mPrevBackTime = nowTime;
        Toast.makeText(this, R.string.msg_back, Toast.LENGTH_SHORT).show();
    }

    public boolean CheckHeadState() {
        // Any call resets the idle count to 0, even when the bar is already visible, so fullscreen
        // waits about 3 s again.
        gView.mButtonAlpha = 74;
        if (GetHeadState()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            gAB.show();
            mHeadState = 0;
            return true;
        } else {
            mHeadState = 0;
        }
        return false;
    }

    public boolean GetHeadState() {
        // True only in the state the polling tick sets when it hides the bar: fullscreen on,
        // window focused and the counter at 9999.
        if (S.gFullScreen && mFocus && 9999 == mHeadState) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void finish() {
        DestroyMeasure();
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        mOrientation = S.SetOrientation(this, mOrientation);
        mLanguage = S.gLanguage;
        S.SetLocale(mRes);
        CheckHeadState();
        // Sets the view's screen direction field to -1.
        gView.gScreenDirection = -1;
        super.onConfigurationChanged(config);
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        // Losing focus brings the bar back. mFocus also stops the tick from hiding the bar until
        // focus returns.
        if (!b) {
            CheckHeadState();
        }
        mFocus = b;
        super.onWindowFocusChanged(b);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stage moves on whether or not the user granted the request. So after the storage
        // answer comes in, the microphone check runs, and after that answer the stage goes past 2
        // and GetPermission does nothing more.
        ++mPermission;
        GetPermission();
    }

    private void GetPermission() {
        // Each stage that is already granted moves straight to the next. Only one request is open
        // at a time, and the method returns to wait for its answer.
        if (mPermission == 0) {
            // ストレージ権限チェック
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                return;
            }
            mPermission = 1;
        }
        if (mPermission == 1) {
            // マイク権限チェック
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 201);
                return;
            }
            mPermission = 2;
        }
    }

    void StartMeasure() {
    	Intent intent = new Intent(this, NoiseMeterService.class);
    	startService(intent);
    }

    void StopMeasure() {
    	Intent intent = new Intent(this, NoiseMeterService.class);
    	stopService(intent);
    }

    void DestroyMeasure() {
        NoiseMeterService.StopLogging();
        // Resets the service's mFirst flag and stops logging, polling and the service. Both finish
        // and onDestroy call this.
        NoiseMeterService.mFirst = true;
        gHandler.removeCallbacks(gRunnable);
        StopMeasure();
    }

    void ShowEventMsg(int resId) {
        // Passing 0 reuses the last message shown, and a real resource id becomes the new one. A
        // positive count is added in brackets, as in "... (2)".
        if (resId == 0) {
            resId = mRecentResId;
        }
        else {
            mRecentResId = resId;
        }
        String s = mRes.getString(resId);
        if (mEventCnt > 0) {
            s += String.format(" (%d)", mEventCnt);
        }
        mTextCenter.setText(s);
    }

    private void CafeWindow() {
        // Measuring is paused while the dialog is open. StopBillingService starts it again only if
        // it was running before.
        mPrevRunState = NoiseMeterService.gMeasureRun;
        if (mPrevRunState) {
            NoiseMeterService.SetMeasureRun(false);
            NoiseMeterService.gUpdate = true;
        }
        initialize();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_cafe, null);
        for (int i = 0; i < ITEM_TYPE; ++i) {
            // Button ids are found by adding i to the first button's resource id, so the three
            // must be consecutive ids.
            mBillingBt[i] = (Button)dialogView.findViewById(R.id.cafe_bt1 + i);
        }
        SetBillingButtonIcon();
        mBillingBt[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickPurchaseButton(0);
            }
        });
        mBillingBt[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickPurchaseButton(1);
            }
        });
        mBillingBt[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnClickPurchaseButton(2);
            }
        });

        AlertDialog.Builder ad = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        ad.setIcon(R.drawable.button_cafe);
        ad.setTitle(R.string.menu_cafe);
        ad.setView(dialogView);
        ad.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel end the billing connection and drop the button references, so
                // the dialog is never left with a connection open.
                StopBillingService();
            }
        });
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                StopBillingService();
            }
        });
        ad.show();
    }

    private void OnClickPurchaseButton(int index) {
        int id, bit;
        // Tries item index, then index + 3. For button 1 with S.gCafe = 0b000010, bit 1 is owned,
        // so item 4 is bought. If both bits are set, the "fully purchased" message is shown
        // instead.
        for (int i = index; i < ITEM_MAX; i += ITEM_TYPE) {
            bit = 1 << i;
            if ((S.gCafe & bit) == 0) {
                id = i;
                GoPurchase(id);
                return;
            }
        }
        FullPurchase(index);
    }

    private void FullPurchase(int id) {
        // The item name is found by adding the button index to the first name's resource id.
        String ms = mRes.getString(R.string.cafe_name1 + id) + "\r\n";
        ms += mRes.getString(R.string.dialog_cafe_msg5) + "\r\n";
        ms += mRes.getString(R.string.dialog_cafe_msg3);
        S.AlertMessage(gActivity, R.drawable.button_cafe, R.string.menu_cafe, ms);
    }

    private void YesPurchase(int id) {
        String ms = mRes.getString(R.string.cafe_name1 + id) + "\r\n";
        ms += mRes.getString(R.string.dialog_cafe_msg3);
        S.AlertMessage(gActivity, R.drawable.button_cafe, R.string.menu_cafe, ms);
    }

    private void GoPurchase(int index) {
        if (mSkuDetails[index] == null) {
            return;
        }
        if (mBillingEnable) {
            // Purchase results come back later through onPurchasesUpdated. The listener was
            // registered on gActivity in initialize.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetails[index]).build();
            mBillingClient.launchBillingFlow(gActivity, flowParams);
        }
        else {
            S.AlertMessage(gActivity, R.drawable.button_cafe, R.string.dialog_error, R.string.dialog_cafe_msg4);
        }
    }

    private void SetBillingButtonIcon() {
        int[] id = new int[ITEM_TYPE];
        for (int i = 0; i < ITEM_TYPE; ++i) {
            id[i] = R.drawable.icon_star0;
        }
        for (int i = 0; i < ITEM_MAX; ++i) {
            // Counts owned items per button and adds the count to the star drawable id. With
            // S.gCafe = 0b010010, button 1 owns items 1 and 4 and gets icon_star0 + 2.
            id[i % ITEM_TYPE] += S.gCafe >> i & 1;
        }
        for (int i = 0; i < ITEM_TYPE; ++i) {
            mBillingBt[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, id[i], 0);
        }
    }

    private void SetCafeState(int st) {
        // An unchanged state skips the preference write and the icon refresh.
        if (S.gCafe == st) {
            return;
        }
        S.gCafe = st;
        // Ends by refreshing the icons, which uses mBillingBt. Those references are only set while
        // the dialog is open.
        S.SetIntPreference(mPrefs, "PREF_CAFE", st);
        SetBillingButtonIcon();
    }

    public void initialize() {
        // Returns at once while a connection is ready, so reopening the dialog keeps the loaded
        // details.
        if (mBillingEnable) {
            return ;
        }
        for (int i = 0; i < ITEM_MAX; ++i) {
            mSkuDetails[i] = null;
        }
        mBillingClient = BillingClient.newBuilder(gActivity).setListener(gActivity).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. GoPurchase then shows the error message until initialize
                // connects again.
                mBillingEnable = false;
            }
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return ;
                }
                mBillingEnable = true;

                // Owned purchases are ORed into the current bits, so this pass can add ownership
                // but never removes it.
                int cafe = S.gCafe;
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purches = result.getPurchasesList();
                for (int i = 0; i < purches.size(); ++i) {
                    Purchase purchase = purches.get(i);
                    int id = SkuToId(purchase.getSku());
                    if (0 <= id) {
                        cafe |= 1 << id;
                    }
                }
                SetCafeState(cafe);

                List<String> skuList = new ArrayList<>();
                for (int i = 0; i < ITEM_MAX; ++i) {
                    // Asks for details of "nm_item1" to "nm_item6", the names that SkuToId maps
                    // back to indexes 0 to 5.
                    skuList.add("nm_item" + (i + 1));
                }
                SkuDetailsParams.Builder sb = SkuDetailsParams.newBuilder();
                sb.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(sb.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return ;
                        }
                        for (int i = 0; i < ITEM_MAX; ++i) {
                            // Entries are stored in the order the list returns them. A shorter or
                            // null list leaves the remaining entries null.
                            if (skuDetailsList != null && i < skuDetailsList.size()) {
                                mSkuDetails[i] = skuDetailsList.get(i);
                            }
                        }
                    }
                });
            }
        });
    }

    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return ;
        }
        // Ignored unless the billing connection is up and at least one purchase arrived. Only
        // items that AcknowledgePurchase accepts are added to the bits, each followed by a
        // thank-you for its button.
        if (mBillingEnable && purchases != null && 1 <= purchases.size()) {
            for (int i = 0; i < purchases.size(); ++i) {
                Purchase purchase = purchases.get(i);
                int id = SkuToId(purchase.getSku());
                if (0 <= id) {
                    if (AcknowledgePurchase(purchase) == 0) {
                        SetCafeState(S.gCafe | (1 << id));
                        // The item index is reduced to its button, so item 4 (nm_item5) thanks for
                        // button 1.
                        YesPurchase(id % ITEM_TYPE);
                    }
                }
            }
        }
    }

    void StopBillingService() {
        mBillingEnable = false;
        if (mPrevRunState) {
            NoiseMeterService.SetMeasureRun(true);
        }
        if (mBillingClient != null) {
            try {
                mBillingClient.endConnection();
            }
            catch (Exception e) {
            }
            mBillingClient = null;
        }
        for (int i = 0; i < ITEM_TYPE; ++i) {
            mBillingBt[i] = null;
        }
    }

    int SkuToId(String sku) {
        try {
            // "nm_item" has 7 characters, so the rest is parsed as the item number: "nm_item3"
            // gives 2. "nm_item7" or "nm_itemx" gives -1, and a parse error or a null id is caught
            // and also gives -1.
            if (sku.startsWith("nm_item")) {
                int item = Integer.parseInt(sku.substring(7));
                if (1 <= item && item <= ITEM_MAX) {
                    return item - 1;
                }
            }
        }
        catch (Exception e) {
        }
        return -1;
    }

    int AcknowledgePurchase(@NonNull Purchase p) {
        // Returns -1 if the purchase is not in the purchased state and -2 if it is already
        // acknowledged. Otherwise it sends the acknowledgement and returns 0 at once, without
        // waiting for the result, which the empty listener ignores.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return -1;
        }
        if (p.isAcknowledged()) {
            return -2;
        }
        AcknowledgePurchaseParams params0 = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params0, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult0) {
            }
        });
        return 0;
    }
}
