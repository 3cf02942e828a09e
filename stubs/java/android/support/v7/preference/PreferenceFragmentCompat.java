/*
 * Stand-in for the support preference library's PreferenceFragmentCompat, which no registry serves:
 * a support Fragment with only the member the app's AndromoPreferencesFragment overrides.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Unlike the library class, whose onCreate calls onCreatePreferences, nothing here calls it.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * Called to supply the preferences of this fragment.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
