package com.obberia.gudanglaguqosidah;

import android.widget.AdapterView;

/**
 * Base class for list activities built on AndromoActivity; subclasses handle clicks on the
 * list items.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
