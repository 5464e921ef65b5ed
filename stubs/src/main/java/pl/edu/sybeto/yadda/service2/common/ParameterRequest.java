/* Stand-in for the outside yadda API: a request carrying one parameter. */
package pl.edu.sybeto.yadda.service2.common;

import pl.edu.sybeto.yadda.service2.GenericRequest;

public class ParameterRequest<T> extends GenericRequest {
    public ParameterRequest(T parameter) {
    }
}
