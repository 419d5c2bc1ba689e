package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value, such as a callback's response, that may be null.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface MaybeNull {
}
