/* Stand-in for the outside synat API: what data a query fetches with each document. */
package pl.edu.sybeto.synat.api.services.index.relations.query;

public enum RelationDataType {
    NONE
}
