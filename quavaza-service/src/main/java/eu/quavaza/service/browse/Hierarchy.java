package eu.quavaza.service.browse;

/**
 * Hierarchies of the browse index, named as the hierarchy managers name them.
 */
public enum Hierarchy {
	JOURNAL("Journal"),
	MBOOK_ARTICLE("MBookArticle"),
	MBOOK_BOOK("MBookBook"),
	MSC("MSC"),
	MSC_ARTICLE("MSCArticle");

	private final String name;

	Hierarchy(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static Hierarchy fromName(String name) {
		for (Hierarchy hierarchy : values()) {
			if (hierarchy.name.equals(name)) {
				return hierarchy;
			}
		}
		throw new IllegalArgumentException("Unknown hierarchy: " + name);
	}
}
