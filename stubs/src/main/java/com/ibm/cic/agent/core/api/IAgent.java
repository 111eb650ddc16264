// Stand-in for the installer's API (not served by any registry): only what this check calls.
package com.ibm.cic.agent.core.api;

public interface IAgent
{
	boolean isCheckingPrerequisites();
}
