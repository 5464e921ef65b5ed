/* Stand-in for the outside yadda API: the base of its requests (no member is called here). */
package pl.edu.sybeto.yadda.service2;

import java.io.Serializable;

public class GenericRequest implements Serializable {
}
