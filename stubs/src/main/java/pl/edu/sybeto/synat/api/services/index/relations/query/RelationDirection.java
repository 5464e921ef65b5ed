/* Stand-in for the outside synat API: the direction of a relation. */
package pl.edu.sybeto.synat.api.services.index.relations.query;

public enum RelationDirection {
    NORMAL
}
