/*
 * A view that plots the measured response of the filter or weighting chosen by gFilterType from 10
 * Hz to 20 kHz. The constructor reads the settings and starts CalcGraph on a background thread.
 * For each of 56 frequencies, CalcGraph synthesizes a test tone, either filters it or passes it
 * through Spectrum, and writes the level change in dB into graphX and graphY. WaitCalcGraph
 * reposts itself every 200 ms to redraw until graphValid becomes nonzero. As a result, onDraw
 * shows points as they arrive and treats a graphX of 0 as the end.
 */
package com.selvodex.noisemeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

public class FilterGraph extends View {
    final int GRAPHNUM = 8*7;
    int [] graphX = new int[GRAPHNUM];
    float[]graphY = new float[GRAPHNUM];
    /**
     * 0 while computing, 1 when the thread failed to start, 2 when every point is filled.
     */
    int    graphValid = 0;
    Handler gHandler = new Handler();
    private Runnable WaitCalcGraph = new Runnable(){
		public void run() {
			FilterGraph.this.invalidate();
			if(graphValid==0){
				gHandler.postDelayed(WaitCalcGraph, 200);
			}
		}
    };
	DigitalFilter mDf;
	int    mWidth,mHeight;
	int    mFontSize;
	Paint  mPaint;
	final  int HZ = 48000;
	final  int SAMPLE = 8*1024;
	short[]mX  = new short[SAMPLE];
	short[]mS  = new short[4800];// 100ms
	float  filter_w;
	float  filter_q;

	// Measures the response of the selected filter at each graph frequency
	private Runnable  CalcGraph = new Runnable() {
		public void run() {
			int index,lastF,rv;
	        double  maxValue[] = new double[2];
	        double dbRange;
	        float coefMax;
	        float[] coef;
	        double gF;
	        double gStep;
	        coefMax = 1.0f;
	        // 10^0.05 ≈ 1.122, giving twenty steps per decade from gF = 10.
	        gStep = Math.pow(10, 1.05)*0.1;
	        for(index=0;index<4800;index++) {
	        	// 0.001308996938996 is 2π/4800, so mS holds exactly one full-scale sine cycle.
	        	mS[index] = (short) (Math.sin(index*0.001308996938996)*32767);
	        }
	  		gF = 10;
	  		// Maps log10 of the mean absolute amplitude so that full scale 32767 reads 90 dB;
	  		// dbRange ≈ 19.93.
	  		dbRange = (float) (90/Math.log10(32767));
	  		if(4<=S.gFilterType) {
	  			// Holds the weight at (i+1)×5 Hz for i below 4096, mirrored so coef[8191-i] equals
	  			// coef[i]; e.g. i = 199 is 1000 Hz.
	  			coef = new float[2*SAMPLE];
	  			for(index=0;index<SAMPLE/2;index++) {
	  				switch(S.gFilterType) {
	  				case 4: coef[index] = coef[SAMPLE-index-1] = 
	  						mDf.DBA((index+1)*5.0); 
	  						break;
	  				case 5: coef[index] = coef[SAMPLE-index-1] = 
	  						mDf.DBB((index+1)*5.0); 
	  						break;
	  				case 6: coef[index] = coef[SAMPLE-index-1] = 
	  						mDf.DBC((index+1)*5.0); 
	  						break;
	  				case 7: coef[index] = coef[SAMPLE-index-1] = 
	  						mDf.ITU_R_468((index+1)*5.0); 
	  						break;
	  				case 8: coef[index] = coef[SAMPLE-index-1] = 
	  						mDf.UD((index+1)*5.0); 
	  						break;	
	  				default:coef[index] = coef[SAMPLE-index-1] = coefMax; 
	  					break;
	  				}
	  			}
	  			Spectrum.FftInit(4096, coef);
	  		}
			//小刻みに
			lastF = 0;
			index = 0;
			while(index<GRAPHNUM) {
				// skip frequencies that round to the previous one
				do {
					// Rounds to the nearest 10 Hz; gF 10 and 11.22 both give 10, so the loop keeps
					// stepping until 15.85 yields 20.
					rv = (int) (gF/10+0.5);
					rv *= 10;
					gF *= gStep;
				} while(lastF==rv);
				// A stride of rv/10 through the 4800-sample cycle plays rv Hz at 48 kHz; 1000 Hz
				// steps 100 samples, one cycle every 48 samples.
				MakeStream(rv, SAMPLE);
		  		float noisev;
		  		{
			  		// 音量計算
					int i,sum = 0;
					for(i=0;i<SAMPLE;i++) {
						sum += Math.abs(mX[i]);
					}
					// Clamping keeps the mean at least 1 so the log is non-negative; 8192 × 32767
					// still fits in an int.
					if(sum<SAMPLE){sum=SAMPLE;}
					noisev = (float) (Math.log10(sum/(float)(SAMPLE))*dbRange);
		  		}
		  		// PreCalc runs for every point, so each tone starts from zeroed filter history;
		  		// the cutoff or centre is filter_w times 2π.
		  		switch(S.gFilterType) {
		  		case 1:	mDf.LowPassFilterPreCalc(
		  					 (float) (2*Math.PI)*filter_w, (float)(1/(double)(HZ)));
		  				mDf.LowPassFilterStream(mX, SAMPLE);
		  				break;
		  		case 2: mDf.HighPassFilterPreCalc(
			  				 (float) (2*Math.PI)*filter_w, (float)(1/(double)(HZ)));
			  		    mDf.HighPassFilterStream(mX, SAMPLE);
		  		    	break;
		  		case 3: mDf.BandPassFilterPreCalc(
	  						(float)(2*Math.PI)*filter_w, (float)(1/(double)(HZ)), 
	  						     filter_w/filter_q);
	  					mDf.BandPassFilterStream(mX, SAMPLE);
	  					break;
		  		}
		  		float fbase;
		  		// The result is filtered minus unfiltered dB; a type other than 1–3 leaves mX
		  		// unfiltered and gives 0 dB.
		  		if(S.gFilterType<4) {
			  		// 音量計算
					int i,sum = 0;
					for(i=0;i<SAMPLE;i++) {
						sum += Math.abs(mX[i]);
					}
					if(sum<SAMPLE){sum=SAMPLE;}
					fbase = (float) (Math.log10(sum/(float)(SAMPLE))*dbRange - noisev);
		  		}else {
		  			maxValue[0]=maxValue[1]=0;
		  			// The level comes from maxValue[0] as set by Spectrum.FftGet, relative to the
		  			// unfiltered tone.
		  			Spectrum.FftCalc(mX, SAMPLE);
					Spectrum.FftGet(mX, maxValue, coefMax);
					fbase = (float) (Math.log10(maxValue[0])*dbRange - noisev);
		  		}
		  		graphX[index] = rv;
		  		graphY[index] = fbase;
		  		index++;
		  		lastF = rv;
			}
			graphValid = 2;
		}
	};

