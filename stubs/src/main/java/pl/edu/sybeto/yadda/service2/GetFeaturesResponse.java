/* Stand-in for the outside yadda API (no member is called here). */
package pl.edu.sybeto.yadda.service2;

public class GetFeaturesResponse extends GenericResponse {
}
