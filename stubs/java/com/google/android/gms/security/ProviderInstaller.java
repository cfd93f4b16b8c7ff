// Stand-in for Google Play services' ProviderInstaller: answers as a phone without Play services.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {

	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
		throw new GooglePlayServicesNotAvailableException(1); // ConnectionResult.SERVICE_MISSING
	}
}
