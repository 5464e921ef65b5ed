/* Stand-in for the outside synat API: the schema of the relation index (no member is called here). */
package pl.edu.sybeto.synat.api.services.index.relations.model;

import java.io.Serializable;

public class RelationIndexSchema implements Serializable {
}
