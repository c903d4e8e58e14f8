// Stand-in for PermissionsDispatcher's @OnNeverAskAgain: marks the method that runs when the user chose not to be asked again.
// No processor runs; the dispatchers are committed.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnNeverAskAgain {
    String[] value();
}
