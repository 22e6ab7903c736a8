/*
 * A dialog preference whose seek bar picks an integer, mapping each bar position to a value either
 * linearly as min plus index times step, or, when step is zero or negative, through a table of
 * values built in the constructor. When the dialog is created, the stored value is loaded, the
 * label and bar are built, and the bar is set to match that value. Moving the bar updates the
 * label. A positive close converts the bar position back to a value, stores it and notifies
 * listeners. A neutral button stores and reports the default instead.
 */
package com.selvodex.noisemeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
    private static final String androidns="http://schemas.android.com/apk/res/android";
    private static final String pjw="http://schemas.android.com/apk/com.selvodex.noisemeter";

    private SeekBar   mSeekBar;
    private TextView  mSplashText;
    private Context   mContext;
    private String    mDialogMessage, mSuffix;
    private int       mDefault, mMax, mMin, mStep, mValue = 0;
    private int       mSbMax;
    /**
     * Lookup table for step mode zero or below; its capacity of 100 caps how many positions the
     * bar can offer.
     */
    private int[]     mSbIdx = new int[100];

    public SeekBarPreference(Context context,AttributeSet attrs)
    {
        super(context,attrs); 
        mContext = context;

        mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");

        if (mDialogMessage!=null && mDialogMessage.length()>0 && mDialogMessage.charAt(0)=='@')
        {
            // A value starting with '@' is read as a numeric resource id after the '@' and
            // replaced by that string resource.
            mDialogMessage = context.getResources().getString(Integer.parseInt(mDialogMessage.substring(1)));
        }

        mSuffix  = attrs.getAttributeValue(androidns,"text");
        if (mSuffix==null)
            mSuffix = "";

        mDefault = attrs.getAttributeIntValue(androidns,"defaultValue",0);
        mMax     = attrs.getAttributeIntValue(androidns,"max",100); 
        mMin     = attrs.getAttributeIntValue(pjw,"min",0);
        mStep    = attrs.getAttributeIntValue(pjw,"step",1);

        if (mStep<=0)
        {
            // No fixed step: build a table of values growing by decades (1..10, 20..100, 200..1000, ...)
            mSbMax=0;
            // Example with min 0, max 50: entries 0..9, then 10,20,30,40,50, which is 15 entries,
            // so mSbMax ends at 14 after the decrement below.
            for (int v=mMin; v<=mMax && mSbMax<mSbIdx.length; ) 
            {
                mSbIdx[mSbMax++] = v;
                        if (v <   10) v +=    1;
                else if (v <  100) v +=   10;
                else if (v < 1000) v +=  100;
                else if (v <10000) v += 1000;
                else               v += 10000;
            }
            // Turns the entry count into the highest bar index.
            if (mSbMax>0)
                mSbMax--;
        }
        else
        {
            // Example: min 0, max 100, step 5 gives 20 positions above the first.
            mSbMax = (mMax-mMin)/mStep;
        }
    }

    private int SeekBarIndexToValue(int i)
    {
        int v;
        if (mStep>0)
        {
            v = mMin + i*mStep;
        }
        else
        {
            // Clamps the index into the table so out-of-range positions read the first or last
            // entry.
            if      (i<0)      {i=0;}
            else if (mSbMax<i) {i=mSbMax;}
            v = mSbIdx[i];
        }
        return (v);
    }

    private void SetSeekBarProgress(int v)
    {
        if (mStep>0)
        {
            // Integer division rounds down, so a value between steps shows at the lower step.
            mSeekBar.setProgress((v-mMin)/mStep);
        }
        else
        {
            int i;
            // Picks the first entry not below v, or the last index if none is; in the 0..50 table,
            // 25 lands on index 12, value 30.
            for (i=0; i<mSbMax; i++)
                if (v<=mSbIdx[i])
                    break;

            mSeekBar.setProgress(i);
        }
    }

    @Override 
    protected void onBindDialogView(View v)
    {
        super.onBindDialogView(v);
        mSeekBar.setMax(mSbMax);
        SetSeekBarProgress(mValue);
    }

    @Override
    protected View onCreateDialogView()
    {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 10, 16, 16);

        // Reloads the stored value each time the dialog is built, so the bar and label start from
        // it.
        if (shouldPersist())
            mValue = getPersistedInt(mDefault);

        if (mDialogMessage!=null)
        {
            mSplashText = new TextView(mContext);
            mSplashText.setTextSize(20);
            mSplashText.setText(mDialogMessage+mValue+mSuffix);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                   LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,0,0,10);
            layout.addView(mSplashText,params);
        }

        mSeekBar = new SeekBar(mContext);
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBar,
                       new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                     LinearLayout.LayoutParams.WRAP_CONTENT));
        // The max is set before the progress so the progress is not clamped by the bar's earlier
        // max.
        mSeekBar.setMax(mSbMax);
        SetSeekBarProgress(mValue);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            // Converts the bar index back to a real value before storing it.
            int v = SeekBarIndexToValue(mSeekBar.getProgress());
            if (shouldPersist())
                persistInt(v);

            callChangeListener(v);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        builder.setNeutralButton(R.string.msg_default,
                                 new DialogInterface.OnClickListener()
        {
            // Bypasses the seek bar entirely: the default is stored and reported as the new value.
            public void onClick(DialogInterface dialog, int which)
            {
                if (shouldPersist())
                    persistInt(mDefault);

                callChangeListener(mDefault);
            }
        });
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
    {
        // The label exists only when a dialog message was given, hence the same check.
        if (mDialogMessage!=null)
            mSplashText.setText(mDialogMessage+SeekBarIndexToValue(value)+mSuffix);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue)
    {
        super.onSetInitialValue(restore, defaultValue);
        if (restore)
        {
            // Restoring reads storage, falling back to mDefault, or uses 0 when nothing is
            // persisted.
            mValue = shouldPersist()?getPersistedInt(mDefault):0;
        }
        else
        {
            mValue = (Integer)defaultValue;
        }
    }

    public void onStartTrackingTouch(SeekBar seek) {}
    public void onStopTrackingTouch(SeekBar seek)  {}

    public String toString(int v)
    {
            // Passing -1 selects the current stored value, or the default; the result is the value
            // followed by the suffix.
            if (v==-1) v = shouldPersist()?getPersistedInt(mDefault):mDefault;
            return (v+mSuffix);
    }
}
