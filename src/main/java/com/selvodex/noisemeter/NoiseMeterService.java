/*
 * Runs an Android service that measures sound level from the microphone, or light level from the
 * light sensor, and publishes the results through public static fields. A recorder thread fills
 * four rotating sample buffers. A measure thread filters those buffers, feeds spectrum frames and,
 * at each update interval, turns the accumulated values into current, peak, average, minimum,
 * maximum and LAeq levels. It also writes log lines, raises event alarms and refreshes the
 * foreground notification. MeasureStart sets gMeasureState positive before starting both threads,
 * because each thread loops only while that value stays positive; MeasureStop or a negative error
 * code ends them.
 */
package com.selvodex.noisemeter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class NoiseMeterService extends Service
{
	/**
	 * Must stay a power of two, because the bar ring index wraps with a mask of BARGRAPHSIZE - 1
	 * (1023 + 1 masks back to 0).
	 */
	static public int BARGRAPHSIZE = 1024;
	static public boolean gUpdate = true;
    static public boolean mFirst = true;

    /**
     * Ring buffers of the level and peak for each update, written at gBarBuffIdx; gBarBuffNum
     * counts the filled entries, up to BARGRAPHSIZE.
     */
    static public float[] gBarDbBuff = new float[BARGRAPHSIZE];
    static public float[] gBarPeakBuff = new float[BARGRAPHSIZE];
    static public int[] gBarBuffTime = new int[BARGRAPHSIZE];
    static public int gBarBuffIdx = 0;
    static public int gBarBuffNum = 0;

    // Spectrum
    static public int SPGRAPHSIZE = 1024 * 2;
    static public int SPECTRUMSIZE = 80;
    static public int SPENDHZ = 20000;
    static public boolean gSpBuffClear = true;
    /**
     * One row of SPECTRUMSIZE values per completed FFT frame, used as a ring of SPGRAPHSIZE rows;
     * MeasureStart reallocates it whenever SPECTRUMSIZE changes.
     */
    static public short[][] gSpBuff = new short[SPGRAPHSIZE][SPECTRUMSIZE];
    static public int[] gSpBuffTime = new int[SPGRAPHSIZE];
    /**
     * Ten-second slot (second / 10) of the last spectrum row, so that only the first row of a new
     * slot gets a time mark.
     */
    static private int gSpBuffTo = -1;
    static public int gSpBuffIdx = 0;
    static public int gSpBuffNum = 0;
    /**
     * gSpectrumHzMap holds each bin's frequency rounded to whole Hz; mSpHzTable holds a nearby
     * round label for the same bin, chosen by RoundBinHz.
     */
    static public int[] gSpectrumHzMap = new int[SPECTRUMSIZE];
    static public int[] mSpHzTable = new int[SPECTRUMSIZE];

	static public float gDB = 0;
    static public float gPeakDB = 0;

    static public float gLowDB = 0;
    static public float gHighDB = 0;
    static public float gAvrDB = 0;
    static public float gLAeq = 0;
    static private int gValidNo = 0;
    static public int gSumNum = 0;
    /**
     * 960 * 60 = 57600 slots for the level history; averages only look back S.gAvrTic of them, or
     * fewer while the history is still filling.
     */
    static public int ARRAYSIZE = 960 * 60;
    static public float[] gArrDB = new float[ARRAYSIZE];
    /**
     * Linear energy 10^(dB/10) for each stored level, kept beside gArrDB so LAeq can average
     * energy rather than decibels.
     */
    static public float[] gArrRaw = new float[ARRAYSIZE];
    static public int gArrIdx = 0;

    /**
     * Input type of the last measure run; -1 until the first run, so that a later change of input
     * can be detected and the stale data cleared.
     */
    static public int mPreInputType = -1;

	static public float gProgress = 0;
    static public int gEventCnt = 0;

    static public String gLogName = "";
    static public boolean gIsLogging = false;
    /**
     * Count of consecutive updates that met or missed the event condition; see the event block in
     * threadMeasure.
     */
    static private int gEventOnCnt = 0;
    static private int gEventOffCnt = 0;
    /**
     * Kept after PauseLogging so that ResumeLogging can reopen the same file; cleared by
     * StopLogging or by a failed reopen.
     */
    static private File mLogFd = null;
    static private RandomAccessFile fLog;

	static public boolean gMeasureRun = true;
	/**
	 * 1 while starting, 2 once the first unmuted audio block arrives, 0 when stopped. A negative
	 * value is an error code: -1 if a thread failed to start, -101 if there is no sample rate,
	 * -102 if the recorder failed to open, -103 if a read failed.
	 */
	static public int gMeasureState = 0;

    /**
     * Last SPENDHZ used by InitSpectrum; a change of the upper frequency clears the spectrum
     * history.
     */
    static private int gPrevENDHZ = -1;

	private SensorManager mSm = null;
	private Vibrator mVibrator = null;
	private String mTitle = "Noise Meter";
	private String mEvtMsg = "Event alarm";
	private String mReady = "Ready";
	private NotificationManager mNotificationManager;
	private NotificationChannel nC = null;
	/**
	 * Time of the last notification refresh, used to allow at most one refresh per second.
	 */
	private long mPrevNotiTime = 0;

    /**
     * Four sample slots shared by the two threads. A nonzero mSoundLen entry marks a slot as
     * filled and owned by the measure thread, which sets it back to 0 once the slot is consumed.
     */
    private short[][] mSoundBuff;
    private int[] mSoundLen = new int[4];
	MediaPlayer mpAlarm = null;

    /**
     * Resets the event counters so that the next matching update can fire at once: setting the off
     * count to S.gEventTime makes IsEventReady true.
     */
    public static void EventClear()
	{
		gEventCnt = 0;
		gEventOnCnt = 0;
		gEventOffCnt = S.gEventTime;
	}

	/**
	 * Reports the state, and a negative error code only once: after it is read, the state is reset
	 * to 0.
	 */
	static public int GetMeasureState()
	{
        int i = NoiseMeterService.gMeasureState;
		if (i < 0) NoiseMeterService.gMeasureState = 0;
		return i;
	}

    public static boolean IsEventReady() { return(S.gEventTime <= gEventOffCnt); }

    /**
     * Consume-once flag: returns true a single time after any writer sets gUpdate, then false
     * until it is set again.
     */
    public static boolean IsNeedUpdate()
    {
        if(gUpdate)
        {
            gUpdate = false;
            return true;
        }
        return false;
    }

    /**
     * Values of 100 or more are shown as whole numbers, lower values with one decimal, e.g. 250.7
     * gives "250" and 12.34 gives "12.3".
     */
    public static String LuxToString(float db)
	{
		String r;

		if(100.0 <= db) r = String.format("%d", (int)db);
		else r = String.format("%.1f", db);

		return(r);
	}

	/**
	 * Resets every reading, the bar ring (time marks become -1, meaning unmarked), the level
	 * history, the progress, the spectrum and the event counters, and flags an update.
	 */
	static public void MeasureClear()
	{
        int i;

		gLAeq = 0;
		gAvrDB = 0;
		gHighDB = 0;
		gLowDB = 0;

		gPeakDB = 0;
		gDB = 0;

        // DB
		Arrays.fill(gBarDbBuff, 0);
		Arrays.fill(gBarPeakBuff, 0f);
        for(i = 0; i < BARGRAPHSIZE; i ++) gBarBuffTime[i] = -1;

		gBarBuffIdx = 0;
		gBarBuffNum = 0;

        gArrIdx = 0;
        gSumNum = 0;
        gValidNo = 0;

		gProgress = 0;

		gUpdate = true;

        // spectrum
        SpectrumClear();

        // event
        EventClear();
		return;
	}

	private void MeasureStart()
	{
        int spectrumSize;
		// A positive state means threads are already running; starting again would launch a second
		// pair.
		if (gMeasureState > 0) return;

        // Bin count grows with the sample rate: at most 11025 Hz gives 512, at most 22050 Hz gives
        // 1024, and anything higher gives 2048.
        if(S.gSampleRate <= 11025)spectrumSize = 512;
        else if(S.gSampleRate <= 22050)spectrumSize = 1024;
        else spectrumSize = 2048;

		if(SPECTRUMSIZE != spectrumSize)
        {
            SPECTRUMSIZE = spectrumSize;
			gSpBuff = new short[SPGRAPHSIZE][SPECTRUMSIZE];
			gSpBuffTime = new int[SPGRAPHSIZE];
			gSpectrumHzMap = new int[SPECTRUMSIZE];
            mSpHzTable = new int[SPECTRUMSIZE];
            SpectrumClear();
        }

		// The alarm player is rebuilt on each start, so a changed S.gEventRingtone takes effect; a
		// parse or create failure leaves it null, and PlayAlarm then skips it.
		if (mpAlarm != null)
		{
			try	{ mpAlarm.stop();} catch(Exception e) {}
			try { mpAlarm.release(); } catch(Exception e) {}
			mpAlarm = null;
		}
		try
		{
			Uri u = Uri.parse(S.gEventRingtone);
			mpAlarm = MediaPlayer.create(getBaseContext(), u);
		} catch(Exception e) {}

        // All slots start empty, so the measure thread waits until the recorder hands over data.
        for(int i = 0; i < 4; i ++) mSoundLen[i] = 0;

		try
		{
			// Set before the threads start, because each thread loop runs only while the state is
			// positive.
			gMeasureState = 1;
            (new Thread(null, threadMeasure, "threadMeasure")).start();
            (new Thread(null, threadRecord, "threadRecord")).start();
		}
		catch (Exception e)
		{ gMeasureState = -1; }
		return;
	}

	private void MeasureStop()
	{
		// Only a running state is cleared, so a negative error code survives for GetMeasureState;
		// the threads notice the 0 and exit their loops.
		if (gMeasureState > 0) gMeasureState = 0;

		if (mpAlarm != null)
		{
			try	{ mpAlarm.stop();} catch(Exception e) {}
			try { mpAlarm.release(); } catch(Exception e) {}
			mpAlarm = null;
		}
		return;
	}

	/**
	 * Closes the file but keeps mLogFd and writes no trailer, so ResumeLogging can append to the
	 * same log later.
	 */
	public static void PauseLogging()
	{
		if (!gIsLogging) return;
		gIsLogging = false;
		try { fLog.close(); } catch (Exception ex) {}
		return;
	}

	private void RemoveNotification()
	{
		stopForeground(true);
		return;
	}

	public static void ResumeLogging()
	{
		// Reopens at the end of the file, so new lines follow the earlier ones; on failure the log
		// is forgotten and logging stays off.
		if (gIsLogging || mLogFd == null) return;
		try
		{
			fLog = new RandomAccessFile(mLogFd, "rw");
			fLog.seek(fLog.length());
		} catch (Exception e)
		{
			mLogFd = null;
			return;
		}
		gIsLogging = true;
		return;
	}

	public static void SetMeasureRun(boolean b) { gMeasureRun = b; }

	/**
	 * Does nothing unless S.gBackground is set, and refreshes at most once per second. Icon
	 * choice: r of -2 uses the lux icon, other negative values the gray icon, 0 to 99 an offset of
	 * r from icon0, and 100 or more i99.
	 */
	private void SetNotification(String m, int r)
	{
		int icon;

		if(S.gBackground == false) return;

		long ct = System.currentTimeMillis();
		if (ct < mPrevNotiTime + 1000) return;
		mPrevNotiTime = ct;

		if(r == -2)icon = R.drawable.icon_lux;
		else if(r < 0)icon = R.drawable.icon_gray;
		else if(r < 100)icon = R.drawable.icon0 + r;
		else icon = R.drawable.i99;

		Intent i = new Intent(this, NoiseMeterActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);

		NotificationCompat.Builder nB = null;

		// On API 26 and later the low-importance channel is created lazily once, then reused for
		// every later notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	if(nC == null)
			{
				CharSequence n = "Notification";
				int importance = NotificationManager.IMPORTANCE_LOW;
				nC = new NotificationChannel("cid", n, importance);
				nC.setShowBadge(false);
				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.createNotificationChannel(nC);

			}

			nB = new NotificationCompat.Builder(this, nC.getId());

        }
		else
		{
			nB = new NotificationCompat.Builder(this);

		}

		nB.setSmallIcon(icon)
			  .setContentTitle(mTitle)
			  .setContentText(m)
			  .setAutoCancel(false)
			  .setContentIntent(contentIntent);

		// Calling startForeground again with the same id 1 replaces the shown notification instead
		// of adding a new one.
		startForeground(1, nB.build());
		return;
	}

	public static void SpectrumClear()
	{
		gSpBuffClear = true;
		gSpBuffIdx = 0;
		gSpBuffNum = 0;
		// Records the current ten-second slot, so the first row after a clear is only time-marked
		// once the slot changes.
		gSpBuffTo = Calendar.getInstance().get(Calendar.SECOND) / 10;
	}

	/**
	 * Returns a string resource id describing the outcome: log_cont when an existing file is
	 * continued, log_start for a new file, or an error id.
	 */
	public static int StartLogging(String f)
	{
		StopLogging(); // to clear target
		if (f == null || f.length() < 1) return(R.string.log_empty_name_error);

        boolean bRc = false;
		File fp = new File(S.gSdPath);

		try
		{
			if (!fp.isDirectory())
			{
				// create folder
				bRc = !fp.mkdirs();
			}
		} catch (Exception e) {bRc = true;}

		if (bRc) return(R.string.log_create_path_error);

		String fileName = S.gSdPath + "/" + f + ".txt";

		bRc = false;
		mLogFd = new File(fileName);
		// Whether the file existed before decides both the seek position and the returned message.
		try { bRc = mLogFd.isFile(); } catch (Exception e) {}

		try { fLog = new RandomAccessFile(mLogFd, "rw"); } catch (Exception e) { return(R.string.log_create_file_error); }

		if(bRc == true)
		{
			// old file exist
			int fLen;
			int pos = 0;
			try
			{
				fLen = (int) fLog.length();

				// If the file ends with the 7-byte trailer "End\r\n\r\n" written by StopLogging,
				// writing resumes over that trailer; otherwise it appends. A file shorter than 7
				// bytes is written from position 0.
				if (7 <= fLen)
				{
					byte[] b = new byte[7];
					fLog.seek(fLen - 7);
					fLog.read(b);

					if (b[0] == 'E' && b[1] == 'n' && b[2] == 'd')
					{
						fLen -= 7;
					}
					pos = fLen;
				}
				fLog.seek(pos);
			} catch (Exception e) {}
		}

		try
		{
		    String line;
		    if(S.gInputType == 0)
            {
                // Header columns depend on the input type: microphone logs have dB, peak dB and
                // the Leq label, light logs have lux and peak lux.
                line= "Time\tdB\tpeak dB\t" + S.GetLeqStr() + "\r\n";

            }
		    else
            {
                line= "Time\tlux\tpeak lux\r\n";
            }
			fLog.write(line.getBytes());
		}
		catch (Exception ex)
		{
			// If the header write fails, the file is closed and deleted so no half-started log
			// remains.
			try { fLog.close(); } catch (Exception e) {}
			try
			{
				mLogFd.delete();
				mLogFd = null;
				return(R.string.log_create_file_error);
			} catch (Exception e)
			{
				return(R.string.log_create_file_error);
			}
		}

		gLogName = f + ".txt";
		gIsLogging = true;
		gUpdate = true;
		return(bRc ? R.string.log_cont : R.string.log_start);
	}

	public static void StopLogging()
	{
		// Appends the trailer that StartLogging looks for, then drops the file reference, so the
		// log cannot be resumed.
		if (!gIsLogging) return;
		gIsLogging = false;
		gLogName = "";

		gUpdate = true;

		try { fLog.write("End\r\n\r\n".getBytes()); } catch(Exception e) {}
		try { fLog.close(); } catch (Exception ex) {}

		mLogFd = null;
		return;
	}

	private static void WriteLogging()
	{
		if (!gIsLogging) return;

		Calendar c = Calendar.getInstance();

		String s;
		if(S.gInputType == 0)
        {
            // Values are scaled by 10 and split so the log shows one truncated decimal, e.g. 63.47
            // dB becomes 634 and is written as "63.4".
            int d = (int)(gDB * 10);
            int p = (int)(gPeakDB * 10);
            int a = (int)(gLAeq * 10);

            s = String.format("%04d/%02d/%02d %02d:%02d:%02d\t%d.%d\t%d.%d\t%d.%d\r\n"
                , c.get(Calendar.YEAR)
                , c.get(Calendar.MONTH) + 1
                , c.get(Calendar.DATE)
                , c.get(Calendar.HOUR_OF_DAY)
                , c.get(Calendar.MINUTE)
                , c.get(Calendar.SECOND)
                , d / 10, d % 10
                , p / 10, p % 10
                , a / 10, a % 10
            );
        }
		else
        {
            s = String.format("%04d/%02d/%02d %02d:%02d:%02d\t%d\t%d\r\n"
                , c.get(Calendar.YEAR)
                , c.get(Calendar.MONTH) + 1
                , c.get(Calendar.DATE)
                , c.get(Calendar.HOUR_OF_DAY)
                , c.get(Calendar.MINUTE)
                , c.get(Calendar.SECOND)
                , (int)gDB
                , (int)gPeakDB
            );
        }

		// A write failure ends logging through StopLogging.
		try { fLog.write(s.getBytes()); } catch (Exception e) { StopLogging(); }
		return;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

    @Override
    public void onCreate()
	{
    	IntentFilter if_shutdown = new IntentFilter();
    	if_shutdown.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(myReceiver, if_shutdown);

		try { mSm = (SensorManager)getSystemService(SENSOR_SERVICE); } catch (Exception e) {}
		try { mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE); } catch (Exception e) {}

		try
		{
			Resources r = getResources();
			if (r != null)
			{
				mTitle = r.getString(R.string.app_name);
				mEvtMsg = r.getString(R.string.event_msg);
				mReady = r.getString(R.string.event_ready);
			}
		} catch (Exception e) {}

		S.GetPreference(getBaseContext());

		// mFirst is static, so the clear and the auto-started log happen only on the first
		// creation in the process; later creations just resume a paused log.
		if(mFirst)
        {
            mFirst = false;
            MeasureClear();
            if(S.gAutoLogging)
            {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                long ux = calendar.getTimeInMillis() / 1000;

                // Auto-log names use seconds since the epoch, e.g. "log1700000000".
                StartLogging("log" + ux);
            }
        }
		ResumeLogging();

		super.onCreate();
    }

    @Override
    public void onDestroy()
	{
    	try { unregisterReceiver(myReceiver); } catch (Exception e) {}
		// Logging is paused rather than stopped, so a recreated service can resume the same file.
		PauseLogging();
		MeasureStop();
		RemoveNotification();
		super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		MeasureStart();
		// START_NOT_STICKY: if the system kills the service, it is not restarted automatically.
		return START_NOT_STICKY;
    }

	private Runnable threadMeasure = new Runnable()
	{
        DigitalFilter df = new DigitalFilter();
        private int mLvLast = 0;
        private int mLvMax = 0;
        private int mLvSum = 0;
        private int mLvIdx = 0;

        private SensorEventListener mSensorListener = new SensorEventListener()
        {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}

            @Override
            public void onSensorChanged(SensorEvent event)
            {
                if (event.sensor.getType() != Sensor.TYPE_LIGHT) return;
                // lx = val
                mLvLast = 0.0F < event.values[0] ? (int)event.values[0] : 0;
                mLvSum += mLvLast;
                if(mLvMax < mLvLast)mLvMax = mLvLast;
                mLvIdx++;
            }
        };

        private void ClearLightSensor()
        {
            if(mSm == null)return;
            mSm.unregisterListener(mSensorListener);
            return;
        }

        private void InitSpectrum()
        {
            if(gPrevENDHZ != SPENDHZ)
            {
                gPrevENDHZ = SPENDHZ;
                SpectrumClear();
            }

            {
				double samplePerFFT = SPECTRUMSIZE;
				// Each bin covers SPENDHZ / SPECTRUMSIZE Hz, e.g. 22050 / 2048 = 10.77, so bin 1
				// maps to 11 Hz and bin 2 to 22 Hz.
				double map = SPENDHZ / samplePerFFT;
				double maphz = 0f;
				for (int i = 0; i < SPECTRUMSIZE; i++)
				{
					gSpectrumHzMap[i] = (int) (0.5 + maphz);
					maphz += map;
				}
            }

            // Filter type 8 is configured from S.gFilterUdFunc before the table loop calls df.UD.
            if(S.gFilterType == 8) df.UDSet(S.gFilterUdFunc);

            // Twice SPECTRUMSIZE entries, matching the SPECTRUMSIZE * 2 samples per frame used in
            // CalcSpectrum; types 4 to 8 pick a weighting call, and any other type leaves the
            // weight at 1.
            float adjust[] = new float[SPECTRUMSIZE * 2];
            double fStep = (double) SPENDHZ / SPECTRUMSIZE;
            // Fills the weight table from both ends at once, so the second half mirrors the first.
            // Weights use (i+1)*fStep, so entry 0 is weighted for one step, not for 0 Hz. The
            // weighting functions raise their argument by 0.07 decade, so it is lowered by as much.
            for(int i = 0, k = adjust.length - 1; i < k; i ++, k--)
            {
                double fIn = (i + 1) * fStep / Math.pow(10, 0.07);
                float f;
                switch (S.gFilterType)
                {
                    case 4:
                        f = df.DBA(fIn);
                        break;

                    case 5:
                        f = df.DBB(fIn);
                        break;

                    case 6:
                        f = df.DBC(fIn);
                        break;

                    case 7:
                        f = df.ITU_R_468(fIn);
                        break;

                    case 8:
                        f =  df.UD(fIn);
                        break;

                    default:
                        f = 1f;
                }
                adjust[i] = adjust[k] = f;
            }
            Spectrum.FftInit(SPECTRUMSIZE, adjust);
			// Restarts frame counting, because the FFT setup has just been rebuilt.
			SpectrumFftCalcNo = 0;
            for(int i = 0; i < SPECTRUMSIZE; i ++) mSpHzTable[i] = RoundBinHz(i);
        }

        private int SpectrumFftCalcNo = 0;
        // Feeds start samples from sp into frames of SPECTRUMSIZE * 2 samples, where
        // SpectrumFftCalcNo counts the samples already passed toward the current frame, and
        // returns how many frames completed. Example with a 4096-sample frame, 3000 samples
        // carried and 1792 new: no = 1096 completes one frame, the remaining 696 are shifted to
        // the front, passed as a partial frame, and SpectrumFftCalcNo becomes 696.
        private int CalcSpectrum(short[] sp, int start, double[] fa)
        {
            int fftNum = 0;
            int no = SPECTRUMSIZE * 2 - SpectrumFftCalcNo;
            while(no <= start)
            {
                Spectrum.FftCalc(sp, no);
                {
                    Spectrum.FftGet(
                        gSpBuff[gSpBuffIdx]
                        , fa
						, S.gGainPow);

                    fftNum++;

                    Calendar c = Calendar.getInstance();
                    int to = c.get(Calendar.SECOND) / 10;

                    if (to != gSpBuffTo)
                    {
                        // The time mark packs hour << 16 | minute << 8 | slot * 10 seconds, e.g.
                        // 13:05:40 gives 0x0D0528; rows within the same slot get -1.
                        gSpBuffTime[gSpBuffIdx] = ((c.get(Calendar.HOUR_OF_DAY) << 16) & 0x00FF0000)
												  | ((c.get(Calendar.MINUTE) << 8) & 0x0000FF00)
												  | (to * 10);
                    }
                    else
                    {
                        gSpBuffTime[gSpBuffIdx] = -1;
                    }
                    gSpBuffTo = to;

                    gSpBuffIdx = (gSpBuffIdx + 1) & (SPGRAPHSIZE - 1);
                    if (gSpBuffNum < SPGRAPHSIZE) gSpBuffNum++;
                }
                start -= no;
                // Moves the unused tail to the front of the shared buffer, overwriting samples
                // already used; the caller has finished its amplitude sums before this call.
                if (start > 0)System.arraycopy(sp, no, sp, 0, start);
				SpectrumFftCalcNo = 0;
				no = SPECTRUMSIZE * 2;
				// A spectrum screen is refreshed after every frame, not only at each level update.
				if(S.gScreenType == 1)gUpdate = true;
            }

            if(start > 0)
            {
                Spectrum.FftCalc(sp, start);
                SpectrumFftCalcNo += start;
            }
            return fftNum;
        }

        private void SetLightSensor()
        {
            if(mSm == null)return;

            Sensor s = mSm.getDefaultSensor(Sensor.TYPE_LIGHT);
            if(s == null)return;

            mSm.registerListener(mSensorListener, s, SensorManager.SENSOR_DELAY_FASTEST);
            return;
        }

        // Picks a round label near the bin frequency b, within half a bin width on either side,
        // trying multiples of 2000, 1000, 500 down to 1. Example: b = 1001 and bin 1 = 11 give the
        // range 995 to 1007; 2000 fails and 1000 fits. The last step rounds to a multiple of 1
        // with offset 0, giving b itself, which is always in range, so the loop always stops with
        // a label.
        private int RoundBinHz(int n)
        {
        	int b = gSpectrumHzMap[n];
        	int x1 = b - ((gSpectrumHzMap[1] + 1) / 2);
        	int x2 = b + ((gSpectrumHzMap[1] + 1) / 2);

        	int[] p = { 1000,	500,	250,	100,	50,		25,		10,		5,		2,		1,		0	};
        	int[] v = { 2000,	1000,	500,	200,	100,	50,		20,		10,		5,		2,		1	};
        	int i = 0;
        	for(; i < p.length; i++)
			{
				n = (b + p[i]) / v[i] * v[i];
				if(x1 <= n && n <= x2)break;
			}
			return(n);
		}

        void PlayAlarm()
		{
			if(S.gEventVibration)
			{
				if(mVibrator != null) mVibrator.vibrate(100);
			}

			if(0 < S.gEventRingtone.length())
			{
				if(mpAlarm != null)
				{
					try { mpAlarm.start(); } catch(Exception e) {}
				}
			}
		}

		void SetDB(float db, float peak)
		{
			// The peak is raised to at least the level, so a peak never reads below the current
			// value.
			if(peak < db) peak = db;

			if(S.gInputType == 0) // MIC
            {
                // Amplitude times gain becomes 20 log10 dB, and values of 1 or less give 0, e.g.
                // 1000 with a gain of 1 gives 60 dB.
                db = db * S.gGainPow;
                if(1 < db) db = 20 * (float) Math.log10(db);
                else db = 0;

                peak = peak * S.gGainPow;
                if(1 < peak) peak = 20 * (float) Math.log10(peak);
                else peak = 0;

                gDB = db;
                gPeakDB = peak;

                String title = String.format("%.1fdB, peak %.1fdB", db, peak);

                if (0 < S.gEventType) title += String.format(", %s %d", mEvtMsg, gEventCnt);
                SetNotification(title, (int)gDB);
            }
			else  // LIGHT
            {
                gDB = db;
                gPeakDB = peak;

                String title = LuxToString(gDB) + String.format("lux, peak %dlux", (int)gPeakDB);

                if (0 < S.gEventType) title += String.format(", %s %d", mEvtMsg, gEventCnt);

                SetNotification(title, -2);
            }

            gBarDbBuff[gBarBuffIdx] = db;
            gBarPeakBuff[gBarBuffIdx] = peak;

            // Only every 16th bar entry carries a time mark (hour << 16 | minute << 8 | second);
            // the others are -1.
            if ((gBarBuffIdx & 0x00F) == 0)
            {
                Calendar c = Calendar.getInstance();
                gBarBuffTime[gBarBuffIdx] = ((c.get(Calendar.HOUR_OF_DAY) << 16) & 0x00FF0000)
									| ((c.get(Calendar.MINUTE) << 8) & 0x0000FF00)
									| c.get(Calendar.SECOND);
            }
            else gBarBuffTime[gBarBuffIdx] = -1;
            gBarBuffIdx = (gBarBuffIdx + 1) & (BARGRAPHSIZE - 1);
            if (gBarBuffNum < BARGRAPHSIZE) gBarBuffNum++;

            // AVR, LAeq
            gArrDB[gArrIdx] = db;
            // Energy form of the level, e.g. 60 dB is stored as 1e6.
            gArrRaw[gArrIdx] = (float)Math.pow(10.0, db * 0.1);

            if (gArrIdx < ARRAYSIZE - 1) gArrIdx++;
            else gArrIdx = 0;
            if (gValidNo < ARRAYSIZE) gValidNo++;
            // Never 0 here, because gValidNo has just been incremented, so the divisions below are
            // safe from a zero count.
            gSumNum = Math.min(gValidNo, S.gAvrTic);

            float aveDB = 0;
            float aveVal = 0;
            float maxDB = 0;
            float minDB = 0;

            int no = gArrIdx;
            // Walks backward from the newest entry, wrapping from 0 to ARRAYSIZE - 1, over the
            // last gSumNum levels.
            for (int i = 0; i < gSumNum; i++)
			{
				float s;
				if (0 < no) no--;
				else no = ARRAYSIZE - 1;
				s = gArrDB[no];
				aveDB += s;
				aveVal += gArrRaw[no];
				if (i == 0)
				{
					minDB = maxDB = s;
				}
				else
				{
					if (s < minDB) minDB = s;
					else if (maxDB < s) maxDB = s;
                }
			}

            aveVal /= gSumNum;

            // LAeq is the log of the mean energy: levels of 60 and 70 dB average to 5.5e6, giving
            // 67.4 dB, while the plain dB average gAvrDB is 65.
            if (1 < aveVal) aveVal = 10.0f * (float) Math.log10(aveVal);
            else aveVal = 0;

            gLAeq = aveVal;

            aveDB /= gSumNum;
            gAvrDB = aveDB;
            gLowDB = minDB;
            gHighDB = maxDB;
        }

		@Override
		public void run()
        {
            final double[] fftAdjusted = new double[2];
            float eLvl = 0f;
            int avIdx = 0;
            int sp = 0;
			int sampleRate = 0;
			int vol = 0;

			// A change of input since the last run clears the readings and stops the log, because
			// dB and lux data cannot share the same history or file columns.
			if(mPreInputType == -1)
            {
                mPreInputType = S.gInputType;
            }
			else if(mPreInputType != S.gInputType)
            {
                StopLogging();
                MeasureClear();
                mPreInputType = S.gInputType;
            }

            if(S.gInputType == 0)
            {
                sampleRate = S.gSampleRate;
				eLvl = S.gEventLevel;
            }
            else
            {
                // Light mode still records audio, at the first listed rate, and uses the blocks
                // only to pace the update interval.
                if(S.gSampleRateList != null && 0 < S.gSampleRateList.length)
                    sampleRate = Integer.parseInt(S.gSampleRateList[0]);
                eLvl = S.gLightEventLevel;
            }

			if(S.gSampleRateList != null && sampleRate != 0)
            {
                // vol is the sample count per update: a positive S.gUpdateRate multiplies the
                // rate, 0 gives half a second, and a negative value gives 125 ms, e.g. 44100 Hz
                // gives 22050 or 5512 samples.
                if(0 < S.gUpdateRate)vol = sampleRate * S.gUpdateRate;
                else if(S.gUpdateRate == 0)vol = sampleRate >> 1;
                else vol = (sampleRate * 125) / 1000;

                if(S.gInputType == 0)
                {
                    float coef = 1.0f / sampleRate;
                    switch(S.gFilterType)
                    {
                        case 1:
                            df.LowPassFilterPreCalc(6.2831855f * S.gFilterW, coef);
                            break;

                        case 2:
                            df.HighPassFilterPreCalc(6.2831855f * S.gFilterW, coef);
                            break;

                        case 3:
                            // Band-pass bandwidth is the centre value divided by Q, e.g. 1000 / 2
                            // gives 500.
                            float bandwidth = (float) S.gFilterW / S.gFilterQ;
                            df.BandPassFilterPreCalc(6.2831855f * S.gFilterW, coef, bandwidth);
                            break;

                        default:
                            break;
                    }
                }

                long sl = 0;
                int sv = 0;
                int ip;
                int l = 0;

                fftAdjusted[0] = fftAdjusted[1] = 0d;
                mLvIdx = 0;
                mLvMax = 0;
                mLvSum = 0;
                gEventOnCnt = 0;
                gEventOffCnt = S.gEventTime;
                gProgress = 0f;
                gUpdate = true;

                if(S.gInputType == 0)
                {
                    // The spectrum's upper limit is half the sample rate, e.g. 22050 Hz when
                    // sampling at 44100 Hz.
                    SPENDHZ = sampleRate >> 1; // Hz
                    InitSpectrum();
                }
                SetNotification(mReady, -1);

                // Light readings arrive through the sensor listener; the loop below collects them
                // once per audio block.
                if (S.gInputType != 0) SetLightSensor();

                while (0 < gMeasureState)
				{
					// An empty slot means no data yet; while paused, all accumulators are reset so
					// a resumed interval starts fresh.
					if (mSoundLen[avIdx] == 0)
                    {
                        if (!gMeasureRun)
						{
                            // pause mode
                            gSpBuffTo = Calendar.getInstance().get(Calendar.SECOND) / 10;
                            fftAdjusted[0] = fftAdjusted[1] = 0d;
                            mLvIdx = 0;
                            mLvMax = 0;
                            mLvSum = 0;
                            gEventOnCnt = 0;
                            gEventOffCnt = S.gEventTime;
                            gProgress = 0f;
                            try { Thread.sleep(100); } catch (Exception e) {}
                            sl = sv = sp = l = 0;
                        } else try { Thread.sleep(10); } catch (Exception ignored) {}
                    }
                    else
                    {
                        // sound input available
                        short[] s = mSoundBuff[avIdx];
                        int size = mSoundLen[avIdx];

						if(S.gInputType == 0) // mic
                        {
							switch(S.gFilterType)
							{
								case 1: df.LowPassFilterStream(s, size); break;
								case 2: df.HighPassFilterStream(s, size); break;
								case 3:	df.BandPassFilterStream(s, size); break;
								default: break;
							}

							for(int i = 0; i < size; i ++)
							{
								ip = Math.abs(s[i]);
								sl += ip;
								if(sv < ip)sv = ip;
							}
                            // Amplitude sums are taken before CalcSpectrum, because CalcSpectrum
                            // shifts samples inside s.
                            l += CalcSpectrum(s, size, fftAdjusted);
                        }
						else
                        {
							// In light mode the listener's sum, maximum and count for this block
							// are moved into the interval totals and cleared.
							l += mLvIdx;
							sl += mLvSum;
							if(sv < mLvMax)sv = mLvMax;
							mLvMax = 0;
							mLvSum = 0;
							mLvIdx = 0;
                        }

                        // Hands the slot back to the recorder and moves to the next of the four
                        // slots.
                        mSoundLen[avIdx] = 0;
                        avIdx = (avIdx + 1) & 0x03;

                        if (0 < gMeasureState)
                        {
                            sp += size;
                            if(vol <= sp)
                            {
                                gProgress = 1f;
                                if(S.gInputType == 0)
                                {
									// If no FFT frame has completed yet, the totals and sp are
									// kept and the update is retried on the next block.
									if(l == 0) continue;
                                    // The accumulated first value divided by the frame count l is
                                    // passed as the level, and the second value as the peak.
                                    SetDB((float)(fftAdjusted[0] / l), (float)fftAdjusted[1]);
                                }
                                else
                                {
									// With no sensor events in the interval, the last reading is
									// repeated.
									if(l == 0) SetDB(mLvLast, mLvLast);
									else SetDB((float)sl / l, (float)sv);
								}
								sp = 0;

								gUpdate = true;

                                // With S.gLoggingType false, every update is logged; with it true,
                                // only fired events are logged.
                                if (gIsLogging && !S.gLoggingType) WriteLogging();

								// Event types compare against eLvl: 1 fires when the level is at
								// or above it, 2 when the level is at or below it, 3 and 4 do the
								// same with the peak.
								if( (S.gEventType == 1 && eLvl <= gDB)
								|| 	(S.gEventType == 2 && gDB <= eLvl)
								|| 	(S.gEventType == 3 && eLvl <= gPeakDB)
								|| 	(S.gEventType == 4 && gPeakDB <= eLvl))
                                {
                                    gEventOnCnt++;
                                    if(S.gEventTime <= gEventOffCnt)
									{
										// Fires once when exactly S.gEventTime consecutive updates
										// match, and only if S.gEventTime non-matching updates
										// came before (the off count is at its limit).
										if(S.gEventTime == gEventOnCnt)
										{
											// first event
											gEventOffCnt = 0;
											gEventCnt++;
											if (gIsLogging && S.gLoggingType) WriteLogging();
											PlayAlarm();
										}
									}
									else
									{
										// Any match while not re-armed resets the off count, so
										// re-arming needs S.gEventTime non-matching updates in a
										// row.
										gEventOffCnt = 0;
										if(S.gEventTime < gEventOnCnt && 0 < S.gEventRepeat)
                                    	{
                                    		// Converts the updates matched since firing into
                                    		// seconds, using the same three rate cases as vol.
                                    		// Example: half-second updates with S.gEventTime 4 and
                                    		// S.gEventRepeat 10 replay the alarm when the on count
                                    		// reaches 24, since (24 - 4) >> 1 = 10; the count then
                                    		// restarts from S.gEventTime.
                                    		l = gEventOnCnt - S.gEventTime;
											if(0 < S.gUpdateRate) l *= S.gUpdateRate;
											else if(S.gUpdateRate == 0) l >>= 1;
											else l = (l * 125) / 1000;
                                    	    if(S.gEventRepeat <= l)
											{
												// event re-alarm
												PlayAlarm();
												gEventOnCnt = S.gEventTime;
											}
										}
									}
                                }
                                else if(0 < S.gEventType)
                                {
                                    gEventOffCnt++;
                                    // After a fired event, the on count is cleared only once
                                    // S.gEventTime non-matching updates have passed; before
                                    // firing, one miss clears it.
                                    if(S.gEventTime <= gEventOnCnt)
                                    {
                                        if(S.gEventTime <= gEventOffCnt) gEventOnCnt = 0;
                                    }
									else gEventOnCnt = 0;
								}
                                sl = sv = l = 0;
                                fftAdjusted[0] = fftAdjusted[1] = 0d;
							}
							else
							{
								// Fraction of the interval collected, e.g. 11025 of 22050 samples
								// gives 0.5.
								gProgress = (float)sp / vol;
							}
						}
                    }
                }

                // Reached once gMeasureState leaves the positive range; the sensor listener and
                // notification are removed.
                if(S.gInputType != 0)ClearLightSensor();
                RemoveNotification();
            }
        }
	};

	private Runnable threadRecord = new Runnable()
	{
		@Override
		public void run()
		{
			int avIdx = 0;
            int sampleRate;

            if(S.gInputType == 0)
            {
                sampleRate = S.gSampleRate;
            }
            else
            {
                if(S.gSampleRateList != null && 0 < S.gSampleRateList.length)
                {
                    sampleRate = Integer.parseInt(S.gSampleRateList[0]);
                }
                else sampleRate = 0;
            }

            // Without a usable rate, -101 is set; this also ends the measure thread, which shares
            // the state.
            if (S.gSampleRateList == null || sampleRate == 0)
			{
				gMeasureState = -101;
				return;
			}

            AudioRecord ar = null;
            int bufferSize = 1024;

			try
			{
				// getMinBufferSize reports bytes; a negative or zero result means the format is
				// unsupported, so no recorder is built and -102 follows.
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if (0 < bufferSize)
				{
				    ar = new AudioRecord(S.gAudioSource, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				    if(ar.getState() != AudioRecord.STATE_INITIALIZED) { ar.release(); ar = null; }
				    else ar.startRecording();
                }
			}
			catch (Exception ignored) { }

			if (ar == null)
			{
				gMeasureState = -102;
				return;
			}

			int r;
			// Bytes to 16-bit sample count, rounded up, e.g. 3584 bytes gives 1792 shorts per
			// slot.
			int recSize = ((bufferSize + 1) >> 1);
			mSoundBuff = new short[4][recSize];
			short[] b;
            int m = 0;

            // initial mute: 500 ms
            int mute = (500 * (sampleRate + 1)) / 1000;

            while(0 < gMeasureState)
			{
				if (!gMeasureRun)
				{
					// The recorder is stopped while paused; on resume, a shorter mute of about 250
					// ms is set before data is used again.
					if (ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) ar.stop();
					try { Thread.sleep(100); } catch (Exception e) {}
					continue;
				}

				if (ar.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
				{
                    mute = (250 * (sampleRate + 3)) / 1000;
                    ar.startRecording();
				}

				b = mSoundBuff[avIdx];

				try { r = ar.read(b, 0, recSize); }
				catch (Exception ignored)
				{ gMeasureState = -103; break; }

				// A read of 0 or an error code ends recording with -103, which also stops the
				// measure thread.
				if (r < 1)
				{
					gMeasureState = -103;
					break;
				}

				if(0 < mute)
				{
					mute -= r;
					continue;
				}

				// The first unmuted block marks measuring as active.
				if (gMeasureState == 1) gMeasureState = 2;

				if (!gMeasureRun) continue;

				m = (avIdx + 1) & 0x03;

				// The filled slot is handed over only if the next slot is free. Otherwise the same
				// slot is refilled by the next read and this block is dropped, so at most three
				// slots are ever waiting.
				if (mSoundLen[m] == 0)
				{
					mSoundLen[avIdx] = r;
					avIdx = m;
				}
			}

			// Runs on any loop exit, including errors, so the recorder is always released.
			try { ar.stop(); } catch (Exception e) {}
			try { ar.release();} catch (Exception e) {}
		}
	};

	private BroadcastReceiver myReceiver = new BroadcastReceiver()
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			// On device shutdown, the log is paused (closed without the trailer), measuring stops
			// and the service ends itself.
			if (intent.getAction().equals(Intent.ACTION_SHUTDOWN))
			{
				try { unregisterReceiver(myReceiver); } catch (Exception e) {}
				PauseLogging();
				MeasureStop();
				RemoveNotification();
				stopSelf();
			}
	    }
    };
}
