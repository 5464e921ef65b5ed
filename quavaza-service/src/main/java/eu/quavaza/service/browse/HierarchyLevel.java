/*
 * Each constant pairs a hierarchy with a level name. The same names recur across hierarchies
 * ("article", "mbook", "book", "root"), so a level is found only by hierarchy and name together.
 */
package eu.quavaza.service.browse;

/**
 * Levels of each hierarchy, named as the hierarchy managers name them.
 */
public enum HierarchyLevel {
	JOURNAL_JOURNAL(Hierarchy.JOURNAL, "journal"),
	JOURNAL_VOLUME(Hierarchy.JOURNAL, "volume"),
	JOURNAL_ISSUE(Hierarchy.JOURNAL, "issue"),
	JOURNAL_ARTICLE(Hierarchy.JOURNAL, "article"),
	MBOOK_ARTICLE_MBOOK(Hierarchy.MBOOK_ARTICLE, "mbook"),
	MBOOK_ARTICLE_BOOK(Hierarchy.MBOOK_ARTICLE, "book"),
	MBOOK_ARTICLE_ARTICLE(Hierarchy.MBOOK_ARTICLE, "article"),
	MBOOK_BOOK_MBOOK(Hierarchy.MBOOK_BOOK, "mbook"),
	MBOOK_BOOK_BOOK(Hierarchy.MBOOK_BOOK, "book"),
	MSC_ROOT(Hierarchy.MSC, "root"),
	MSC_1(Hierarchy.MSC, "1"),
	MSC_2(Hierarchy.MSC, "2"),
	MSC_3(Hierarchy.MSC, "3"),
	MSC_ARTICLE_ROOT(Hierarchy.MSC_ARTICLE, "root"),
	MSC_ARTICLE_CATEGORY(Hierarchy.MSC_ARTICLE, "category"),
	MSC_ARTICLE_DOC(Hierarchy.MSC_ARTICLE, "doc");

	private final Hierarchy hierarchy;
	private final String name;

	HierarchyLevel(Hierarchy hierarchy, String name) {
		this.hierarchy = hierarchy;
		this.name = name;
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	public String getName() {
		return name;
	}

	/**
	 * This is a linear scan that compares the hierarchy by identity and the name by exact,
	 * case-sensitive equality. For example, (JOURNAL, "article") gives JOURNAL_ARTICLE, while
	 * (MSC, "article"), a null hierarchy or a null name throws IllegalArgumentException.
	 */
	public static HierarchyLevel fromName(Hierarchy hierarchy, String name) {
		for (HierarchyLevel level : values()) {
			if (level.hierarchy == hierarchy && level.name.equals(name)) {
				return level;
			}
		}
		throw new IllegalArgumentException("Unknown level " + name + " of hierarchy " + hierarchy);
	}
}