	public FilterGraph(Context c) {
		super(c);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(0);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		filter_w =  S.GetIntPreference(sp, "I_PREF_FILTER_W", 1000
				, 40, 10000);
		filter_q =  S.GetIntPreference(sp, "I_PREF_FILTER_Q", 500
				, 40, 10000);
		mDf = new DigitalFilter();
		if(S.gFilterType==8) {
			String e = S.GetStringPreference(sp, "PREF_FILTER_FUNC", "");
	        mDf.UDSet(e);
		}
		int i;
		for (i=0;i<GRAPHNUM;i++){graphX[i] = 0;}
		graphValid = 0;
		try {
			// If starting fails, graphValid 1 makes onDraw print ERROR.
			new Thread(null,CalcGraph,"threadGo").start();
			gHandler.postDelayed(WaitCalcGraph, 200);
		}catch(Exception ex){ graphValid = 1; }
	}

	int GetX(int v) {
		int r;
		int w = (int)(mWidth-3.5f*mFontSize);
		// Log axis: 10 Hz sits at the 3.3·font margin and 20000 Hz at the margin plus w; with w =
		// 1000 px, 1 kHz lands about 606 px past the margin.
		r = (int)((Math.log10((v))-1)*w/(float)(Math.log10(20000)-1)+3.3f*mFontSize);
		return r;
	}
	int GetY(float v) {
		int r;
		// Linear 60 dB span: v = 10 sits 0.6·font from the top, and v = -50 sits 1.2·font above
		// the bottom.
		r = (int)((10-(v))*(int)(mHeight-1.8f*mFontSize)/60f+0.6f*mFontSize);
		return r;
	}

