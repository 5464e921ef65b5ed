/* Stand-in for the outside yadda API: a request carrying one parameter. */
package pl.edu.sybeto.yadda.service2.common;

import pl.edu.sybeto.yadda.service2.GenericRequest;

public class ParameterRequest<T> extends GenericRequest {
    private final T parameter;

    public ParameterRequest(T parameter) {
        this.parameter = parameter;
    }

    public T getParameter() {
        return parameter;
    }
}
