/*
 * The object InstanceAction creates in privileged code; it only keeps the argument it was built
 * with.
 */
package valrebex;

public class PrivilegedInstance {
    public final Object argument;

    public PrivilegedInstance(Object arg) {
        this.argument = arg;
    }
}