	void MakeStream(int gF, int len) {
		int rv;
		int o = 0;
		int i;
		rv = gF/10;		
		for (i=0;i<len;i++) {
			mX[i] = mS[o];
			o += rv;
			if(4800<=o) { o -= 4800; }
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	int maxIndex;
    	mWidth = getWidth();
    	mHeight = getHeight();
    	mPaint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        // The font is 1/20 of the shorter side, at least 12 px, and it scales all margins.
        mFontSize = ((mWidth<mHeight)?mWidth:mHeight)/20;
        if(mFontSize<12){mFontSize=12;}
        mPaint.setTextSize(mFontSize);
        int x0 = GetX(10);
        int x1 = GetX(20000);
        int y0 = GetY(10);
        int y1 = GetY(-50);
        float maxY = -10;
        for(maxIndex=0;maxIndex<GRAPHNUM;maxIndex++) {
        	if(graphX[maxIndex]==0){break;}
        	if(maxY<graphY[maxIndex]){maxY=graphY[maxIndex];}
        }
        int realMaxY = (int)Math.ceil(maxY);
        // Rounds the peak toward zero to a multiple of 10, capped at 20, to use as the label
        // offset. A 3.2 dB peak gives ceil 4, then 0. A 14.1 dB peak gives 10, so the labels read
        // -40 to 20 dB.
        realMaxY = realMaxY/10*10;
        if(20<realMaxY){realMaxY=20;}
        mPaint.setTextAlign(Paint.Align.RIGHT);
        for(int sc=-50;sc<=10;sc++) {
        	if(0!=(sc%10)){continue;}
        	int yf = GetY(sc);
        	if((-50)<sc) {
        		mPaint.setColor(0xFF606060);
        		canvas.drawLine(x0, yf, x1, yf, mPaint);
             }
            	mPaint.setColor(0xFFC0C0C0);
        		canvas.drawText(String.format("%ddB", (sc+realMaxY)), x0-0.3f*mFontSize, yf+0.4f*mFontSize, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        int currentFreq = 20;
        int nextTic = 10;
        // Draws 28 lines: 20–100 Hz in steps of 10, then 200–1000 Hz in steps of 100, up to 20
        // kHz, with nextTic growing tenfold each decade. Every ninth line is labelled, which lands
        // on 100 Hz, 1 kHz and 10 kHz.
        for (int line=1;line<7*4+1;line++) {
            int fx = GetX(currentFreq);
			mPaint.setColor(0xFF606060);
			canvas.drawLine(fx, y0, fx, y1, mPaint);
        	if(0==(line%9)) {
	    		String sf;
	        	if (currentFreq<1000) {
	            	sf = String.format("%dHz",currentFreq);
	            }else{
	            	sf = String.format("%dkHz",currentFreq/1000);
	            }
				mPaint.setColor(0xFFC0C0C0);
	    		canvas.drawText(sf, fx, y1+1.1f*mFontSize, mPaint);
        	}
            currentFreq += nextTic;
            if(currentFreq==10*nextTic){nextTic=currentFreq;}
        }
    	mPaint.setColor(0xFFC0C0C0);
        int f_df = GetY(-50);
        canvas.drawLine(x0, f_df, x1, f_df, mPaint);
        f_df = GetX(10);
        canvas.drawLine(f_df, y0, f_df, y1, mPaint);
        mPaint.setColor(Color.WHITE);
 	    mPaint.setStrokeWidth(1);
 	    for (int point=1;point<GRAPHNUM;point++) {
 	    	if(graphX[point]==0){break;}
 	    	float vv1;
 	    	float vv2;
 	    	// Each segment is shifted by realMaxY and clamped to -50..10 so it stays inside the
 	    	// grid.
 	    	vv1 = graphY[point-1]-realMaxY;
 	    	vv2 = graphY[point]  -realMaxY;
 	    	if(vv1<(-50)){vv1=(-50);}
 	    	if((10)<vv1){vv1=(10);}
 	    	if(vv2<(-50)){vv2=(-50);}
 	    	if((10)<vv2){vv2=(10);}
 	    	canvas.drawLine(GetX(graphX[point-1]), GetY(vv1), 
	    			GetX(graphX[point]), GetY(vv2), mPaint);
 	    }
        mPaint.setStrokeWidth(0);
        if(graphValid==1) {
         	mPaint.setColor(Color.WHITE);
        	mPaint.setTextAlign(Paint.Align.CENTER);
         	canvas.drawText("ERROR", mWidth/2, mHeight/2, mPaint);
        }
    }
}
