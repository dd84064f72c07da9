/*
 * Stand-in for the CommonsWare colour-mixer preference (com.commonsware.cwac.colormixer), which no
 * registry serves. A small working replacement written from its callers: a preference inflated
 * from XML that holds one colour, set with a(int) and read with a(), and lets the user change it
 * by typing a colour such as #FF336699 in a dialog.
 */
package com.commonsware.cwac.colormixer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorPreference extends Preference {

	private int color;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the colour held by this preference. */
	public void a(int color) {
		this.color = color;
	}

	/** Returns the colour held by this preference. */
	public int a() {
		return color;
	}

	@Override
	protected void onClick() {
		final EditText input = new EditText(getContext());
		input.setText(String.format("#%08X", color));
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							int picked = Color.parseColor(input.getText().toString().trim());
							if (callChangeListener(picked)) {
								a(picked);
							}
						} catch (IllegalArgumentException e) {
							// not a colour: keep the current one
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
