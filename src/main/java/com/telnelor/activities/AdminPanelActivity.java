package com.telnelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telnelor.R;
import com.telnelor.fragments.AdminManagementFragment;

/**
 * Admin panel: hosts AdminManagementFragment (the file upload requests awaiting review) under a
 * toolbar whose menu opens the device map. Started without extras from the settings and profile
 * screens, which show the entry only to administrators.
 */
public class AdminPanelActivity extends AppCompatActivity {
    private static final String TAG = "AdminPanelActivity";
    private static final String FRAGMENT_TAG = "admin_management";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The admin theme must be set before the window is created.
        setTheme(R.style.Theme_TelneLor_AdminPanel);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_panel);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Admin Panel");
        }

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            showManagementFragment();
        }
    }

    private void showManagementFragment() {
        Log.d(TAG, "Showing AdminManagementFragment");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new AdminManagementFragment(), FRAGMENT_TAG)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.admin_panel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_map) {
            Log.d(TAG, "Opening device map");
            startActivity(new Intent(this, MapActivity.class));
            return true;
        } else if (id == R.id.action_refresh) {
            // A new fragment instance loads the request list again.
            showManagementFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
