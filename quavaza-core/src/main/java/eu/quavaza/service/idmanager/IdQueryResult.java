package eu.quavaza.service.idmanager;

import java.util.ArrayList;
import java.util.List;

public class IdQueryResult {
	/**
	 * This starts as an empty list, so an unfilled result reads as no states rather than null.
	 */
	private List<IdentifierSet> identifierState = new ArrayList<IdentifierSet>();

	/**
	 * returns list of IdentifierSet instanced that describe states of given identifiers.
	 */
	public List<IdentifierSet> getIdentifierState() {
		return identifierState;
	}

	/**
	 * Keeps the given list itself, and a null argument is stored as is.
	 */
	public void setIdentifierState(List<IdentifierSet> identifiers) {
		identifierState = identifiers;
	}
}
