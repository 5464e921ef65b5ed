/* Stand-in for the outside yadda API: a service that is prepared before use and can be torn down. */
package pl.edu.sybeto.yadda.bean;

public interface Configurable {
    void prepare() throws Exception;

    /** The problems that keep the service from being ready; none when it is. */
    Problem[] isPrepared();

    void destroy() throws Exception;
}
