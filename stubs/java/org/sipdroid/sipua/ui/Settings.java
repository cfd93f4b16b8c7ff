// Stand-in for Sipdroid's Settings screen: the SIP account (server, username, password).
package org.sipdroid.sipua.ui;

import android.os.Bundle;

import kirill.ejemenski.PreferenceActivitySupport;

import ru.e2.newnarodtelefon.R;

public class Settings extends PreferenceActivitySupport {

	@Override
	protected void onCreateSupport(Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.preferences);
	}
}
