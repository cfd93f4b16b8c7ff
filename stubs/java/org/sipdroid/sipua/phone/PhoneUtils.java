// Stand-in for Sipdroid's phone.PhoneUtils: the caller's info, looked up at once.
package org.sipdroid.sipua.phone;

import android.content.Context;

public class PhoneUtils {

	public static class CallerInfoToken {
		public CallerInfo currentInfo;
	}

	public static CallerInfoToken startGetCallerInfo(Context context, Connection c,
			CallerInfoAsyncQuery.OnQueryCompleteListener listener, Object cookie) {
		CallerInfoToken token = new CallerInfoToken();
		token.currentInfo = CallerInfo.getCallerInfo(context, c.getAddress());
		return token;
	}
}
