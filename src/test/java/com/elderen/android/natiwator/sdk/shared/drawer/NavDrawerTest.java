/*
 * Robolectric tests of NavDrawer and NavDrawerBuilder in a bare AppCompat host with a plain
 * Application. build assembles an expandable group with a badge and two children, a primary item,
 * a divider and a sticky item, and records clicks and close events in the test's fields. The test
 * expands the group, removes a child, clicks, and then rebuilds on the same activity from saved
 * state. It checks that the expanded state survives, that the old content is detached, and that
 * only the new drawer's listener fires.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's own rules that the main window rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavDrawerTest {

    /**
     * The theme is set before super.onCreate, since AppCompat needs it before the window decor is
     * made. An empty FrameLayout is set as the content for the drawer to wrap.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    /**
     * Identifiers recorded by the item click listener; both drawers built in one test share this
     * list and the close count below, which is how the test tells which listener fired.
     */
    private final List<Long> clicked = new ArrayList<>();
    private int closed;

    private NavDrawer build(HostActivity activity, Bundle savedInstance) {
        NavDrawerItem.OnItemClickListener listener = (view, position, item) -> clicked.add(item.getIdentifier());
        // The top level shows three rows (group 1, item 4, divider) until the group opens;
        // children 2 and 3 sit at level 2, and group 1 is not selectable.
        List<NavDrawerItem<?>> items = Arrays.asList(
                new BadgeExpandableNavItem().withIdentifier(1).withSelectable(false).withBadge("100").withName("Касса")
                        .withSubItems(new SecondaryNavItem().withName("Приход").withIdentifier(2).withLevel(2).withOnDrawerItemClickListener(listener),
                                new SecondaryNavItem().withName("Расход").withIdentifier(3).withLevel(2).withOnDrawerItemClickListener(listener)),
                new PrimaryNavItem().withName("Товары").withIdentifier(4).withOnDrawerItemClickListener(listener),
                new DividerNavItem());
        // withSavedInstance(null) builds from scratch, while a saved bundle restores the expanded
        // group. The sticky item is kept out of the adapter count.
        return new NavDrawerBuilder().withActivity(activity).withHasStableIds(true).withDrawerItems(items)
                .addStickyDrawerItems(new PrimaryNavItem().withName("Синхронизация").withSelectable(false))
                .withOnDrawerListener(new NavDrawer.OnDrawerListener() {
                    public void onDrawerOpened(View drawerView) {
                    }

                    public void onDrawerClosed(View drawerView) {
                        closed++;
                    }

                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .withSavedInstance(savedInstance).build();
    }

    private static View row(NavDrawer drawer, long identifier) {
        // The drawer content holds the RecyclerView as its first child.
        // findViewHolderForAdapterPosition gives null for a row that is not shown, so this is only
        // called for visible rows.
        ViewGroup slider = (ViewGroup) drawer.getContent();
        RecyclerView list = (RecyclerView) slider.getChildAt(0);
        return list.findViewHolderForAdapterPosition(drawer.getPosition(identifier)).itemView;
    }

    private static void idle() {
        // Runs main-looper tasks due within one second, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void groupsOpenOnClickAndTheStateSurvivesARebuild() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        NavDrawer drawer = build(activity, null);
        idle();

        // No item answers to 0, the main window's "no current item".
        assertNull(drawer.getDrawerItem(0));
        assertEquals(3, drawer.getAdapter().getItemCount());
        // Children of a closed group have no position, so getPosition gives -1.
        assertEquals(-1, drawer.getPosition(2));
        // The badge is the third child of the group's row.
        TextView badge = (TextView) ((ViewGroup) row(drawer, 1)).getChildAt(2);
        assertEquals("100", badge.getText().toString());

        // Opening the group adds its two children, so 3 becomes 5; removing item 3 leaves 4. A
        // click on item 2 then records only 2.
        row(drawer, 1).performClick();
        idle();
        assertEquals(5, drawer.getAdapter().getItemCount());
        drawer.removeItems(3);
        idle();
        assertEquals(4, drawer.getAdapter().getItemCount());
        row(drawer, 2).performClick();
        assertEquals(Arrays.asList(2L), clicked);

        // Built again on the same window, from the state the old one wrote: one drawer layout,
        // the group still open.
        NavDrawer rebuilt = build(activity, drawer.saveInstanceState(new Bundle()));
        idle();
        DrawerLayout layout = (DrawerLayout) rebuilt.getContent().getParent();
        assertNull(drawer.getContent().getParent());
        assertEquals(5, rebuilt.getAdapter().getItemCount());

        // Only the new drawer's listener hears the panel close (no animation runs here).
        layout.openDrawer(rebuilt.getContent(), false);
        assertTrue(rebuilt.isDrawerOpen());
        layout.closeDrawer(rebuilt.getContent(), false);
        assertFalse(rebuilt.isDrawerOpen());
        assertEquals(1, closed);
    }
}
