// Stand-in for the installer's API (not served by any registry): only what this check calls.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IOffering;

public interface IAgentJob
{
	IOffering getOffering();

	boolean isInstall();
}
