/* Stand-in for the outside yadda API (no member is called here). */
package pl.edu.sybeto.yadda.service2.search;

import pl.edu.sybeto.yadda.service2.GenericRequest;

public class SearchRequest extends GenericRequest {
}
