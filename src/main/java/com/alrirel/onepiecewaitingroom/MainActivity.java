/*
 * Holds one container, R.id.main_container, whose content onCreate and the menu handler pass to
 * one of two show overloads. Java picks the overload at compile time from the static type of the
 * new fragment. Each overload first clears whatever the other fragment manager had put in the
 * container, then places its own fragment.
 */
package com.alrirel.onepiecewaitingroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.alrirel.onepiecewaitingroom.general.fragments.FeedbackFragment;
import com.alrirel.onepiecewaitingroom.general.fragments.OtherAppsFragment;

/**
 * The app's start. One container shows the screen picked in the options menu, the overview first.
 * Overview and settings are framework fragments, feedback and other apps support ones, so each
 * switch removes the other manager's fragment from the container.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Null only on first creation. After a recreation the fragment managers restore the shown
        // screen themselves, and showing the overview again would replace the screen the user had
        // picked.
        if (savedInstanceState == null) {
            show(new OverviewFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_overview:
                show(new OverviewFragment());
                return true;
            case R.id.menu_settings:
                show(new PreferencesFragment());
                return true;
            case R.id.menu_feedback:
                show(new FeedbackFragment());
                return true;
            case R.id.menu_other_apps:
                show(new OtherAppsFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is the framework overload, reached by OverviewFragment and PreferencesFragment. Both
     * commits are asynchronous and run later on the main thread, so the container is not yet
     * changed when this returns.
     */
    private void show(android.app.Fragment fragment) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
        }
        getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    /**
     * Mirror of the overload above, for support fragments such as FeedbackFragment and
     * OtherAppsFragment.
     */
    private void show(Fragment fragment) {
        android.app.Fragment shown = getFragmentManager().findFragmentById(R.id.main_container);
        if (shown != null) {
            getFragmentManager().beginTransaction().remove(shown).commit();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }
}
