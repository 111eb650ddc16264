// Example that does the installer's part: one job from the arguments OFFERING-ID install|update,
// an agent checking prerequisites, then evaluate, and the status it returns.
package installer;

import com.ibm.redhatlib.check.RedhatPrereqSelector;

public class RunCheck
{
	public static void main(String[] args)
	{
		InstallerContext ctx = new InstallerContext(true,
				InstallerContext.job(args[0], "install".equals(args[1]))); //$NON-NLS-1$
		System.out.println(new RedhatPrereqSelector().evaluate(ctx));
	}
}
