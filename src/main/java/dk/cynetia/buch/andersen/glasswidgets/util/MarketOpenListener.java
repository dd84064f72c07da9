package dk.cynetia.buch.andersen.glasswidgets.util;

import android.preference.Preference;

/**
 * OnPreferenceClickListener which opens the market with the unlocker package
 */
final class MarketOpenListener implements Preference.OnPreferenceClickListener
{
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		UnlockerHelper.openMarket(preference.getContext());
		// Returning true marks the click as handled, so the default preference click handling does
		// not follow.
		return(true);
	}
}
