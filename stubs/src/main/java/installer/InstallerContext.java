// Stand-in for the context that the installer hands to evaluate: it adapts to the agent and its jobs.
package installer;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.ISelectionExpression.EvaluationContext;

import org.eclipse.core.runtime.IAdaptable;

public class InstallerContext implements EvaluationContext, IAdaptable
{
	private final boolean checkingPrerequisites;

	private final IAgentJob[] jobs;

	/** With no jobs given, the context adapts to no job array (null). */
	public InstallerContext(boolean checkingPrerequisites, IAgentJob... jobs)
	{
		this.checkingPrerequisites = checkingPrerequisites;
		this.jobs = jobs.length == 0 ? null : jobs;
	}

	public static IAgentJob job(final String offeringId, final boolean install)
	{
		return new IAgentJob()
		{
			public IOffering getOffering()
			{
				return () -> () -> offeringId;
			}

			public boolean isInstall()
			{
				return install;
			}
		};
	}

	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter == IAgent.class)
			return adapter.cast((IAgent) () -> checkingPrerequisites);
		if (adapter == IAgentJob[].class)
			return adapter.cast(jobs);
		return null;
	}
}
