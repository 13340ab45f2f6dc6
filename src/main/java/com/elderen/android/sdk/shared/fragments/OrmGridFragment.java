/*
 * Drives a RecyclerView from an OrmRecyclerAdapter given to setAdapter. bindList wraps the adapter
 * in a ConcatAdapter between a header row, a totals row and an empty row. It takes the
 * GridLayoutManager span from the view factory (one column for tables) and starts loadMore when
 * the last item scrolls into view. Clicks and long clicks arrive on the view factory's event bus:
 * while an action mode runs they toggle the selection, on a catalogue group they push it onto the
 * parents stack, otherwise they go back to the factory. Reload, refresh, search and sort all end
 * by refreshing the extra rows, so those rows match the item count.
 */
package com.elderen.android.sdk.shared.fragments;

import android.util.Log;
import com.elderen.android.sdk.core.models.core.OrmModel;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmSearchStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * A list screen: its adapter's items in the RecyclerView `list` (cards in a grid of the view
 * factory's span count, or a table with a header of the sort statement's columns and a row of the
 * result statement's totals), with an empty view, a search field for the search statement,
 * refresh, the actions in the menu, the next page loaded at the end of the list, catalogue groups
 * opened in place (setShowGroups) and a selection that a long press starts in an action mode.
 *
 * @param <T> item type
 */
public class OrmGridFragment<T> extends OrmFragment {

    /**
     * What the list shows when it is empty.
     */
    public static abstract class DefaultEmptyAdapter {

        public abstract Drawable getIcon();

        public abstract String getTitle();

        public abstract String getSubtitle();

