/* Stand-in for the outside synat API: an order of relation index results (imported, not called, here). */
package pl.edu.sybeto.synat.api.services.index.relations.query.order;

import java.io.Serializable;

public class RelationOrder implements Serializable {
}
