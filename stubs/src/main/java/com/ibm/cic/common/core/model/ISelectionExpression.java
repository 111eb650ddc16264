// Stand-in for the installer's API (not served by any registry): only what this check calls.
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

public interface ISelectionExpression
{
	interface EvaluationContext
	{
	}

	IStatus evaluate(EvaluationContext ctx);
}
