/*
 * Home screen that shows the titles from one string array and, on a tap, starts the activity whose
 * class name sits at the same index in a second array.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen and launcher: lists the audio screens by title and opens the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are matched by position, so they must share order and length. A position
        // with no class name throws ArrayIndexOutOfBoundsException here.
        String[] classes = getResources().getStringArray(R.array.home_screen_classes);
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
