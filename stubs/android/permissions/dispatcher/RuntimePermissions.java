// Stand-in for PermissionsDispatcher's @RuntimePermissions: marks an activity whose permission-guarded methods a dispatcher calls.
// No processor runs; the dispatchers are committed.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
