/*
 * Builds a navigation drawer in code around the activity's existing content. The constructor moves
 * the content into a DrawerLayout and adds a side panel holding the account header, a RecyclerView
 * of items and a fixed block of sticky items. Adapter.refresh flattens the main items into the
 * list that is shown, opening groups one level deep. The selection is a single identifier that
 * every bind compares against, so selecting an item means storing its id and redrawing. Clicks go
 * through onItemClick, and the selection plus the open groups round-trip through
 * saveInstanceState.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Боковое меню активности: панель слева на DrawerLayout, в которой заголовок с профилями, список
 * пунктов с раскрываемыми группами и закреплённые внизу пункты. Items are found by their
 * identifiers; a click on an item selects it when it is selectable, opens or closes it when it
 * is a group, then calls its listener.
 */
public class NavDrawer {

    public interface OnDrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerSlide(View drawerView, float slideOffset);
    }

    /**
     * Bundle keys written by saveInstanceState and read back in the constructor.
     */
    private static final String BUNDLE_SELECTION = "nav_drawer_selection";
    private static final String BUNDLE_EXPANDED = "nav_drawer_expanded";
    /**
     * A translucent black used both for the selected row and for divider lines.
     */
    private static final int SELECTED_BACKGROUND = 0x1F000000;

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final LinearLayout slider;
    private final List<NavDrawerItem<?>> items;
    private final List<NavDrawerItem<?>> stickyItems;
    private final Adapter adapter = new Adapter();
    private final List<DrawerLayout.DrawerListener> drawerListeners = new ArrayList<>();
    /**
     * -1 means nothing is selected. bind also refuses to shade any item whose identifier is -1.
     */
    private long selection = -1;

    NavDrawer(NavDrawerBuilder builder) {
        activity = builder.activity;
        // Copies of the builder's lists, so removeItems changes only this drawer's lists.
        items = new ArrayList<>(builder.drawerItems);
        stickyItems = new ArrayList<>(builder.stickyDrawerItems);
        drawerLayout = attachDrawerLayout();

        slider = new LinearLayout(activity);
        slider.setOrientation(LinearLayout.VERTICAL);
        slider.setBackgroundColor(Color.WHITE);
        slider.setClickable(true);
        if (builder.accountHeader != null) {
            View header = builder.accountHeader.getView();
            // A view can have only one parent, so a header left in an earlier drawer's panel is
            // taken out before it is added here.
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            // Lets the header close this drawer when its listener returns false.
            builder.accountHeader.drawer = this;
            slider.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter.setHasStableIds(builder.hasStableIds);
        recyclerView.setAdapter(adapter);
        // Height 0 with weight 1 gives the list all the space between the header and the sticky
        // items, which keeps the sticky rows at the bottom.
        slider.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (!stickyItems.isEmpty()) {
            slider.addView(createDivider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            for (int i = 0; i < stickyItems.size(); i++) {
                NavDrawerItem<?> item = stickyItems.get(i);
                // Sticky rows are plain views outside the RecyclerView, built by the same row
                // code.
                Row row = createRow();
                bind(row, item);
                // position is the index among the sticky items, not an adapter position.
                int position = i;
                row.itemView.setOnClickListener(v -> onItemClick(v, position, item));
                // Sticky rows are not adapter items, so they are rebound whenever the adapter
                // reports a full change. notifyDataSetChanged triggers onChanged, which is how
                // selection and name changes reach these rows.
                adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        bind(row, item);
                    }
                });
                slider.addView(row.itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // Without a width resource the panel is 280 dp wide.
        int width = builder.drawerWidthRes != 0 ? activity.getResources().getDimensionPixelSize(builder.drawerWidthRes) : dp(280);
        drawerLayout.addView(slider, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        // The toggle links the toolbar's navigation button to the drawer, and syncState sets its
        // icon to match the current open state.
        if (builder.toolbar != null && builder.actionBarDrawerToggle) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, builder.toolbar, 0, 0);
            toggle.syncState();
            // Listeners are kept in a list so that a later drawer can remove them from the shared
            // layout.
            drawerListeners.add(toggle);
        }
        if (builder.onDrawerListener != null) {
            OnDrawerListener listener = builder.onDrawerListener;
            drawerListeners.add(new DrawerLayout.SimpleDrawerListener() {
                // Adapts the app's listener to DrawerLayout's interface. State changes fall to
                // SimpleDrawerListener's empty default.
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                    listener.onDrawerSlide(drawerView, slideOffset);
                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                    listener.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    listener.onDrawerClosed(drawerView);
                }
            });
        }
        for (DrawerLayout.DrawerListener listener : drawerListeners) {
            drawerLayout.addDrawerListener(listener);
        }

        Bundle savedInstance = builder.savedInstance;
        if (savedInstance != null) {
            // A missing key gives -1, which means nothing is selected.
            selection = savedInstance.getLong(BUNDLE_SELECTION, -1);
            long[] expanded = savedInstance.getLongArray(BUNDLE_EXPANDED);
            if (expanded != null) {
                for (long identifier : expanded) {
                    // Identifiers are looked up among the new items, and identifiers that are not
                    // groups here are skipped.
                    NavDrawerItem<?> item = getDrawerItem(identifier);
                    if (item instanceof ExpandableNavItem) {
                        ((ExpandableNavItem) item).expanded = true;
                    }
                }
            }
        }
        // Fills the shown list, which is empty until now, and redraws it.
        adapter.refresh();
    }

    /**
     * The activity's content view goes into a DrawerLayout. When the drawer is built again, the
     * layout stays and the previous drawer's panel and listeners leave it.
     */
    private DrawerLayout attachDrawerLayout() {
        // The first child of android.R.id.content is the view passed to setContentView, so this
        // needs setContentView to have run first.
        ViewGroup root = activity.findViewById(android.R.id.content);
        View content = root.getChildAt(0);
        DrawerLayout layout;
        if (content instanceof DrawerLayout) {
            layout = (DrawerLayout) content;
            // The tag names the drawer that last used this layout. Its panel and listeners are
            // removed so that two panels do not stack.
            if (layout.getTag() instanceof NavDrawer) {
                NavDrawer previous = (NavDrawer) layout.getTag();
                layout.removeView(previous.slider);
                for (DrawerLayout.DrawerListener listener : previous.drawerListeners) {
                    layout.removeDrawerListener(listener);
                }
            }
        } else {
            layout = new DrawerLayout(activity);
            root.removeView(content);
            layout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Marks this drawer as the owner, for the next rebuild to find.
        layout.setTag(this);
        return layout;
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(slider);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(slider);
    }

    /**
     * The panel itself, the view that the item listeners get when the app calls them.
     */
    public View getContent() {
        return slider;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Groups are opened through the adapter, by their position in it.
     */
    public Adapter getExpandableExtension() {
        return adapter;
    }

    /**
     * The item with the identifier among the items, their sub-items and the sticky items, or
     * null.
     */
    public NavDrawerItem<?> getDrawerItem(long identifier) {
        // Main items and their groups are searched before sticky items, so on a duplicate
        // identifier the first match wins.
        NavDrawerItem<?> item = find(items, identifier);
        return item != null ? item : find(stickyItems, identifier);
    }

    private static NavDrawerItem<?> find(List<NavDrawerItem<?>> list, long identifier) {
        for (NavDrawerItem<?> item : list) {
            // A group's own identifier is checked before its sub-items, and the search goes depth
            // first in list order.
            if (item.identifier == identifier) {
                return item;
            }
            if (item instanceof ExpandableNavItem) {
                NavDrawerItem<?> subItem = find(((ExpandableNavItem) item).subItems, identifier);
                if (subItem != null) {
                    return subItem;
                }
            }
        }
        return null;
    }

    /**
     * The item's position in the list as shown, or -1 when it is not shown.
     */
    public int getPosition(long identifier) {
        return adapter.getPosition(getDrawerItem(identifier));
    }

    /**
     * Removes the items with these identifiers, from the groups too.
     */
    public void removeItems(long... identifiers) {
        for (long identifier : identifiers) {
            // Only the main items and their groups are searched. Sticky items stay.
            remove(items, identifier);
        }
        // A single refresh after all removals rebuilds the shown list once.
        adapter.refresh();
    }

    private static void remove(List<NavDrawerItem<?>> list, long identifier) {
        // The iterator lets items leave the list during the walk. A removed group takes its
        // sub-items with it, and every other group is searched too, so every match is removed.
        for (Iterator<NavDrawerItem<?>> iterator = list.iterator(); iterator.hasNext(); ) {
            NavDrawerItem<?> item = iterator.next();
            if (item.identifier == identifier) {
                iterator.remove();
            } else if (item instanceof ExpandableNavItem) {
                remove(((ExpandableNavItem) item).subItems, identifier);
            }
        }
    }

    /**
     * Marks the item with the identifier as selected; with fireOnClick its listener is called as
     * on a click.
     */
    public void setSelection(long identifier, boolean fireOnClick) {
        // The selection is stored even when no item has this identifier, in which case nothing is
        // shaded.
        selection = identifier;
        // A full change redraws the list rows and, through their observers, the sticky rows.
        adapter.notifyDataSetChanged();
        NavDrawerItem<?> item = getDrawerItem(identifier);
        if (fireOnClick && item != null && item.onItemClickListener != null) {
            // The listener receives the panel as its view and the shown position, which is -1 for
            // a sticky or hidden item. Its return value is ignored here, so the drawer does not
            // close.
            item.onItemClickListener.onItemClick(slider, adapter.getPosition(item), item);
        }
    }

    public void updateName(long identifier, NavStringHolder name) {
        NavDrawerItem<?> item = getDrawerItem(identifier);
        if (item != null) {
            // The name is replaced in place, and a full redraw shows it wherever the item appears,
            // sticky rows included.
            item.name = name;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the selected item and the open groups, which {@link NavDrawerBuilder#withSavedInstance}
     * reads back.
     */
    public Bundle saveInstanceState(Bundle savedInstanceState) {
        List<Long> expanded = new ArrayList<>();
        // Only top-level groups are saved, so a group nested inside another group loses its open
        // state.
        for (NavDrawerItem<?> item : items) {
            if (item instanceof ExpandableNavItem && ((ExpandableNavItem) item).expanded) {
                expanded.add(item.identifier);
            }
        }
        // Bundle takes a long array rather than a List<Long>, so the values are unboxed here.
        long[] identifiers = new long[expanded.size()];
        for (int i = 0; i < identifiers.length; i++) {
            identifiers[i] = expanded.get(i);
        }
        // -1 is written too, so a restore reads this drawer's own value.
        savedInstanceState.putLong(BUNDLE_SELECTION, selection);
        savedInstanceState.putLongArray(BUNDLE_EXPANDED, identifiers);
        return savedInstanceState;
    }

    private void onItemClick(View view, int position, NavDrawerItem<?> item) {
        // The group is toggled and the shown list rebuilt before the listener runs, so the
        // listener sees the new layout.
        if (item instanceof ExpandableNavItem) {
            ExpandableNavItem group = (ExpandableNavItem) item;
            group.expanded = !group.expanded;
            adapter.refresh();
        }
        // Only selectable items move the shading. Dividers and other non-selectable items leave it
        // where it was.
        if (item.selectable) {
            selection = item.identifier;
            adapter.notifyDataSetChanged();
        }
        // A true result from the listener means it handled the click. Otherwise a plain item
        // closes the drawer, while a group keeps it open so its sub-items stay visible.
        boolean handled = item.onItemClickListener != null && item.onItemClickListener.onItemClick(view, position, item);
        if (!handled && !(item instanceof ExpandableNavItem)) {
            closeDrawer();
        }
    }

    private View createDivider() {
        View divider = new View(activity);
        // Dividers reuse the selection shade as their line colour.
        divider.setBackgroundColor(SELECTED_BACKGROUND);
        return divider;
    }

    private Row createRow() {
        LinearLayout view = new LinearLayout(activity);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinimumHeight(dp(48));
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Row row = new Row(view);
        row.icon = new ImageView(activity);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        iconParams.setMarginEnd(dp(32));
        view.addView(row.icon, iconParams);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        view.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.name = new TextView(activity);
        row.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The TextView's default colours are kept so that an item without a text colour can return
        // to them after the row is reused.
        row.nameColors = row.name.getTextColors();
        texts.addView(row.name);
        row.description = new TextView(activity);
        row.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(row.description);
        row.badge = new TextView(activity);
        row.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.badge.setPadding(dp(8), 0, 0, 0);
        view.addView(row.badge);
        row.arrow = new ImageView(activity);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        arrowParams.setMarginStart(dp(8));
        view.addView(row.arrow, arrowParams);
        return row;
    }

    /**
     * A selected item shows its selected icon and text colour on a shaded background. Level 2
     * lines up with the text of level 1.
     */
    private void bind(Row row, NavDrawerItem<?> item) {
        // Identifier -1 counts as no identifier, so such an item is never shaded, even though
        // selection starts at -1.
        boolean selected = item.selectable && item.identifier != -1 && item.identifier == selection;
        // The indent grows by 56 dp per level. Level 1 starts at 16 dp and level 2 at 72 dp, which
        // is where level 1 text begins (16 + 24 for the icon + 32 for its margin).
        row.itemView.setPadding(dp(16) + (item.level - 1) * dp(56), dp(8), dp(16), dp(8));
        row.itemView.setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);

        Drawable icon = selected && item.selectedIcon != null ? item.selectedIcon : item.icon;
        row.icon.setImageDrawable(icon);
        // Without an icon the image view is gone along with its margin, so the name moves to the
        // start of the row.
        row.icon.setVisibility(icon != null ? View.VISIBLE : View.GONE);

        Integer color = selected && item.selectedTextColor != null ? item.selectedTextColor : item.textColor;
        // A fixed colour becomes a single-colour list. Otherwise the saved defaults return,
        // because the row may have been bound to another item before.
        ColorStateList colors = color != null ? ColorStateList.valueOf(color) : row.nameColors;
        row.name.setText(item.name != null ? item.name.getText(activity) : null);
        row.name.setTextColor(colors);

        row.description.setText(item.description != null ? item.description.getText(activity) : null);
        row.description.setVisibility(item.description != null ? View.VISIBLE : View.GONE);
        // The description falls back to the name's default colours, not to its own.
        row.description.setTextColor(item.descriptionTextColor != null ? ColorStateList.valueOf(item.descriptionTextColor) : row.nameColors);

        // Only badge groups carry a badge. For any other item the badge view is cleared and
        // hidden.
        NavStringHolder badge = item instanceof BadgeExpandableNavItem ? ((BadgeExpandableNavItem) item).badge : null;
        String badgeText = badge != null ? badge.getText(activity) : null;
        row.badge.setText(badgeText);
        row.badge.setTextColor(colors);
        // TextUtils.isEmpty treats null and an empty string alike.
        row.badge.setVisibility(TextUtils.isEmpty(badgeText) ? View.GONE : View.VISIBLE);

        if (item instanceof ExpandableNavItem) {
            // The arrow takes the default colour of the name, so it matches a selected item's
            // text.
            row.arrow.setImageDrawable(new IconicsDrawable(activity)
                    .icon(((ExpandableNavItem) item).expanded ? CommunityMaterial.Icon.cmd_chevron_up : CommunityMaterial.Icon.cmd_chevron_down)
                    .color(colors.getDefaultColor())
                    .sizeDp(16));
            row.arrow.setVisibility(View.VISIBLE);
        } else {
            row.arrow.setVisibility(View.GONE);
        }
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * createRow fills these fields, while a divider row leaves them all null.
     */
    static class Row extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        ColorStateList nameColors;
        TextView description;
        TextView badge;
        ImageView arrow;

        Row(View itemView) {
            super(itemView);
        }
    }

    /**
     * The items as shown: each item, and below an open group its sub-items.
     */
    public class Adapter extends RecyclerView.Adapter<Row> {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_DIVIDER = 1;

        /**
         * The flattened list that every position refers to. Only refresh rebuilds it, so any
         * change to the items needs a refresh to show.
         */
        private final List<NavDrawerItem<?>> shown = new ArrayList<>();

        void refresh() {
            shown.clear();
            for (NavDrawerItem<?> item : items) {
                shown.add(item);
                if (item instanceof ExpandableNavItem && ((ExpandableNavItem) item).expanded) {
                    // Only one level is opened: a group among the sub-items is shown, but its own
                    // sub-items never appear.
                    shown.addAll(((ExpandableNavItem) item).subItems);
                }
            }
            // A full change is sent because opening or closing a group shifts the position of
            // every row below it.
            notifyDataSetChanged();
        }

        /**
         * The item's position, or -1 when it is not shown.
         */
        public int getPosition(NavDrawerItem<?> item) {
            return shown.indexOf(item);
        }

        /**
         * Opens the group at the position, so that its sub-items are shown.
         */
        public void expand(int position) {
            // A position outside the list does nothing, and so does anything that is not a closed
            // group.
            NavDrawerItem<?> item = position >= 0 && position < shown.size() ? shown.get(position) : null;
            if (item instanceof ExpandableNavItem && !((ExpandableNavItem) item).expanded) {
                ((ExpandableNavItem) item).expanded = true;
                refresh();
            }
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        @Override
        public int getItemViewType(int position) {
            return shown.get(position) instanceof DividerNavItem ? TYPE_DIVIDER : TYPE_ITEM;
        }

        /**
         * Items without an identifier get one from their object, below -1.
         */
        @Override
        public long getItemId(int position) {
            NavDrawerItem<?> item = shown.get(position);
            // Identifiers set by the app are used as they are. For example, an item without one
            // whose identityHashCode is 5 gets id -7. Ids are only used when the builder enabled
            // stable ids.
            return item.identifier != -1 ? item.identifier : -2L - System.identityHashCode(item);
        }

        @NonNull
        @Override
        public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_DIVIDER) {
                View divider = createDivider();
                // Dividers are one dp high, with 8 dp of margin above and below.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
                params.setMargins(0, dp(8), 0, dp(8));
                divider.setLayoutParams(params);
                return new Row(divider);
            }
            Row row = createRow();
            row.itemView.setOnClickListener(v -> {
                // The position is read when the click happens, not when the row is bound, so it
                // stays correct after refresh moves rows. NO_POSITION, which a row that is leaving
                // returns, ignores the click.
                int position = row.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(v, position, shown.get(position));
                }
            });
            return row;
        }

        @Override
        public void onBindViewHolder(@NonNull Row row, int position) {
            // Divider rows have no name view, so there is nothing to bind.
            if (row.name != null) {
                bind(row, shown.get(position));
            }
        }
    }
}
