/*
 * Loads localized text from the messages bundle into the public static String fields once, when
 * the class initializes.
 */
package com.ibm.redhatlib.check;

import org.eclipse.osgi.util.NLS;

public 	class Messages extends NLS{

	public static final String 	COPYRIGHT = "@Copyright IBM Corporation 2010, 2011."; //$NON-NLS-1$
	private static final String BUNDLE_NAME= "com.ibm.redhatlib.check.messages"; //$NON-NLS-1$
	/**
	 * Set from the bundle key of the same name.
	 */
	public static String REDHAT_WARNING_MSG;


    static {
       // initialize resource bundles
       NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }


}
