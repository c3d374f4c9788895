/*
 * A privileged action whose run returns a new PrivilegedInstance built with null.
 */
package valrebex;

import java.security.PrivilegedAction;

public final class InstanceAction implements PrivilegedAction<Object> {
	@Override
	public final Object run() {
		return new PrivilegedInstance(null);
	}
}
