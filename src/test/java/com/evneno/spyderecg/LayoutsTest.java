/*
 * Inflates the app's layouts and navigation graph without starting the app, and checks the
 * structure the code relies on. That covers which view parents which, where a navigation action
 * leads, the order of the bottom tabs, and that layout params have the classes the code casts them
 * to. A wrong parent or params type would otherwise show up only as a failure at run time.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.evneno.spyderecg.databinding.ActivityMainBinding;
import com.evneno.spyderecg.databinding.DevicesConnectedItemViewBinding;
import com.evneno.spyderecg.databinding.FragmentFirstBinding;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Inflation goes through the app theme so that the Material and AppCompat widgets in the
     * layouts find their theme attributes.
     */
    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SpyderECG));

    @Test
    public void mainLayoutBindsItsToolbarsAndTheThreeTabs() {
        // the nav host fragment in content_main needs a FragmentActivity
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before inflating so that the activity's inflater resolves the same
        // attributes.
        activity.setTheme(R.style.Theme_SpyderECG);
        ActivityMainBinding binding = ActivityMainBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());
        // toolbar1 must sit directly inside toolbar, and the username text directly inside the
        // credentials view, not nested deeper.
        assertEquals(binding.toolbar, binding.toolbar1.getParent());
        assertEquals(binding.userCredentials, binding.loginUsernameTv.getParent());

        NavHostFragment navHost = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main);
        // The graph is inflated afresh from resources, so this checks the XML rather than the
        // controller's current state.
        NavGraph graph = navHost.getNavController().getNavInflater().inflate(R.navigation.nav_graph);
        // Add devices is reached from the devices destination through this action id.
        assertEquals(R.id.NavAddDevicesFragment, graph.findNode(R.id.NavSecondFragment)
                .getAction(R.id.action_secondFragment_to_addDevicesFragment).getDestinationId());

        BottomNavigationView bottomMenu = activity.findViewById(R.id.bottomMenu);
        Menu menu = bottomMenu.getMenu();
        // The tab order is fixed: monitor, devices and settings at positions 0 to 2.
        assertEquals(3, menu.size());
        assertEquals(R.id.spyder_nav_graph, menu.getItem(0).getItemId());
        assertEquals(R.id.devices_nav_graph, menu.getItem(1).getItemId());
        assertEquals(R.id.settings_nav_graph, menu.getItem(2).getItemId());
    }

    @Test
    public void layoutParamsAreOfTheTypesTheCodeCasts() {
        // Uses the plain themed inflater, since these layouts need no activity.
        FragmentFirstBinding first = FragmentFirstBinding.inflate(inflater);
        // FirstFragment.hideShowViews
        assertTrue(first.mainContainer.getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(first.channelButtonContainer.getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        // The waveform goes directly into mainContainer, whose params are FrameLayout params.
        assertEquals(first.mainContainer, first.waveformContainer.getParent());

        // DevicesListAdapter.onBindViewHolder
        DevicesConnectedItemViewBinding row = DevicesConnectedItemViewBinding.inflate(inflater);
        // The restart button's params must be LinearLayout params for the adapter's cast to hold.
        assertTrue(row.restartRecordingBtn.getLayoutParams() instanceof LinearLayout.LayoutParams);
    }
}
