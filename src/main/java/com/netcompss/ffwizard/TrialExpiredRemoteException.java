/*
 * Marks a RemoteException as its own type, with no added fields or behavior.
 */
package com.netcompss.ffwizard;

import android.os.RemoteException;

public class TrialExpiredRemoteException extends RemoteException {
	private static final long serialVersionUID = 1L;
}
