/*
 * Type with no fields or methods; unlike the query types, it is not Serializable.
 */
package eu.quavaza.service.idmanager;

public class UpdateIdRequest {

}
