/*
 * Type with no fields or methods, and also not declared Serializable.
 */
package eu.quavaza.service.idmanager;

public class UpdateIdResponse {

}
