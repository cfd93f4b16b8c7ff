/*
 * Static window and view helpers: the title bar is removed only on devices with a permanent menu
 * key, and a drawable is set as a view's background.
 */
package kirill.ejemenski;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

public class WindowTools {

	public static void hideTitleBarIfHasMenuButton(Activity activity) {
		if (ViewConfiguration.get(activity).hasPermanentMenuKey()) {
			// This request has to come before the activity sets its content view, or Android
			// throws, so callers make it early in onCreate.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
