// Stand-in for Sipdroid's phone.CallerInfo: a number and the contact name the phone's contacts give it.
package org.sipdroid.sipua.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class CallerInfo {

	public String phoneNumber;
	public String name;

	public static CallerInfo getCallerInfo(Context context, String number) {
		CallerInfo info = new CallerInfo();
		info.phoneNumber = number;
		Cursor c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				info.name = c.getString(0);
			c.close();
		}
		return info;
	}
}
