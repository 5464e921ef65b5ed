/* Stand-in for the outside synat API: a query of the relation index. */
package pl.edu.sybeto.synat.api.services.index.relations.query;

import java.io.Serializable;

public abstract class RelationIndexQuery implements Serializable {
}