        /**
         * The colour of the icon.
         */
        public int getColor() {
            // The colour is read through the platform's context, so no view is needed to get it.
            return ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.md_grey_500);
        }
    }

    /**
     * Null until setAdapter. isTable, bindList and the click handlers assume it is set; reload,
     * refresh and scrollTo check it.
     */
    private OrmRecyclerAdapter<T, ?> adapter;
    private DefaultEmptyAdapter emptyAdapter;
    private ActionModeAdapter actionModeAdapter;
    /**
     * The action at index i gets menu id Menu.FIRST + i; onOptionsItemSelected maps the id back
     * the same way.
     */
    private final List<OrmAction> actions = new ArrayList<>();

    /**
     * Read at each reload to scope the query, and by clicks and back presses; changing it does not
     * reload by itself.
     */
    private boolean showGroups = false;
    /**
     * Opened groups, newest on top; the top is the current parent, and an empty stack means the
     * top level.
     */
    private final Deque<OrmCatalog> parents = new ArrayDeque<>();

    private RecyclerView recyclerView;
    /**
     * Fixed kinds; in the ConcatAdapter the order is header, items, footer, empty, so item
     * positions are offset by the header's count.
     */
    private final ExtraRowsAdapter headerAdapter = new ExtraRowsAdapter(ExtraRowsAdapter.HEADER);
    private final ExtraRowsAdapter footerAdapter = new ExtraRowsAdapter(ExtraRowsAdapter.FOOTER);
    private final ExtraRowsAdapter emptyRowAdapter = new ExtraRowsAdapter(ExtraRowsAdapter.EMPTY);
    /** The empty view, header and totals follow the list's items, also when they change in place. */
    private final RecyclerView.AdapterDataObserver extraRowsObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshExtraRows();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshExtraRows();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshExtraRows();
        }
    };

    /**
     * Non-null exactly while a selection mode runs; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * Membership uses equals through List.remove and contains, so an item's equals decides what
     * counts as selected.
     */
    private final List<T> selectedItems = new ArrayList<>();

    private String searchQuery;

    /**
     * Keeps a second loadMore from starting while one runs; doFinally clears it on completion,
     * error or disposal.
     */
    private boolean loading = false;
    private boolean enabled = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search, refresh and action
        // entries do not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_grid, container, false);
        view.setEnabled(isEnabled());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.list);
        // The layout may contain a RecyclerView with id list or be the RecyclerView itself.
        if (recyclerView == null && view instanceof RecyclerView)
            recyclerView = (RecyclerView) view;
        // Without an adapter yet, nothing is bound here; setAdapter binds and loads once the view
        // exists.
        if (recyclerView != null && adapter != null) {
            bindList();
            reload().subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onDestroyView() {
        // Finishing the mode runs onDestroyActionMode, which clears the selection before the view
        // goes.
        if (actionMode != null)
            actionMode.finish();
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // The adapter is released only here, at the end of the fragment's life, not on every
            // view destruction.
            adapter.release();
            if (adapter.getViewFactory() != null)
                try {
                    // Guava's EventBus throws IllegalArgumentException when this object was never
                    // registered, as when the adapter had no view factory when setAdapter ran.
                    adapter.getViewFactory().getEventBus().unregister(this);
                } catch (IllegalArgumentException ignored) {
                    // was not registered
                }
        }
        super.onDestroy();
    }

    //<editor-fold desc="List">

    private boolean isTable() {
        // Requires a set adapter; only a TableViewFactory counts as a table.
        return adapter.getViewFactory() instanceof TableViewFactory;
    }

    private void bindList() {
        Context context = recyclerView.getContext();
        // A table uses one column; a grid uses at least one, so a factory span of 0 becomes 1. For
        // example, a span count of 3 gives three cards per row.
        final int span = isTable() ? 1 : Math.max(1, adapter.getViewFactory().getSpanCount());
        GridLayoutManager layoutManager = new GridLayoutManager(context, span);
        final ConcatAdapter concat = new ConcatAdapter(headerAdapter, adapter, footerAdapter, emptyRowAdapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items take one span and the extra rows take the whole width. For example, with a
                // header of 1, 5 items and span 3, positions 1 to 5 get 1, while positions 0 and 6
                // get 3.
                return position >= headerAdapter.getItemCount() && position < headerAdapter.getItemCount() + adapter.getItemCount() ? 1 : span;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(concat);
        // bindList runs again on invalidate and setAdapter, so the decoration is added only while
        // the view has none.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(selectionDecoration);
        // Removing old listeners first keeps repeated binds from stacking scroll listeners that
        // would each call loadMore.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                GridLayoutManager manager = (GridLayoutManager) view.getLayoutManager();
                // Fires when the last item is visible. For example, with a header of 1 and 20
                // items, the last visible position must reach 20.
                if (!loading && adapter.hasMore() && manager != null
                        && manager.findLastVisibleItemPosition() >= headerAdapter.getItemCount() + adapter.getItemCount() - 1) {
                    loading = true;
                    adapter.loadMore().doFinally(() -> loading = false).subscribe(new DisposableReloadObserver());
                }
            }
        });
        // Brings the extra rows in line with the current item count right after binding.
        refreshExtraRows();
    }

    /**
     * Loads the list again (the first page) and then its header, totals and empty view.
     */
    public io.reactivex.Completable reload() {
        if (adapter == null)
            return io.reactivex.Completable.complete();
        // The group scope is set before the adapter reloads, so the query lists the current
        // group's children; other adapter types ignore groups.
        if (adapter instanceof OrmQueryRecyclerAdapter)
            ((OrmQueryRecyclerAdapter<T>) adapter).setGroupScope(showGroups, getCurrentParent());
        // The extra rows are refreshed only when the reload completes, not when it fails.
        return adapter.reload().doOnComplete(this::refreshExtraRows);
    }

    /**
     * Builds the list's rows again (the columns may have changed) and reloads it.
     */
    @Override
    public void invalidate() {
        // Binding again picks up a changed span count or view factory before the data is loaded
        // again.
        if (recyclerView != null && adapter != null)
            bindList();
        reload().subscribe(new DisposableReloadObserver());
    }

    /**
     * A user's refresh: the adapter's refresh statement, then a reload.
     */
    private void refreshList() {
        if (adapter == null)
            return;
        // The extra rows are refreshed after the refresh completes, as after a reload.
        adapter.refresh().doOnComplete(this::refreshExtraRows).subscribe(new DisposableReloadObserver());
    }

    private void refreshExtraRows() {
        // Each extra adapter recomputes its 0 or 1 count from the item adapter's state.
        headerAdapter.notifyDataSetChanged();
        footerAdapter.notifyDataSetChanged();
        emptyRowAdapter.notifyDataSetChanged();
    }

    /**
     * The page of the list on screen.
     */
    public Page getCurrentPage() {
        // Page and PageView are created on each call and only expose recyclerView, which is null
        // when there is no view.
        return new Page();
    }

    /**
     * The list's page: its view holds the RecyclerView.
     */
    public class Page {
        public PageView getPageView() {
            return new PageView();
        }
    }

    public class PageView {
        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }

    /**
     * Scrolls the list to the item.
     */
    public void scrollTo(T item) {
        scrollTo(item, false);
    }

    public void scrollTo(T item, boolean smooth) {
        if (recyclerView == null || adapter == null)
            return;
        long position = adapter.getItemPosition(item);
        // A negative position means the adapter does not hold the item, so nothing scrolls.
        if (position < 0)
            return;
        // Adds the header's offset; for example, with a header row, item position 4 becomes list
        // position 5.
        int target = headerAdapter.getItemCount() + (int) position;
        if (smooth)
            recyclerView.smoothScrollToPosition(target);
        else
            recyclerView.scrollToPosition(target);
    }

    //</editor-fold>

    //<editor-fold desc="Clicks and selection">

    @Subscribe
    public void onItemClick(RecyclerViewFactory.RecyclerItemOnClickEvent<T> event) {
        T item = event.getObject();
        // While the mode runs, a click only toggles the item and never opens it or reaches the
        // factory.
        if (actionMode != null) {
            toggleSelection(item, event.getPosition());
            return;
        }
        // A group opens in place: it becomes the current parent and the list reloads with its
        // children, and the factory is not told of the click.
        if (showGroups && item instanceof OrmCatalog && ((OrmCatalog) item).getElementType() == OrmCatalog.ElementType.GROUP) {
            parents.push((OrmCatalog) item);
            reload().subscribe(new DisposableReloadObserver());
            return;
        }
        // Any other click goes back to the view factory's own listeners.
        adapter.getViewFactory().notifyOnClicked(item, event.getViewHolder().itemView, event.getPosition());
    }

    @Subscribe
    public void onItemLongClick(RecyclerViewFactory.RecyclerItemOnLongClickEvent<T> event) {
        if (actionModeAdapter != null && getActivity() instanceof AppCompatActivity) {
            // Only the first long press starts the mode; later ones toggle items like clicks.
            if (actionMode == null)
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            toggleSelection(event.getObject(), event.getPosition());
            return;
        }
        // Without an action-mode adapter or an AppCompatActivity, the long press goes to the
        // factory instead.
        adapter.getViewFactory().notifyOnLongClicked(event.getObject(), event.getViewHolder().itemView, event.getPosition());
    }

    private void toggleSelection(T item, int position) {
        // remove returns false when the item was not selected, so the same call both unselects and
        // selects.
        if (!selectedItems.remove(item))
            selectedItems.add(item);
        // Rebinding the row makes the decoration shade it or clear its shading.
        adapter.notifyItemChanged(position);
        if (actionMode != null) {
            // Unselecting the last item ends the mode; otherwise the title shows the count, for
            // example "2".
            if (selectedItems.isEmpty())
                actionMode.finish();
            else
                actionMode.setTitle(String.valueOf(selectedItems.size()));
        }
    }

    public List<T> getSelectedItems() {
        // A copy, so callers cannot change the selection through it.
        return new ArrayList<>(selectedItems);
    }

    public boolean isSelected(T item) {
        return selectedItems.contains(item);
    }

    /**
     * Unselects the item at the position.
     */
    public void clearSelection(int position) {
        // The position is within the item adapter, without the header offset; the action mode's
        // title is not updated here.
        if (position >= 0 && position < adapter.getItemCount() && selectedItems.remove(adapter.getItem(position)))
            adapter.notifyItemChanged(position);
    }

    public void clearSelections() {
        // Finishing the mode already clears the selection; the explicit clear also covers the case
        // with no mode running.
        if (actionMode != null)
            actionMode.finish();
        selectedItems.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Shades the selected rows.
     */
    private final RecyclerView.ItemDecoration selectionDecoration = new RecyclerView.ItemDecoration() {
        private final android.graphics.Paint paint = new android.graphics.Paint();

        @Override
        public void onDrawOver(@NonNull android.graphics.Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (selectedItems.isEmpty())
                return;
            paint.setColor(ContextCompat.getColor(parent.getContext(), R.color.accent));
            // Alpha 64 of 255 draws the accent colour at about a quarter opacity over the row.
            paint.setAlpha(64);
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
                int position = holder.getBindingAdapterPosition();
                // Only rows of the item adapter are checked, so extra rows are never shaded; the
                // binding position is already within that adapter and needs no header offset.
                if (holder.getBindingAdapter() == adapter && position != RecyclerView.NO_POSITION
                        && position < adapter.getItemCount() && selectedItems.contains(adapter.getItem(position)))
                    canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), paint);
            }
        }
    };

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode's menu comes from the action-mode adapter's menu resource.
            mode.getMenuInflater().inflate(actionModeAdapter.getMenuId(), menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu needs no update when the mode is prepared again.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = actionModeAdapter.onActionItemClicked(mode, item);
            // A handled item ends the mode, which clears the selection.
            if (handled)
                mode.finish();
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (back, the done button, or finish()), so the selection
            // and the shading are always reset together.
            actionMode = null;
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    };

    //</editor-fold>

    //<editor-fold desc="Groups">

    /**
     * The group whose children are listed, null at the top.
     */
    @SuppressWarnings("unchecked")
    public <C extends OrmCatalog> C getCurrentParent() {
        // peek gives null when no group is open.
        return (C) parents.peek();
    }

    /**
     * Back leaves the open group first.
     */
    @Override
    public boolean onBackPressed() {
        // Back first ends a running selection, then leaves one open group, and only then falls
        // through to the default.
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        if (showGroups && !parents.isEmpty()) {
            // Leaves one level: with groups A then B open, back lists A's children.
            parents.pop();
            reload().subscribe(new DisposableReloadObserver());
            return true;
        }
        return super.onBackPressed();
    }

    //</editor-fold>

    //<editor-fold desc="Menu">

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (adapter != null && adapter.getSearchingStatement() != null) {
            // The search entry exists only when the adapter has a searching statement when the
            // menu is built.
            MenuItem searchItem = menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.action_search);
            SearchView searchView = new SearchView(requireContext());
            searchItem.setActionView(searchView);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            // A query kept from before is restored when the menu is built again.
            if (searchQuery != null && !searchQuery.isEmpty()) {
                searchItem.expandActionView();
                searchView.setQuery(searchQuery, false);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    setSearchQuery(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Changes equal to the current query are skipped, with null counted as empty,
                    // so no reload runs when the text has not changed.
                    if (!newText.equals(searchQuery == null ? "" : searchQuery))
                        setSearchQuery(newText);
                    return true;
                }
            });
        }
        if (adapter != null && adapter.getRefreshStatement() != null)
            menu.add(Menu.NONE, R.id.action_refresh, Menu.NONE, R.string.action_refresh);
        for (int i = 0; i < actions.size(); i++)
            menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, actions.get(i).getTitle() != null ? actions.get(i).getTitle() : getString(R.string.action_add));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refreshList();
            return true;
        }
        int index = item.getItemId() - Menu.FIRST;
        // action_search is excluded because its id could fall inside the range of action ids.
        if (item.getItemId() != R.id.action_search && index >= 0 && index < actions.size()) {
            actions.get(index).onActionClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists what matches the text (all of it for empty text), also when it is set before the
     * adapter.
     */
    public void setSearchQuery(String text) {
        searchQuery = text;
        applySearchQuery();
        // Without a view nothing is loaded now; onViewCreated or setAdapter later loads with the
        // conditions already applied.
        if (recyclerView != null)
            reload().subscribe(new DisposableReloadObserver());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applySearchQuery() {
        if (adapter != null && adapter.getSearchingStatement() != null)
            ((OrmSearchStatement) adapter.getSearchingStatement()).setConditions(searchQuery == null || searchQuery.isEmpty() ? null : new OrmSearchStatement.Conditions(searchQuery));
    }

    //</editor-fold>

    //<editor-fold desc="Properties">

    public OrmRecyclerAdapter<T, ?> getAdapter() {
        return adapter;
    }

    public void setAdapter(OrmRecyclerAdapter<T, ?> adapter) {
        // The row observer moves from the old adapter to the new one, so the extra rows follow
        // only the current adapter.
        if (this.adapter != null)
            this.adapter.unregisterAdapterDataObserver(extraRowsObserver);
        this.adapter = adapter;
        // The adapter must not be null, since it is used at once.
        adapter.registerAdapterDataObserver(extraRowsObserver);
        // Registering on the factory's event bus is what delivers item clicks and long clicks to
        // onItemClick and onItemLongClick.
        if (adapter.getViewFactory() != null)
            adapter.getViewFactory().getEventBus().register(this);
        // A query set before the adapter is applied to the new adapter's searching statement.
        if (searchQuery != null)
            applySearchQuery();
        if (recyclerView != null) {
            bindList();
            reload().subscribe(new DisposableReloadObserver());
        }
    }

    /**
     * The DAO of the query adapter's model.
     */
    public Dao<T, UUID> getDao() throws SQLException {
        // Null for adapters that are not query adapters, and then getTitle falls back.
        return adapter instanceof OrmQueryRecyclerAdapter ? ((OrmQueryRecyclerAdapter<T>) adapter).getDao() : null;
    }

    /**
     * The list's title: the plural name of the query adapter's model (the empty list's texts use
     * it), else none.
     */
    @Override
    public String getTitle() {
        try {
            Dao<T, UUID> dao = getDao();
            // The model class is instantiated through its no-argument constructor only to read its
            // plural name; any failure is logged and the stored title is used instead.
            if (dao != null && OrmModel.class.isAssignableFrom(dao.getDataClass()))
                return ((OrmModel) dao.getDataClass().newInstance()).getCanonicalPluralName();
        } catch (Exception e) {
            Log.w("OrmGridFragment", "No title of the list's model", e);
        }
        return super.getTitle();
    }

    public DefaultEmptyAdapter getEmptyAdapter() {
        return emptyAdapter;
    }

    public void setEmptyAdapter(DefaultEmptyAdapter emptyAdapter) {
        this.emptyAdapter = emptyAdapter;
        // Refreshing only the empty row shows or hides it at once, without a reload.
        emptyRowAdapter.notifyDataSetChanged();
    }

    public ActionModeAdapter getActionModeAdapter() {
        return actionModeAdapter;
    }

    public void setActionModeAdapter(ActionModeAdapter actionModeAdapter) {
        this.actionModeAdapter = actionModeAdapter;
    }

    public void addAction(OrmAction action) {
        actions.add(action);
        // Rebuilding the menu shows the new action; with no activity, it appears when the menu is
        // next created.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    public boolean isShowGroups() {
        return showGroups;
    }

    public void setShowGroups(boolean showGroups) {
        // Takes effect at the next reload; the stack of opened groups is kept.
        this.showGroups = showGroups;
    }

    /**
     * The title that the screen around the list shows (set by its setToolbarTitle), null when none.
     */
    public String getToolbarTitle() {
        // The search starts at the parent fragment and falls back to the activity's values, so
        // this fragment's own title is not read.
        return getParentValue("toolbarTitle");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Without a view, the value is applied in onCreateView.
        if (recyclerView != null)
            recyclerView.setEnabled(enabled);
    }

    //</editor-fold>

    /**
     * Rows around the adapter's: the table's header (sort statement's columns; a click sorts by
     * the column, again the other way), its totals (result statement) and the empty view.
     */
    private class ExtraRowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One view type per kind, returned negated by getItemViewType.
         */
        static final int HEADER = 1;
        static final int FOOTER = 2;
        static final int EMPTY = 3;

        private final int kind;

        ExtraRowsAdapter(int kind) {
            this.kind = kind;
        }

        @Override
        public int getItemViewType(int position) {
            return -kind;
        }

        @Override
        public int getItemCount() {
            if (adapter == null)
                return 0;
            switch (kind) {
                case HEADER:
                    // Each kind shows at most one row: the header and totals only in a table with
                    // the matching statement and at least one item, the empty row only with an
                    // empty adapter set and no items.
                    return isTable() && adapter.getSortingStatement() != null && adapter.getItemCount() > 0 ? 1 : 0;
                case FOOTER:
                    return isTable() && adapter.getResultStatement() != null && adapter.getItemCount() > 0 ? 1 : 0;
                default:
                    return emptyAdapter != null && adapter.getItemCount() == 0 ? 1 : 0;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row;
            if (kind == EMPTY) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(new ImageView(parent.getContext()));
                // Child 0 is the icon, child 1 the title and child 2 the subtitle;
                // onBindViewHolder relies on this order.
                for (int i = 0; i < 2; i++) {
                    TextView text = new TextView(parent.getContext());
                    text.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.addView(text);
                }
            } else {
                // Table rows start with no cells; the cells are added at bind time.
                row = TableViewFactory.makeRow(parent.getContext(), 0);
            }
            return new RecyclerView.ViewHolder(row) { };
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            if (kind == EMPTY) {
                ((ImageView) row.getChildAt(0)).setImageDrawable(emptyAdapter.getIcon());
                ((TextView) row.getChildAt(1)).setText(emptyAdapter.getTitle());
                ((TextView) row.getChildAt(2)).setText(emptyAdapter.getSubtitle());
                return;
            }
            // A recycled row may hold cells from an earlier bind, so they are removed before new
            // ones are added.
            row.removeAllViews();
            if (kind == HEADER) {
                final OrmSortStatement sort = adapter.getSortingStatement();
                LinearLayout cells = TableViewFactory.makeRow(row.getContext(), sort.getColumnCount());
                for (int i = 0; i < sort.getColumnCount(); i++) {
                    final int column = i;
                    TextView cell = (TextView) cells.getChildAt(i);
                    OrmSortStatement.Conditions conditions = sortConditions(sort);
                    // Only the sorted column gets a mark: ▲ when ascending, ▼ when descending.
                    String mark = conditions.index() == i ? (conditions.ascending() ? " ▲" : " ▼") : "";
                    cell.setText(sort.getColumnName(i) + mark);
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                    if (sort.getEnabled())
                        cell.setOnClickListener(v -> {
                            OrmSortStatement.Conditions current = sortConditions(sort);
                            // Clicking the sorted ascending column turns it descending; any other
                            // click sorts ascending. For example, column 0 ascending, clicked,
                            // becomes descending, then ascending again, and clicking column 2
                            // sorts column 2 ascending.
                            boolean ascending = current.index() != column || !current.ascending();
                            sort.setConditions(new OrmSortStatement.Conditions(column, ascending));
                            // The reload queries again with the new conditions and then refreshes
                            // the extra rows, which redraws the header's marks.
                            reload().subscribe(new DisposableReloadObserver());
                        });
                }
                moveCells(cells, row);
            } else {
                OrmResultStatement result = adapter.getResultStatement();
                LinearLayout cells = TableViewFactory.makeRow(row.getContext(), result.getResultCount());
                for (int i = 0; i < result.getResultCount(); i++) {
                    TextView cell = (TextView) cells.getChildAt(i);
                    try {
                        // A total that fails to compute leaves its cell as makeRow made it, while
                        // the other totals still show.
                        cell.setText(result.getResult(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                }
                moveCells(cells, row);
            }
        }

        /**
         * The sort in force: without conditions the statements sort by the first column, ascending.
         */
        private OrmSortStatement.Conditions sortConditions(OrmSortStatement<?> sort) {
            // The fallback matches what the statements use without conditions, so the mark is
            // shown on column 0 before any click.
            return sort.getConditions() != null ? sort.getConditions() : new OrmSortStatement.Conditions(0, true);
        }

        private void moveCells(LinearLayout from, LinearLayout to) {
            // A view can have only one parent, so each cell is removed from the temporary row
            // before it is added; always taking index 0 keeps the columns in order.
            while (from.getChildCount() > 0) {
                View cell = from.getChildAt(0);
                from.removeViewAt(0);
                to.addView(cell);
            }
        }
    }
}
