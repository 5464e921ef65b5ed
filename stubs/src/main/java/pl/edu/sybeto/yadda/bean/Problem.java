/* Stand-in for the outside yadda API: a reason why a service is not ready. */
package pl.edu.sybeto.yadda.bean;

public class Problem {
    private final String message;

    public Problem(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
