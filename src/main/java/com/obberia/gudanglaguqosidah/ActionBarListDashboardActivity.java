package com.obberia.gudanglaguqosidah;

import android.widget.AdapterView;

/**
 * Base class for list dashboards built on DashboardActivity; subclasses handle clicks on the
 * list items.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
