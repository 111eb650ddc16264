/*
 * Prerequisite check that reports an error when a host is installing a matching offering and
 * required system libraries appear to be missing. evaluate returns OK on Windows hosts. Otherwise
 * it reads /etc/redhat-release, exempts release 5, and picks an expected package list by probing
 * uname for x86_64, ppc64 or s390x in that order. warnUserForLIB queries yum for a fixed package
 * set, chosen by whether the release is 7, and readRedhatLib checks that every expected name
 * occurs in the lowercased output. All shell calls go through execute, which returns lowercased
 * stdout, or an empty or partial string on failure.
 */
package com.ibm.redhatlib.check;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.internal.NLS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ListIterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RedhatPrereqSelector implements ISelectionExpression
{

	public static final String COPYRIGHT = "(c) Copyright IBM Corporation 2010,2015"; //$NON-NLS-1$

	public static final String PLUGIN_ID = "com.ibm.redhatlib.check"; //$NON-NLS-1$

	public static final String REDHAT_PATTERNS = "red hat"; //$NON-NLS-1$

	/**
	 * Package names passed to yum on releases other than 7; the expected name.arch lists are
	 * searched for in the listing this query produces.
	 */
	public static final String[] PKG_CHECK_CMD =
	{ "libXtst", "gtk2", "nspr", "nss", "glibc", "libstdc++", "openmotif" }; //$NON-NLS-1$
	
	/**
	 * Query set for release 7, where motif replaces openmotif.
	 */
	public static final String[] PKG_CHECK_CMD_RH7 =
	{ "libXtst", "gtk2", "nspr", "nss", "glibc", "libstdc++", "motif" }; //$NON-NLS-1$

	/**
	 * Expected entries for x86_64 hosts; case does not matter because both sides are lowercased
	 * before matching.
	 */
	public static final String[] PKG_CHECK_LIST_x86 =
	{ "glibc.x86_64", "libxtst.x86_64", "libstdc++.x86_64", "nspr.x86_64", "nss.x86_64", "glibc.i686", "gtk2.i686",
			"gtk2.x86_64", "libXtst.i686", "libstdc++.i686", "nspr.i686", "nss.i686", "motif.i686","motif.x86_64" }; //$NON-NLS-1$


	public static final String[] PKG_CHECK_LIST_ppc =
	{ "glibc.ppc64", "libstdc++.ppc64", "nspr.ppc64","nss.ppc64","glibc.ppc","libstdc++.ppc","nspr.ppc","nss.ppc","motif.ppc64","motif.ppc" }; //$NON-NLS-1$


	public static final String[] PKG_CHECK_LIST_s390 =
	{ "glibc.s390x", "libstdc++.s390x", "nspr.s390x","nss.s390x","glibc.s390","libstdc++.s390","nspr.s390","nss.s390","motif.s390x","motif.s390" }; //$NON-NLS-1$

	public static final String OFFERING_ID_MON = "com.ibm.websphere.MON.v85"; //$NON-NLS-1$

	public static final String OFFERING_ID_COGNOS = "com.ibm.ws.cognos"; //$NON-NLS-1$

	public static final String WINDOWS_PATTERNS = "windows"; //$NON-NLS-1$

	public static final String REDHAT_RELEASE = "release 5"; //$NON-NLS-1$
	
	public static final String REDHAT_RELEASE7 = "release 7"; //$NON-NLS-1$


	/**
	 * Returns false only when some job is an install whose offering id contains the cognos id; a
	 * missing jobs adapter or no such job means skip.
	 */
	public boolean shouldSkip(EvaluationContext ctx)
	{
		IAgentJob[] jobs = (IAgentJob[]) ((IAdaptable) ctx).getAdapter(IAgentJob[].class);

		if (jobs == null)
			return true;

		for (int i = 0; i < jobs.length; i++)
		{
			if (jobs[i].getOffering() != null && jobs[i].getOffering().getIdentity() != null
					&& jobs[i].getOffering().getIdentity().getId() != null
					&& jobs[i].getOffering().getIdentity().getId().indexOf(OFFERING_ID_COGNOS)!=-1 && jobs[i].isInstall())
			{
				return false;
			}
		}

		return true;

	}

	/**
	 * Returns true only if both lists are non-empty and every expected entry occurs in the yum
	 * listing. If the command fails, the listing stays empty or partial, so an expected entry
	 * fails to match.
	 */
	public static boolean readRedhatLib(ArrayList <String> pkg, ArrayList <String> expect)
	{
		String redhatLib;
		
		if(expect==null || expect.size()==0)
			return false;
		
		if(pkg==null || pkg.size()==0)
			return false;
		
		String cmd = "yum list installed"; //$NON-NLS-1$

		ListIterator<String> it = pkg.listIterator();
		while(it.hasNext()) {
			// Builds for example "yum list installed libXtst gtk2 ..."; exec(String) splits on
			// whitespace, so a package name must not contain spaces.
			cmd += " " + it.next();
		}

		redhatLib = new String();

		Process pr;
		try
		{
			pr = Runtime.getRuntime().exec(cmd);

			BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String line = null;

			try
			{
				while ((line = input.readLine()) != null) {
					redhatLib += line.toLowerCase() + "\n"; //$NON-NLS-1$
				}
			} finally
			{
				input.close();
				pr.getErrorStream().close();
				pr.getOutputStream().close();
			}
			// Waits for yum to exit only after its stdout has been fully read.
			pr.waitFor();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		it = expect.listIterator();

		while(it.hasNext()) {
			// Plain substring match, so "glibc.i686" is found in a line such as "glibc.i686  2.17
			// ..." and also inside any longer name containing it.
			if(redhatLib.indexOf(it.next().toLowerCase())==-1) {
				// Some packages are missing
				return false;
			}
		}
		// All packages installed

		return true;
	}

	public static String execute(String cmd) {
		return execute(new String[]{cmd});
	}

	/**
	 * The array form passes arguments without shell tokenizing. Output lines are lowercased and
	 * joined with newlines. If exec throws, the result is empty; after an interrupt, the text read
	 * so far is returned.
	 */
	public static String execute(String[] cmd) {
		String result = new String();
		try
		{
			Process pr = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String line = null;
			try
			{
				while ((line = input.readLine()) != null) {
					result += line.toLowerCase() + "\n"; //$NON-NLS-1$
				}
			} finally
			{
				input.close();
				pr.getErrorStream().close();
				pr.getOutputStream().close();
			}
			pr.waitFor();
			return result;
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return result;

	}

	/**
	 * Returns true when a warning is needed, that is, when readRedhatLib reports some entry of
	 * list missing or the yum query yields nothing usable.
	 */
	public static boolean warnUserForLIB(String list[]) {

		ArrayList <String> expect = new ArrayList<String>();

		for(int i=0; i<list.length; ++i) {
			expect.add(list[i]);
		}

		String out = execute(new String[] { "sh", "-c", "cat /etc/redhat-release" }).toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ArrayList <String> pkg = new ArrayList<String>();
		String PKG_CHECK[] = null;
		// Any "release 7" text in the release file selects the query set with motif instead of
		// openmotif.
		int rel7Index = out.indexOf(REDHAT_RELEASE7);
		
		if(rel7Index >= 0)
			PKG_CHECK=PKG_CHECK_CMD_RH7;
		else
			PKG_CHECK=PKG_CHECK_CMD;
		
		for (int i = 0; i < PKG_CHECK.length; ++i)
			pkg.add(PKG_CHECK[i]);
		if (readRedhatLib(pkg, expect))
		{
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Uses uname -a, so x86_64 anywhere in the full line counts, not only the machine field. Runs
	 * bare uname from PATH when neither fixed path exists.
	 */
	public static boolean isLinuxX64bitOS() {
		String []cmd = new String[]{"uname", "-a" }; //$NON-NLS-1$  //$NON-NLS-2$

		if (new File("/bin/uname").exists()) //$NON-NLS-1$
			cmd[0] = "/bin/uname"; //$NON-NLS-1$
		else if (new File("/usr/bin/uname").exists()) //$NON-NLS-1$
			cmd[0] = "/usr/bin/uname"; //$NON-NLS-1$

		String out = execute(cmd).toLowerCase();
		if(out.indexOf("x86_64")>=0) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	public static boolean isLinuxPPC64bitOS() {
		String []cmd = new String[]{"uname", "-m" }; //$NON-NLS-1$  //$NON-NLS-2$

		if (new File("/bin/uname").exists()) //$NON-NLS-1$
			cmd[0] = "/bin/uname"; //$NON-NLS-1$
		else if (new File("/usr/bin/uname").exists()) //$NON-NLS-1$
			cmd[0] = "/usr/bin/uname"; //$NON-NLS-1$

		String out = execute(cmd).toLowerCase();
		// Substring test, so a machine value of ppc64le also matches.
		if(out.indexOf("ppc64")>=0) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	public static boolean isLinuxS39064bitOS() {
		String []cmd = new String[]{"uname", "-m" }; //$NON-NLS-1$  //$NON-NLS-2$

		if (new File("/bin/uname").exists()) //$NON-NLS-1$
			cmd[0] = "/bin/uname"; //$NON-NLS-1$
		else if (new File("/usr/bin/uname").exists()) //$NON-NLS-1$
			cmd[0] = "/usr/bin/uname"; //$NON-NLS-1$

		String out = execute(cmd).toLowerCase();
		if(out.indexOf("s390x")>=0) { //$NON-NLS-1$
			return true;
		}
		return false;
	}


	public IStatus evaluate(EvaluationContext ctx)
	{
        boolean warn = false;
		// ###  Detect OS version   ###
		String OS = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		if (OS.indexOf(WINDOWS_PATTERNS) >= 0)
			// Not linux
			return Status.OK_STATUS;

		String out = execute(new String[] { "sh", "-c", "cat /etc/redhat-release" }).toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		int redhat = out.indexOf(REDHAT_PATTERNS);
		// A value of rel5 >= 0 means release 5, which is exempt from every package check below.
		int rel5 = out.indexOf(REDHAT_RELEASE);

		// At most one branch runs, tried in order x86_64, ppc64, s390x. shouldSkip is called only
		// after the earlier conditions of a branch pass.
		if (redhat >= 0 && isLinuxX64bitOS() && rel5 < 0 && !this.shouldSkip(ctx)) {
			warn=warnUserForLIB(PKG_CHECK_LIST_x86);
		}
		else if (redhat >= 0 && isLinuxPPC64bitOS() && rel5 < 0 && !this.shouldSkip(ctx)) {
			warn=warnUserForLIB(PKG_CHECK_LIST_ppc);
		} 
		else if (redhat >= 0 && isLinuxS39064bitOS() && rel5 < 0 && !this.shouldSkip(ctx)) {
			warn=warnUserForLIB(PKG_CHECK_LIST_s390);
		}

		IAgent agent = (IAgent) ((IAdaptable) ctx).getAdapter(IAgent.class);
		// An error is returned only when libraries look missing and the agent is checking
		// prerequisites. agent is dereferenced only when warn is true.
		if (warn && agent.isCheckingPrerequisites())
		{
			return new Status(IStatus.ERROR, PLUGIN_ID, 0, NLS.bind(Messages.REDHAT_WARNING_MSG), null);
		} else
		{
			return Status.OK_STATUS;
		}
	}
}
