/*
 * Drives the app's navigation drawer: the hosting activity must implement
 * NavigationDrawerInteraction and supplies the DrawerLayout, the drawer container view and the
 * action bar, while this fragment fills its RecyclerView with titles and icons from resource
 * arrays through DrawerAdapter and ties an ActionBarDrawerToggle to the layout. The chosen entry
 * lives in mCurrentSelectedPosition, survives recreation through the saved instance state, and
 * flows through selectItemOnMenu to the adapter's checked row, the drawer's closing and the
 * activity's screen change. A shared-preference flag records whether the user has ever opened the
 * drawer; until then a fresh start opens it automatically. While started, the fragment listens on
 * the Otto bus and rebinds the list when user info changes.
 */
package lorsanix.com.readupandroid.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.events.UpdateUserInfoEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.DrawerAdapter;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnNavigationListener;
import lorsanix.com.readupandroid.ui.fragment.interfaces.NavigationDrawerInteraction;
import lorsanix.com.readupandroid.ui.inheritance.BaseFragment;
import lorsanix.com.readupandroid.util.Constants;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user manually opens it.
     * This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Obtained from the activity in initViews, so it is null until onActivityCreated;
     * isDrawerOpen, closeDrawer, syncDrawerToggle and selectItemOnMenu all check for that before
     * using it.
     */
    private DrawerLayout mDrawerLayout;
    private RecyclerView mRecyclerView;
    /**
     * The drawer's own child view inside mDrawerLayout; every open, close and isDrawerOpen call
     * targets it.
     */
    private View mDrawerContainer;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerInteraction mCallbacks;

    /**
     * Whether the user has already opened the drawer once.
     */
    private boolean mUserLearnedDrawer;



    /**
     * Starts at the library entry, is replaced by the saved value in onCreate, and is updated by
     * selectItemOnMenu and setCurrentSelectedPosition.
     */
    private int mCurrentSelectedPosition = Constants.MY_LIBRARY_POSITION;
    /**
     * True only when onCreate restored state, which stops initDrawerToggle from auto-opening the
     * drawer again after recreation such as a rotation.
     */
    private boolean mFromSavedInstanceState = false;

    private DrawerAdapter mDrawerAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is the only check that the host implements the callbacks; a failing cast is
            // rethrown with the activity's class name to make the requirement plain.
            mCallbacks = (NavigationDrawerInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName() + " must implement "
                    + NavigationDrawerInteraction.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; setDrawerLearned later updates this field in memory as well as
        // persisting it.
        mUserLearnedDrawer = isDrawerLearned();

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // No view or adapter exists yet, so this call only stores the position and forwards it to
        // the activity through mCallbacks, set in onAttach; the activity thus shows the default or
        // restored screen as soon as the fragment is created.
        selectItemOnMenu(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is used directly as the RecyclerView and is also the fragment's whole
        // view.
        mRecyclerView = (RecyclerView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        return mRecyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so onOptionsItemSelected is called and the toggle can react to the home button.
        setHasOptionsMenu(true);

        // Order matters: initViews must come before initDrawerToggle, which uses mDrawerLayout and
        // mDrawerContainer from it, and initDrawerContent needs the RecyclerView inflated in
        // onCreateView.
        initViews();
        initDrawerContent();
        initDrawerToggle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super .onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the same entry is selected after recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, selectItemOnMenu stops forwarding selections to the activity.
        mCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the home button first.
        return mDrawerToggle.onOptionsItemSelected(item) || super .onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mDrawerAdapter != null) {
            // Rebinds every row so the drawer shows current data each time the fragment becomes
            // visible; skipped on the first start, before onActivityCreated builds the adapter.
            mDrawerAdapter.notifyDataSetChanged();
        }

        // Register in Bus Provider
        try {
            // Registration here and unregistration in onStop keep bus events limited to the
            // started period; failures in either are only logged.
            BusProvider.getBus().register(this);
            Timber.d("Bus Event Register");
        } catch (Exception e) {
            Timber.e("Bus Register Error: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister from Bus Provider
        try {
            BusProvider.getBus().unregister(this);
            Timber.d("Bus Event Unregister");
        } catch (Exception e) {
            Timber.e("Bus Unregister Error: " + e.getMessage());
        }
    }

    /**
     * Otto Events.
     */

    // Update the Nav Sidebar to show the latest user info information
    @Subscribe
    public void onUpdateUserInfoEvent(final UpdateUserInfoEvent event) {
        // The event's content is not read; the adapter is simply rebound so its rows redraw.
        if (event != null && mDrawerAdapter != null) {
            mDrawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Check if the drawer is open.
     *
     * @return true if drawer is open, false otherwise
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerContainer);
    }

    /**
     * Close the drawer if it exists.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerContainer);
        }
    }

    /**
     *  Mark the given position as checked in the drawer if it is a valid item position.
     */

    public void setCurrentSelectedPosition(int position) {

        // Only positions from 1 to itemCount minus 1 are applied, and nothing happens before the
        // adapter exists; unlike selectItemOnMenu this neither closes the drawer nor notifies the
        // activity.
        if (mDrawerAdapter != null && position > 0 && position < mDrawerAdapter.getItemCount()){
            mCurrentSelectedPosition = position;
            mDrawerAdapter.setItemChecked(position);
        }
    }

    public void syncDrawerToggle() {
        if (mDrawerLayout != null) {
            // The drawer icon shows only when the back stack holds exactly one entry; with two or
            // more entries the toggle falls back to the up indicator.
            mDrawerToggle.setDrawerIndicatorEnabled(getFragmentManager().getBackStackEntryCount() == 1);

            // This is necessary to make sure that when we navigate back to top-level the
            // state is properly reset.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
        }
    }

    /**
     * Other methods.
     */

    private void initViews() {
        // All three objects come from the activity's NavigationDrawerInteraction methods, which is
        // why mCallbacks must already be set by onAttach.
        mDrawerLayout = mCallbacks.getDrawerLayout();
        mDrawerContainer = mCallbacks.getDrawerContainer();

        ActionBar actionBar = mCallbacks.getBaseActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void initDrawerContent() {
        String[] navigationTitles = getResources().getStringArray(R.array.menu_options_text);
        int[] navigationIcons = Utils.getResourceIdsFromArray(R.array.menu_options_icons);

        mDrawerAdapter = new DrawerAdapter(getActivity(), navigationTitles, navigationIcons);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mDrawerAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Taps in the list take the same path as programmatic selection, so checking, closing and
        // the activity callback stay consistent.
        mDrawerAdapter.setOnNavigationListener(new OnNavigationListener() {
            @Override
            public void onItemSelected(int positionSelected) {
                // Set the navigation item selected.
                selectItemOnMenu(positionSelected);
            }
        });

        if (mDrawerAdapter != null) {
            // Marks the default or restored position as checked now that the adapter exists, which
            // the onCreate call could not do.
            mDrawerAdapter.setItemChecked(mCurrentSelectedPosition);
        }
    }

    private void initDrawerToggle() {
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        // Build the behaviour for the drawer
        mDrawerToggle = createActionBarDrawerToggle();

        // Registering the toggle as the drawer listener lets its icon follow the drawer and its
        // onDrawerOpened and onDrawerClosed overrides run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // If the user hasn't 'learned' about drawer, open the drawer for first time
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mDrawerContainer);
        }
    }

    private ActionBarDrawerToggle createActionBarDrawerToggle() {
        return new ActionBarDrawerToggle(getActivity(),
                mDrawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive when the fragment is no longer added and getActivity
                // may be null, so the menu refresh is skipped then.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (isAdded()) {
                    // The first open persists the learned flag, so later launches no longer open
                    // the drawer on their own.
                    if (!mUserLearnedDrawer) {
                        setDrawerLearned();
                    }
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };
    }

    /**
     * Stores the position, marks it checked unless it is the rate or buy-pro entry (those never
     * show as checked), closes the drawer and tells the activity to switch screens; each step is
     * skipped if its target is still null, e.g. only the store and callback run when called from
     * onCreate.
     */
    public void selectItemOnMenu(int position) {
        mCurrentSelectedPosition = position;

        if (mDrawerAdapter != null){
            if (position != Constants.RATE_POSITION && position != Constants.BUY_PRO_VERSION_POSITION){
                mDrawerAdapter.setItemChecked(position);
            }
        }

        // Close the drawer after it's click
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerContainer);
        }

        // Change the current fragment
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    private void setDrawerLearned() {
        // Uses the application context, so the preference file is reachable even without an
        // attached activity; apply writes the flag asynchronously.
        SharedPreferences sp = BaseApplication.getAppContext().getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE);

        mUserLearnedDrawer = true;
        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
    }

    private boolean isDrawerLearned() {
        // Reads the same "ReadUpPreferences" file as setDrawerLearned and yields false until the
        // flag is first written.
        return BaseApplication.getAppContext().getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    /**
     * Returns null until onActivityCreated has built the adapter.
     */
    public DrawerAdapter getDrawerAdapter() {
        return mDrawerAdapter;
    }

}
