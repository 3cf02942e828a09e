/*
 * A preference fragment whose onCreatePreferences is final and adds nothing, so subclasses cannot
 * override it.
 */
package com.obberia.gudanglaguqosidah;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Intentionally empty.
    }
}
