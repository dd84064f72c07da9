/*
 * Extends ListPreference so the dialog shows checkboxes and the saved value holds every checked
 * entry value, each followed by ";;;". onPrepareDialogBuilder turns the saved string into
 * checkedItems; MultiChoiceClickListener writes each tap into that array; onDialogClosed joins it
 * back on a positive result.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference which allows multiple choices
 */
public class ListPreferenceMultiSelect extends ListPreference
{
	/**
	 * Shared with MultiChoiceClickListener and rebuilt each time the dialog is prepared, so it is
	 * null before that.
	 */
	boolean[] checkedItems;

	/**
	 * Puts the separator after every element, so {"a","b"} gives "a;;;b;;;".
	 */
	public static String join(CharSequence[] values)
	{
		if(values == null)
			return(null);

		StringBuilder sb = new StringBuilder();
		for(CharSequence val : values)
			sb.append(val).append(";;;");
		return(sb.toString());
	}

	public static String[] splitValues(String stringValue)
	{
		// split drops the trailing empty piece, so "a;;;b;;;" gives {"a","b"}.
		return((stringValue == null || stringValue.length() == 0) ? null : stringValue.split(";;;"));
	}

	public static String joinSelected(CharSequence[] entryValues, boolean[] checkedItems)
	{
		if(entryValues == null || checkedItems == null)
			return(null);

		StringBuilder sb = new StringBuilder();
		final String separator = ";;;";

		// Loops over checkedItems, so entryValues needs at least that length; no checks yields an
		// empty string.
		for(int i=0; i<checkedItems.length; i++)
			if (checkedItems[i] == true)
				sb.append(entryValues[i]).append(separator);

		return(sb.toString());
	}

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ListPreferenceMultiSelect(Context context)
	{
		super(context);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		CharSequence[] entryValues = getEntryValues();
		if(positiveResult)
		{
			String value = joinSelected(entryValues, checkedItems);
			// Saves only when the change listener accepts the joined string.
			if(callChangeListener(value))
			{
				setValue(value);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if(entries == null || entryValues == null || entries.length != entryValues.length )
		{
			throw new IllegalStateException("Either entries or entryValues are null, or of unequal length.");
		}

		String[] selectedValues = splitValues(getValue());
		if(selectedValues == null) selectedValues = new String[0];

		if(entryValues == null) entryValues = new CharSequence[0];

		checkedItems = new boolean[entryValues.length];
		for(int c = 0; c < entryValues.length; c++)
		{
			checkedItems[c] = false;
			for(String selectedValue : selectedValues)
			{
				// An entry is checked when any saved value equals it; saved values with no
				// matching entry are ignored.
				if(selectedValue != null && selectedValue.equals(entryValues[c]))
				{
					checkedItems[c] = true;
					break;
				}
			}
		}

		builder.setMultiChoiceItems(entries, checkedItems, new MultiChoiceClickListener(this));
	}
}
