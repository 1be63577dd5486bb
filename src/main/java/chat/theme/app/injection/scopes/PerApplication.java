/*
 * Runtime-retained injection scope; bindings marked with it share one instance within the
 * component annotated with this scope.
 */
package chat.theme.app.injection.scopes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PerApplication {
}
