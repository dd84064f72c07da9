package dk.cynetia.buch.andersen.glasswidgets.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

/**
 * Convenience class for checking if the unlocker is installed as well as disabling features if it isn't
 */
public class UnlockerHelper
{
	/**
	 * Disable a PreferenceScreen-entry if the unlocker isn't installed, otherwise just set the text
	 * @param preference
	 * @param lockedId the text to display if the unlocker isn't available
	 * @param unlockedId the text to display if the unlocker <em>is</em> available
	 */
	public static void setLockedSummary(Preference preference, int lockedId, int unlockedId)
	{
		// Locked entries stay visible but disabled, showing the locked text.
		if(isUnlocked(preference.getContext()))
		{
			preference.setSummary(unlockedId);
			preference.setEnabled(true);
		} else
		{
			preference.setSummary(lockedId);
			preference.setEnabled(false);
		}
	}

	/**
	 * Hide a PreferenceScreen-entry if the unlocker is installed.
	 * If it isn't, register a listener which will open the Android Market when the preference in clicked.
	 * @param parent the PreferenceScreen containing the child preference item
	 * @param preference the preference
	 */
	public static void hideIfLocked(PreferenceScreen parent, Preference preference)
	{
		// A null parent or preference does nothing. The entry is removed when unlocked, and kept
		// with a market link when locked.
		if(parent != null && preference != null)
		{
			if(isUnlocked(parent.getContext()))
				parent.removePreference(preference);
			else
				// Open the Market when the preference is selected
				preference.setOnPreferenceClickListener(new MarketOpenListener());
		}
	}

	/**
	 * Check if the unlocker is installed who takes care of unlocking the app
	 * @param context the context to check from
	 * @return true if the unlocker is installed, otherwise false
	 */
	public static boolean isUnlocked(Context context)
	{
		String thisPackageName = context.getPackageName();
		String unlockerPackageName = getUnlockerPackage(context);
		// A missing unlocker package gives a negative status. Only non-negative results (matching,
		// or neither signed) count as unlocked.
		int signatureStatus = context.getPackageManager().checkSignatures(thisPackageName, unlockerPackageName);

		boolean result = signatureStatus >= 0;
		if(! result)
		{
			// Signatures don't match - no unlocker present
			Log.i("GlassWidgets", "Widget is locked: checkSignatures("+thisPackageName+", "+unlockerPackageName+") returned "+signatureStatus);
		}
		return(result);
	}

	/**
	 * Open the market with the unlocker package.
	 * @param context the context to start the new intent from
	 */
	public static void openMarket(Context context)
	{
		String unlockerPackageName = getUnlockerPackage(context);
		String uri = "market://details?id=" + unlockerPackageName;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Needed because the context may not be an Activity, and starting an activity from a
		// non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			try
			{
				// market://... isn't supported? Try the http:// variant instead
				uri = "http://market.android.com/details?id=" + unlockerPackageName;
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			catch(ActivityNotFoundException ex2)
			{
				// Even that's not supported - show an error message
				Toast.makeText(context, context.getString(StringResourceIds.error_unable_to_open_market), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Find the package name of the unlocker.
	 * 
	 * As standard, append ".unlocker" to the name of the current package, but first:
	 * If the package name ends in ".tablet" or ".classic", remove that part.
	 * This way, the unlocker for "*.tablet" is "*.unlocker" rather than "*.tablet.unlocker"
	 * @param context
	 * @return the unlocker package name
	 */
	private static String getUnlockerPackage(Context context)
	{
		String packageName = context.getPackageName();
		// Only one suffix is stripped, and ".tablet" is checked first. Example: "com.x.tablet" and
		// "com.x" both give "com.x.unlocker".
		if(packageName.endsWith(".tablet"))
			packageName = packageName.replace(".tablet", "");
		else if(packageName.endsWith(".classic"))
			packageName = packageName.replace(".classic", "");
		return(packageName+".unlocker");
	}
}
