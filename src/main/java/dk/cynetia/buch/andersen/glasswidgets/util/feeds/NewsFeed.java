/*
 * One selectable feed, parsed from a "title|label|url" definition; equality and hashing use only
 * the raw definition, so two feeds match exactly when their definitions do.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

public class NewsFeed {
	public final String definition;
	public final String title;
	public final String label;
	public final String url;
	/**
	 * Marks user-added feeds, which can be deleted and are saved by the picker activity.
	 */
	boolean custom;

	public NewsFeed(String definition) {
		this(definition, false);
	}
	
	public NewsFeed(String definition, boolean custom) {
		String title = "ERROR";
		String label = "ERROR";
		String url = "ERROR";
		if (definition != null) {
			String[] parts = definition.split("\\|");
			// Any other part count leaves all three fields as "ERROR"; split drops trailing empty
			// parts, so "A|A|" gives two parts, and a "|" inside a field gives four.
			if (parts.length == 3) {
				title = parts[0];
				label = parts[1];
				url = parts[2];
			}
		}

		this.definition = definition;
		this.title = title;
		this.label = label.trim();
		this.url = url.trim();
		this.custom = custom;
	}

	public boolean isValid() {
		return this.definition != null && this.title != null
				&& this.label != null && this.url != null
				&& (this.url.startsWith("http://") || this.url
						.startsWith("https://"));
	}

	public String getLabel() {
		return (this.label == null || this.label.equals("")) ? "RSS"
				: this.label;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof NewsFeed))
			return false;
		NewsFeed other = (NewsFeed) obj;
		if (definition == null) {
			if (other.definition != null)
				return false;
		} else if (!definition.equals(other.definition))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((definition == null) ? 0 : definition.hashCode());
		return result;
	}
}
