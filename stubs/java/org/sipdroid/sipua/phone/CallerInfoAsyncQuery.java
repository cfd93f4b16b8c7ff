// Stand-in for Sipdroid's phone.CallerInfoAsyncQuery: only its listener (the stand-in looks callers up at once).
package org.sipdroid.sipua.phone;

public class CallerInfoAsyncQuery {

	public interface OnQueryCompleteListener {
		void onQueryComplete(int token, Object cookie, CallerInfo ci);
	}
}
