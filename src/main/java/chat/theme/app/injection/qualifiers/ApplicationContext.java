/*
 * Marks a binding as a qualified variant so injection keeps it apart from unqualified bindings of
 * the same type.
 */
package chat.theme.app.injection.qualifiers;

import javax.inject.Qualifier;

@Qualifier
public @interface ApplicationContext {
}
