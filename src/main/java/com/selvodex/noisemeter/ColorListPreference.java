/*
 * A list preference whose entry values are hex color strings, each shown as a swatch beside its
 * entry name. Values of exactly 13 characters hold two colors and get a horizontal gradient
 * drawable built in the constructor; other values are painted as one solid color in getView. The
 * dialog lists rows from an inner adapter whose radio button marks the stored value, and tapping a
 * row passes its position to SetResult, which saves that value and dismisses the dialog.
 */
package com.selvodex.noisemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class ColorListPreference extends ListPreference 
{
	PaintDrawable colorBoxDrawable[];
	CharSequence values[];
	/**
	 * Reads six hex digits starting at idx * 7 and ORs them with opaque alpha; a string too short
	 * returns opaque black, and non-hex characters add nothing. Example: "ff0000" with idx 0 gives
	 * 0xffff0000.
	 */
	public int HexToInt(String cstr, int idx) {
		int ret = 0xff000000;
		int val = 0;
		int cidx = idx * 7; // # + 3 * 2
		
		if (cstr.length() < cidx + 6) return ret;
		for (int i = 0; i < 6; i++) {
			val *= 16;
			char ch = cstr.charAt(cidx + i);
			
			if ('0' <= ch && ch <= '9') {
				val += ch - '0';
			}
			else if ('a' <= ch && ch <= 'f') {
				val += ch - 'a' + 10;
			}
			else if ('A' <= ch && ch <= 'F') {
				val += ch - 'A' + 10;
			}
		}
		return ret | val;
	}
	
	public ColorListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		String cstr;
		
		values = getEntryValues();
		colorBoxDrawable = new PaintDrawable[values.length];
		
		for (int i = 0; i < values.length; i++) {
			cstr = String.valueOf(values[i]);
			
			// Only 13-character values have room for two colors (characters 0-5 and 7-12); other
			// entries keep a null drawable slot.
			if (cstr.length() != 13) continue;
			// The first resize call only stores the two gradient colors.
			ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory()
			{
				boolean isFirst = true;
				public int gC1, gC2;

				@Override
				public Shader resize(int width, int height) {
					if (isFirst) {
						isFirst = false;
						gC1 = width;
						gC2 = height;
						return null;
					}
					return new LinearGradient(0, 0, width, 0, new int[]
							{gC1, gC2}, new float[]{0, 1}, Shader.TileMode.MIRROR);
				}
			};
			// Later resize calls from the drawable pass its real size and return a gradient from
			// the left edge to the right edge.
			shaderFactory.resize(HexToInt(cstr, 0), HexToInt(cstr, 1));
			colorBoxDrawable[i] = new PaintDrawable();
			colorBoxDrawable[i].setShape(new RectShape());
			colorBoxDrawable[i].setShaderFactory(shaderFactory);
		}
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		// The "-1" default or any value not among the entries yields index -1, so no radio button
		// is checked.
		int index = findIndexOfValue(this.getSharedPreferences().getString(this.getKey(), "-1"));
		
		ColorListArrayAdapter orderList = new ColorListArrayAdapter
			(this.getContext(), R.layout.colorlist, getEntries(), index);
		builder.setAdapter(orderList, this);
		super.onPrepareDialogBuilder(builder);
	}	
	public void SetResult(int which)
	{
		final String value = String.valueOf(values[which]);
		// If the listener rejects the value, nothing is saved, but the dialog is still dismissed.
		if (callChangeListener(value))
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString(this.getKey(), value);
			edit.commit();
		}
		this.getDialog().dismiss();	
	}
	public class ColorListArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener 
	{
		int index;
		
		public ColorListArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects, int index)
		{
			super(context, textViewResourceId, objects);
			this.index = index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.colorlist, parent, false);
			
			// The id holds the position so onClick can map the tapped row back to an entry index.
			view.setId(position);
			view.setOnClickListener(this);
			
			final TextView tv = (TextView)view.findViewById(R.id.themename);
			tv.setText(getItem(position));
			tv.setTextColor(Color.BLACK);
			
			final RadioButton tb = (RadioButton)view.findViewById(R.id.ckbox);
			
			if (position == index) tb.setChecked(true);
			// The radio button only shows the current choice; the row's own listener handles the
			// tap.
			tb.setClickable(false);
			
			final View v = view.findViewById(R.id.bk);
			String cstr = String.valueOf(values[position]);
			// Uses the same length test as the constructor, so the gradient drawable exists for
			// this position.
			if (cstr.length() == 13) {
				v.setBackgroundDrawable(colorBoxDrawable[position]);
			}
			else v.setBackgroundColor(HexToInt(cstr, 0));
			return view;
		}

		public void onClick(View v) {
			SetResult(v.getId());
		}
	};
}
