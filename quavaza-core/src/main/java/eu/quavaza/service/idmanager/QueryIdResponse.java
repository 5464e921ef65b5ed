/*
 * Serializable type with no fields or methods, alongside the id query types.
 */
package eu.quavaza.service.idmanager;

import java.io.Serializable;

public class QueryIdResponse implements Serializable {

}
