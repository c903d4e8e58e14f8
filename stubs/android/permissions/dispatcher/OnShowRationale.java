// Stand-in for PermissionsDispatcher's @OnShowRationale: marks the method that explains the permissions before they are asked again.
// No processor runs; the dispatchers are committed.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnShowRationale {
    String[] value();
}
