package eu.quavaza.service.browse;

/**
 * Attributes of browsed documents: the fields of {@link RelationToSearchApiConverter#FORMAT}. The
 * sortable ones are also indexed with a "_sort" field.
 */
public enum Attribute {
	TYPE("type"),
	NAME("name", true),
	AUTHORS("authors"),
	ABSTRACT("abstract"),
	JOURNAL("journal"),
	VOLUME("volume"),
	ISSUE("issue"),
	YEAR("year", true),
	SOURCE("source"),
	PROVIDER("provider"),
	LANGUAGE("language"),
	LANGUAGES("languages"),
	MSC("msc"),
	PAGES("pages", true),
	SUB_TEXT("subText"),
	SUB_TEXT_NO_TAG("subTextNoTag"),
	ISSN("issn"),
	OLD_ISSNS_TITLES("oldIssnsTitles"),
	DOI("doi"),
	EISSN("eissn"),
	NUMBER_OF_ARTICLES("numberOfArticles"),
	NUMBER_OF_ISSUES("numberOfIssues"),
	NUMBER_OF_VOLUMES("numberOfVolumes"),
	PUBLICATION_DATES("publicationDates"),
	JOURNAL_ID("journalId");

	private final String name;
	private final boolean sortable;

	Attribute(String name) {
		this(name, false);
	}

	Attribute(String name, boolean sortable) {
		this.name = name;
		this.sortable = sortable;
	}

	public String getName() {
		return name;
	}

	public boolean isSortable() {
		return sortable;
	}

	/**
	 * @return the attribute, or null for an unknown name
	 */
	public static Attribute fromName(String name) {
		for (Attribute attribute : values()) {
			if (attribute.name.equals(name)) {
				return attribute;
			}
		}
		return null;
	}
}
