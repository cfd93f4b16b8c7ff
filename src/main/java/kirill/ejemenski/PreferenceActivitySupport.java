/*
 * Sends preference loading and screen access to a hosted fragment on API 11 and up, and to the
 * activity's own methods on older versions. On newer versions onCreate puts a
 * PreferenceFragmentSupport over the content view. That fragment's onCreate stores itself in the
 * activity and then calls onCreateSupport, so subclasses set up preferences there once the host
 * exists.
 */
package kirill.ejemenski;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class PreferenceActivitySupport extends PreferenceActivity {

	/**
	 * The three routing methods use this on API 11 and up, so they must not be called before
	 * onCreate has assigned it.
	 */
	private PreferenceFragmentSupport fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			fragment = new PreferenceFragmentSupport ();
			// The commit is asynchronous, so the fragment's preference screen may not be ready
			// here; subclass setup waits for onCreateSupport instead.
			getFragmentManager ().beginTransaction ().replace(android.R.id.content, fragment).commit ();
		} else {
			onCreateSupport (savedInstanceState);
		}
	}
	
	public void addPreferencesFromResource (int preferencesResId) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			fragment.addPreferencesFromResource (preferencesResId);
		} else {
			super.addPreferencesFromResource (preferencesResId);
		}
	}
	
	public PreferenceScreen getPreferenceScreen () {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			return fragment.getPreferenceScreen();
		} else {
			return super.getPreferenceScreen ();
		}
	}

	@SuppressLint("NewApi")
	public void setPreferenceScreen (PreferenceScreen p) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			fragment.setPreferenceScreen(p);
		} else {
			super.setPreferenceScreen (p);
		}
	}
	
    /**
     * Hook for subclasses that runs once the preference host is ready: the fragment on newer
     * versions, the activity itself on older ones.
     */
    protected void onCreateSupport (Bundle savedInstanceState) {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PreferenceFragmentSupport extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((PreferenceActivitySupport)getActivity()).fragment = this;
            ((PreferenceActivitySupport)getActivity()).onCreateSupport(savedInstanceState);
        }
    }
	
}
