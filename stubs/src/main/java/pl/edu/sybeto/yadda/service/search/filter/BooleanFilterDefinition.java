/* Stand-in for the outside yadda API: a search filter definition (no member is called here). */
package pl.edu.sybeto.yadda.service.search.filter;

import java.io.Serializable;

public class BooleanFilterDefinition implements Serializable {
}
