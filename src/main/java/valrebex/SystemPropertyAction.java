/*
 * Reads a system property for privileged execution and returns defaultValue when the property is
 * unset; that default is null with the one-argument constructor.
 */
package valrebex;

import java.security.PrivilegedAction;

public class SystemPropertyAction implements PrivilegedAction<String>
{

	public String key;
	public String defaultValue;

	public SystemPropertyAction(String key)
	{
		this.key = key;
	}

public SystemPropertyAction(String key, String defaultValue)
	{
		this.key = key;
		this.defaultValue = defaultValue;
	}

@Override
public String run()
{
	String val = System.getProperty(key);
	return (val == null ? defaultValue : val);
}
}
