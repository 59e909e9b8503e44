/*
 * Hosts the app's navigation drawer and swaps a fragment into the content frame for each drawer
 * entry. A per-version preference flag decides the start path: on a first launch a loading layout
 * is shown while LoadingView initialises the database off the main thread, and continueOnCreate
 * builds the real layout afterwards; otherwise continueOnCreate runs straight away.
 * selectDrawerItem sets two static flags on the application class, and onPrepareOptionsMenu reads
 * them to show the map PDF actions. The selected drawer index survives recreation through the
 * saved state bundle. Back presses close the drawer, leave detail screens, or ask before exiting.
 */
package it.dcl.autobusaroundmi.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.fragments.DetailLineaFragment;
import it.dcl.autobusaroundmi.fragments.FavouriteStopsFragment;
import it.dcl.autobusaroundmi.fragments.InfoFragment;
import it.dcl.autobusaroundmi.fragments.JourneyPlannerFragment;
import it.dcl.autobusaroundmi.fragments.ListaLineeFragment;
import it.dcl.autobusaroundmi.model.TypeOfLine;
import it.dcl.autobusaroundmi.utils.Constants;

public class HomeActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Index of the selected drawer entry, 0 to 9 in selectDrawerItem's order;
     * onRestoreInstanceState uses it directly as a menu item index.
     */
    private int currentSelectedPosition;
    private NavigationView mNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The position is read before any layout exists, so it is only stored here and applied
        // once the menu is available.
        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(Constants.STATE_SELECTED_POSITION);
        }

        // The preference key is the app_version string itself, so a new version string makes the
        // flag absent again, and getBoolean then returns the default true.
        String PREF_VERSION_CODE_KEY = getResources().getString(R.string.app_version);
        boolean isFirstLaunch = AutobusAroundMIApp.getInstance().getSharedPref().getBoolean(PREF_VERSION_CODE_KEY, true);

        // LoadingView calls continueOnCreate from onPostExecute, so the rest of the setup is
        // deferred until the database work finishes.
        if (isFirstLaunch) {
            LoadingView loadView = new LoadingView();
            loadView.execute();
        } else {
            continueOnCreate();
        }
    }

    /**
     * Needs both mDrawerLayout and mToolbar to be assigned already; continueOnCreate sets both
     * before calling this.
     */
    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(getThis(), mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
    }

    private void continueOnCreate() {
        // The content view must be set before any findViewById call below, otherwise those lookups
        // find nothing.
        setContentView(R.layout.activity_home);
        setUpToolbarAndDrawer();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer);

        AutobusAroundMIApp.getInstance().getDbHelper().getBikeMILine();

        String PREF_VERSION_CODE_KEY = getResources().getString(R.string.app_version);
        boolean isFirstLaunch = AutobusAroundMIApp.getInstance().getSharedPref().getBoolean(PREF_VERSION_CODE_KEY, true);
        // The flag is still true here because selectDrawerItem clears it only after it commits a
        // fragment, so this dialog appears before the first item is selected.
        if (isFirstLaunch) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getThis());
            builder.setTitle(String.format(getString(R.string.whats_new), getString(R.string.app_version_name)));
            builder.setMessage(String.format(getString(R.string.whats_new_message), getString(R.string.whats_new_msg)));
            // A null listener means OK simply dismisses the dialog.
            builder.setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        drawerToggle = setupDrawerToggle();
        mDrawerLayout.addDrawerListener(drawerToggle);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });
        // Selects the first drawer item on every full layout build, which also opens the drawer
        // and, on a first launch, clears the version flag. A screen restored after recreation stays.
        if (getLoadedFragment() == null) {
            selectDrawerItem(mNavigationView.getMenu().getItem(0));
        }
    }

    /**
     * Maps the tapped menu id to a new fragment plus a position index, commits it, and refreshes
     * the options menu. Both map flags are reset first, so after this call at most one of them is
     * true: ATM for the metro entry, suburban for the train entry.
     */
    public void selectDrawerItem(MenuItem menuItem) {

        Fragment fragment = null;
        Bundle args = new Bundle();

        AutobusAroundMIApp.hasReteATMIconToBeShown = false;
        AutobusAroundMIApp.hasReteSuburbIconToBeShown = false;

        switch (menuItem.getItemId()) {

            case R.id.navigation_item_1:
                fragment = new FavouriteStopsFragment();
                // Only the favourites entry opens the drawer; when the first-launch flag is
                // already false, the closeDrawer call further down runs in the same call.
                mDrawerLayout.openDrawer(GravityCompat.START);
                currentSelectedPosition = 0;
                break;

            case R.id.navigation_item_2:
                fragment = new JourneyPlannerFragment();
                currentSelectedPosition = 1;
                break;

            case R.id.navigation_item_3:
                fragment = new ListaLineeFragment();
                // ListaLineeFragment serves four entries; the TypeOfLine passed under TYPE_OF_LINE
                // is the only thing that tells them apart.
                args.putSerializable(Constants.TYPE_OF_LINE, TypeOfLine.NEAR);
                fragment.setArguments(args);
                currentSelectedPosition = 2;
                break;

            case R.id.navigation_item_4:
                fragment = new ListaLineeFragment();
                args.putSerializable(Constants.TYPE_OF_LINE, TypeOfLine.URBAN);
                fragment.setArguments(args);
                currentSelectedPosition = 3;
                break;

            case R.id.navigation_item_5:
                fragment = new ListaLineeFragment();
                args.putSerializable(Constants.TYPE_OF_LINE, TypeOfLine.EXTRA_URBAN);
                fragment.setArguments(args);
                currentSelectedPosition = 4;
                break;

            case R.id.navigation_item_6:
                AutobusAroundMIApp.hasReteSuburbIconToBeShown = true;
                fragment = new ListaLineeFragment();
                args.putSerializable(Constants.TYPE_OF_LINE, TypeOfLine.TRAIN_SUB);
                fragment.setArguments(args);
                currentSelectedPosition = 5;
                break;

            case R.id.navigation_item_7:
                AutobusAroundMIApp.hasReteATMIconToBeShown = true;
                fragment = new ListaLineeFragment();
                args.putSerializable(Constants.TYPE_OF_LINE, TypeOfLine.METRO);
                fragment.setArguments(args);
                currentSelectedPosition = 6;
                break;

            case R.id.navigation_item_8:
                fragment = new DetailLineaFragment();
                // The BikeMI line object held by the application is passed serialized, together
                // with the BIKEMI type that onBackPressed checks later.
                args.putSerializable(Constants.LINEA, AutobusAroundMIApp.getInstance().getLineBikeMI());
                args.putSerializable(Constants.TYPE_OF_LINE, TypeOfLine.BIKEMI);
                fragment.setArguments(args);
                currentSelectedPosition = 7;
                break;

            case R.id.navigation_item_9:
                fragment = new InfoFragment();
                currentSelectedPosition = 8;
                break;

            case R.id.navigation_item_10:
                // The donate entry returns early, so it changes no fragment or title, and the menu
                // item is neither checked nor the options menu invalidated.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.DONATE_APP_LINK)));
                currentSelectedPosition = 9;
                return;
        }

        if (fragment != null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved, for example when it is reached from onPostExecute; the cost is that this
            // transaction can be lost on restore.
            transaction.replace(R.id.content_frame, fragment).commitAllowingStateLoss();

            String PREF_VERSION_CODE_KEY = getResources().getString(R.string.app_version);
            boolean isFirstLaunch = AutobusAroundMIApp.getInstance().getSharedPref().getBoolean(PREF_VERSION_CODE_KEY, true);

            // On a first launch the flag is cleared and the drawer stays open; on every later
            // selection the drawer is closed.
            if (isFirstLaunch) {
                SharedPreferences.Editor editor = AutobusAroundMIApp.getInstance().getSharedPref().edit();
                editor.putBoolean(PREF_VERSION_CODE_KEY, false);
                editor.apply();
            } else {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }

            // The title is updated only when a fragment was actually shown.
            setTitle(menuItem.getTitle());
        }

        menuItem.setChecked(true);
        // Forces onPrepareOptionsMenu to run again, so the map actions match the flags set above.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's icon state in step with configuration changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate and onRestoreInstanceState read back.
        outState.putInt(Constants.STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // mNavigationView is only set in continueOnCreate; while a first launch is still loading,
        // the layout is built later and selects its first item itself.
        currentSelectedPosition = savedInstanceState.getInt(Constants.STATE_SELECTED_POSITION, 0);
        if (mNavigationView != null) {
            // If no drawer entry was ever chosen, the default position is 0, which is the first
            // item.
            MenuItem menuItem = mNavigationView.getMenu().getItem(currentSelectedPosition);
            menuItem.setChecked(true);
            setTitle(menuItem.getTitle());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Returns null until the first fragment transaction has run.
     */
    private Fragment getLoadedFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.content_frame);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the item, which covers the home/drawer button.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            // Each map action opens the PDF named by its constant; both are hidden unless the
            // matching static flag is set.
            case R.id.reteATM:
                openExternalAsset(Constants.ATM_MAP_PDF);
                return true;
            case R.id.reteSuburbani:
                openExternalAsset(Constants.SUBURBAN_MAP_PDF);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Runs after supportInvalidateOptionsMenu. The null checks cover a menu in which either item
     * is not found.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem reteAtmItem = menu.findItem(R.id.reteATM);
        MenuItem reteSuburbItem = menu.findItem(R.id.reteSuburbani);

        if (reteAtmItem != null) {
            reteAtmItem.setVisible(AutobusAroundMIApp.hasReteATMIconToBeShown);
        }

        if (reteSuburbItem != null) {
            reteSuburbItem.setVisible(AutobusAroundMIApp.hasReteSuburbIconToBeShown);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void setUpToolbarAndDrawer() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            // Makes the toolbar the action bar so that menu_home and the drawer toggle attach to
            // it.
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationIcon(R.drawable.menu);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    /**
     * Accepts only names ending in ".pdf". It appends the name to a fixed storage base URL and
     * asks any app that can view PDFs to open it. If no such app exists, ActivityNotFoundException
     * is logged rather than thrown.
     */
    private void openExternalAsset(String filename) {
        if (filename.endsWith(".pdf")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri path = Uri.parse("https://storage.googleapis.com/aami-external-assets/" + filename);
            intent.setDataAndType(path, "application/pdf");
            try {
                getThis().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("HOME ACTIVITY", "User has no pdf viewer installed", e);
            }
        } else {
            Log.w("HOME ACTIVITY", "Trying to open a non-pdf file external asset");
        }
    }

    @Override
    public void onBackPressed() {
        // The loading screen of a first launch has nothing to go back from.
        if (mDrawerLayout == null) {
            return;
        }
        // An open drawer is handled first, so a back press closes it instead of leaving the
        // current screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getLoadedFragment().getClass().getName().endsWith("DetailLineaAlternativaFragment")
                || (getLoadedFragment().getClass().getName().endsWith("DetailLineaFragment") && !getLoadedFragment().getArguments().get(Constants.TYPE_OF_LINE).equals(TypeOfLine.BIKEMI))) {
            // Leaving a metro or suburban-train detail screen restores the flag that its list
            // entry set, so the map action reappears on the list shown next. For example, metro
            // detail plus back gives hasReteATMIconToBeShown equal to true.
            if (getLoadedFragment().getClass().getName().endsWith("DetailLineaFragment")
                    && getLoadedFragment().getArguments().get(Constants.TYPE_OF_LINE).equals(TypeOfLine.METRO)) {
                AutobusAroundMIApp.hasReteATMIconToBeShown = true;
            }

            if (getLoadedFragment().getClass().getName().endsWith("DetailLineaFragment")
                    && getLoadedFragment().getArguments().get(Constants.TYPE_OF_LINE).equals(TypeOfLine.TRAIN_SUB)) {
                AutobusAroundMIApp.hasReteSuburbIconToBeShown = true;
            }

            // Detail screens, other than the BikeMI one, are left through the default back
            // handling.
            super.onBackPressed();
        } else {
            // Top-level drawer screens, including the BikeMI detail opened from the drawer, ask
            // for confirmation before finishing the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exitMessage);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns the activity itself, so it can be used where a plain this would refer to an inner or
     * anonymous class.
     */
    private HomeActivity getThis() {
        return this;
    }

    /**
     * onPreExecute runs on the UI thread and shows the loading layout. doInBackground runs
     * initDatabase on a worker thread. onPostExecute runs back on the UI thread, where building
     * the real layout is allowed.
     */
    private class LoadingView extends AsyncTask<Object, Integer, Void> {

        @Override
        protected void onPreExecute() {
            setContentView(R.layout.activity_home_loading);
        }

        @Override
        protected Void doInBackground(Object... objects) {
            // run potentially long db operations
            AutobusAroundMIApp.getInstance().getDbHelper().initDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // continue with regular lifecycle, unless a recreated activity has taken over
            if (!isDestroyed()) {
                continueOnCreate();
            }
        }
    }
}
