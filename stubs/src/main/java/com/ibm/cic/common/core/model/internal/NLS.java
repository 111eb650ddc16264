// Stand-in for the installer's API (not served by any registry): only what this check calls.
package com.ibm.cic.common.core.model.internal;

public class NLS
{
	public static String bind(String message)
	{
		return org.eclipse.osgi.util.NLS.bind(message, new Object[0]);
	}
}
