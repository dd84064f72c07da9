package dk.cynetia.buch.andersen.glasswidgets.util;

import android.content.DialogInterface;

/**
 * OnMultiChoiceClickListener which updates the ListPreferenceMultiSelect's checkedItems array
 * when the state of a checkbox is changed.
 */
class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {

	final ListPreferenceMultiSelect preference;

	MultiChoiceClickListener(ListPreferenceMultiSelect preference)
	{
		this.preference = preference;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		// which is the entry index. checkedItems must already be sized to the entries, as
		// onPrepareDialogBuilder does.
		preference.checkedItems[which] = isChecked;
	}
}
