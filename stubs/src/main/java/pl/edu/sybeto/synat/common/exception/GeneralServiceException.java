/* Stand-in for the outside synat API: a service failure whose message fills each {} with the next argument. */
package pl.edu.sybeto.synat.common.exception;

public class GeneralServiceException extends RuntimeException {
    public GeneralServiceException(String message) {
        super(message);
    }

    public GeneralServiceException(Throwable cause, String message, Object... args) {
        super(format(message, args), cause);
    }

    static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }
}
