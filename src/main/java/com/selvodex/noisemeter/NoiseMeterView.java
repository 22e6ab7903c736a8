/*
 * Renders a sound or light meter as one of four screens: a scrolling bar or line history, a
 * spectrogram or single-spectrum curve, a dial gauge with a level table, or large text. The
 * readings come from static fields of NoiseMeterService and the settings from S. Each onDraw sizes
 * fonts, draws the header readouts, then dispatches on S.gScreenType to one screen method, which
 * also lays out its buttons in the shared gButtonsBmpRect array. onTouchEvent hit-tests those same
 * rectangles, so a tap is judged against the layout of the last frame; ACTION_DOWN records the
 * button and ACTION_UP must land in it again before an OnClick method acts. Zoom and scroll state
 * is shared by touch handlers and drawing, and any change asks for a new frame by setting
 * NoiseMeterService.gUpdate.
 */
package com.selvodex.noisemeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class NoiseMeterView extends View {

	/**
	 * Icon bitmaps decoded once in InitView; draw methods pick icons by index, e.g. 6 or 7
	 * depending on whether measurement runs, 12 + gSpType for the spectrum type and 15 + gBarType
	 * for the bar type.
	 */
	private Bitmap[] gButtonsBmp = new Bitmap[18];

	private Paint gPaintTopFont;
	private Paint gPaintExpFont;
	private Paint gPaintDBFont;
	private Paint gPaintUnitFont;
	private Paint gPaintBar;
	private Paint gPaintMax;
	private Paint gPaintLine;
	private Paint gPaintInfo;
	private Paint gPaintBattery;
	private Paint gPaintBmp;

	/**
	 * Hit rectangles reused by every screen with a different meaning per screen; each screen's
	 * draw method rewrites the ones it uses. A rect set to (-1,-1,-1,-1) is empty, so
	 * Rect.contains never matches it and DrawSpectrumButtons skips drawing its icon.
	 */
	private Rect[] gButtonsBmpRect = new Rect[12];

	/**
	 * Font sizes derived from the view width in InitPaintObject; the dB and top sizes also shrink
	 * by gRatio in landscape.
	 */
	private float gTopFontSize;
	private float gDBFontSize;
	private float gDBFontSizeBig;
	private float gExpFontSize;
	private float gBatteryFontSize;

	/**
	 * Short side over long side of the display, so always at most 1; 1 when the display is
	 * unavailable.
	 */
	float gRatio;
	/**
	 * Status line shown under the title, and centred on the error screen when the service reports
	 * a negative state.
	 */
	public String gExpMsg = "wait...";

	/**
	 * Static, so one bitmap serves both the gauge dial cache and the spectrogram, and every
	 * instance of the view. Both users compare its size against gBitmapW/gBitmapH, so switching
	 * screens reallocates it whenever the sizes differ.
	 */
	private static Bitmap gBitmap;
	/**
	 * Row-major pixel buffer of width gBitmapW used for a full spectrogram rebuild, then uploaded
	 * with setPixels; it only grows, gBitmapArraySize holding its length.
	 */
	private int[] gBitmapArray;
	private int gBitmapW = 0;
	private int gBitmapH = 0;
	/**
	 * Next column of gBitmap to overwrite in incremental spectrogram updates; columns left of it
	 * hold the newest data, columns from it rightwards the older data.
	 */
	private int gSpDrawX = 0;
	private int gBitmapArraySize = 0;
	private Rect gBitmapSrc = new Rect();
	private Rect gBitmapDst = new Rect();
	/**
	 * Copies of the service ring count and write index taken once per frame, so every helper in
	 * that frame indexes the ring consistently even if the service moves on.
	 */
	private int gSpBuffNum, gSpBuffIdx;
	/**
	 * Ring index reached at the previous frame; incremental updates draw every column from here up
	 * to gSpBuffIdx.
	 */
	private int gPrevSpBuffIdx = 0;

	/**
	 * gZoomX is how many columns the view is scrolled back from the newest, gZoomL the lower
	 * frequency bound in Hz, gZoomZ the frequency zoom factor (a power of two). Each D field is a
	 * per-frame step and each T field its target for animated moves run by MoveZoomFactor; a step
	 * of 0 means no animation.
	 */
	private int gZoomX = 0;
	private int gZoomDX = 0;
	private int gZoomTX = 0;
	private int gZoomZ = 1;
	private int gZoomL = 0;
	private int gZoomDL = 0;
	private int gZoomTL = 0;

	/**
	 * Arguments and result of the last CalcLogFactor call.
	 */
	private double mCacheSsize = 0.0;
	private int mCacheHeight = 0;
	private double mCacheRv = 0.0;

	/**
	 * Spectrum bin index of the loudest bin in the newest column, or -1. DrawSpectrumInfo sets it
	 * during DrawBottomLegend, which DrawSpectrum calls before DrawSpectrumAddiInfo reads it, so
	 * the marker uses the current frame's value.
	 */
	private int mLastMaxHzI = -1;
	/**
	 * Button grid used to size spectrum buttons: width divided by 7 or height by 6; FQ_MENU
	 * divides the frequency screen's strip by 4.
	 */
	private final int SP_MENU_X = 7;
	private final int SP_MENU_Y = 6;
	private final int FQ_MENU = 4;
	/**
	 * Top of the graph area below the header text; recomputed near the end of each header draw,
	 * and touches above it belong to the header.
	 */
	private int mBodyY = 10;
	/**
	 * Header press state: 0 none, 1 left half, 2 right half; onDraw paints a gradient over the
	 * pressed half and ACTION_UP passes the value to OnClickTop.
	 */
	private int mShowBack = 0;
	/**
	 * Fade counter for auto-hidden buttons: reset to 74, counted down by one per frame to 16 while
	 * measuring. Below 64 it scales icon alpha by mButtonAlpha/64; at 32 an enabled icon draws at
	 * 255*32>>6 = 127.
	 */
	public int mButtonAlpha = 74;
	/**
	 * Lux values for the light gauge ticks and the light bar-graph grid lines.
	 */
	private int[] mLightLogVal = { 0, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000 };
	/**
	 * Colour per quarter dB: entry k is DbToColor(k/4), so the 0x210 = 528 entries cover 0 to
	 * 131.75 dB and raw spectrum values index it directly.
	 */
	private int[] mDbColorTable = new int[0x210];

	// gauge
	private int mPreInputType = -1;
	/**
	 * mPrevR is the radius the needle paths and shaders were built for; mPrevDb and mPrevPeak are
	 * smoothed needle positions on a 0 to 100 dial scale, where 100 spans the full 270 degrees.
	 */
	private float mPrevR = 0.0f;
	private float mPrevDb = 0.0f;
	private float mPrevPeak = 0.0f;
	private Path mGPathDb;
	private Path mGPathPeak;
	private RectF mGRectf;
	private Paint mGPaint;
	private LinearGradient mGLinearGradient;
	private SweepGradient mGSweepGradientO;
	private SweepGradient mGSweepGradientC;
	private SweepGradient mGSweepGradientM;
	private RadialGradient mGRadialGradient;
	/**
	 * Label column widths measured at text size 100, reused until mDGFit no longer matches the
	 * input type.
	 */
	private float mDfgMsgWidth1 = 0.0f;
	private float mDfgMsgWidth2 = 0.0f;
	private int mDGFit = -1;
	/**
	 * Row thresholds for the gauge's level table, in dB for sound and lux for light, in ascending
	 * order.
	 */
	private final int[] mDfgSound = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 };
	private final int[] mDfgLight = { 1, 5, 50, 100, 320, 1000, 10000, 32000 };

	/**
	 * Background colours picked by index from the background dialog; GetBackgroundColor maps
	 * out-of-range indexes to the first entry.
	 */
	private final int[] gBackgroundColorTable = { Color.BLACK, Color.RED, 0xff00c000, Color.BLUE, 0xffc0c000,
			Color.MAGENTA, 0xff00c0c0, 0xffc0c0c0 };

	/**
	 * Colour of the captured reference trace and its label on the frequency screen.
	 */
	final int LABCOLOR = 0xffc00000;

	/**
	 * Gesture mode: 0 none, 1 one-finger drag, 2 two-finger pinch (spectrum screen only).
	 */
	private int mMoveMode = 0;
	/**
	 * mMoveX/mMoveY are the drag anchor, mZoomX/mZoomL the scroll and frequency values at the
	 * anchor, mMoveR the pinch distance already counted as zoom steps.
	 */
	private int mMoveX;
	private int mZoomX, mZoomL;
	private int mMoveY;
	private int mMoveR;
	/**
	 * Button index found at ACTION_DOWN, or -1; ACTION_UP only acts if the finger is still inside
	 * that same rect.
	 */
	private int mTouchButton = -1;
	/**
	 * Working seek-bar positions in the background dialog, each 10 below the dB value it stands
	 * for.
	 */
	private int gTempHiDb, gTempLoDb;
	/**
	 * Reference capture state: 0 none, 1 capture requested, 2 captured. At 1 DrawFrequencyGraph
	 * and DrawAddiInfo store the curve and peak label below; DrawFrequencyGraph then moves to 2. A
	 * size change in InitPaintObject resets it, as the stored coordinates no longer fit.
	 */
	int gLabState = 0;
	int gLabFindHz, gLabMaxDB;
	float gLabTextX, gLabTextY;
	Paint.Align gLabAlign;
	Path gLabGraphPath, gLabAddiInfo;

	/**
	 * Bar colours in pairs: entry 2n is the dark shade and 2n+1 the light shade of colour n, for
	 * the seven values of S.gBarColor.
	 */
	private final int[] gColorTable = new int[] { 0xff606060, 0xffffffff, 0xff800000, 0xffffc0c0, 0xff808000,
			0xffffffc0, 0xff008000, 0xffc0ffc0, 0xff008080, 0xffc0ffff, 0xff4040ff, 0xffc0c0ff, 0xff800080,
			0xffffc0ff };

	/**
	 * Set to force a complete spectrogram rebuild in the next frame instead of an incremental
	 * update.
	 */
	boolean gRedrawAll = false;

	/**
	 * A width of -1 never matches the real width, so the first InitPaintObject always computes the
	 * fonts.
	 */
	private int gWidth = -1, gHeight = 0;
	/**
	 * Display density, raised to at least 1.
	 */
	float gDensity;

	/**
	 * Each constructor finishes in InitView, so paints, icons and the colour table exist before
	 * the first draw.
	 */
	public NoiseMeterView(Context context) {
		super(context);
		InitView(context);
	}

	public NoiseMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitView(context);
	}

	public NoiseMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitView(context);
	}

	/**
	 * Set by InitPaintObject from the view's own aspect, not the display's.
	 */
	public int gScreenDirection = -1; // 0:Vertical, 1:Horizontal

	/**
	 * Maps a level in dB to a spectrogram colour. Palette 0 runs through seven 10 dB bands, each
	 * ramping bv from 0 to 255 via (db - band start) * 25.5; below 0 is black and 70 upward is
	 * white. At 35 dB, bv = 127 in the 30–40 band, giving (127, 0xc0 + 31, 0). The other palette
	 * is a grey ramp from 0 to 70 dB: 35 dB gives 35*255/70 = 127 in each channel, clamped to
	 * 0..255.
	 */
	private int DbToColor(float db) {
		if (S.gSpColor == 0) {
			int bv;
			if (db < 0)
				return Color.argb(255, 0, 0, 0);
			if (db < 10) {
				bv = (int) ((db - 0) * 25.5f);
				return Color.argb(255, bv >> 2, bv >> 2, bv);
			}
			if (db < 20) {
				bv = (int) ((db - 10) * 25.5f);
				return Color.argb(255, 0x40 - (bv >> 2), 0x40 + (bv * 3 >> 2),
						0xff);
			}
			if (db < 30) {
				bv = (int) ((db - 20) * 25.5f);
				return Color.argb(255, 0, 255 - (bv >> 2), 255 - bv);
			}
			if (db < 40) {
				bv = (int) ((db - 30) * 25.5f);
				return Color.argb(255, bv, 0xc0 + (bv >> 2), 0);
			}
			if (db < 50) {
				bv = (int) ((db - 40) * 25.5f);
				return Color.argb(255, 255, 255 - bv, 0);
			}
			if (db < 60) {
				bv = (int) ((db - 50) * 25.5f);
				return Color.argb(255, 255, 0, bv);
			}
			if (db < 70) {
				bv = (int) ((db - 60) * 25.5f);
				return Color.argb(255, 255, bv, 255);
			}
			return Color.argb(255, 255, 255, 255);
		} else {
			int bv = (int) (db * 255 / 70);
			if (255 < bv)
				bv = 255;
			if (bv < 0)
				bv = 0;
			return Color.argb(255, bv, bv, bv);
		}
	}

	/**
	 * Takes a level in quarter dB; the shift divides by 4 rounding down, so 250 prints "62dB".
	 */
	private String DbToString(int db) {
		return String.format("%ddB", db >> 2);
	}

	/**
	 * Groups thousands with a comma and pads the remainder: 12345 gives "12,345Hz", 1005 gives
	 * "1,005Hz".
	 */
	private String HzToString(int hz) {
		if (hz < 1000)
			return String.format("%dHz", hz);
		else
			return String.format("%d,%03dHz", hz / 1000, hz % 1000);
	}

	/**
	 * Must be rerun after S.gSpColor changes, as the table caches the palette.
	 */
	private void MakeColorTable() {
		for (int k = 0; k < 0x210; k++) {
			mDbColorTable[k] = DbToColor((float) k / 4f);
		}
	}

	/**
	 * Recomputes fonts only when the view size changes or on the first call, since onDraw calls it
	 * every frame. Sizes scale with width: a 1080 px portrait view gets a 54 top font, 120 dB
	 * font, 37.8 explanation font and 24 battery font. In landscape the top and dB sizes are
	 * multiplied by gRatio so they do not grow with the longer side; the big text size is not.
	 */
	private void InitPaintObject() {
		int w = getWidth();
		int h = getHeight();
		if (w != gWidth || h != gHeight || gScreenDirection == -1) {
			gWidth = w;
			gHeight = h;

			gScreenDirection = (w < h) ? 0 : 1;

			gLabState = 0;

			gTopFontSize = gWidth * 0.05f;
			gDBFontSize = gWidth * 0.111111f;

			if (gScreenDirection == 1) {
				gTopFontSize *= gRatio;
				gDBFontSize *= gRatio;
			}

			gDBFontSizeBig = gWidth * 0.27f;
			gExpFontSize = gTopFontSize * 0.7f;
			gBatteryFontSize = gDBFontSize * 0.2f;

			gPaintTopFont.setTextSize(gTopFontSize);
			gPaintExpFont.setTextSize(gExpFontSize);
			gPaintDBFont.setTextSize(gDBFontSize);
			gPaintUnitFont.setTextSize(gDBFontSize * 0.7f);
			gPaintInfo.setTextSize(gExpFontSize);
			gPaintBattery.setTextSize(gBatteryFontSize);
		}
	}

	/**
	 * Builds every Paint, the colour table and the icons, and reads the display metrics through
	 * NoiseMeterActivity.gActivity, so that static must already be set when the view is
	 * constructed.
	 */
	public void InitView(Context context) {
		gPaintTopFont = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintTopFont.setColor(Color.WHITE);

		gPaintExpFont = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintExpFont.setColor(0xffa0a0a0);

		gPaintDBFont = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintDBFont.setColor(Color.WHITE);
		gPaintDBFont.setFakeBoldText(true);
		gPaintDBFont.setSubpixelText(true);

		gPaintUnitFont = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintUnitFont.setColor(0xff00a000);
		gPaintUnitFont.setFakeBoldText(true);
		gPaintUnitFont.setSubpixelText(true);

		gPaintBar = new Paint();
		gPaintBar.setColor(0xff00a000);
		gPaintBar.setStrokeWidth(1.0f);
		gPaintBar.setStyle(Paint.Style.FILL_AND_STROKE);

		gPaintMax = new Paint();
		gPaintMax.setColor(Color.GREEN);
		gPaintMax.setStrokeWidth(1.0f);
		gPaintMax.setStyle(Paint.Style.FILL_AND_STROKE);

		gPaintLine = new Paint();
		gPaintLine.setColor(0x40FFFFFF);
		gPaintLine.setStrokeWidth(1.0f);
		gPaintLine.setStyle(Paint.Style.FILL_AND_STROKE);

		gPaintInfo = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintInfo.setSubpixelText(true);
		gPaintInfo.setStrokeCap(Paint.Cap.ROUND);

		gPaintBattery = new Paint(Paint.ANTI_ALIAS_FLAG);
		gPaintBattery.setColor(Color.BLACK);
		gPaintBattery.setSubpixelText(true);
		gPaintBattery.setTextAlign(Paint.Align.CENTER);

		MakeColorTable();

		gPaintBmp = new Paint(Paint.FILTER_BITMAP_FLAG);

		// Rects start empty, so no tap matches a button until a screen has laid them out.
		for (int k = 0; k < gButtonsBmpRect.length; k++) {
			gButtonsBmpRect[k] = new Rect(0, 0, 0, 0);
		}

		for (int k = 0; k < gButtonsBmp.length; k++) {
			// Loads gButtonsBmp.length icons from consecutive resource ids counted up from a fixed
			// base, so the index used by the draw methods is the offset from that base.
			gButtonsBmp[k] = BitmapFactory.decodeResource(getResources(), 2131034224 + k);
		}

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) NoiseMeterActivity.gActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			display.getMetrics(dm);
			gDensity = dm.density;
			if (gDensity < 1.0f)
				gDensity = 1.0f;
			// Taken as short side over long side whatever the orientation: a 1080 x 1920 display
			// gives 0.5625.
			if (dm.heightPixels < dm.widthPixels)
				gRatio = (float) dm.heightPixels / (float) dm.widthPixels;
			else
				gRatio = (float) dm.widthPixels / (float) dm.heightPixels;
		} else {
			gRatio = 1.0f;
			gDensity = 1.0f;
		}
	}

	/**
	 * Clamps gZoomZ to 1..GetMaxZoom and gZoomL to its legal range, forcing a full redraw on any
	 * correction. In linear mode the visible band is SPENDHZ/gZoomZ wide, so gZoomL may rise to
	 * SPENDHZ minus that width; at zoom 4 that is three quarters of SPENDHZ. Both log modes keep
	 * the lower bound between 50 and 800 Hz.
	 */
	private void CheckZoomFactor() {
		int maxzoom = GetMaxZoom();
		if (gZoomZ < 1) {
			gZoomZ = 1;
			SetRedrawAll();
		}
		if (maxzoom < gZoomZ) {
			gZoomZ = maxzoom;
			SetRedrawAll();
		}

		if (S.gSpType == 0) {
			if (gZoomL < 0) {
				gZoomL = 0;
				SetRedrawAll();
			}
			if (NoiseMeterService.SPENDHZ - NoiseMeterService.SPENDHZ / gZoomZ < gZoomL) {
				gZoomL = NoiseMeterService.SPENDHZ - NoiseMeterService.SPENDHZ / gZoomZ;
				SetRedrawAll();
			}
		} else {
			if (gZoomL < 50) {
				gZoomL = 50;
				SetRedrawAll();
			}
			if (800 < gZoomL) {
				gZoomL = 800;
				SetRedrawAll();
			}
		}
	}

	/**
	 * Besides the local rebuild flag it sets the service flag that asks for another frame.
	 */
	private void SetRedrawAll() {
		gRedrawAll = true;
		NoiseMeterService.gUpdate = true;
	}

	/**
	 * Advances each animation by one step per frame. Once the value reaches or passes its target
	 * it snaps to it and the step and target are cleared: gZoomX 0 with step 8 and target 32 runs
	 * 8, 16, 24, 32 and stops.
	 */
	private void MoveZoomFactor() {
		if (gZoomDL > 0) {
			gZoomL += gZoomDL;
			if (gZoomTL <= gZoomL) {
				gZoomL = gZoomTL;
				gZoomTL = 0;
				gZoomDL = 0;
			}
		} else if (gZoomDL < 0) {
			gZoomL += gZoomDL;
			if (gZoomL <= gZoomTL) {
				gZoomL = gZoomTL;
				gZoomTL = 0;
				gZoomDL = 0;
			}
		}
		if (gZoomDX > 0) {
			gZoomX += gZoomDX;
			if (gZoomTX <= gZoomX) {
				gZoomX = gZoomTX;
				gZoomTX = 0;
				gZoomDX = 0;
			}
		} else if (gZoomDX < 0) {
			gZoomX += gZoomDX;
			if (gZoomX <= gZoomTX) {
				gZoomX = gZoomTX;
				gZoomTX = 0;
				gZoomDX = 0;
			}
		}
	}

	/**
	 * Allows more frequency zoom at higher sample rates: up to 11025 Hz gives 4, up to 22050 Hz
	 * gives 8, anything above gives 16.
	 */
	private int GetMaxZoom() {
		return (S.gSampleRate <= 11025 ? 4 : (S.gSampleRate <= 22050 ? 8 : 16));
	}

	// Per-step ratio so that height steps multiply up to ssize
	private double CalcLogFactor(double ssize, int height) {
		// Caches the last result so the several calls per frame with the same arguments skip exp
		// and log. Example: ssize 100 over height 2 gives 10, so two multiplications raise a start
		// value a hundredfold.
		if (ssize != mCacheSsize || height != mCacheHeight) {
			mCacheSsize = ssize;
			mCacheHeight = height;
			mCacheRv = Math.exp(Math.log(ssize) / height);
		}
		return mCacheRv;
	}

	/**
	 * Returns the rounded distance between the first two pointers, or 0 with fewer than two; it is
	 * the pinch measure used by OnZoomSpectrum.
	 */
	private int GetMultiTouchDist(MotionEvent ev) {
		if (ev.getPointerCount() < 2)
			return 0;
		try {
			int dx = (int) ev.getX(1) - (int) ev.getX(0);
			int dy = (int) ev.getY(1) - (int) ev.getY(0);
			return (int) (Math.sqrt(dx * dx + dy * dy) + 0.5);
		} catch (Exception e) {
			// pointer vanished between the count check and the read
		}
		return 0;
	}

	// sound: value as is, light: 200 * log10(lux + 1) capped at 100000 lux
	private int ConvDB(float _db) {
		// Light readings map onto 0..1000: 99 lux gives log10(100) * 200 = 400, 0 lux gives 0, and
		// anything from 99999 lux up gives 1000. That is ten times the 0..100 dial scale, which is
		// why the gauge multiplies these values by 0.27 degrees and the sound values by 2.7.
		if (S.gInputType != 0) {
			float lux = _db + 1.0f;
			if (lux < 1.0f)
				lux = 1.0f;
			_db = (float) Math.log10(100000.0f < lux ? 100000.0f : lux) * 200.0f;
		}
		return (int) (_db + 0.5f);
	}

	/**
	 * Falls back to 200 px when the parent sets no limit, otherwise takes the offered size for
	 * both EXACTLY and AT_MOST.
	 */
	private int measure(int measureSpec) {
		if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED)
			return 200;
		else
			return MeasureSpec.getSize(measureSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
	}

	/**
	 * Draws the text twice: a 2 px stroke in edgeColor as an outline, then a fill in color. It
	 * leaves the paint in FILL style with stroke width 1 and the fill colour.
	 */
	private void DrawBoldText(Canvas canvas, String text, float x, float y, Paint paint, int color, int edgeColor) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);
		paint.setColor(edgeColor);
		canvas.drawText(text, x, y, paint);
		paint.setStrokeWidth(1.0f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawText(text, x, y, paint);
	}

	/**
	 * Draws the dial centred in the given box with the canvas origin moved to its centre. Static
	 * parts are painted once into gBitmap and reused until the size, radius or input type changes.
	 * The min/max sector, numeric readout and smoothed needles are redrawn every frame on top. The
	 * canvas save here is matched by the restore at the end.
	 */
	private void DrawGaugeBody(Canvas canvas, int x, int y, int gw, int gh) {
		canvas.save();
		canvas.translate(x + gw / 2, y + gh / 2);
		// bcSize is the dial radius, half the box's shorter side; bsize, 5% of it, is the unit for
		// strokes, insets and text sizes.
		float bcSize = (gw >= gh ? gh : gw) * 0.5f;
		float bsize = bcSize * 0.05f;
		float mbcSize = -bcSize;

		// The bitmap side is 2.1 radii, a little over the diameter, so the outer ring stroke is
		// not cut off.
		int cbsize = (int) (bcSize * 2.1);
		boolean redraw;
		// Compares against the shared size fields, so after the spectrogram has used gBitmap the
		// dial is reallocated and repainted.
		if (gBitmapW == cbsize && gBitmapH == cbsize) {
			redraw = false;
		} else {
			gBitmapW = cbsize;
			gBitmapH = cbsize;
			if (gBitmap != null)
				gBitmap.recycle();
			gBitmap = Bitmap.createBitmap(gBitmapW, gBitmapH, Bitmap.Config.ARGB_8888);
			redraw = true;
		}

		int center = cbsize >> 1;

		// Paths and shaders are built in radius-relative coordinates around the origin, so they
		// only need rebuilding when the radius changes.
		if (mPrevR != bcSize) {
			mPrevR = bcSize;

			mGRectf = new RectF();
			mGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mGPaint.setAntiAlias(true);
			mGPathDb = new Path();
			// Needle outline pointing along +x: a short tail at a quarter radius behind the pivot
			// and a tip at three quarters of the radius; it is rotated into place when drawn.
			mGPathDb.moveTo(0.24f * mbcSize, 0);
			mGPathDb.lineTo(0.25f * mbcSize, 0.05f * mbcSize);
			mGPathDb.lineTo(0.75f * bcSize, 0.01f * mbcSize);
			mGPathDb.lineTo(0.75f * bcSize, 0.01f * bcSize);
			mGPathDb.lineTo(0.25f * mbcSize, bsize);
			mGPathDb.close();
			mGPathPeak = new Path();
			mGPathPeak.moveTo(0.22f * mbcSize, 0.005f * mbcSize);
			mGPathPeak.lineTo(0.6f * bcSize, 0.005f * mbcSize);
			mGPathPeak.lineTo(0.6f * bcSize, 0.005f * bcSize);
			mGPathPeak.lineTo(0.22f * mbcSize, 0.005f * bcSize);
			mGPathPeak.close();

			mGLinearGradient = new LinearGradient(mbcSize, mbcSize, bcSize, bcSize, Color.WHITE, 0xff808080, Shader.TileMode.CLAMP);
			float hub = bsize * 0.5f;
			mGRadialGradient = new RadialGradient(hub, hub, bcSize * 0.15f, new int[] { 0xffa0a0a0, 0xffa0a0a0, 0x00a0a0a0 },
					new float[] { 0f, 0.9f, 1f }, Shader.TileMode.CLAMP);
			mGSweepGradientO = new SweepGradient(0, 0, new int[] { Color.WHITE, 0xff808080, Color.WHITE }, new float[] { 0f, 0.5f, 1f });
			// The colour ring is drawn after a total rotation of 45 degrees, so the transparent
			// first quarter covers the gap at the bottom between 45 and 135 degrees. On the 0–100
			// dial scale green then covers 0–40, yellow 40–70 and red 70–100.
			mGSweepGradientC = new SweepGradient(0, 0, new int[] { 0, 0, 0xff00ff00, 0xff00c000, 0xffffff00, 0xffffff00, 0xffff0000, 0xff800000 },
					new float[] { 0f, 0.25f, 0.25f, 0.55f, 0.55f, 0.775f, 0.775f, 1f });
			mGSweepGradientM = new SweepGradient(0, 0, new int[] { 0xffc0c0c0, 0xff606060, 0xffc0c0c0 }, new float[] { 0f, 0.5f, 1f });
			redraw = true;
		}

		// Resets the needles so they do not sweep from a value on the other input's scale.
		if (S.gInputType != mPreInputType) {
			mPreInputType = S.gInputType;
			mPrevPeak = 0f;
			mPrevDb = 0f;
			redraw = true;
		}

		// Paints the static face into gBitmap using its own Canvas centred on the bitmap.
		if (redraw) {
			Canvas bc = new Canvas(gBitmap);

			bc.translate(center, center);
			mGPaint.setColor(Color.WHITE);

			mGPaint.setShader(mGLinearGradient);
			bc.drawCircle(0, 0, bcSize, mGPaint);

			bc.save();
			// Rotations accumulate: the outer ring is drawn at -135 degrees, then the 180 degree
			// turn puts the inner and coloured rings at 45 degrees.
			bc.rotate(-135.0f, 0, 0);
			mGPaint.setShader(mGSweepGradientO);
			mGPaint.setStyle(Paint.Style.STROKE);
			mGPaint.setStrokeWidth(bsize);
			mGPaint.setColor(Color.WHITE);
			bc.drawCircle(0, 0, bcSize, mGPaint);
			mGPaint.setStrokeWidth(bsize * 0.5f);
			bc.rotate(180.0f, 0, 0);
			bc.drawCircle(0, 0, bcSize - bsize, mGPaint);
			mGPaint.setStrokeWidth(bsize * 0.7f);
			mGPaint.setShader(mGSweepGradientC);
			bc.drawCircle(0, 0, bcSize - 2.0f * bsize, mGPaint);

			bc.restore();

			float inset = 3.8f * bsize;
			mGRectf.set(mbcSize + inset, mbcSize + inset, bcSize - inset, bcSize - inset);
			mGPaint.setShader(null);
			mGPaint.setColor(Color.BLACK);
			mGPaint.setStyle(Paint.Style.STROKE);
			// Light ticks sit at ConvDB(lux) * 0.27 + 135 degrees: 100 lux gives ConvDB 401, so
			// about 243 degrees, on a logarithmic spacing.
			if (S.gInputType != 0) {
				mGPaint.setStrokeWidth(1.54f * bsize);
				for (int k = 0; k < mLightLogVal.length; k++) {
					float sx = ConvDB(mLightLogVal[k]) * 0.27f + 135.0f;
					bc.drawArc(mGRectf, sx - 0.8f, 1.6f, false, mGPaint);
				}
			} else {
				// Sound scale: 11 major ticks 27 degrees apart, one per 10 dB, and 41 minor ticks
				// 6.75 degrees apart, one per 2.5 dB, spanning 270 degrees from 135.
				mGPaint.setStrokeWidth(1.54f * bsize);
				float sx = 135.0f;
				for (int k = 0; k <= 10; k++) {
					bc.drawArc(mGRectf, sx - 1.0f, 2.0f, false, mGPaint);
					sx += 27.0f;
				}
				mGPaint.setStrokeWidth(0.77f * bsize);
				sx = 135.0f;
				for (int k = 0; k <= 40; k++) {
					bc.drawArc(mGRectf, sx - 0.5f, 1.0f, false, mGPaint);
					sx += 6.75f;
				}
			}

			mGPaint.setTextSize(2.2f * bsize);
			mGPaint.setTextAlign(Paint.Align.CENTER);
			mGPaint.setStrokeWidth(0f);
			mGPaint.setStyle(Paint.Style.FILL);

			if (S.gInputType != 0) {
				for (int k = 0; k < mLightLogVal.length; k++) {
					// The constant converts degrees to radians; the labels sit at 66% of the
					// radius, just inside the ticks.
					double rad = (ConvDB(mLightLogVal[k]) * 0.27f + 135.0f) * 0.017453292f;
					float mx2 = (float) Math.cos(rad) * bcSize * 0.66f;
					float my2 = (float) Math.sin(rad) * bcSize * 0.66f;
					bc.drawText(mLightLogVal[k] < 1000 ? (String.format("%d", mLightLogVal[k]))
							: (String.format("%dK", mLightLogVal[k] / 1000)), mx2, my2 + 0.44f * bsize, mGPaint);
				}
			} else {
				float sx = 135.0f;
				for (int k = 0; k <= 10; k++) {
					double rad = 0.017453292f * sx;
					float mx2 = (float) Math.cos(rad) * bcSize * 0.68f;
					float my2 = (float) Math.sin(rad) * bcSize * 0.68f;
					bc.drawText(String.format("%d", k * 10), mx2, my2 + 0.44f * bsize, mGPaint);
					sx += 27.0f;
				}
			}
		}
		// Places the cached face so its centre lands on the translated origin.
		canvas.drawBitmap(gBitmap, -center, -center, null);

		// Shaded sector from the lowest to the highest reading, drawn only when they differ. After
		// the 135 degree turn, angle 0 is the scale start: sound 40 to 60 dB spans 108 to 162
		// degrees, a 54 degree sweep.
		if (S.gShowMinMax && NoiseMeterService.gLowDB < NoiseMeterService.gHighDB) {
			float xcbsize = bcSize - 2.35f * bsize;
			mGRectf.set(-xcbsize, -xcbsize, xcbsize, xcbsize);
			canvas.save();
			mGPaint.setColor(0x408080ff);
			mGPaint.setShader(null);
			canvas.rotate(135.0f, 0, 0);
			float startAngle, endAngle;
			if (S.gInputType == 0) {
				startAngle = NoiseMeterService.gLowDB * 2.7f;
				endAngle = NoiseMeterService.gHighDB * 2.7f;
			} else {
				startAngle = ConvDB(NoiseMeterService.gLowDB) * 0.27f;
				endAngle = 0.27f * ConvDB(NoiseMeterService.gHighDB);
			}
			canvas.drawArc(mGRectf, startAngle, endAngle - startAngle, true, mGPaint);
			canvas.restore();
		}

		// draw db text
		float dbx = 0.1f * bcSize;
		float dby = bcSize * 0.75f;
		mGPaint.setShader(null);
		mGPaint.setStyle(Paint.Style.FILL);
		String str;
		if (S.gInputType == 0) {
			str = String.format("%d", (int) NoiseMeterService.gDB);
			mGPaint.setTextSize(7.0f * bsize);
		} else {
			if (NoiseMeterService.gDB < 1000)
				str = String.format("%d", (int) NoiseMeterService.gDB);
			else
				str = String.format("%d", (int) (NoiseMeterService.gDB * 0.001f));
			mGPaint.setTextSize(6.5f * bsize);
		}

		mGPaint.setTextAlign(Paint.Align.RIGHT);
		mGPaint.setColor(Color.WHITE);
		canvas.drawText(str, dbx + 1, dby + 1, mGPaint);
		mGPaint.setColor(Color.BLACK);
		canvas.drawText(str, dbx, dby, mGPaint);

		mGPaint.setTextAlign(Paint.Align.LEFT);
		mGPaint.setTextSize(4.0f * bsize);
		if (S.gInputType == 0) {
			str = "dB";
		} else {
			if (NoiseMeterService.gDB < 1000)
				str = "lux";
			else
				str = "Klux";
		}
		mGPaint.setColor(Color.WHITE);
		canvas.drawText(str, dbx + 1, dby + 1, mGPaint);
		mGPaint.setColor(Color.BLACK);
		canvas.drawText(str, dbx, dby, mGPaint);

		// draw gauge
		if (S.gInputType == 0) {
			mPrevDb = mPrevDb * 0.8f + NoiseMeterService.gDB * 0.2f;
			mPrevPeak = mPrevPeak * 0.7f + NoiseMeterService.gPeakDB * 0.3f;
		} else {
			mPrevDb = mPrevDb * 0.8f + ConvDB(NoiseMeterService.gDB) * 0.02f;
			mPrevPeak = mPrevPeak * 0.7f + ConvDB(NoiseMeterService.gPeakDB) * 0.03f;
		}
		canvas.save();
		mGPaint.setColor(Color.WHITE);
		mGPaint.setShader(mGRadialGradient);
		float hub = bsize * 0.5f;
		float hubR = bcSize * 0.15f;
		// A translucent grey copy of each needle, offset by half a stroke unit, is drawn first
		// beneath the coloured needle as its shadow.
		canvas.drawCircle(hub, hub, hubR, mGPaint);
		mGPaint.setColor(0x80a0a0a0);
		mGPaint.setShader(null);
		canvas.translate(hub, hub);
		canvas.rotate(mPrevDb * 2.7f + 135.0f, 0, 0);
		canvas.drawPath(mGPathDb, mGPaint);
		canvas.restore();

		if (S.gShowPeak) {
			canvas.save();
			canvas.translate(hub, hub);
			canvas.rotate(mPrevPeak * 2.7f + 135.0f, 0, 0);
			canvas.drawPath(mGPathPeak, mGPaint);
			canvas.restore();
		}

		canvas.save();
		canvas.rotate(mPrevDb * 2.7f + 135.0f);
		mGPaint.setColor(Color.RED);
		// Moves the bright band of the needle's gradient across its width as the level changes:
		// zero shift at 33.3, -0.2 at 100.
		float shift = (33.3f - mPrevDb) * 0.003f;
		LinearGradient linearGradient = new LinearGradient(0, mbcSize * 0.1f, 0, dbx,
				new int[] { Color.BLACK, 0xffc00000, 0xffff4040, 0xffc00000, Color.BLACK },
				new float[] { 0f, 0.4f + shift, 0.5f + shift, shift + 0.6f, 1f }, Shader.TileMode.CLAMP);
		mGPaint.setShader(linearGradient);
		canvas.drawPath(mGPathDb, mGPaint);
		mGPaint.setShader(null);
		canvas.restore();

		if (S.gShowPeak) {
			canvas.save();
			canvas.rotate(mPrevPeak * 2.7f + 135.0f);
			mGPaint.setColor(0xff800000);
			canvas.drawPath(mGPathPeak, mGPaint);
			canvas.restore();
		}

		// Caps the needle pivot with a shaded disc.
		canvas.save();
		mGPaint.setShader(mGSweepGradientM);
		mGPaint.setColor(Color.WHITE);
		canvas.rotate(-135.0f);
		canvas.drawCircle(0, 0, hubR, mGPaint);
		canvas.restore();

		canvas.restore();
	}

	/**
	 * Lists level thresholds, highest first, each with a descriptive label, and enlarges and
	 * whitens the first row whose threshold the current reading reaches. The labels are read as
	 * consecutive string ids from the first level string, one per threshold, so the string
	 * resources must stay in that order. Text widths are measured once per input type at size 100
	 * and scaled to fit.
	 */
	private void DrawGaugeInfo(Canvas canvas, int x, int y, int w, int h) {
		int labels, db[];
		Resources res = getResources();
		Paint bc = new Paint(Paint.ANTI_ALIAS_FLAG);
		bc.setAntiAlias(true);
		if (S.gInputType == 0) {
			labels = R.string.sound_level_0;
			db = mDfgSound;
		} else {
			labels = R.string.light_level_0;
			db = mDfgLight;
		}
		int num = db.length;
		if (mDfgMsgWidth2 == 0 || mDGFit != S.gInputType) {
			mDfgMsgWidth2 = 0;
			mDGFit = S.gInputType;
			bc.setTextSize(100f);
			mDfgMsgWidth1 = bc.measureText((S.gInputType == 0) ? "90dB " : "32Klux ");
			// Keeps the widest label width among all rows so the whole column fits.
			for (int k = num - 1; k >= 0; k--) {
				float wdt = bc.measureText(res.getString(labels + k));
				if (mDfgMsgWidth2 < wdt)
					mDfgMsgWidth2 = wdt;
			}
		}
		// Leaves a 5% margin on every side, so the content uses 90% of the box.
		int sx = x + w / 20;
		w = w * 9 / 10;
		int sy = y + h / 20;
		h = h * 9 / 10;
		// The font is capped by both width and height. The rows need (num-1) line heights plus
		// (num+7)/5 more: ten sound rows in a 620 px box give h/12.4 = 50.
		float fontsize = w * 100 / (mDfgMsgWidth1 + mDfgMsgWidth2);
		float lines = num - 1;
		float extra = num + 1 + 6;
		float fitsize = h / (lines + extra / 5f);
		if (!(fontsize < fitsize))
			fontsize = fitsize;
		bc.setShadowLayer(fontsize * 0.05f, 0, 0, 0x80000000);
		// textX is the column boundary: values end here right-aligned and labels start here
		// left-aligned, with the whole block centred horizontally.
		float textX = sx + (w - (mDfgMsgWidth2 + mDfgMsgWidth1) * fontsize / 100f) * 0.5f + mDfgMsgWidth1 * fontsize / 100f;
		float textY = sy + (h - (lines * fontsize + extra * fontsize / 5f)) * 0.5f;
		boolean check = false;
		// Only the first row from the top that passes gets the larger font and 7/5 spacing; at 65
		// dB that is the 60 dB row.
		for (int k = num - 1; k >= 0; k--) {
			if (!check && db[k] <= NoiseMeterService.gDB) {
				textY += 7f * fontsize / 5f;
				bc.setTextSize(6f * fontsize / 5f);
				bc.setColor(Color.WHITE);
				check = true;
			} else {
				textY += 6f * fontsize / 5f;
				bc.setTextSize(fontsize);
				bc.setColor(0xc0ffffff);
			}
			bc.setTextAlign(Paint.Align.RIGHT);
			// For sound, k * 10 equals mDfgSound[k], so the value column matches the thresholds.
			String decibel = S.gInputType == 0 ? (String.format("%ddB ", k * 10)) : (db[k] < 1000) ? (String.format("%dlux ", db[k]))
					: (String.format("%dKlux ", db[k] / 1000));
			canvas.drawText(decibel, textX, textY, bc);
			bc.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(res.getString(labels + k), textX, textY, bc);
		}
	}

	//
	// SpectrumAnalyzer
	//
	private void DrawSpectrum(Canvas canvas, int left, int top, int right, int bottom) {
		// A service clear returns zoom and scroll to their defaults: lower bound 0 Hz for linear
		// and 100 Hz for the log types.
		if (NoiseMeterService.gSpBuffClear) {
			gZoomTX = 0;
			gZoomDX = 0;
			gZoomTL = 0;
			gZoomDL = 0;
			gZoomZ = 1;
			gZoomL = S.gSpType * 100;
			gZoomX = 0;
		}
		int buttonSize = (int) (gExpFontSize * 3.0f);
		Rect rect;
		// With auto-hide the buttons float over the graph's lower left in a 2 x 6 block shrunk to
		// fit the height, and no space is reserved. Otherwise a dark strip is cut off the graph:
		// one button high along the bottom in portrait, two buttons wide down the right in
		// landscape.
		if (S.gSpAutoHide) {
			int px = (int) (4.0f * gExpFontSize) + left;
			int py = bottom - (int) (gExpFontSize * 1.5f);
			if (py - buttonSize * SP_MENU_Y < top)
				buttonSize = (py - top) / SP_MENU_Y;
			rect = new Rect(px, py - buttonSize * SP_MENU_Y, buttonSize * 2 + px, py);
		} else {
			gPaintBar.setColor(0xff303030);
			int w = right - left;
			int h = bottom - top;
			if (w < h) {
				int size = w / SP_MENU_X;
				if (size < buttonSize)
					buttonSize = size;
				rect = new Rect(left, bottom - buttonSize, right, bottom);
				canvas.drawRect(rect, gPaintBar);
				bottom -= buttonSize;
			} else {
				int size = h / SP_MENU_Y;
				if (size < buttonSize)
					buttonSize = size;
				rect = new Rect(right - buttonSize * 2, top, right, bottom);
				canvas.drawRect(rect, gPaintBar);
				right -= buttonSize * 2;
			}
		}

		gSpBuffNum = NoiseMeterService.gSpBuffNum;
		gSpBuffIdx = NoiseMeterService.gSpBuffIdx;

		// The animation step runs before the clamp, so a target outside the legal range is pulled
		// back in the same frame.
		MoveZoomFactor();
		CheckZoomFactor();

		int freq_start = gZoomL;
		int freq_end;
		int fqnum;
		int ofs;
		// Linear shows SPENDHZ/gZoomZ Hz from gZoomL, starting at bin ofs. At zoom 2 with gZoomL
		// at a quarter of SPENDHZ that is half the bins from a quarter of the way in. The log
		// types take bins from 0 to SPENDHZ/gZoomZ, and gZoomL serves only as the bottom of the
		// log axis.
		if (S.gSpType == 0) {
			// linear
			freq_end = NoiseMeterService.SPENDHZ / gZoomZ + gZoomL;
			fqnum = NoiseMeterService.SPECTRUMSIZE / gZoomZ;
			ofs = NoiseMeterService.SPECTRUMSIZE * gZoomL / NoiseMeterService.SPENDHZ;
		} else {
			// log
			freq_end = NoiseMeterService.SPENDHZ / gZoomZ;
			fqnum = NoiseMeterService.SPECTRUMSIZE / gZoomZ;
			ofs = 0;
		}

		// The legend strip at the bottom returns its height, which is taken off the graph.
		int graphBottom = (int) (bottom - DrawBottomLegend(canvas, left, top, right, bottom, freq_start, freq_end));

		gPaintBar.setColor(0xff606060);
		float lineY = graphBottom - 1;
		canvas.drawLine(left, lineY, right, lineY, gPaintBar);
		// A divider and 2 px gap appear only when the right edge is not the screen edge, i.e. when
		// a button strip sits to the right.
		if (right != gWidth) {
			float lineX = right - 1;
			canvas.drawLine(lineX, top, lineX, graphBottom, gPaintBar);
			right -= 2;
		}
		int graphEnd = graphBottom - 2;

		gBitmapDst.set(left, top, right, graphEnd);

		// dense is the minimum screen pixels per bitmap pixel: half the display density, but at
		// least 1.
		float dense = gDensity * 0.5f;
		if (dense < 1)
			dense = 1;
		int graphWidth = right - left;
		int gy = 16;
		int gx, dx;
		// dx doubles until the graph width divided by dx fits in the ring's SPGRAPHSIZE columns
		// and each column spans at least dense pixels. A 1000 px graph with a 256-column ring gets
		// dx = 4 and so 250 bitmap columns.
		if (graphWidth < 16) {
			dx = 1;
			gx = 16;
		} else {
			gx = graphWidth;
			dx = 1;
		}
		while (NoiseMeterService.SPGRAPHSIZE * dx < gx)
			dx *= 2;
		while (dx < dense)
			dx *= 2;
		int bmpW = gx / dx;
		if (bmpW < 16)
			bmpW = 16;
		// The scroll-back limit is the ring length minus what is on screen.
		int maxZoomX = NoiseMeterService.SPGRAPHSIZE - bmpW;
		if (maxZoomX < gZoomX) {
			gZoomX = maxZoomX;
			gZoomTX = 0;
			gZoomDX = 0;
			gRedrawAll = true;
		}
		int graphHeight = graphEnd - top;
		if (graphHeight < 10)
			graphHeight = 10;
		int step, rows;
		// Linear: step is the number of bins merged per row, doubled until the rows fit the height
		// at dense px each. Log: the row count is halved from fqnum until it fits, and step stays
		// 1. In both cases the bitmap is at least 16 rows tall.
		if (S.gSpType == 0) {
			for (step = 1; graphHeight * step < fqnum * dense; step *= 2)
				;
			rows = fqnum / step;
		} else {
			for (rows = fqnum; graphHeight < rows * dense; rows /= 2)
				;
			step = 1;
		}
		if (rows >= 16)
			gy = rows;

		// Incremental path: with the bitmap size unchanged and no rebuild pending, only columns
		// added since the last frame are drawn. A pending service clear first blanks the bitmap
		// and restarts at column 0.
		if (gBitmapW == bmpW && gBitmapH == gy && !gRedrawAll) {
			// time draws
			if (NoiseMeterService.gSpBuffClear) {
				NoiseMeterService.gSpBuffClear = false;
				gBitmap.eraseColor(0xff000000);
				gPrevSpBuffIdx = 0;
			}
			if (S.gSpType == 0)
				DrawLinearSpectrumUpdate(fqnum, ofs, step);
			else
				DrawLogSpectrumUpdate(fqnum, freq_end);

			// gBitmap is used as a ring: source columns 0..gSpDrawX hold the newest data and go to
			// the right end of the graph, and the rest holds older data on the left. With 100
			// columns, gSpDrawX 30 and a 500 px graph, ii is 150, so columns 0–30 fill the last
			// 150 px.
			int ii = graphWidth * gSpDrawX / gBitmapW;
			if (gSpDrawX > 0) {
				gBitmapSrc.set(0, 0, gSpDrawX, gBitmapH);
				gBitmapDst.left = right - ii;
				gBitmapDst.right = right;
				canvas.drawBitmap(gBitmap, gBitmapSrc, gBitmapDst, null);
			}
			if (gSpDrawX < gBitmapW) {
				gBitmapSrc.set(gSpDrawX, 0, gBitmapW, gBitmapH);
				gBitmapDst.left = left;
				gBitmapDst.right = right - ii;
				canvas.drawBitmap(gBitmap, gBitmapSrc, gBitmapDst, null);
			}
		} else {
			// Full rebuild: the bitmap is reallocated if its size changed; the pixel array is
			// grown when too small, otherwise zeroed.
			if (gBitmapW != bmpW || gBitmapH != gy) {
				gBitmapW = bmpW;
				gBitmapH = gy;
				if (gBitmap != null)
					gBitmap.recycle();
				gBitmap = Bitmap.createBitmap(gBitmapW, gBitmapH, Bitmap.Config.ARGB_8888);
			}
			int size = bmpW * gy;
			if (gBitmapArraySize < size) {
				gBitmapArraySize = size;
				gBitmapArray = new int[size];
			} else {
				Arrays.fill(gBitmapArray, 0);
			}
			if (S.gSpType == 0)
				DrawLinearSpectrumAll(fqnum, ofs, step);
			else
				DrawLogSpectrumAll(fqnum, freq_end);

			gBitmap.setPixels(gBitmapArray, 0, gBitmapW, 0, 0, gBitmapW, gBitmapH);
			gBitmapSrc.set(0, 0, gBitmapW, gBitmapH);
			canvas.drawBitmap(gBitmap, gBitmapSrc, gBitmapDst, null);

			// A full rebuild fills columns left to right from the oldest, so the next incremental
			// write starts at column 0. While a scroll or frequency animation is still moving, the
			// rebuild flag stays set so every frame is redrawn whole.
			NoiseMeterService.gSpBuffClear = false;
			gSpDrawX = 0;
			if (gZoomDL == 0 && gZoomDX == 0)
				gRedrawAll = false;
			else
				SetRedrawAll();
		}
		// Recorded after both paths so the next incremental update starts where this frame ended.
		gPrevSpBuffIdx = gSpBuffIdx;

		// Overlays run after the bitmap so they sit on top; the bottom legend already ran, which
		// DrawSpectrumAddiInfo depends on.
		DrawSpectrumAddiInfo(canvas, left, top, right, graphEnd, freq_start, freq_end, fqnum, ofs);
		if (S.gSpType == 0) {
			DrawYaxisLinear(canvas, left, top, right, graphEnd, graphHeight, freq_start, freq_end);
		} else {
			DrawYaxisLog(canvas, left, top, right, graphEnd, fqnum, graphHeight, freq_start, freq_end);
		}
		DrawXaxis(canvas, left, top, right, graphEnd);
		DrawSpectrumButtons(canvas, rect.left, rect.top, rect.right, rect.bottom);

		// While scrolled back, three back-to-live icons run down the right edge, blinking while
		// measurement runs: the alpha follows the clock and repeats about every 1024 ms. Rect 10
		// covers that strip so a tap there returns to the live view.
		if (gZoomX > 0) {
			gPaintBmp.setAlpha(NoiseMeterService.gMeasureRun ? ((int) System.currentTimeMillis() >> 2) & 0xff : 255);
			int cy = (int) (graphHeight * 0.333333f + 0.5f);
			int iconSize = (int) (gExpFontSize * 2.0f);
			int g_x = right - iconSize;
			int g_y = (cy - iconSize >> 1) + top;
			for (int b = 0; b < 3; b++) {
				rect.set(g_x, g_y, g_x + iconSize, g_y + iconSize);
				canvas.drawBitmap(gButtonsBmp[6], null, rect, gPaintBmp);
				g_y += cy;
			}
			gButtonsBmpRect[10].set(right - buttonSize, top, right, graphEnd);
		} else {
			gButtonsBmpRect[10].set(-1, -1, -1, -1);
		}
	}

	/**
	 * Dims actions that would do nothing to alpha 95. Flags 0–3 belong to rects 0–3, and flags 4
	 * and 5 to rects 8 and 9, the scroll back and forward buttons. OnClickSpectrum uses the same
	 * rect numbers, so moving a button means changing both methods.
	 */
	private void DrawSpectrumButtons(Canvas canvas, int left, int top, int right, int bottom) {
		boolean[] enabled = new boolean[6];

		if (NoiseMeterService.gMeasureRun && S.gSpAutoHide) {
			if (16 < mButtonAlpha)
				mButtonAlpha--;
		} else {
			mButtonAlpha = 74;
		}

		// Furthest scroll back that still has data: the filled columns minus those on screen,
		// clamped to the ring.
		int maxx = TrimInt(gSpBuffNum - gBitmapW, 0, NoiseMeterService.SPGRAPHSIZE - gBitmapW);

		if (S.gSpType == 0) {
			enabled[0] = gZoomL < NoiseMeterService.SPENDHZ - NoiseMeterService.SPENDHZ / gZoomZ;
		} else {
			enabled[0] = gZoomL < 800;
		}
		enabled[1] = gZoomZ < GetMaxZoom();
		enabled[2] = 1 < gZoomZ;
		if (S.gSpType == 0) {
			enabled[3] = gZoomL > 0;
		} else {
			enabled[3] = 50 < gZoomL;
		}
		enabled[4] = gZoomX < maxx;
		enabled[5] = gZoomX > 0;

		int w = right - left;
		int h = bottom - top;
		int menuIcon;
		// A tall strip gets two columns of six rows built upward from the bottom, with the menu
		// icon double width on top. A wide strip gets one row of six placed right to left, with
		// the menu icon at the far left. That row omits rects 0, 3, 8 and 9, so the
		// frequency-shift and scroll buttons are absent in landscape.
		if (w < h) {
			int size = w / 2;
			int pitch = h / SP_MENU_Y;
			if (pitch < size)
				size = pitch;
			// The pitch is capped at 1.2 button sizes so buttons stay grouped when the strip has
			// spare room.
			float mv = size * 1.2f;
			if (mv < pitch)
				pitch = (int) mv;
			int x2 = left + size;
			int y0 = bottom - size;
			int y0b = y0 + size;
			gButtonsBmpRect[7].set(left, y0, x2, y0b);
			int y1 = y0 - pitch;
			int y1b = y1 + size;
			gButtonsBmpRect[4].set(left, y1, x2, y1b);
			int y2 = y1 - pitch;
			int y2b = y2 + size;
			gButtonsBmpRect[3].set(left, y2, x2, y2b);
			int y3 = y2 - pitch;
			int y3b = y3 + size;
			gButtonsBmpRect[0].set(left, y3, x2, y3b);
			int y4 = y3 - pitch;
			int y4b = y4 + size;
			gButtonsBmpRect[8].set(left, y4, x2, y4b);
			int y5 = y4 - pitch;
			gButtonsBmpRect[11].set(left, y5, left + size * 2, y5 + size);
			int x3 = size + x2;
			gButtonsBmpRect[5].set(x2, y0, x3, y0b);
			gButtonsBmpRect[6].set(x2, y1, x3, y1b);
			gButtonsBmpRect[2].set(x2, y2, x3, y2b);
			gButtonsBmpRect[1].set(x2, y3, x3, y3b);
			gButtonsBmpRect[9].set(x2, y4, x3, y4b);
			menuIcon = 9;
		} else {
			int pitch = w / SP_MENU_X;
			int size = h;
			if (pitch < size)
				size = pitch;
			float mv = size * 1.2f;
			if (mv < pitch)
				pitch = (int) mv;
			int print_x_s = right - size;
			int print_y_s = bottom - size;
			int print_y_e = print_y_s + size;
			gButtonsBmpRect[5].set(print_x_s, print_y_s, print_x_s + size, print_y_e);
			print_x_s -= pitch;
			gButtonsBmpRect[7].set(print_x_s, print_y_s, print_x_s + size, print_y_e);
			print_x_s -= pitch;
			gButtonsBmpRect[6].set(print_x_s, print_y_s, print_x_s + size, print_y_e);
			print_x_s -= pitch;
			gButtonsBmpRect[4].set(print_x_s, print_y_s, print_x_s + size, print_y_e);
			print_x_s -= pitch;
			gButtonsBmpRect[2].set(print_x_s, print_y_s, print_x_s + size, print_y_e);
			print_x_s -= pitch;
			gButtonsBmpRect[1].set(print_x_s, print_y_s, print_x_s + size, print_y_e);
			gButtonsBmpRect[11].set(left, print_y_s, left + size, print_y_e);
			gButtonsBmpRect[3].set(-1, -1, -1, -1);
			gButtonsBmpRect[0].set(-1, -1, -1, -1);
			gButtonsBmpRect[9].set(-1, -1, -1, -1);
			gButtonsBmpRect[8].set(-1, -1, -1, -1);
			menuIcon = 8;
		}

		// Only the six conditional buttons use the enabled alpha, further scaled by the fade
		// counter below 64.
		for (int b = 0; b < 6; b++) {
			int alpha = enabled[b] ? 255 : 95;
			if (mButtonAlpha < 64)
				alpha = alpha * mButtonAlpha >> 6;
			gPaintBmp.setAlpha(alpha);
			if (b == 0 && gButtonsBmpRect[0].left != -1)
				canvas.drawBitmap(gButtonsBmp[0], null, gButtonsBmpRect[0], gPaintBmp);
			if (b == 1 && gButtonsBmpRect[1].left != -1)
				canvas.drawBitmap(gButtonsBmp[4], null, gButtonsBmpRect[1], gPaintBmp);
			if (b == 2 && gButtonsBmpRect[2].left != -1)
				canvas.drawBitmap(gButtonsBmp[5], null, gButtonsBmpRect[2], gPaintBmp);
			if (b == 3 && gButtonsBmpRect[3].left != -1)
				canvas.drawBitmap(gButtonsBmp[1], null, gButtonsBmpRect[3], gPaintBmp);
			if (b == 4 && gButtonsBmpRect[8].left != -1)
				canvas.drawBitmap(gButtonsBmp[2], null, gButtonsBmpRect[8], gPaintBmp);
			if (b == 5 && gButtonsBmpRect[9].left != -1)
				canvas.drawBitmap(gButtonsBmp[3], null, gButtonsBmpRect[9], gPaintBmp);
		}

		// The always-available icons fade with the counter but are never dimmed as disabled.
		int alpha = mButtonAlpha < 64 ? mButtonAlpha * 255 >> 6 : 255;
		gPaintBmp.setAlpha(alpha);

		canvas.drawBitmap(gButtonsBmp[10], null, gButtonsBmpRect[4], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[NoiseMeterService.gMeasureRun ? 6 : 7], null, gButtonsBmpRect[5], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[S.gSpType + 12], null, gButtonsBmpRect[6], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[11], null, gButtonsBmpRect[7], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[menuIcon], null, gButtonsBmpRect[11], gPaintBmp);
	}

	/**
	 * Clamps xx to min..max, testing min first.
	 */
	private int TrimInt(int xx, int min, int max) {
		if (xx < min)
			return min;
		else if (max < xx)
			return max;
		return xx;
	}

	/**
	 * Draws a ring at the peak point with a leader line to a two-line Hz/dB label. The label goes
	 * to the right when the point is within eight font widths of the left edge, otherwise to the
	 * left, and below when near the top, otherwise above. maxDb is in quarter dB. A lastY of 0 or
	 * more also rings the newest column's peak at the right edge.
	 */
	private void DrawAddiInfo(Canvas canvas, int left, int top, int right, int bottom, float px, float py, int findHz,
			short maxDb, int lastY) {
		int dirX;
		if (px - gExpFontSize * 8.0f < left)
			dirX = 1;
		else
			dirX = -1;
		Paint.Align align = dirX == 1 ? Paint.Align.RIGHT : Paint.Align.LEFT;
		float radius = 0.5f * gExpFontSize;
		float offX = dirX * radius;
		float lineX0 = px + offX * 0.707f;
		float lineX1 = px + offX * 1.8f;
		float textX = px + offX * 8.0f;
		float offY = (py - gExpFontSize * 4.0f < top ? 1 : -1) * radius;
		float lineY0 = py + 0.707f * offY;
		float lineY1 = py + 1.8f * offY;
		float textY = offY * 4.0f + py - 0.2f * radius;
		Path path = new Path();
		path.addCircle(px, py, radius, Path.Direction.CCW);
		path.moveTo(lineX0, lineY0);
		path.lineTo(lineX1, lineY1);
		path.lineTo(textX, lineY1);
		// In capture state 1 on the frequency screen the marker path and label are stored as the
		// reference, to be drawn in LABCOLOR once gLabState reaches 2.
		if (S.gSpType == 2 && gLabState == 1) {
			gLabAddiInfo = path;
			gLabFindHz = findHz;
			gLabMaxDB = maxDb;
			gLabTextX = textX;
			gLabTextY = textY;
			gLabAlign = align;
		}
		// Each shape is stroked twice, a 4 px black outline and then a 2 px coloured line, all
		// clipped to the graph.
		if (S.gSpShowInfo) {
			boolean showLab = S.gSpType == 2 && gLabState == 2 && gLabMaxDB > 0;
			boolean showMax = maxDb > 0;
			boolean showLast = lastY >= 0;
			canvas.save();
			canvas.clipRect(left, top, right, bottom);
			gPaintInfo.setStyle(Paint.Style.STROKE);
			gPaintInfo.setStrokeWidth(4.0f);
			gPaintInfo.setColor(Color.BLACK);
			if (showLab)
				canvas.drawPath(gLabAddiInfo, gPaintInfo);
			if (showMax) {
				canvas.drawPath(path, gPaintInfo);
				if (showLast)
					canvas.drawCircle(right, lastY, radius, gPaintInfo);
			}
			gPaintInfo.setStrokeWidth(2.0f);
			if (showLab) {
				gPaintInfo.setColor(LABCOLOR);
				canvas.drawPath(gLabAddiInfo, gPaintInfo);
			}
			if (showMax) {
				gPaintInfo.setColor(Color.WHITE);
				canvas.drawPath(path, gPaintInfo);
				if (showLast)
					canvas.drawCircle(right, lastY, radius, gPaintInfo);
			}
			if (showLab) {
				gPaintInfo.setTextAlign(gLabAlign);
				DrawBoldText(canvas, HzToString(gLabFindHz), gLabTextX, gLabTextY, gPaintInfo, LABCOLOR, Color.BLACK);
				DrawBoldText(canvas, DbToString(gLabMaxDB), gLabTextX, gLabTextY + gExpFontSize, gPaintInfo, LABCOLOR, Color.BLACK);
			}
			if (showMax) {
				gPaintInfo.setTextAlign(align);
				DrawBoldText(canvas, HzToString(findHz), textX, textY, gPaintInfo, Color.WHITE, Color.BLACK);
				DrawBoldText(canvas, DbToString(maxDb), textX, textY + gExpFontSize, gPaintInfo, Color.WHITE, Color.BLACK);
			}
			canvas.restore();
		}
	}

	private void DrawSpectrumAddiInfo(Canvas canvas, int left, int top, int right, int bottom, int freq_start, int freq_end,
			int fqnum, int ofs) {
		// draw db & hz
		int lastIdx = mLastMaxHzI;
		if (gZoomX != 0 || lastIdx < 0)
			lastIdx = -1;

		int fqI1s = -1;
		int fqI1e = -1;
		// Finds the bin range inside the visible band. The loop stops at the first bin above
		// freq_end, so mSpHzTable is treated as ascending.
		for (int freq_idx = 0; freq_idx < NoiseMeterService.SPECTRUMSIZE; freq_idx++) {
			int hz = NoiseMeterService.mSpHzTable[freq_idx];
			if (freq_start <= hz) {
				if (freq_end < hz)
					break;
				if (fqI1s == -1)
					fqI1s = freq_idx;
				fqI1e = freq_idx + 1;
			}
		}
		// Oldest visible column: the newest index minus the bitmap width and the scroll, masked
		// with SPGRAPHSIZE-1, which works as a wrap only for a power-of-two ring. With a 256 ring,
		// index 10, width 100 and no scroll gives 166.
		int td = gSpBuffIdx + NoiseMeterService.SPGRAPHSIZE - gBitmapW - gZoomX & NoiseMeterService.SPGRAPHSIZE - 1;
		short max = 0;
		int maxi = 0;
		int maxCol = 0;
		for (int x_pos = 0; x_pos < gBitmapW; x_pos++) {
			// Ring slots at or beyond gSpBuffNum have not been filled yet and are skipped.
			if (td < gSpBuffNum) {
				for (int freq_idx = fqI1s; freq_idx < fqI1e; freq_idx++) {
					short db_val = NoiseMeterService.gSpBuff[td][freq_idx];
					if (max < db_val) {
						max = db_val;
						maxCol = x_pos;
						maxi = freq_idx;
					}
				}
			}
			td = td + 1 & NoiseMeterService.SPGRAPHSIZE - 1;
		}
		// No marker when every visible value is 0 or below.
		if (max == 0)
			return;

		int maxt = NoiseMeterService.mSpHzTable[maxi];
		float maxY;
		int lastY = lastIdx;
		// Log axis: rows are walked bottom-up with the same geometric bin progression as the
		// bitmap. The marker goes midway between the first row reaching the peak bin and the row
		// that passes it; if the walk ends first the marker is pinned to the top.
		if (S.gSpType != 0) {
			double end = freq_end;
			double chunksize_r = CalcLogFactor(end / gZoomL, gBitmapH);
			double freq_rate = gZoomL * fqnum / end;
			int row = 0;
			int firstRow = -1;
			int hitY = 0;
			for (; row < gBitmapH; row++) {
				int fi = (int) freq_rate;
				freq_rate *= chunksize_r;
				if (maxi <= fi) {
					if (firstRow == -1) {
						firstRow = row;
					} else if (maxi < fi) {
						hitY = bottom - (int) ((firstRow + row) * 0.5f * (bottom - top) / gBitmapH + 0.5f);
						break;
					}
				}
			}
			maxY = row == gBitmapH ? top : hitY;
			if (lastIdx >= 0) {
				double freq_rate2 = fqnum * gZoomL / end;
				int row2 = 0;
				int firstRow2 = -1;
				for (; row2 < gBitmapH; row2++) {
					int fi = (int) freq_rate2;
					freq_rate2 *= chunksize_r;
					if (lastIdx <= fi) {
						if (firstRow2 == -1) {
							firstRow2 = row2;
						} else if (lastIdx < fi) {
							lastY = bottom - (int) ((firstRow2 + row2) * 0.5f * (bottom - top) / gBitmapH + 0.5f);
							break;
						}
					}
				}
				if (row2 == gBitmapH)
					lastY = top;
			}
		} else {
			// Linear
			float h = bottom - top;
			float fq = fqnum;
			maxY = bottom - (maxi - ofs + 0.5f) * h / fq;
			if (lastIdx >= 0)
				lastY = bottom - (int) ((lastIdx - ofs + 0.5f) * h / fq);
		}
		DrawAddiInfo(canvas, left, top, right, bottom, left + (float) (maxCol * (right - left)) / gBitmapW, maxY, maxt, max, lastY);
	}

	/**
	 * Draws time marks wherever gSpBuffTime holds 0 or more, printed as three two-digit fields
	 * from the high, middle and low bytes. Labels stay clear of both edges and at least two label
	 * widths apart via nx. Grid lines appear only with the colour palette.
	 */
	private void DrawXaxis(Canvas canvas, int left, int top, int right, int bottom) {
		int y_add = (int) (1.9f * gExpFontSize);
		float gwdt = (float) (right - left) / gBitmapW;
		float lineTop = top;
		float textY = lineTop + gExpFontSize * 0.8f;
		gPaintExpFont.setTextAlign(Paint.Align.CENTER);
		int t = gSpBuffIdx + NoiseMeterService.SPGRAPHSIZE - gBitmapW - gZoomX & NoiseMeterService.SPGRAPHSIZE - 1;
		float nx = 0f;

		for (int hi = 0; hi < gBitmapW; hi++) {
			if (t < gSpBuffNum) {
				int tv = NoiseMeterService.gSpBuffTime[t];
				if (tv >= 0) {
					float bx = left + hi * gwdt;
					if (S.gSpColor == 0)
						canvas.drawLine(bx, lineTop, bx, bottom, gPaintLine);
					if (nx < bx && left + y_add < bx && bx < right - y_add) {
						String gs = String.format("%02d:%02d:%02d", (tv >> 16) & 255, (tv >> 8) & 255, tv & 255);
						DrawBoldText(canvas, gs, bx, textY, gPaintExpFont, 0xffc0c0c0, Color.BLACK);
						nx = bx + y_add * 2;
					}
				}
			}
			t = t + 1 & NoiseMeterService.SPGRAPHSIZE - 1;
		}
	}

	/**
	 * Picks a grid step of 1, 2, 5 or 10 units, with 100 Hz units below a 4 kHz span and 1 kHz
	 * units above, so the lines fit in slots two font heights tall. An 8000 Hz span over 400 px at
	 * font 20 allows 10 lines and gets 1 kHz steps; a 2000 Hz span gets 200 Hz steps.
	 */
	private void DrawYaxisLinear(Canvas canvas, int left, int top, int right, int bottom, int gh, int freq_start, int freq_end) {
		int dx_num = (int) (gh / (gExpFontSize * 2.0f));
		int range = freq_end - freq_start;
		int dx;
		if (4000 < range)
			dx = 1000;
		else
			dx = 100;
		int dx_dec = range / dx;
		int step;
		if (dx_dec <= dx_num) {
			step = dx;
		} else if (dx_dec / 2 <= dx_num) {
			step = dx * 2;
		} else if (dx_dec / 5 <= dx_num) {
			step = dx * 5;
		} else {
			step = dx * 10;
		}

		gPaintExpFont.setTextAlign(Paint.Align.LEFT);
		// The first line is the next step multiple above freq_start: start 250 with step 200 gives
		// 400. 100 Hz units print as "0.4kHz".
		for (int fi_index = (freq_start + step) / step * step; fi_index <= freq_end; fi_index += step) {
			int dby2 = bottom - (fi_index - freq_start) * gh / range;
			if (S.gSpColor == 0)
				canvas.drawLine(left, dby2, right, dby2, gPaintLine);
			if (top + gExpFontSize * 2.0f < dby2) {
				String gs;
				if (dx == 1000)
					gs = String.format("%dkHz", fi_index / 1000);
				else
					gs = String.format("%d.%dkHz", fi_index / 1000, fi_index / 100 % 10);
				DrawBoldText(canvas, gs, left, dby2 - 1, gPaintExpFont, 0xffc0c0c0, Color.BLACK);
			}
		}
	}

	/**
	 * Chooses a candidate label list by the top frequency and lower bound, then walks rows
	 * bottom-up with the bitmap's geometric factor. A line is drawn whenever a row's frequency
	 * reaches the next candidate. A label is skipped if it would crowd the top or the previous
	 * label, and the spacing reference only moves when a label is drawn.
	 */
	private void DrawYaxisLog(Canvas canvas, int left, int top, int right, int bottom, int fqnum, int gh, int freq_start, int freq_end) {
		int[] fqVal;

		if (freq_end < 1500) {
			if (gZoomL < 150) {
				fqVal = new int[] { 50, 100, 150, 200, 300, 500, 700, 1000, 1500 };
			} else if (gZoomL < 600) {
				fqVal = new int[] { 200, 300, 400, 500, 600, 800, 1000, 1200, 1500 };
			} else {
				fqVal = new int[] { 800, 900, 1000, 1100, 1200, 1300, 1400, 1500 };
			}
		} else if (freq_end < 7000) {
			if (gZoomL < 150) {
				fqVal = new int[] { 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000 };
			} else if (gZoomL < 600) {
				fqVal = new int[] { 200, 300, 500, 700, 1000, 1500, 2000, 3000, 5000, 10000 };
			} else {
				fqVal = new int[] { 800, 1000, 1200, 1500, 2000, 2500, 3000, 4000, 5000, 10000 };
			}
		} else {
			if (300 < gZoomL) {
				fqVal = new int[] { 500, 1000, 2000, 3000, 5000, 7000, 10000, 15000, 20000, 50000 };
			} else {
				fqVal = new int[] { 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000 };
			}
		}

		double end = freq_end;
		double chunksize_r = CalcLogFactor(end / gZoomL, gBitmapH);
		double freq_rate = gZoomL * fqnum / end;
		int fqI1s;
		// Skips candidates below the lower bound of the axis.
		for (fqI1s = 0; fqVal[fqI1s] < gZoomL; fqI1s++)
			;
		int orgye = bottom + (int) gExpFontSize;
		gPaintExpFont.setTextAlign(Paint.Align.LEFT);
		for (int row = gBitmapH - 1; row >= 0; row--) {
			// freq_rate * end / fqnum converts the row's bin position back to Hz for comparison.
			if (fqVal[fqI1s] <= freq_rate * end / fqnum) {
				int dby = top + row * gh / gBitmapH;
				if (S.gSpColor == 0)
					canvas.drawLine(left, dby, right, dby, gPaintLine);
				if (top + gExpFontSize < dby && dby < orgye - gExpFontSize) {
					String gs;
					if (fqVal[fqI1s] / 1000 * 1000 != fqVal[fqI1s])
						gs = String.format("%dHz", fqVal[fqI1s]);
					else
						gs = String.format("%dkHz", fqVal[fqI1s] / 1000);
					DrawBoldText(canvas, gs, left, dby - 1, gPaintExpFont, 0xffc0c0c0, Color.BLACK);
				} else {
					dby = orgye;
				}
				fqI1s++;
				orgye = dby;
			}
			freq_rate *= chunksize_r;
		}
	}

	/**
	 * A strip 1.2 font heights tall: the colour legend on the left half (at most 20 font widths),
	 * the newest column's peak readout on the right.
	 */
	private float DrawBottomLegend(Canvas canvas, int x, int y, int x2, int y2, int freq_start, int freq_end) {
		float bottomSize = gExpFontSize * 1.2f;
		float space = gExpFontSize * 0.2f;

		gPaintBar.setColor(0xff303030);
		canvas.drawRect(x, y2 - bottomSize, x2, y2, gPaintBar);

		float maxW = gExpFontSize * 20;
		float half = (x2 - x) / 2;
		float sx = half < maxW ? half : maxW;
		float legendTop = y2 - gExpFontSize * 0.95f;
		float textY = y2 - space;
		DrawSpectrumLegend(canvas, x + space, legendTop, x + sx, textY);
		DrawSpectrumInfo(canvas, x + sx, y2 - gExpFontSize * 0.95f, x2 - space, textY, freq_start, freq_end);
		return bottomSize;
	}

	/**
	 * Scans the newest column within the visible band for its loudest bin and prints its frequency
	 * and level; an empty band prints "0Hz" and "0dB". It also records the bin in mLastMaxHzI for
	 * the marker.
	 */
	private void DrawSpectrumInfo(Canvas canvas, float x, float y, float x2, float y2, int freq_start, int freq_end) {
		mLastMaxHzI = -1;
		int td = gSpBuffIdx + NoiseMeterService.SPGRAPHSIZE - 1 & NoiseMeterService.SPGRAPHSIZE - 1;
		short max = 0;
		int maxt = 0;

		for (int freq_idx = 0; freq_idx < NoiseMeterService.SPECTRUMSIZE; freq_idx++) {
			int fqItmp = NoiseMeterService.mSpHzTable[freq_idx];
			if (freq_start <= fqItmp) {
				if (freq_end < fqItmp)
					break;
				short db_val = NoiseMeterService.gSpBuff[td][freq_idx];
				if (max < db_val) {
					mLastMaxHzI = freq_idx;
					maxt = fqItmp;
					max = db_val;
				}
			}
		}
		gPaintExpFont.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(HzToString(maxt), x2 - gExpFontSize * 3.0f, y2, gPaintExpFont);
		canvas.drawText(DbToString(max), x2, y2, gPaintExpFont);
	}

	/**
	 * Shows the first 280 table entries, 0 to 70 dB in quarter steps, with separators every 40
	 * entries, i.e. every 10 dB.
	 */
	private void DrawSpectrumLegend(Canvas canvas, float x, float y, float x2, float y2) {
		gPaintExpFont.setTextAlign(Paint.Align.LEFT);
		canvas.drawText("0dB", x, y2, gPaintExpFont);
		x = x + gExpFontSize * 2;
		gPaintExpFont.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText("70dB", x2, y2, gPaintExpFont);
		x2 -= gExpFontSize * 2.6f;
		float the = (x2 - x) / 280f;
		for (int k = 0; k < 280; k++) {
			gPaintBar.setColor(mDbColorTable[k]);
			canvas.drawRect(x + k * the, y, x + (k + 1) * the, y2, gPaintBar);
		}
		gPaintBar.setColor(0xff303030);
		for (int k = 40; k < 280; k += 40) {
			canvas.drawLine(x + k * the, y, x + k * the, y2 + 1, gPaintBar);
		}
	}

	//
	// SpectrumAnalyzer draw (Linear)
	//
	private void DrawLinearSpectrumAll(int cnt, int ofs, int dd) {
		int td = gSpBuffIdx + NoiseMeterService.SPGRAPHSIZE - gBitmapW - gZoomX & NoiseMeterService.SPGRAPHSIZE - 1;

		for (gSpDrawX = 0; gSpDrawX < gBitmapW; gSpDrawX++) {
			int xx = gSpDrawX;
			if (td < gSpBuffNum) {
				int fi = cnt - 1 + ofs;
				for (int row = 0; row < gBitmapH; row++) {
					short db = NoiseMeterService.gSpBuff[td][fi--];
					for (int k = 1; k < dd; k++) {
						short val = NoiseMeterService.gSpBuff[td][fi--];
						if (db < val)
							db = val;
					}
					gBitmapArray[xx] = mDbColorTable[db];
					xx += gBitmapW;
				}
			} else {
				for (int row = 0; row < gBitmapH; row++) {
					gBitmapArray[xx] = 0xff000000;
					xx += gBitmapW;
				}
			}
			td = td + 1 & NoiseMeterService.SPGRAPHSIZE - 1;
		}
	}

	/**
	 * Draws each ring entry added since the last frame, offset back by the scroll, into the column
	 * at gSpDrawX, wrapping at the bitmap width.
	 */
	private void DrawLinearSpectrumUpdate(int cnt, int ofs, int dd) {
		for (int td = gPrevSpBuffIdx; td != gSpBuffIdx; td = td + 1 & NoiseMeterService.SPGRAPHSIZE - 1) {
			int btd = NoiseMeterService.SPGRAPHSIZE + td - gZoomX & NoiseMeterService.SPGRAPHSIZE - 1;
			if (btd < gSpBuffNum) {
				int fi = cnt - 1 + ofs;
				for (int row = 0; row < gBitmapH; row++) {
					short db = NoiseMeterService.gSpBuff[btd][fi--];
					for (int k = 1; k < dd; k++) {
						short val = NoiseMeterService.gSpBuff[btd][fi--];
						if (db < val)
							db = val;
					}
					gBitmap.setPixel(gSpDrawX, row, mDbColorTable[db]);
				}
			}
			gSpDrawX = (gSpDrawX + 1) % gBitmapW;
		}
	}

	//
	// SpectrumAnalyzer draw (Log)
	//
	private void DrawLogSpectrumAll(int cnt, int freq_end) {
		double end = freq_end;
		double chunksize_r = CalcLogFactor(end / gZoomL, gBitmapH);
		double delta_chunk = cnt * gZoomL / end;
		int td = gSpBuffIdx + NoiseMeterService.SPGRAPHSIZE - gBitmapW - gZoomX & NoiseMeterService.SPGRAPHSIZE - 1;

		for (gSpDrawX = 0; gSpDrawX < gBitmapW; gSpDrawX++) {
			int xx = gSpDrawX + (gBitmapH - 1) * gBitmapW;
			if (td < gSpBuffNum) {
				int btd = (int) delta_chunk;
				double freq_rate = delta_chunk;
				for (int row = gBitmapH - 1; row >= 0; row--) {
					freq_rate *= chunksize_r;
					int next = (int) freq_rate;
					short db = NoiseMeterService.gSpBuff[td][btd];
					while (++btd < next) {
						short val = NoiseMeterService.gSpBuff[td][btd];
						if (db < val)
							db = val;
					}
					gBitmapArray[xx] = mDbColorTable[db];
					xx -= gBitmapW;
					btd = next;
				}
			} else {
				for (int row = gBitmapH - 1; row >= 0; row--) {
					gBitmapArray[xx] = 0xFF000000;
					xx -= gBitmapW;
				}
			}
			td = td + 1 & NoiseMeterService.SPGRAPHSIZE - 1;
		}
	}

	/**
	 * Same row mapping as the full log draw, applied only to the newest columns at gSpDrawX.
	 */
	private void DrawLogSpectrumUpdate(int cnt, int freq_end) {
		double end = freq_end;
		double chunksize_r = CalcLogFactor(end / gZoomL, gBitmapH);
		double delta_chunk = cnt * gZoomL / end;

		for (int td = gPrevSpBuffIdx; td != gSpBuffIdx; td = td + 1 & NoiseMeterService.SPGRAPHSIZE - 1) {
			int btd = NoiseMeterService.SPGRAPHSIZE + td - gZoomX & NoiseMeterService.SPGRAPHSIZE - 1;
			if (btd < gSpBuffNum) {
				int fi = (int) delta_chunk;
				double freq_rate = delta_chunk;
				for (int row = gBitmapH - 1; row >= 0; row--) {
					freq_rate *= chunksize_r;
					int next = (int) freq_rate;
					short db = NoiseMeterService.gSpBuff[btd][fi];
					while (++fi < next) {
						short val = NoiseMeterService.gSpBuff[btd][fi];
						if (db < val)
							db = val;
					}
					gBitmap.setPixel(gSpDrawX, row, mDbColorTable[db]);
					fi = next;
				}
			}
			gSpDrawX = (gSpDrawX + 1) % gBitmapW;
		}
	}

	//
	// Freq Graph Draw
	//
	private void DrawFrequency(Canvas canvas, int left, int top, int right, int bottom) {
		int bottomSize = (int) (gExpFontSize * 3.0f);
		Rect r;

		if (S.gSpAutoHide) {
			int px = (int) (4.0f * gExpFontSize) + left;
			int py = bottom - (int) (gExpFontSize * 1.5f);
			if (py - bottomSize * FQ_MENU < top)
				bottomSize = (py - top) / FQ_MENU;
			r = new Rect(px, py - bottomSize * FQ_MENU, bottomSize * 2 + px, py);
		} else {
			gPaintBar.setColor(0xff303030);
			int w = right - left;
			int h = bottom - top;
			if (w < h) {
				int size = w / FQ_MENU;
				size = size < bottomSize ? size : bottomSize;
				r = new Rect(left, bottom - size, right, bottom);
				canvas.drawRect(r, gPaintBar);
				bottom -= size;
			} else {
				int size = h / FQ_MENU;
				size = size < bottomSize ? size : bottomSize;
				r = new Rect(right - size, top, right, bottom);
				canvas.drawRect(r, gPaintBar);
				right -= size;
			}
		}

		gSpBuffNum = NoiseMeterService.gSpBuffNum;
		gSpBuffIdx = NoiseMeterService.gSpBuffIdx;

		gPaintBar.setColor(0xff606060);
		float lineY = bottom - 1;
		canvas.drawLine(left, lineY, right, lineY, gPaintBar);
		if (right != gWidth) {
			float lineX = right - 1;
			canvas.drawLine(lineX, top, lineX, bottom, gPaintBar);
			right -= 2;
		}
		DrawFrequencyGraph(canvas, left, top, right, bottom - 2);
		DrawFrequencyButtons(canvas, r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Rect roles: 0 run/pause, 1 settings, 2 spectrum type, 3 reference capture, 4 clear. They
	 * match the cases of OnClickFrequency.
	 */
	private void DrawFrequencyButtons(Canvas canvas, int left, int top, int right, int bottom) {
		if (NoiseMeterService.gMeasureRun && S.gSpAutoHide) {
			if (16 < mButtonAlpha)
				mButtonAlpha--;
		} else {
			mButtonAlpha = 74;
		}
		int w = right - left;
		int h = bottom - top;
		if (w < h) {
			int pitch = h / FQ_MENU;
			int size = w;
			if (pitch < size)
				size = pitch;
			float mv = size * 1.2f;
			if (mv < pitch)
				pitch = (int) mv;
			int x2 = left + size;
			int py = bottom - size;
			gButtonsBmpRect[0].set(left, py, x2, py + size);
			py -= pitch;
			gButtonsBmpRect[2].set(left, py, x2, py + size);
			py -= pitch;
			gButtonsBmpRect[1].set(left, py, x2, py + size);
			py -= pitch;
			gButtonsBmpRect[3].set(left, py, x2, py + size);
			py -= pitch;
			gButtonsBmpRect[4].set(left, py, x2, py + size);
		} else {
			int pitch = w / FQ_MENU;
			int size = h;
			if (pitch < size)
				size = pitch;
			float mv = size * 1.2f;
			if (mv < pitch)
				pitch = (int) mv;
			int px = right - size;
			int py = bottom - size;
			int py2 = py + size;
			gButtonsBmpRect[0].set(px, py, px + size, py2);
			px -= pitch;
			gButtonsBmpRect[1].set(px, py, px + size, py2);
			px -= pitch;
			gButtonsBmpRect[2].set(px, py, px + size, py2);
			px -= pitch;
			gButtonsBmpRect[3].set(px, py, px + size, py2);
			gButtonsBmpRect[4].set(left, py, size + left, py2);
		}
		int alpha = mButtonAlpha < 64 ? mButtonAlpha * 255 >> 6 : 255;
		gPaintBmp.setAlpha(alpha);
		canvas.drawBitmap(gButtonsBmp[NoiseMeterService.gMeasureRun ? 6 : 7], null, gButtonsBmpRect[0], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[11], null, gButtonsBmpRect[1], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[S.gSpType + 12], null, gButtonsBmpRect[2], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[17], null, gButtonsBmpRect[3], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[8], null, gButtonsBmpRect[4], gPaintBmp);
	}

	/**
	 * Plots the newest column on a log frequency axis from 70 Hz to SPENDHZ across the graph
	 * width. Values run from 0 to (gain + 90) dB in quarter-dB units, and the loudest plotted
	 * point is tracked for the marker.
	 */
	private void DrawFrequencyGraph(Canvas canvas, int left, int top, int right, int bottom) {
		int base = bottom - 1;
		int gw = right - left;
		int gh = base - top;
		int maxDb = S.gGain + 90;
		int maxVal = maxDb * 4;
		Path dph = new Path();
		int max_x_pos = 0;
		int max_y_pos = 0;
		int maxt = 0;
		short max = 0;
		if (NoiseMeterService.gSpBuffNum > 0) {
			int fi2 = NoiseMeterService.gSpBuffIdx + NoiseMeterService.SPGRAPHSIZE - 1 & NoiseMeterService.SPGRAPHSIZE - 1;
			// delta_chunk is the per-pixel frequency ratio and chunk_size the bin position of 70
			// Hz, advanced geometrically for each pixel.
			double delta_chunk = CalcLogFactor((double) NoiseMeterService.SPENDHZ / 70, gw);
			double chunk_size = (double) (NoiseMeterService.SPECTRUMSIZE * 70) / NoiseMeterService.SPENDHZ;
			int prev_idx = -1;
			int freq_idx = (int) chunk_size;
			for (int x_pos = 0; x_pos < gw; x_pos++) {
				// At low frequencies several pixels fall in the same bin; only the first gets a
				// vertex, and the path draws straight on to the next new bin.
				if (prev_idx == freq_idx) {
					chunk_size *= delta_chunk;
					freq_idx = (int) chunk_size;
				} else {
					chunk_size *= delta_chunk;
					int next_idx = (int) chunk_size;
					short val = NoiseMeterService.gSpBuff[fi2][freq_idx];
					int j = freq_idx;
					for (int k = freq_idx + 1; k < next_idx; k++) {
						short db_val = NoiseMeterService.gSpBuff[fi2][k];
						if (val < db_val) {
							val = db_val;
							j = k;
						}
					}
					if (val < 0)
						val = 0;
					if (maxVal < val)
						val = (short) maxVal;
					int xx = left + x_pos;
					// With gain 0, maxVal is 360; a value of 180 (45 dB) over a 300 px graph lands
					// 150 px above the base.
					int y_pos = base - val * gh / maxVal;
					prev_idx = freq_idx;
					if (x_pos > 0) {
						dph.lineTo(xx, y_pos);
					} else {
						dph.moveTo(xx, y_pos);
					}
					if (max < val) {
						maxt = NoiseMeterService.mSpHzTable[j];
						max_x_pos = xx;
						max_y_pos = y_pos;
						max = val;
					}
					freq_idx = next_idx;
				}
			}
		}

		gPaintBar.setStrokeWidth(gDensity < 2.0f ? 2.0f : gDensity);
		gPaintBar.setAntiAlias(true);
		gPaintBar.setStrokeCap(Paint.Cap.ROUND);
		gPaintBar.setStrokeJoin(Paint.Join.ROUND);
		gPaintBar.setStyle(Paint.Style.STROKE);
		// The stored reference curve is drawn first, so the live curve stays on top.
		if (gLabState == 2) {
			gPaintBar.setColor(LABCOLOR);
			canvas.drawPath(gLabGraphPath, gPaintBar);
		}
		gPaintBar.setColor(Color.WHITE);
		canvas.drawPath(dph, gPaintBar);
		gPaintBar.setStrokeWidth(1f);
		gPaintBar.setAntiAlias(false);
		gPaintBar.setStyle(Paint.Style.FILL_AND_STROKE);
		if (gLabState == 1)
			gLabGraphPath = dph;

		// frequency grid from 70Hz, labels on each decade
		gPaintExpFont.setTextAlign(Paint.Align.CENTER);
		double logMin = Math.log10(70);
		double logRange = Math.log10(NoiseMeterService.SPENDHZ) - logMin;
		int b = 10;
		int hz = 70;
		while (hz < NoiseMeterService.SPENDHZ) {
			int dy = (int) ((Math.log10(hz) - logMin) * gw / logRange) + left;
			if (right < dy)
				break;
			float lx = dy;
			float ly = top;
			canvas.drawLine(lx, ly, lx, base, gPaintLine);
			if (hz == b) {
				String gs = hz < 1000 ? (String.format("%dHz", hz)) : (String.format("%dkHz", hz / 1000));
				DrawBoldText(canvas, gs, lx, ly + gExpFontSize * 0.8f, gPaintExpFont, 0xffc0c0c0, Color.BLACK);
			}
			hz += b;
			b = hz == b * 10 ? hz : b;
		}
		gPaintExpFont.setTextAlign(Paint.Align.LEFT);
		// dB grid every 10 dB, stopping below the top line.
		for (int db = 0; db < maxDb - 9; db += 10) {
			int dy = base - gh * db / maxDb;
			canvas.drawLine(left, dy, right, dy, gPaintLine);
			canvas.drawText(String.format("%02ddB", db), left, dy - 1, gPaintExpFont);
		}

		DrawAddiInfo(canvas, left, top, right, base, max_x_pos, max_y_pos, maxt, max, -1);

		// Capture finishes only after both the curve and DrawAddiInfo's label were stored in state
		// 1.
		if (gLabState == 1)
			gLabState = 2;
	}

	// Run,Pause,Set,Clear Button
	void SetRunPauseSetClearButton(Canvas c, int x0, int y0) {
		int size = (int) (gExpFontSize * 3.0f);
		Rect r0 = gButtonsBmpRect[0], r1 = gButtonsBmpRect[1], r2 = gButtonsBmpRect[2];

		r0.set(x0 - size, y0 - size, x0, y0);
		int mv = x0 - (int) (size * 1.2f);
		r1.set(mv - size, y0 - size, mv, y0);
		r2.set(0, y0 - size, size, y0);

		gPaintBmp.setAlpha(191);
		c.drawBitmap(gButtonsBmp[NoiseMeterService.gMeasureRun ? 6 : 7], null, r0, gPaintBmp);
		if (S.gInputType == 0)
			c.drawBitmap(gButtonsBmp[11], null, r1, gPaintBmp);
		else
			r1.set(0, 0, 0, 0);
		c.drawBitmap(gButtonsBmp[8], null, r2, gPaintBmp);
	}

	/**
	 * Centres the big value between its label and unit at the big font size, then restores the
	 * normal sizes so the next frame's header is unaffected. The baseline sits 0.4 big-font
	 * heights below the area's centre.
	 */
	private void DrawTextGraph(Canvas canvas, String temp, String dBm, String unit, int left, int top, int right, int bottom) {
		gPaintDBFont.setTextSize(gDBFontSizeBig);
		gPaintUnitFont.setTextSize(gDBFontSizeBig * 0.7f);

		float temp_w = gPaintDBFont.measureText(dBm) * 1.02f; // widen bold
		float unit_w = gPaintUnitFont.measureText(unit);
		float avr_w = gPaintExpFont.measureText(temp);
		float new_x = (left + right - temp_w - unit_w - avr_w) * 0.5f;
		float new_y = (top + bottom + gDBFontSizeBig * 0.8f) * 0.5f;

		gPaintExpFont.setTextAlign(Paint.Align.LEFT);
		gPaintExpFont.setColor(Color.WHITE);
		gPaintExpFont.setShadowLayer(gExpFontSize * 0.1f, 0, 0, 0x80000000);
		canvas.drawText(temp, new_x, new_y, gPaintExpFont);
		gPaintExpFont.clearShadowLayer();

		gPaintExpFont.setColor(0xffa0a0a0);
		gPaintDBFont.setShadowLayer(gDBFontSizeBig * 0.03f, 0, 0, 0x80000000);
		canvas.drawText(dBm, new_x + avr_w, new_y, gPaintDBFont);
		gPaintDBFont.clearShadowLayer();
		gPaintUnitFont.setShadowLayer(gDBFontSizeBig * 0.022f, 0, 0, 0x80000000);
		canvas.drawText(unit, new_x + avr_w + temp_w, new_y, gPaintUnitFont);
		gPaintUnitFont.clearShadowLayer();

		gPaintDBFont.setTextSize(gDBFontSize);
		gPaintUnitFont.setTextSize(gDBFontSize * 0.7f);

		SetRunPauseSetClearButton(canvas, right, bottom);
	}

	/**
	 * Draws the level history at 64 samples wide in portrait or 128 in landscape, as bars or a
	 * line. The scale tops out at gain + 90 dB for sound and at ConvDB's maximum of 1000 for
	 * light. It then adds the time grid, level grid, min/max band, event band and buttons.
	 */
	private void DrawBarGraph(Canvas canvas, int left, int top, int right, int bottom) {
		int base = bottom - 1;
		int gw = right - left;
		int gh = base - top;

		if (S.gBarType == 0) {
			LinearGradient lg = new LinearGradient(0, gDBFontSize, 0, gHeight, gColorTable[S.gBarColor * 2 + 1],
					gColorTable[S.gBarColor * 2], Shader.TileMode.CLAMP);
			gPaintBar.setShader(lg);
			gPaintBar.setColor(0xff00a000);
			gPaintMax.setColor(gColorTable[S.gBarColor * 2 + 1]);
		} else {
			gPaintBar.setColor(gColorTable[S.gBarColor * 2 + 1]);
			gPaintMax.setColor(gColorTable[S.gBarColor * 2]);
		}

		int bardisplay = (gScreenDirection == 0) ? 64 : 128;
		// The scroll is clamped both before and after the animation step, so neither a stale value
		// nor a far target can run past the ring.
		if (gZoomX < 0)
			gZoomX = 0;
		int maxxSize = NoiseMeterService.BARGRAPHSIZE - bardisplay;
		if (maxxSize < gZoomX)
			gZoomX = maxxSize;
		int maxx;
		int eventLevel;
		if (S.gInputType == 0) {
			maxx = S.gGain + 90;
			eventLevel = S.gEventLevel;
		} else {
			maxx = ConvDB(100000f);
			eventLevel = S.gLightEventLevel;
		}

		MoveZoomFactor();
		if (maxxSize < gZoomX) {
			gZoomX = maxxSize;
			gZoomTX = 0;
			gZoomDX = 0;
		}

		int buffIdx = NoiseMeterService.gBarBuffIdx;
		int dx2d = NoiseMeterService.gBarBuffNum;
		if (S.gBarType == 0) {
			// df skips left slots without data while the ring is not yet full: 64 slots, no scroll
			// and 40 samples gives df = 24, so the bars fill the right 40 slots.
			int dx = buffIdx + NoiseMeterService.BARGRAPHSIZE - bardisplay - gZoomX & NoiseMeterService.BARGRAPHSIZE - 1;
			int df = gZoomX + bardisplay - dx2d;
			if (df < 0) {
				df = 0;
			} else {
				dx = dx + df & NoiseMeterService.BARGRAPHSIZE - 1;
			}
			while (df < bardisplay) {
				// Each bar spans its slot minus a 2 px gap, at least one pixel wide.
				int xxpos = gw * df / bardisplay + left;
				df++;
				int xxpos2 = left + gw * df / bardisplay - 2;
				if (xxpos2 < xxpos)
					xxpos2 = xxpos;
				if (S.gShowPeak) {
					int j = ConvDB(NoiseMeterService.gBarPeakBuff[dx]);
					if (j > 0) {
						if (maxx < j)
							j = maxx;
						float py = base - j * gh / maxx;
						canvas.drawLine(xxpos, py, xxpos2, py, gPaintMax);
					}
				}
				int j = ConvDB(NoiseMeterService.gBarDbBuff[dx]);
				if (j > 0) {
					if (maxx < j)
						j = maxx;
					canvas.drawRect(xxpos, base - j * gh / maxx, xxpos2, base, gPaintBar);
				}
				dx = dx + 1 & NoiseMeterService.BARGRAPHSIZE - 1;
			}
		} else {
			// The line mode uses bardisplay + 1 points, so the line reaches both edges; dx2 is the
			// first point that has data.
			int dx2 = bardisplay + 1 + gZoomX - dx2d;
			if (dx2 < 0)
				dx2 = 0;
			int dx = NoiseMeterService.BARGRAPHSIZE + buffIdx - bardisplay - 1 - gZoomX + dx2 & NoiseMeterService.BARGRAPHSIZE - 1;

			Path pd = new Path();
			Path rd = new Path();
			for (int k = dx2; k <= bardisplay; k++) {
				int xxpos = gw * k / bardisplay + left;
				if (S.gShowPeak) {
					int bval = ConvDB(NoiseMeterService.gBarPeakBuff[dx]);
					if (maxx < bval)
						bval = maxx;
					int ypos = base - bval * gh / maxx;
					if (dx2 < k)
						pd.lineTo(xxpos, ypos);
					else
						pd.moveTo(xxpos, ypos);
				}

				int bval = ConvDB(NoiseMeterService.gBarDbBuff[dx]);
				if (maxx < bval)
					bval = maxx;
				int ypos = base - bval * gh / maxx;
				if (dx2 < k)
					rd.lineTo(xxpos, ypos);
				else
					rd.moveTo(xxpos, ypos);
				dx = dx + 1 & NoiseMeterService.BARGRAPHSIZE - 1;
			}
			if (S.gShowPeak) {
				float strokeWidth = gDensity * 0.5f;
				gPaintMax.setStrokeWidth(strokeWidth < 1f ? 1f : strokeWidth);
				gPaintMax.setAntiAlias(true);
				gPaintMax.setStyle(Paint.Style.STROKE);
				canvas.drawPath(pd, gPaintMax);
				gPaintMax.setStrokeWidth(1f);
				gPaintMax.setAntiAlias(false);
				gPaintMax.setStyle(Paint.Style.FILL_AND_STROKE);
			}

			float strokeWidth = gDensity < 2.0f ? 2.0f : gDensity;
			gPaintBar.setStrokeWidth(strokeWidth);
			gPaintBar.setAntiAlias(true);

			gPaintBar.setStrokeCap(Paint.Cap.ROUND);
			gPaintBar.setStrokeJoin(Paint.Join.ROUND);

			gPaintBar.setStyle(Paint.Style.STROKE);
			canvas.drawPath(rd, gPaintBar);
			gPaintBar.setStrokeWidth(1f);
			gPaintBar.setAntiAlias(false);
			gPaintBar.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		// draw grid
		gPaintExpFont.setTextAlign(Paint.Align.CENTER);
		// Marks every slot with a timestamp, printed from the high, middle and low bytes like the
		// spectrum's time axis.
		int dx = buffIdx + NoiseMeterService.BARGRAPHSIZE - bardisplay - gZoomX;
		dx = NoiseMeterService.BARGRAPHSIZE - 1 & dx;
		for (int k = 0; k < bardisplay; k++) {
			int time = NoiseMeterService.gBarBuffTime[dx];
			if (time >= 0) {
				float xxpos = gw * k / bardisplay + left;
				float ypos = top;
				canvas.drawLine(xxpos, ypos, xxpos, base, gPaintLine);
				DrawBoldText(canvas, String.format("%02d:%02d:%02d", (time >> 16) & 255, (time >> 8) & 255, time & 255), xxpos,
						ypos + gExpFontSize * 0.8f, gPaintExpFont, 0xffc0c0c0, Color.BLACK);
			}
			dx = dx + 1 & NoiseMeterService.BARGRAPHSIZE - 1;
		}
		gPaintExpFont.setTextAlign(Paint.Align.LEFT);

		// Light grid: every lux value when the graph is taller than 20 fonts, otherwise every
		// third from index 1 (1, 10, 100, 1000, 10000).
		if (S.gInputType != 0) {
			int k, step;
			if (gExpFontSize * 20.0f < gh) {
				k = 0;
				step = 1;
			} else {
				k = 1;
				step = 3;
			}
			for (; k < mLightLogVal.length - 1; k += step) {
				int ypos = base - ConvDB(mLightLogVal[k]) * gh / maxx;
				canvas.drawLine(left, ypos, right, ypos, gPaintLine);
				canvas.drawText(mLightLogVal[k] < 1000 ? (String.format("%dlux", mLightLogVal[k]))
						: (String.format("%dKlux", mLightLogVal[k] / 1000)), left, ypos - 1, gPaintExpFont);
			}
		} else {
			for (int db = 0; db < maxx; db += 10) {
				int ypos = base - gh * db / maxx;
				canvas.drawLine(left, ypos, right, ypos, gPaintLine);
				canvas.drawText(String.format("%02ddB", db), left, ypos - 1, gPaintExpFont);
			}
		}

		// Shades the band between the lowest and highest readings. The newest S.gAvrTic - gZoomX
		// slots, measured from the right, use the normal line alpha; the rest uses a fainter one.
		if (S.gShowMinMax && NoiseMeterService.gLowDB < NoiseMeterService.gHighDB) {
			int high = ConvDB(NoiseMeterService.gHighDB);
			int highY = base - gh * (maxx < high ? maxx : high) / maxx;
			int low = ConvDB(NoiseMeterService.gLowDB);
			int lowY = base - gh * (maxx < low ? maxx : low) / maxx;

			if (highY != lowY) {
				int avr = S.gAvrTic - gZoomX;
				int avrX;
				if (avr > 0) {
					avrX = avr < bardisplay ? right - avr * gw / bardisplay : left;
				} else {
					avrX = right;
				}
				if (avrX < right) {
					canvas.drawRect(avrX, highY, right, lowY, gPaintLine);
				}
				if (left < avrX) {
					gPaintLine.setColor(0x20FFFFFF);
					canvas.drawRect(left, highY, avrX, lowY, gPaintLine);
					gPaintLine.setColor(0x40FFFFFF);
				}
			}
		}

		// Event types 2 and 4 get a green band fading upward from the event level to 10 dB (or
		// twice the lux) above it. Types 1 and 3 get a red band fading downward to 10 dB below (or
		// half the lux). Other types draw none.
		if (S.gEventType != 1 && S.gEventType != 3) {
			if (S.gEventType == 2 || S.gEventType == 4) {
				int upper = ConvDB(S.gInputType == 0 ? eventLevel + 10 : eventLevel * 2);
				int upperY = base - (maxx < upper ? maxx : upper) * gh / maxx;
				int level = ConvDB(eventLevel);
				int levelY = base - (maxx < level ? maxx : level) * gh / maxx;
				LinearGradient lg = new LinearGradient(0, upperY, 0, levelY, 0x0000ff00, 0x6000ff00, Shader.TileMode.CLAMP);
				gPaintBar.setShader(lg);
				canvas.drawRect(left, upperY, right, levelY, gPaintBar);
			}
		} else {
			int level = ConvDB(eventLevel);
			int levelY = base - (maxx < level ? maxx : level) * gh / maxx;
			int lower = ConvDB(S.gInputType == 0 ? eventLevel - 10 : eventLevel / 2);
			int lowerY = base - (maxx < lower ? maxx : lower) * gh / maxx;
			LinearGradient lg = new LinearGradient(0, levelY, 0, lowerY, 0x60ff0000, 0x00ff0000, Shader.TileMode.CLAMP);
			gPaintBar.setShader(lg);
			canvas.drawRect(left, levelY, right, lowerY, gPaintBar);
		}
		gPaintBar.setShader(null);

		int bottomSize = (int) (gExpFontSize * 3.0f);

		// While scrolled back, back-to-live icons run down the right edge and rect 4 covers that
		// strip; otherwise rect 4 is emptied.
		if (gZoomX > 0) {
			gPaintBmp.setAlpha(255);
			Rect r = new Rect();
			int cx = (int) ((gh - bottomSize) * 0.333333f + 0.5f);
			int cx2 = (int) (gExpFontSize * 2.0f);
			int g_x = right - cx2;
			int g_y = (cx - cx2 >> 1) + top;
			for (int b = 0; b < 3; b++) {
				r.set(g_x, g_y, g_x + cx2, g_y + cx2);
				canvas.drawBitmap(gButtonsBmp[6], null, r, gPaintBmp);
				g_y += cx;
			}
			gButtonsBmpRect[4].set(right - bottomSize, top, right, base);
		} else {
			gButtonsBmpRect[4].set(-1, -1, -1, -1);
		}

		// Button row from the right: run/pause (0), bar type (6), colour (1), scroll forward (3),
		// scroll back (2); clear (5) sits one button in from the left. The numbering matches
		// OnClickBar.
		int pitch = gw / 5;
		if (pitch < bottomSize)
			bottomSize = pitch;
		float mv = bottomSize * 1.2f;
		if (mv < pitch)
			pitch = (int) mv;

		int by = base - bottomSize;
		gButtonsBmpRect[0].set(right - bottomSize, by, right, base);
		int bx = right - pitch;
		gButtonsBmpRect[6].set(bx - bottomSize, by, bx, base);
		bx -= pitch;
		gButtonsBmpRect[1].set(bx - bottomSize, by, bx, base);
		bx -= pitch;
		gButtonsBmpRect[3].set(bx - bottomSize, by, bx, base);
		bx -= pitch;
		gButtonsBmpRect[2].set(bx - bottomSize, by, bx, base);
		int lx = left + bottomSize;
		gButtonsBmpRect[5].set(lx, by, bottomSize + lx, base);

		gPaintBmp.setAlpha(191);
		canvas.drawBitmap(gButtonsBmp[NoiseMeterService.gMeasureRun ? 6 : 7], null, gButtonsBmpRect[0], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[S.gBarType + 15], null, gButtonsBmpRect[6], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[10], null, gButtonsBmpRect[1], gPaintBmp);
		canvas.drawBitmap(gButtonsBmp[8], null, gButtonsBmpRect[5], gPaintBmp);

		int maxxx = TrimInt(NoiseMeterService.gBarBuffNum - bardisplay, 0, maxxSize);
		gPaintBmp.setAlpha(gZoomX < maxxx ? 255 : 95);
		canvas.drawBitmap(gButtonsBmp[2], null, gButtonsBmpRect[2], gPaintBmp);
		gPaintBmp.setAlpha(gZoomX > 0 ? 255 : 95);
		canvas.drawBitmap(gButtonsBmp[3], null, gButtonsBmpRect[3], gPaintBmp);
		// Keeps requesting frames until the scroll animation ends.
		if (gZoomDX != 0)
			NoiseMeterService.gUpdate = true;
	}

	/**
	 * Reads the last battery broadcast by registering a null receiver, which returns the sticky
	 * intent without a listener. The level becomes a percentage clamped to 0..100. It draws the
	 * battery body and terminal nub ending at startx, coloured by state: white when full or
	 * charging, red with white text at 30% or below, light grey above that.
	 */
	private void DrawBattery(Canvas canvas, int startx, int starty) {
		Intent batteryIntent = NoiseMeterActivity.gActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent == null)
			return;
		int lv = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (1 < scale)
			lv = lv * 100 / scale;
		if (lv < 0)
			lv = 0;
		if (100 < lv)
			lv = 100;

		int sts = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		int col0 = 0xff808080;
		int col1 = Color.BLACK;
		String txt0;
		if (sts == BatteryManager.BATTERY_STATUS_FULL) {
			txt0 = "Full";
			col0 = Color.WHITE;
		} else {
			if (lv < 100)
				txt0 = String.format("%d%%", lv);
			else
				txt0 = "100";
			if (sts == BatteryManager.BATTERY_STATUS_CHARGING) {
				col0 = Color.WHITE;
			} else if (lv == 0) {
				col1 = 0xff808080;
			} else if (30 < lv) {
				col0 = 0xffc0c0c0;
				col1 = 0xff404040;
			} else {
				col0 = Color.RED;
				col1 = Color.WHITE;
			}
		}

		float ox = startx - gBatteryFontSize * 2.3f;
		float ox2 = startx - gBatteryFontSize * 0.2f;
		float oy = gBatteryFontSize * 0.2f + starty;

		gPaintBattery.setColor(col0);
		canvas.drawRect(ox, oy, ox2, oy + gBatteryFontSize, gPaintBattery);
		canvas.drawRect(ox2 - 1, oy + gBatteryFontSize * 0.3f, startx, oy + gBatteryFontSize * 0.7f, gPaintBattery);
		gPaintBattery.setColor(col1);
		canvas.drawText(txt0, ox + (ox2 - ox) * 0.5f, oy + gBatteryFontSize * 0.86f, gPaintBattery);
	}

	//
	// Gauge graph draw
	//
	private void DrawGaugeGraph(Canvas canvas, int left, int top, int right, int bottom) {
		int gw = right - left;
		int gh = bottom - top;
		if (gw < gh) {
			int hd = gh / 50;
			int hd2 = gh / 25;
			int bd = gh / 2;
			int gx = left + hd;
			int gwidth = gw - hd2;
			DrawGaugeBody(canvas, gx, top + hd, gwidth, bd - hd);
			DrawGaugeInfo(canvas, gx, top + bd + hd, gwidth, bd - hd2);
		} else {
			int hd = gw / 50;
			int hd2 = gw / 25;
			int bd = gw / 2;
			int gy = top + hd;
			int gheight = gh - hd2;
			DrawGaugeBody(canvas, left + hd, gy, bd - hd, gheight);
			DrawGaugeInfo(canvas, left + bd + hd, gy, bd - hd2, gheight);
		}
		SetRunPauseSetClearButton(canvas, right, bottom);

		// Keeps requesting frames while the smoothed needles are still more than 0.1 away from the
		// readings.
		if (0.1f < Math.abs(mPrevDb - NoiseMeterService.gDB) || 0.1f < Math.abs(mPrevPeak - NoiseMeterService.gPeakDB)) {
			NoiseMeterService.gUpdate = true;
		}
	}

	/**
	 * Returns zoom and scroll to defaults and drops any captured reference; the clear buttons and
	 * screen switching call it too.
	 */
	public void onResume() {
		gZoomZ = 1;
		gZoomL = 100 * S.gSpType;
		gZoomX = 0;
		SetRedrawAll();
		mButtonAlpha = 74;
		mMoveMode = 0;

		gLabState = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Light input has no spectrum screen, so that choice is turned into the gauge.
		if (S.gScreenType == 1 && S.gInputType == 1) { // spectrum
			S.gScreenType = 2; // gauge
		}

		InitPaintObject();

		int meastate = NoiseMeterService.gMeasureState;
		// A negative service state shows the error text; states 0 and 1 show "wait..." and keep
		// requesting frames until measurement starts.
		if (meastate < 0) {
			gPaintExpFont.setTextAlign(Paint.Align.LEFT);
			canvas.drawText("Error", 0, gExpFontSize, gPaintExpFont);
			gPaintExpFont.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(gExpMsg, gWidth / 2, gHeight / 2 + gExpFontSize, gPaintExpFont);
			return;
		} else if (meastate <= 1) {
			gPaintExpFont.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("wait...", gWidth / 2, gHeight / 2 + gExpFontSize, gPaintExpFont);

			NoiseMeterService.gUpdate = true;

			return;
		}

		if (mShowBack == 1) {
			Shader linearGradient = new LinearGradient(0, 0, gWidth, 0, 0xffe4ac00, 0xFF000000, Shader.TileMode.CLAMP);
			gPaintTopFont.setShader(linearGradient);
			canvas.drawRect(0, 0, gWidth, mBodyY, gPaintTopFont);
			gPaintTopFont.setShader(null);
		} else if (mShowBack == 2) {
			Shader linearGradient = new LinearGradient(0, 0, gWidth, 0, 0xFF000000, 0xfface400, Shader.TileMode.CLAMP);
			gPaintTopFont.setShader(linearGradient);
			canvas.drawRect(0, 0, gWidth, mBodyY, gPaintTopFont);
			gPaintTopFont.setShader(null);
		}

		float ypos = gTopFontSize;

		int resId;
		// The title comes from a fixed string id plus the screen type, unless one of the two
		// conditions above picks a specific string.
		if (NoiseMeterActivity.gActivity.GetHeadState()) {
			resId = R.string.top_msg_m;
		} else if (S.gScreenType == 0 && S.gInputType == 1) {
			resId = R.string.top_msg_1;
		} else {
			resId = 2131296387 + S.gScreenType;
		}

		canvas.drawText(getResources().getString(resId), 0, ypos, gPaintTopFont);

		float msgY = ypos + gExpFontSize * 1.2f;
		gPaintExpFont.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(gExpMsg, 0, msgY, gPaintExpFont);
		if (NoiseMeterService.gIsLogging) {
			canvas.drawText(NoiseMeterService.gLogName, 0, gExpFontSize * 1.2f + msgY, gPaintExpFont);
		}

		if ((S.gBattery == 1 && NoiseMeterActivity.gActivity.GetHeadState()) || S.gBattery == 2)
			DrawBattery(canvas, gWidth, 0);

		String avstring;
		float value;
		String dBm;
		String gtext;
		String tail;
		String unit;
		// S.gNumberType rotates which readings appear where: entry (n+2) is the big value, (n) and
		// (n+1) lead the line before it, and (n+3) to (n+5) form the tail line. With n = 0 for
		// sound the big value is the current level, with avr and Leq before it and peak, max and
		// min after. Light rotates through five readings instead of six.
		if (S.gInputType == 0) {
			String[] avlabel = new String[] { "avr", S.GetLeqStr(), "", "peak", "max", "min" };
			float[] av = new float[] { NoiseMeterService.gAvrDB, NoiseMeterService.gLAeq, NoiseMeterService.gDB, NoiseMeterService.gPeakDB,
					NoiseMeterService.gHighDB, NoiseMeterService.gLowDB };

			gtext = String.format("%s %.1f%s , %s %.1f%s", avlabel[(S.gNumberType + 0) % 6], av[(S.gNumberType + 0) % 6], "dB",
					avlabel[(S.gNumberType + 1) % 6], av[(S.gNumberType + 1) % 6], "dB");
			avstring = avlabel[(S.gNumberType + 2) % 6];
			value = av[(S.gNumberType + 2) % 6];
			dBm = String.format("%.1f", value);
			tail = String.format("%s %.1f%s , %s %.1f%s , %s %.1f%s", avlabel[(S.gNumberType + 3) % 6], av[(S.gNumberType + 3) % 6],
					"dB", avlabel[(S.gNumberType + 4) % 6], av[(S.gNumberType + 4) % 6], "dB", avlabel[(S.gNumberType + 5) % 6],
					av[(S.gNumberType + 5) % 6], "dB");
			unit = "dB";
		} else {
			String[] avlabel = new String[] { "avr", "", "peak", "max", "min" };
			float[] av = new float[] { NoiseMeterService.gAvrDB, NoiseMeterService.gDB, NoiseMeterService.gPeakDB, NoiseMeterService.gHighDB,
					NoiseMeterService.gLowDB };
			gtext = String.format("%s %s%s , %s %s%s", avlabel[(S.gNumberType + 0) % 5],
					NoiseMeterService.LuxToString(av[(S.gNumberType + 0) % 5]), "lux", avlabel[(S.gNumberType + 1) % 5],
					NoiseMeterService.LuxToString(av[(S.gNumberType + 1) % 5]), "lux");
			avstring = avlabel[(S.gNumberType + 2) % 5];
			value = av[(S.gNumberType + 2) % 5];
			dBm = NoiseMeterService.LuxToString(value);
			tail = String.format("%s %s%s , %s %s%s", avlabel[(S.gNumberType + 3) % 5],
					NoiseMeterService.LuxToString(av[(S.gNumberType + 3) % 5]), "lux", avlabel[(S.gNumberType + 4) % 5],
					NoiseMeterService.LuxToString(av[(S.gNumberType + 4) % 5]), "lux");
			unit = "lux";
		}

		float dbWidth = gPaintDBFont.measureText(dBm);
		float u_w = gPaintUnitFont.measureText(unit);

		// The value and unit are right-aligned to the view edge, with the rest of the line
		// extending leftward.
		float xpos = gWidth - dbWidth - u_w;
		// In portrait the value gets its own line under the status message; in landscape it shares
		// the title line.
		float dbY = gScreenDirection == 0 ? msgY + gDBFontSize : gDBFontSize;
		canvas.drawText(dBm, xpos, dbY, gPaintDBFont);
		canvas.drawText(unit, dbWidth + xpos, dbY, gPaintUnitFont);

		gPaintExpFont.setTextAlign(Paint.Align.RIGHT);
		gPaintExpFont.setColor(Color.WHITE);
		float labelX = xpos - gExpFontSize * 0.3f;
		canvas.drawText(avstring, labelX, dbY, gPaintExpFont);
		gPaintExpFont.setColor(0xffa0a0a0);
		float headX = labelX - gPaintExpFont.measureText(avstring);
		canvas.drawText(gtext + " , ", headX, dbY, gPaintExpFont);

		float tailY = dbY + gExpFontSize * 1.2f;
		canvas.drawText(tail, gWidth - 1, tailY, gPaintExpFont);

		// The graph area starts half a font below the tail line, so it moves with the font size.
		mBodyY = (int) (tailY + gExpFontSize * 0.5f);

		// Sound gauge and text screens get a background gradient whose colour depends on the
		// level: at or above the high threshold, at or above the low threshold, or below. The
		// gauge compares the current level, the text screen the displayed value.
		if (S.gInputType == 0 && (S.gScreenType == 2 || S.gScreenType == 3)) {
			if (S.gScreenType == 2)
				value = NoiseMeterService.gDB;
			int col = S.gBackgroundHiDb <= value ? GetBackgroundColor(S.gBackgroundCoH)
					: (S.gBackgroundLoDb <= value ? GetBackgroundColor(S.gBackgroundCoM) : GetBackgroundColor(S.gBackgroundCoL));
			Shader linearGradient = new LinearGradient(0, mBodyY, 0, gHeight, 0xFF000000, col, Shader.TileMode.CLAMP);
			gPaintTopFont.setShader(linearGradient);
			canvas.drawRect(0, mBodyY, gWidth, gHeight, gPaintTopFont);
			gPaintTopFont.setShader(null);
		}

		if (S.gScreenType == 0) {
			DrawBarGraph(canvas, 0, mBodyY, gWidth, gHeight);
		} else if (S.gScreenType == 1) {
			if (S.gSpType < 2) {
				DrawSpectrum(canvas, 0, mBodyY, gWidth, gHeight);
			} else {
				DrawFrequency(canvas, 0, mBodyY, gWidth, gHeight);
			}
		} else if (S.gScreenType == 2) {
			DrawGaugeGraph(canvas, 0, mBodyY, gWidth, gHeight);
		} else {
			DrawTextGraph(canvas, avstring, dBm, unit, 0, mBodyY, gWidth, gHeight);
		}
	}

	/**
	 * A horizontal drag scrolls time, the full view width equalling the bitmap width in columns;
	 * dragging right moves further back. When a limit is hit the anchor resets, so reversing
	 * direction responds at once. Vertically, linear mode shifts the band in proportion: a 200 px
	 * drag over an 800 px body with a 4000 Hz span moves it 1000 Hz. Log mode doubles or halves
	 * the lower bound per tenth of the body height.
	 */
	private void OnMoveSpectrum(int x, int y) {
		int val = (x - mMoveX) * gBitmapW / gWidth;
		int maxx = TrimInt(NoiseMeterService.gSpBuffNum - 1, 0, NoiseMeterService.SPGRAPHSIZE - gBitmapW);
		gZoomX = mZoomX + val;

		if (gZoomX < 0) {
			gZoomX = mZoomX = 0;
			mMoveX = x;
		} else if (maxx < gZoomX) {
			gZoomX = mZoomX = maxx;
			mMoveX = x;
		}
		if (S.gSpType == 0) {
			int sp = NoiseMeterService.SPENDHZ / gZoomZ;
			int maxz = NoiseMeterService.SPENDHZ - sp;
			int val2 = (y - mMoveY) * sp / (gHeight - mBodyY);
			gZoomL = mZoomL + val2;
			if (gZoomL < 0) {
				gZoomL = mZoomL = 0;
				mMoveY = y;
			} else if (maxz < gZoomL) {
				gZoomL = mZoomL = maxz;
				mMoveY = y;
			}
		} else {
			int val2 = (y - mMoveY) * 10 / (gHeight - mBodyY);
			if (val2 > 0) {
				if (gZoomL < 800)
					gZoomL = gZoomL * 2;
				mMoveY = y;
			} else if (val2 < 0) {
				if (50 < gZoomL)
					gZoomL = gZoomL / 2;
				mMoveY = y;
			}
		}
		SetRedrawAll();
	}

	/**
	 * The bar graph drag only scrolls time, the view width equalling the visible sample count.
	 */
	private void OnMoveBar(int x, int y) {
		int bardisplay = (gScreenDirection == 0) ? 64 : 128;
		int val = (x - mMoveX) * bardisplay / gWidth;
		int maxx = TrimInt(NoiseMeterService.gBarBuffNum - 1, 0, NoiseMeterService.BARGRAPHSIZE - bardisplay);

		gZoomX = mZoomX + val;
		if (gZoomX < 0) {
			gZoomX = mZoomX = 0;
			mMoveX = x;
		} else if (maxx < gZoomX) {
			gZoomX = mZoomX = maxx;
			mMoveX = x;
		}
		NoiseMeterService.gUpdate = true;
	}

	/**
	 * Each 20 dp change in finger spread doubles or halves the zoom within its limits, and mMoveR
	 * advances by one step each time so steps are not counted twice. At density 2 a step is 40 px,
	 * so spreading 100 px wider zooms twice.
	 */
	private void OnZoomSpectrum(int dist) {
		int delta = (int) (gDensity * 20);
		int maxzoom = GetMaxZoom();
		int old_gZoomZ = gZoomZ;

		while (mMoveR + delta < dist) {
			if (gZoomZ < maxzoom) {
				gZoomZ = gZoomZ * 2;
			}
			mMoveR += delta;
		}
		while (dist < mMoveR - delta) {
			if (1 < gZoomZ) {
				gZoomZ = gZoomZ / 2;
			}
			mMoveR -= delta;
		}

		if (old_gZoomZ != gZoomZ)
			SetRedrawAll();
	}

	/**
	 * Out-of-range indexes fall back to the first colour.
	 */
	private int GetBackgroundColor(int no) {
		if (gBackgroundColorTable.length <= no)
			no = 0;
		if (no < 0)
			no = 0;
		return gBackgroundColorTable[no];
	}

	/**
	 * Acts only if the release is inside the rect pressed at ACTION_DOWN; it returns false
	 * otherwise, including for -1.
	 */
	private boolean OnClickGaugeText(int no, int x, int y) {
		if (no < 0 || 2 < no)
			return false;
		if (!gButtonsBmpRect[no].contains(x, y)) {
			return false;
		}
		switch (no) {
		case 0:
			NoiseMeterService.SetMeasureRun(!NoiseMeterService.gMeasureRun);
			NoiseMeterService.gUpdate = true;
			break;
		case 1:
			DialogBackgroundSetting();
			break;
		case 2:
			NoiseMeterService.MeasureClear();
			NoiseMeterService.gUpdate = true;
			onResume();
			break;
		}
		return true;
	}

	private boolean OnClickFrequency(int no, int x, int y) {
		if (no < 0 || 4 < no)
			return false;
		if (!gButtonsBmpRect[no].contains(x, y)) {
			return false;
		}
		switch (no) {
		case 0:
			NoiseMeterService.SetMeasureRun(!NoiseMeterService.gMeasureRun);
			NoiseMeterService.gUpdate = true;
			// Resuming measurement also returns to the live view, since the scroll offset refers
			// to older data.
			if (NoiseMeterService.gMeasureRun && gZoomX != 0) {
				gZoomX = 0;
				SetRedrawAll();
			}
			break;
		case 1:
			DialogSpectrumSetting();
			break;
		case 2:
			S.gSpType = (S.gSpType + 1) % 3;
			gZoomZ = 1;
			gZoomL = 100 * S.gSpType;
			SetRedrawAll();
			break;
		case 3:
			// Only requests the capture; the next frame stores the reference and advances the
			// state.
			gLabState = 1;
			invalidate();
			break;
		case 4:
			gLabState = 0;
			NoiseMeterService.MeasureClear();
			NoiseMeterService.gUpdate = true;
			onResume();
			break;
		}
		return true;
	}

	private boolean OnClickSpectrum(int no, int x, int y) {
		if (no < 0 || 11 < no)
			return false;
		if (!gButtonsBmpRect[no].contains(x, y)) {
			return false;
		}

		// Clamps first so the window bounds below come from legal values.
		CheckZoomFactor();
		int touchs = gZoomL;
		int touche = NoiseMeterService.SPENDHZ / gZoomZ + gZoomL;
		switch (no) {
		case 0:
			// Linear: animates the band up by half its width in eight frames, stopping where the
			// top reaches SPENDHZ; a 4000 Hz band moves 500 Hz per frame toward +2000 Hz. Log type
			// 1 doubles the lower bound, up to 800 Hz.
			if (S.gSpType == 0 && touche < NoiseMeterService.SPENDHZ) {
				gZoomDL = (touche - touchs + 7) >> 3;
				gZoomTL = gZoomL + ((touche - touchs + 1) >> 1);
				int maxx = NoiseMeterService.SPENDHZ - NoiseMeterService.SPENDHZ / gZoomZ;
				if (maxx < gZoomTL)
					gZoomTL = maxx;
				SetRedrawAll();
			}
			if (S.gSpType == 1 && gZoomL < 800) {
				gZoomL = (gZoomL << 1);
				SetRedrawAll();
			}
			break;
		case 1:
			if (gZoomZ < GetMaxZoom()) {
				gZoomZ *= 2;
				SetRedrawAll();
			}
			break;
		case 2:
			if (1 < gZoomZ) {
				gZoomZ = gZoomZ / 2;
				SetRedrawAll();
			}
			break;
		case 3:
			if (S.gSpType == 0) {
				if (gZoomL > 0) {
					// Mirror of case 0: animates the band down by half its width, not below 0 Hz;
					// log type 1 halves the lower bound, down to 50 Hz.
					gZoomDL = -(((touche - touchs + 7) >> 3));
					gZoomTL = gZoomL - ((touche - touchs + 1) >> 1);
					if (gZoomTL < 0)
						gZoomTL = 0;
					SetRedrawAll();
				}
			}
			if (S.gSpType == 1 && 50 < gZoomL) {
				gZoomL = gZoomL >> 1;
				SetRedrawAll();
			}
			break;
		case 4:
			// Toggling the palette invalidates the cached colour table, so it is rebuilt before
			// the redraw.
			S.gSpColor = 1 - S.gSpColor;
			MakeColorTable();
			SetRedrawAll();
			break;
		case 5:
			NoiseMeterService.SetMeasureRun(!NoiseMeterService.gMeasureRun);
			NoiseMeterService.gUpdate = true;
			if (NoiseMeterService.gMeasureRun && gZoomX != 0) {
				gZoomX = 0;
				SetRedrawAll();
			}
			break;
		case 6:
			S.gSpType = (S.gSpType + 1) % 3;
			gZoomZ = 1;
			gZoomL = 100 * S.gSpType;
			SetRedrawAll();
			break;
		case 7:
			DialogSpectrumSetting();
			break;
		case 8:
			// Scrolls back half a bitmap width over eight frames, capped so at least half a screen
			// of data stays in view.
			int maxxSize = NoiseMeterService.SPGRAPHSIZE - gBitmapW;
			int maxx = TrimInt(NoiseMeterService.gSpBuffNum - gBitmapW, 0, maxxSize);
			if (gZoomX < maxx) {
				gZoomDX = (gBitmapW + 7) >> 3;
				gZoomTX = gZoomX + ((gBitmapW + 1) >> 1);
				int maxxx = TrimInt(NoiseMeterService.gSpBuffNum - (gBitmapW >> 1), 0, maxxSize);
				if (maxxx < gZoomTX)
					gZoomTX = maxxx;
				SetRedrawAll();
			}
			break;
		case 9:
			if (gZoomX > 0) {
				// Scrolls forward half a bitmap width, not past the live view.
				gZoomDX = -((gBitmapW + 7) >> 3);
				gZoomTX = gZoomX - ((gBitmapW + 1) >> 1);
				if (gZoomTX < 0)
					gZoomTX = 0;
				SetRedrawAll();
			}
			break;
		case 10:
			if (gZoomX > 0) {
				gZoomX = 0;
				SetRedrawAll();
			}
			break;
		case 11:
			NoiseMeterService.MeasureClear();
			NoiseMeterService.gUpdate = true;
			onResume();
			break;
		}
		return true;
	}

	private boolean OnClickBar(int no, int x, int y) {
		// Same scroll rules as the spectrum buttons, counted in samples instead of columns; only a
		// new frame is requested, since the bar graph is redrawn whole every frame.
		int bardisplay = (gScreenDirection == 0) ? 64 : 128;
		if (no < 0 || 6 < no)
			return false;
		if (!gButtonsBmpRect[no].contains(x, y)) {
			return false;
		}
		switch (no) {
		case 0:
			NoiseMeterService.SetMeasureRun(!NoiseMeterService.gMeasureRun);
			NoiseMeterService.gUpdate = true;
			break;
		case 1:
			S.gBarColor = (S.gBarColor + 1) % 7;
			NoiseMeterService.gUpdate = true;
			break;
		case 2:
			int maxxSize = NoiseMeterService.BARGRAPHSIZE - bardisplay;
			int maxx = TrimInt(NoiseMeterService.gBarBuffNum - bardisplay, 0, maxxSize);
			if (gZoomX < maxx) {
				gZoomDX = (bardisplay + 7) >> 3;
				gZoomTX = gZoomX + ((bardisplay + 1) >> 1);
				int maxxx = TrimInt(NoiseMeterService.gBarBuffNum - (bardisplay >> 1), 0, maxxSize);
				if (maxxx < gZoomTX)
					gZoomTX = maxxx;
				NoiseMeterService.gUpdate = true;
			}
			break;
		case 3:
			if (gZoomX > 0) {
				gZoomDX = -((bardisplay + 7) >> 3);
				gZoomTX = gZoomX - ((bardisplay + 1) >> 1);
				if (gZoomTX < 0)
					gZoomTX = 0;
				NoiseMeterService.gUpdate = true;
			}
			break;
		case 4:
			if (gZoomX > 0) {
				gZoomX = 0;
				NoiseMeterService.gUpdate = true;
			}
			break;
		case 5:
			NoiseMeterService.MeasureClear();
			NoiseMeterService.gUpdate = true;
			onResume();
			break;
		case 6:
			S.gBarType = (S.gBarType + 1) % 2;
			NoiseMeterService.gUpdate = true;
			break;
		}
		return true;
	}

	/**
	 * The left half of the header cycles the screen (skipping spectrum for light input) and resets
	 * the zoom; the right half rotates which readings are shown where.
	 */
	private void OnClickTop(int _n) {

		if (_n == 1) {
			S.gScreenType = (S.gScreenType + 1) % 4;
			if (S.gScreenType == 1 && S.gInputType == 1)
				S.gScreenType = 2; // gauge
			onResume();
		} else {
			if (S.gInputType == 0) {
				S.gNumberType = (S.gNumberType + 1) % 6;
			} else {
				S.gNumberType = (S.gNumberType + 1) % 5;
			}
		}
	}

	/**
	 * Applies and stores each checkbox only when it changed. Changing auto-hide also drops the
	 * captured reference, since the graph area changes size.
	 */
	private void DialogSpectrumSetting() {
		LayoutInflater inflater = LayoutInflater.from(NoiseMeterActivity.gActivity);
		View spinnerView = inflater.inflate(R.layout.dialog_spset, null);
		final CheckBox ab = (CheckBox) spinnerView.findViewById(R.id.spset_autohide);
		final CheckBox si = (CheckBox) spinnerView.findViewById(R.id.spset_info);
		ab.setChecked(S.gSpAutoHide);
		si.setChecked(S.gSpShowInfo);
		new AlertDialog.Builder(NoiseMeterActivity.gActivity, android.R.style.Theme_Material_Dialog_Alert).setTitle(R.string.menu_option).setView(spinnerView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NoiseMeterActivity.gActivity);
						boolean aav = ab.isChecked();
						if (S.gSpAutoHide != aav) {
							S.gSpAutoHide = aav;
							S.SetBooleanPreference(pref, "PREF_SP_AUTOHIDE", S.gSpAutoHide);
							gLabState = 0;
						}
						boolean ssi = si.isChecked();
						if (S.gSpShowInfo != ssi) {
							S.gSpShowInfo = ssi;
							S.SetBooleanPreference(pref, "PREF_SP_SHOWINFO", S.gSpShowInfo);
						}
						NoiseMeterService.gUpdate = true;
					}
				}).setNegativeButton(android.R.string.cancel, null).setOnCancelListener(null).show();
	}

	/**
	 * Seek bars run 0..90 and stand for 10..100 dB. Each listener snaps its bar back instead of
	 * letting the high threshold fall below the low one. Only OK copies the working values into S
	 * and stores them; cancel discards them.
	 */
	private void DialogBackgroundSetting() {
		LayoutInflater inflater = LayoutInflater.from(NoiseMeterActivity.gActivity);
		View spinnerView = inflater.inflate(R.layout.dialog_background, null);
		final Spinner sc_sph = (Spinner) spinnerView.findViewById(R.id.background_color_h);
		final Spinner sc_spm = (Spinner) spinnerView.findViewById(R.id.background_color_m);
		final Spinner sc_spl = (Spinner) spinnerView.findViewById(R.id.background_color_l);
		final TextView th = (TextView) spinnerView.findViewById(R.id.background_hidb_text);
		final TextView tl = (TextView) spinnerView.findViewById(R.id.background_lodb_text);
		final SeekBar h = (SeekBar) spinnerView.findViewById(R.id.background_hidb);
		final SeekBar l = (SeekBar) spinnerView.findViewById(R.id.background_lodb);

		Resources res = getResources();
		final String title = res.getString(R.string.background_color);
		final String highLabel = res.getString(R.string.background_h);
		final String midLabel = res.getString(R.string.background_m);
		final String lowLabel = res.getString(R.string.background_l);
		sc_sph.setPrompt(title + " [" + highLabel + "]");
		sc_sph.setSelection(S.gBackgroundCoH);
		sc_spm.setPrompt(title + " [" + midLabel + "]");
		sc_spm.setSelection(S.gBackgroundCoM);
		sc_spl.setPrompt(title + " [" + lowLabel + "]");
		sc_spl.setSelection(S.gBackgroundCoL);

		gTempHiDb = S.gBackgroundHiDb - 10;
		gTempLoDb = S.gBackgroundLoDb - 10;

		h.setMax(90);
		h.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < gTempLoDb) {
					h.setProgress(gTempLoDb);
				} else {
					gTempHiDb = progress;
					th.setText(highLabel + " : " + (gTempHiDb + 10) + "dB");
				}
			}
		});
		h.setProgress(gTempHiDb);
		l.setMax(90);
		l.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (gTempHiDb < progress) {
					l.setProgress(gTempHiDb);
				} else {
					gTempLoDb = progress;
					tl.setText(lowLabel + " : " + (gTempLoDb + 10) + "dB");
				}
			}
		});
		l.setProgress(gTempLoDb);
		new AlertDialog.Builder(NoiseMeterActivity.gActivity, android.R.style.Theme_Material_Dialog_Alert).setTitle(R.string.background_color).setView(spinnerView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						S.gBackgroundCoH = sc_sph.getSelectedItemPosition();
						S.gBackgroundCoM = sc_spm.getSelectedItemPosition();
						S.gBackgroundCoL = sc_spl.getSelectedItemPosition();
						S.gBackgroundHiDb = gTempHiDb + 10;
						S.gBackgroundLoDb = gTempLoDb + 10;
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NoiseMeterActivity.gActivity);
						S.SetIntPreference(pref, "PREF_BACKGROUND_COH", S.gBackgroundCoH);
						S.SetIntPreference(pref, "PREF_BACKGROUND_COM", S.gBackgroundCoM);
						S.SetIntPreference(pref, "PREF_BACKGROUND_COL", S.gBackgroundCoL);
						S.SetIntPreference(pref, "PREF_BACKGROUND_HIDB", S.gBackgroundHiDb);
						S.SetIntPreference(pref, "PREF_BACKGROUND_LODB", S.gBackgroundLoDb);
						NoiseMeterService.gUpdate = true;
					}
				}).setNegativeButton(android.R.string.cancel, null).setOnCancelListener(null).show();
	}

	/**
	 * Hit test at ACTION_DOWN; the settings button exists only for sound input.
	 */
	private int OnTouchGaugeText(int x, int y) {
		if (gButtonsBmpRect[0].contains(x, y)) {
			return 0;
		}
		if (S.gInputType == 0 && gButtonsBmpRect[1].contains(x, y)) {
			return 1;
		}
		if (gButtonsBmpRect[2].contains(x, y)) {
			return 2;
		}
		return -1;
	}

	private int OnTouchFrequency(int x, int y) {
		for (int b = 0; b < 5; b++) {
			if (gButtonsBmpRect[b].contains(x, y)) {
				return b;
			}
		}
		return -1;
	}

	/**
	 * Clamps zoom before the test. A touch that misses every button starts a drag, saving the
	 * anchor point and current scroll and frequency bound.
	 */
	private int OnTouchSpectrum(int x, int y) {
		CheckZoomFactor();
		for (int b = 0; b < 12; b++) {
			if (gButtonsBmpRect[b].contains(x, y)) {
				return b;
			}
		}
		mMoveMode = 1;
		mMoveX = x;
		mMoveY = y;
		mZoomX = gZoomX;
		mZoomL = gZoomL;
		return -1;
	}

	/**
	 * A touch that misses every button starts a horizontal drag of the bar history.
	 */
	private int OnTouchBar(int x, int y) {
		for (int b = 0; b < 7; b++) {
			if (gButtonsBmpRect[b].contains(x, y)) {
				return b;
			}
		}
		mMoveMode = 1;
		mMoveX = x;
		mZoomX = gZoomX;
		return -1;
	}

	/**
	 * Ignores all touches while the activity's head-state check returns true. Down cancels running
	 * animations and either marks a header half or looks up a button. Up triggers the header
	 * action, ends a drag, or confirms the button. Move cancels the header highlight once the
	 * finger leaves the header, and otherwise drags or pinches. A second finger turns a spectrum
	 * drag into a pinch, and lifting one finger ends the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (NoiseMeterActivity.gActivity.CheckHeadState())
			return true;

		boolean result = false;
		int action = e.getAction();
		int xx = (int) (e.getX() + 0.5f);
		int yy = (int) (e.getY() + 0.5f);

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mTouchButton = -1;
			gZoomTX = 0;
			gZoomDX = 0;
			gZoomTL = 0;
			gZoomDL = 0;
			result = true;
			if (yy < mBodyY) {
				mShowBack = xx < gWidth >> 1 ? 1 : 2;
				invalidate();
			} else {
				if (S.gScreenType == 0) {
					mTouchButton = OnTouchBar(xx, yy);
				} else if (S.gScreenType == 1) {
					if (S.gSpType < 2) {
						mTouchButton = OnTouchSpectrum(xx, yy);
					} else {
						mTouchButton = OnTouchFrequency(xx, yy);
					}
				} else if (S.gScreenType == 2) {
					mTouchButton = OnTouchGaugeText(xx, yy);
				} else if (S.gScreenType == 3) {
					mTouchButton = OnTouchGaugeText(xx, yy);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			result = true;
			if (mShowBack != 0) {
				OnClickTop(mShowBack);
				mShowBack = 0;
				NoiseMeterService.gUpdate = true;
			} else {
				if (mMoveMode != 0) {
					mMoveMode = 0;
				} else {
					if (S.gScreenType == 0) { // BarGraph
						OnClickBar(mTouchButton, xx, yy);
					} else if (S.gScreenType == 1) {
						if (S.gSpType < 2) {
							OnClickSpectrum(mTouchButton, xx, yy);
						} else {
							OnClickFrequency(mTouchButton, xx, yy);
						}
					} else if (S.gScreenType == 2) {
						OnClickGaugeText(mTouchButton, xx, yy);
					} else if (S.gScreenType == 3) {
						OnClickGaugeText(mTouchButton, xx, yy);
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			result = true;
			if (mShowBack != 0) {
				if (mBodyY <= yy) {
					mShowBack = 0;
					NoiseMeterService.gUpdate = true;
				}
			} else {
				if (mMoveMode == 1) {
					if (S.gScreenType == 0) { // BarGraph
						OnMoveBar(xx, yy);
					} else if (S.gScreenType == 1) {
						OnMoveSpectrum(xx, yy);
					}
				} else if (mMoveMode == 2 && S.gScreenType == 1) {
					OnZoomSpectrum(GetMultiTouchDist(e));
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			result = true;
			if (mMoveMode != 0) {
				mMoveMode = 0;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			result = true;
			if (mMoveMode == 1) {
				if (S.gScreenType == 1) {
					mMoveMode = 2;
					mMoveR = GetMultiTouchDist(e);
				}
			}
			break;
		}

		if (result) {
			return true;
		} else {
			return super.onTouchEvent(e);
		}
	}
}
