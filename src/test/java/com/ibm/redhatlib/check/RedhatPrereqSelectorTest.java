/*
 * Tests the Red Hat prerequisite selector against a fake host directory whose path comes from
 * REDHAT_HOST. The host helper rewrites that directory's redhat-release, machine and installed
 * files, and each case calls it before asking the selector anything. Contexts come from
 * InstallerContext and its job factory, which adapt to an agent flag and a job array. All cases
 * share one directory, so each must write every file it relies on.
 */
package com.ibm.redhatlib.check;

import static com.ibm.redhatlib.check.RedhatPrereqSelector.*;
import static installer.InstallerContext.job;
import static org.junit.jupiter.api.Assertions.*;

import installer.InstallerContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

/** Runs under stubs/redhat-host: each test writes the files of $REDHAT_HOST that its case needs. */
class RedhatPrereqSelectorTest
{
	/**
	 * Path.of throws on a null name, so REDHAT_HOST must be set before this class loads or every
	 * test fails.
	 */
	private static final Path HOST = Path.of(System.getenv("REDHAT_HOST")); //$NON-NLS-1$

	private final RedhatPrereqSelector selector = new RedhatPrereqSelector();

	/** A null release writes no redhat-release; packages are written as a real host names them. */
	private static void host(String release, String machine, List<String> installed) throws IOException
	{
		// Deleting first matters for a null release: otherwise a redhat-release left by an earlier
		// case would still be read.
		Files.deleteIfExists(HOST.resolve("redhat-release")); //$NON-NLS-1$
		if (release != null)
			Files.writeString(HOST.resolve("redhat-release"), "Red Hat Enterprise Linux Server " + release + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Files.writeString(HOST.resolve("machine"), machine); //$NON-NLS-1$
		// Each name becomes a line such as "glibc.i686 1.0-1 @base"; "libxtst.i686" is written as
		// "libXtst.i686", in the mixed case a host lists.
		Files.write(HOST.resolve("installed"), installed.stream().map(p -> p.replace("libxtst", "libXtst") + " 1.0-1 @base").toList()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Removes only the first match; a null missing removes nothing, so allBut(list, null) yields
	 * the whole list as a new, modifiable copy.
	 */
	private static ArrayList<String> allBut(String[] list, String missing)
	{
		ArrayList<String> all = new ArrayList<String>(Arrays.asList(list));
		all.remove(missing);
		return all;
	}

	/**
	 * One install job of the Cognos offering keeps shouldSkip out of the way, so only the
	 * prerequisite flag varies.
	 */
	private IStatus evaluate(boolean checkingPrerequisites)
	{
		return selector.evaluate(new InstallerContext(checkingPrerequisites, job(OFFERING_ID_COGNOS, true)));
	}

	@Test
	void shouldSkipAllButAnInstallOfTheCognosOffering()
	{
		// No jobs makes the context adapt to a null job array, which must mean skip.
		assertTrue(selector.shouldSkip(new InstallerContext(true)));
		// An id that merely extends the Cognos id counts, and an unrelated job beside it doesn't
		// force a skip.
		assertFalse(selector.shouldSkip(new InstallerContext(true, job(OFFERING_ID_MON, true), job(OFFERING_ID_COGNOS + ".v11", true)))); //$NON-NLS-1$
		assertTrue(selector.shouldSkip(new InstallerContext(true, job(OFFERING_ID_COGNOS, false))));
		assertTrue(selector.shouldSkip(new InstallerContext(true, job(OFFERING_ID_MON, true))));
	}

	@Test
	void evaluateFailsTheInstallWhenALibraryIsMissing() throws IOException
	{
		// Dropping a single package, nss.i686, is enough to turn the result into an error.
		host("release 7.9", "x86_64", allBut(PKG_CHECK_LIST_x86, "nss.i686")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IStatus status = evaluate(true);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(PLUGIN_ID, status.getPlugin());
		assertEquals(ResourceBundle.getBundle("com.ibm.redhatlib.check.messages").getString("REDHAT_WARNING_MSG"), status.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$

		host("release 7.9", "x86_64", allBut(PKG_CHECK_LIST_x86, null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(evaluate(true).isOK());
	}

	@Test
	void evaluatePassesWhatItDoesNotCheckAndPicksTheListByMachine() throws IOException
	{
		List<String> missingOne = allBut(PKG_CHECK_LIST_x86, "glibc.i686"); //$NON-NLS-1$
		host("release 7.9", "x86_64", missingOne); //$NON-NLS-1$ //$NON-NLS-2$
		// With the agent not checking prerequisites, a missing package still passes.
		assertTrue(evaluate(false).isOK());
		String os = System.getProperty("os.name"); //$NON-NLS-1$
		try
		{
			System.setProperty("os.name", "Windows Server 2019"); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(evaluate(true).isOK());
		} finally
		{
			// Restored in finally so later cases see the real operating system even if the
			// assertion fails.
			System.setProperty("os.name", os); //$NON-NLS-1$
		}
		// A release 5 host and a host with no release file both pass despite the missing package.
		host("release 5.11", "x86_64", missingOne); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(evaluate(true).isOK());
		host(null, "x86_64", missingOne); //$NON-NLS-1$
		assertTrue(evaluate(true).isOK());

		// A ppc64 machine is judged by the ppc list, so its own missing glibc.ppc64 fails.
		host("release 7.9", "ppc64", allBut(PKG_CHECK_LIST_ppc, null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(evaluate(true).isOK());
		host("release 7.9", "ppc64", allBut(PKG_CHECK_LIST_ppc, "glibc.ppc64")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(IStatus.ERROR, evaluate(true).getSeverity());
	}

	@Test
	void readRedhatLibNeedsEveryExpectedName() throws IOException
	{
		host(null, "x86_64", List.of("glibc.x86_64", "openmotif.x86_64")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ArrayList<String> pkg = new ArrayList<String>(List.of("glibc", "openmotif")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(readRedhatLib(pkg, new ArrayList<String>(List.of("glibc.x86_64", "openmotif.x86_64")))); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(readRedhatLib(pkg, new ArrayList<String>(List.of("glibc.x86_64", "glibc.i686")))); //$NON-NLS-1$ //$NON-NLS-2$
		// An empty list fails rather than passing vacuously.
		assertFalse(readRedhatLib(pkg, new ArrayList<String>()));
		// The expected name is found inside the longer installed one.
		assertTrue(readRedhatLib(pkg, new ArrayList<String>(List.of("motif.x86_64")))); //$NON-NLS-1$
	}

	@Test
	void warnUserForLIBAsksForMotifOnRelease7AndOpenmotifBefore() throws IOException
	{
		// Renames motif to openmotif in every listed name, keeping the rest of the list complete.
		List<String> openmotif = allBut(PKG_CHECK_LIST_x86, null).stream().map(p -> p.replace("motif", "openmotif")).toList(); //$NON-NLS-1$ //$NON-NLS-2$
		host("release 6.10", "x86_64", openmotif); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(warnUserForLIB(PKG_CHECK_LIST_x86));
		host("release 7.9", "x86_64", openmotif); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(warnUserForLIB(PKG_CHECK_LIST_x86));
	}

	@Test
	void onlyTheS390CheckTakesAnS390xMachine() throws IOException
	{
		host(null, "s390x", List.of()); //$NON-NLS-1$
		assertFalse(isLinuxX64bitOS());
		assertFalse(isLinuxPPC64bitOS());
		assertTrue(isLinuxS39064bitOS());
	}

	@Test
	void executeLowercasesEachLineAndGivesNothingForAMissingProgram()
	{
		// Output is lowercased line by line and "A\nB C" comes back as "a\nb c\n", ending with a
		// newline.
		assertEquals("a\nb c\n", execute(new String[] { "printf", "A\\nB C" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A program that can't start yields an empty string instead of an exception.
		assertEquals("", execute(new String[] { "/no/such/program" })); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
