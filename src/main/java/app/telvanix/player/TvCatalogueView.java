/*
 * Builds one catalogue page as a horizontal layout: a group sidebar, a toolbar with an item count
 * and search button, a now/next panel for non-poster pages, and either a channel list or a poster
 * grid. Content comes through the Host: refresh either filters synchronously or, on poster pages
 * with a query, searches asynchronously, and then showItems installs a fresh adapter and restores
 * the previous position. The shared State carries group, query, focused item, version mode and
 * saved scroll state between instances, and each change is reported back through Host.changed. A
 * generation counter drops search results and posted selection work that belong to an earlier
 * refresh or to a detached view.
 */
package app.telvanix.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

final class TvCatalogueView extends LinearLayout {
    /**
     * Supplies data, navigation and side effects to the view; the programme, search and poster
     * calls deliver results through callbacks.
     */
    interface Host {
        List<PlayerModels.Channel> filter(String group, String query);
        List<PlayerModels.Channel> filmTitles(List<PlayerModels.Channel> films);
        void programmes(PlayerModels.Channel item, Consumer<List<PlayerModels.Programme>> callback);
        void select(PlayerModels.Channel item);
        void options(PlayerModels.Channel item);
        void changed(State state);
        String title(PlayerModels.Channel item);
        void cancelSearch();
        default void openLibrarySearch() {}
        void search(String group, String query, boolean allVersions, Consumer<CatalogueSearch.Result> callback);
        /**
         * Falls back to loading the item's logo, and loads nothing when the logo is null or empty.
         */
        default void loadPoster(PlayerModels.Channel item, ImageView target, PosterLoader posters) {
            if (item.logo != null && !item.logo.isEmpty()) posters.load(target, item.logo);
        }
    }

    /**
     * Held by the caller and handed to each new view, so group, query and position survive when
     * the view is rebuilt.
     */
    static final class State {
        String group = "All groups";
        String query = "";
        String focusedId = "";
        boolean allVersions;
        /**
         * Identifies the list that listState was saved for; the saved scroll state is applied only
         * when this key matches the list being shown.
         */
        String listStateKey = "";
        /**
         * Ensures the constructor's initial group is applied once, and not again when the same
         * State is reused.
         */
        boolean initialised;
        Parcelable listState;
        int position;
    }

    final TvGroupSidebar groupSidebar;
    final AbsListView itemsView;
    private final Host host;
    private final State state;
    private final TextView title, now, next, hint, count;
    private final CharSequence keyHint;
    private final ProgressBar progress;
    private final Button searchButton;
    private final PosterLoader posters;
    private final Set<String> favourites;
    private List<PlayerModels.Channel> items = Collections.emptyList();
    private PlayerModels.Channel focused;
    /**
     * Incremented by each refresh and on detach; async callbacks compare their captured value with
     * it to discard stale work.
     */
    private int searchGeneration;
    /**
     * Key of the list currently on screen, compared against listStateKey() on detach before the
     * scroll state is saved.
     */
    private String displayedKey = "";
    private final boolean posterGrid;
    private final String page;
    private final List<String> groups;
    private int tileHeight;
    private final Context context;

    /**
     * Example: page "Movies", group "All groups", empty query, grouped versions gives "Movies|All
     * groups||false".
     */
    private String listStateKey() {
        return page + "|" + state.group + "|" + state.query + "|" + state.allVersions;
    }

    TvCatalogueView(Context context, String page, PlayerModels.Snapshot snapshot,
                    List<PlayerModels.Channel> source, State state, boolean contentLoaded,
                    PosterLoader posters, Host host) {
        // Derives the group keys and the starting group from the source channels, then delegates.
        this(context, page, snapshot, state, posters, host,
                CataloguePresentation.groups(source, contentLoaded),
                CataloguePresentation.initialGroup(source, page, contentLoaded));
    }

    TvCatalogueView(Context context, String page, PlayerModels.Snapshot snapshot,
                    State state, PosterLoader posters, Host host, List<String> groupKeys,
                    String group) {
        super(context);
        this.context = context; this.page = page; this.host = host; this.state = state;
        this.posters = posters;
        // Favourites are copied into a set owned by this view, so updateFavourite changes this
        // copy.
        favourites = new HashSet<>(snapshot.favourites); groups = groupKeys;
        if (!state.initialised) {
            state.group = group; state.initialised = true;
        }
        // If a remembered group is absent from the current keys, it falls back to "All groups" so
        // the sidebar and filter agree.
        if (!groups.contains(state.group)) state.group = "All groups";
        setOrientation(HORIZONTAL);
        posterGrid = page.equals("Movies") || page.equals("Series");
        // Screen width in dp; for example, 1920 px at density 2 gives 960.
        int width = (int) (getResources().getDisplayMetrics().widthPixels /
                getResources().getDisplayMetrics().density);
        // Counts as a phone only when the UI mode is not television and the width is under 600 dp.
        boolean phone = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION && width < 600;
        // Example: 960 dp gives a 168 dp sidebar, 650 dp gives 126, and a 390 dp phone gives 0
        // with the sidebar hidden.
        int sidebarWidth = phone ? 0 : width >= 700 ? 168 : 126;
        groupSidebar = new TvGroupSidebar(context, groups, state.group, posterGrid,
                value -> { state.group = value; state.query = ""; state.position = 0;
                    state.focusedId = ""; refresh(false); });
        LinearLayout.LayoutParams railParams =
                new LayoutParams(toPixels(sidebarWidth), -1);
        railParams.rightMargin = phone ? 0 : toPixels(12f); addView(groupSidebar, railParams);
        if (phone) groupSidebar.setVisibility(GONE);

        LinearLayout content = TvUi.column(context);
        addView(content, new LayoutParams(0, -1, 1));
        LinearLayout toolbar = TvUi.line(context); toolbar.setPadding(0, 0, 0, toPixels(8));
        if (phone) toolbar.setOrientation(VERTICAL);
        count = TvUi.text(context, "", 12, TvUi.MUTED);
        toolbar.addView(count, phone
                ? new LayoutParams(-1, toPixels(26))
                : new LayoutParams(0, toPixels(38), 1));
        // On phones the buttons sit on their own row under the count; otherwise they share the
        // toolbar line.
        LinearLayout actions = phone ? TvUi.line(context) : toolbar;
        if (phone) {
            toolbar.addView(actions, new LayoutParams(-1, toPixels(48)));
            actions.addView(TvUi.button(context, "Groups", this::chooseGroup),
                    new LayoutParams(0, toPixels(48), 1));
        }
        searchButton = TvUi.button(context, "Search", host::openLibrarySearch);
        actions.addView(searchButton, phone
                ? new LayoutParams(0, toPixels(48), 1)
                : new LayoutParams(toPixels(110), toPixels(38)));
        if (page.equals("Movies")) {
            // The real listener is attached afterwards because it must update this same button's
            // text; the label names the mode that a press switches to.
            Button version = TvUi.button(context, state.allVersions ? "Group versions" : "All versions", () -> {});
            version.setOnClickListener(view -> {
                state.allVersions = !state.allVersions; version.setText(state.allVersions ? "Group versions" : "All versions");
                state.position = 0; state.focusedId = "";
                refresh(true);
            });
            LayoutParams params = phone
                    ? new LayoutParams(0, toPixels(48), 1)
                    : new LayoutParams(toPixels(114), toPixels(38));
            params.leftMargin = toPixels(8); actions.addView(version, params);
        }
        content.addView(toolbar);
        title = TvUi.text(context, "", 19, TvUi.WHITE);
        TvUi.bold(title); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
        now = TvUi.text(context, "", 14, TvUi.WHITE); now.setSingleLine(); now.setEllipsize(TextUtils.TruncateAt.END);
        next = TvUi.text(context, "", 12, TvUi.MUTED); next.setSingleLine(); next.setEllipsize(TextUtils.TruncateAt.END);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000); progress.setProgressTintList(ColorStateList.valueOf(TvUi.ACCENT));
        if (!posterGrid) {
            LinearLayout hero = TvUi.column(context); hero.setPadding(toPixels(16), toPixels(5), toPixels(16), toPixels(5));
            hero.setBackground(TvUi.surface(context, TvUi.PANEL, 0));
            hero.addView(title, new LayoutParams(-1, toPixels(25)));
            hero.addView(now, new LayoutParams(-1, toPixels(21)));
            hero.addView(next, new LayoutParams(-1, toPixels(18)));
            LayoutParams barParams = new LayoutParams(-1, toPixels(3));
            barParams.topMargin = toPixels(4); hero.addView(progress, barParams);
            LayoutParams heroParams = new LayoutParams(-1, toPixels(77));
            heroParams.bottomMargin = toPixels(8); content.addView(hero, heroParams);
        }
        if (posterGrid) {
            GridView grid = new GridView(context);
            int usableWidth = CataloguePosterGrid.usableWidth(width, sidebarWidth, phone);
            int columns = CataloguePosterGrid.columns(usableWidth, phone);
            grid.setNumColumns(columns);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setHorizontalSpacing(toPixels(12));
            grid.setVerticalSpacing(toPixels(14));
            grid.setClipToPadding(false);
            int spacing = 12;
            // The 12 matches the horizontal spacing in dp; for example, 800 dp usable over 5
            // columns gives (800 − 48) / 5 = 150, with a floor of 80.
            int tileWidth = Math.max(80, (usableWidth - spacing * (columns - 1)) / columns);
            // Poster area at a 1.48 aspect plus the title rows, capped at 226 dp.
            tileHeight = toPixels(Math.min(226f, 45f + tileWidth * 1.48f));
            itemsView = grid;
        } else {
            ListView list = new ListView(context); list.setDivider(null); list.setDividerHeight(toPixels(4));
            itemsView = list;
        }
        itemsView.setId(View.generateViewId());
        itemsView.setSelector(TvUi.selector(context));
        itemsView.setDrawSelectorOnTop(true);
        itemsView.setCacheColorHint(Color.TRANSPARENT);
        itemsView.setPadding(toPixels(2), toPixels(2), toPixels(2), toPixels(4));
        itemsView.setClipToPadding(false);
        itemsView.setFocusable(true);
        // The list itself holds focus; its rows and tiles never take it.
        itemsView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        content.addView(itemsView, new LayoutParams(-1, 0, 1));
        // With descendants blocked, rows never get focus themselves, so highlighting is repainted
        // by hand whenever the list gains or loses focus.
        itemsView.setOnFocusChangeListener((view, hasFocus) -> paintSelection());
        itemsView.setOnItemClickListener((parent, view, position, id) -> {
            // The position is recorded before the host acts, so State already points at the chosen
            // item if the host moves away.
            remember(position); host.select(items.get(position));
        });
        itemsView.setOnItemLongClickListener((parent, view, position, id) -> {
            remember(position); host.options(items.get(position)); return true;
        });
        itemsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection movement by keys saves the position, moves the highlight and refills
                // the panel for the new item.
                remember(position); paintSelection(); updateHero(items.get(position));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        hint = TvUi.text(context, posterGrid
                ? "OK: details   ·   Hold OK: My List   ·   Left: categories"
                : "OK: watch   ·   Hold OK: options   ·   Left: groups", 11, TvUi.MUTED);
        // Kept so the key hint can be put back after the empty-list message replaces it.
        keyHint = hint.getText();
        hint.setPadding(0, toPixels(8), 0, 0);
        content.addView(hint, new LayoutParams(-1, toPixels(26)));
        searchButton.setNextFocusDownId(itemsView.getId());
        groupSidebar.connect(itemsView, null);
        // The first refresh passes true so the list takes focus once its items are posted.
        refresh(true);
    }

    private int toPixels(float dp) { return TvUi.dp(context, dp); }

    /**
     * On poster pages focus runs header, then search button, then grid; on list pages the header
     * and the list link to each other directly.
     */
    void connectHeaderFocus(View header) {
        View top = posterGrid ? searchButton : header;
        itemsView.setNextFocusUpId(top.getId());
        header.setNextFocusDownId(posterGrid ? searchButton.getId() : itemsView.getId());
        if (posterGrid) searchButton.setNextFocusUpId(header.getId());
    }

    private void chooseGroup() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Choose a group")
                .setItems(groups.toArray(new String[0]), (dialogInterface, which) -> {
                    state.group = groups.get(which); state.query = ""; state.position = 0;
                    state.focusedId = ""; refresh(false);
                })
                .create();
        // The dialog is shown before its window is adjusted; the gravity and size below are
        // applied to the shown window.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Width is 320 dp or the screen width less 32 dp, whichever is smaller, so the dialog
            // fits narrow screens.
            dialog.getWindow().setLayout(Math.min(toPixels(320),
                    getResources().getDisplayMetrics().widthPixels - toPixels(32)),
                    LayoutParams.WRAP_CONTENT);
        }
    }
    private void remember(int position) {
        // Out-of-range positions, including -1 from an empty adapter, are ignored so State is
        // never given a bad index.
        if (position < 0 || position >= items.size()) return;
        state.position = position; state.focusedId = items.get(position).id; host.changed(state);
    }
    private void paintSelection() {
        int selected = itemsView.getSelectedItemPosition();
        int first = itemsView.getFirstVisiblePosition();
        for (int i = 0; i < itemsView.getChildCount(); i++) {
            // Child indices are offset by the first visible position; for example, with first 10
            // and selected 12, child 2 is marked, and nothing is marked while the list lacks
            // focus.
            itemsView.getChildAt(i).setSelected(itemsView.hasFocus() && first + i == selected);
        }
    }
    private String groupLabel() {
        // Poster pages show a fixed label for this group key; every other case uses the shared
        // label.
        if ("@telvanix:uk".equals(state.group) && posterGrid) return "UK content";
        return CataloguePresentation.groupLabel(state.group);
    }
    void updateFavourite(String id, boolean saved) {
        if (saved) favourites.add(id); else favourites.remove(id);
        // Rebinding redraws the star prefix on visible rows without changing the list.
        if (itemsView.getAdapter() instanceof BaseAdapter)
            ((BaseAdapter) itemsView.getAdapter()).notifyDataSetChanged();
    }
    private void refresh(boolean restore) {
        // Captured so the search callback can tell whether a newer refresh or a detach happened
        // before it returned.
        int operation = ++searchGeneration;
        // Any search still running is cancelled before the new one starts, and the sidebar is
        // synced to the current group.
        host.cancelSearch(); groupSidebar.select(state.group);
        searchButton.setText(state.query.isEmpty() ? "Search" : "Search: " + state.query);
        host.changed(state);
        // Poster pages with a query go through the host's async search; all other cases filter
        // synchronously below.
        if (posterGrid && !state.query.isEmpty()) {
            count.setText(page.equals("Movies") ? "Searching films..." : "Searching series...");
            // Remembers the focused control so focus is only pulled to the results if the user has
            // not moved it meanwhile.
            View activeControl = findFocus();
            host.search(state.group, state.query, state.allVersions, result -> {
                if (operation != searchGeneration || !isAttachedToWindow()) return;
                if (result.failure != null) {
                    // On failure the previously shown items stay in place and only the count line
                    // reports the error.
                    count.setText("Search could not finish. Try again.");
                    return;
                }
                boolean focus = restore && (findFocus() == activeControl
                        || findFocus() == null);
                showItems(result.items, focus);
            });
            return;
        }
        List<PlayerModels.Channel> filtered = host.filter(state.group, state.query);
        // On Movies with grouped versions, the filtered list is collapsed through filmTitles;
        // otherwise it is shown as filtered.
        showItems(page.equals("Movies") && !state.allVersions
                ? host.filmTitles(filtered) : filtered, restore);
    }

    private void showItems(List<PlayerModels.Channel> values, boolean restore) {
        displayedKey = listStateKey();
        items = values;
        // Locale.UK groups thousands, so 1234 films reads "1,234 films".
        count.setText(String.format(Locale.UK, "%,d %s", items.size(),
                posterGrid ? page.equals("Series") ? "series" : (state.allVersions ? "versions" : "films") : "items"));
        // The saved position is clamped to the list; for example, position 7 with 5 items gives 4,
        // and an empty list gives 0.
        int wanted = Math.min(Math.max(state.position, 0), Math.max(items.size() - 1, 0));
        // A remembered item id wins over the raw position, so the same item is found again after
        // its index changes.
        if (!state.focusedId.isEmpty()) {
            for (int i = 0; i < items.size(); i++) if (items.get(i).id.equals(state.focusedId)) { wanted = i; break; }
        }
        itemsView.setAdapter(new CatalogueAdapter());
        // The posted step below is skipped if another refresh runs before it, so an old list never
        // moves the selection of a newer one.
        int savedGeneration = searchGeneration;
        // Saved scroll state is reused only for the exact page, group, query and version mode it
        // was taken from.
        Parcelable saved = displayedKey.equals(state.listStateKey)
                ? state.listState : null;
        int selectedPosition = wanted;
        // Posted so it runs after the new adapter is attached; a saved scroll state takes
        // precedence over the computed position.
        itemsView.post(() -> {
            if (savedGeneration != searchGeneration) return;
            if (restore) itemsView.requestFocus();
            if (saved != null) itemsView.onRestoreInstanceState(saved);
            else itemsView.setSelection(selectedPosition);
        });
        // With no items, focused is cleared so late programme callbacks from the last item are
        // ignored.
        if (!items.isEmpty()) { updateHero(items.get(wanted)); hint.setText(keyHint); } else {
            focused = null;
            title.setText("Nothing here yet");
            now.setText(state.query.isEmpty()
                    ? "Choose another group or open All channels."
                    : "Try another search or clear your search.");
            next.setText(""); progress.setProgress(0);
            hint.setText("Choose a group on the left or change your search.");
        }
    }
    @Override protected void onDetachedFromWindow() {
        // The state is saved only when the shown list still matches State, so a pending search
        // under a new query cannot save a mismatched scroll state.
        if (!items.isEmpty() && displayedKey.equals(listStateKey())) {
            state.listState = itemsView.onSaveInstanceState();
            state.listStateKey = displayedKey;
        }
        // Bumping the generation voids pending search results and posted selection work once the
        // view is gone.
        searchGeneration++; host.cancelSearch(); super.onDetachedFromWindow();
    }
    private void updateHero(PlayerModels.Channel item) {
        // Recording the item first lets the programme callback check that it still matches.
        focused = item; title.setText(host.title(item));
        now.setText(CataloguePresentation.groupLabel(
                CataloguePresentation.providerGroupKey(item.group)));
        // Live items show placeholder text until programmes arrive; other kinds show their
        // description.
        next.setText(item.kind.equals("live")
                ? "Programme information appears when supplied by your playlist."
                : item.description);
        progress.setProgress(0);
        if (!item.kind.equals("live")) return;
        host.programmes(item, programmes -> {
            // Results that arrive after focus has moved to another item are dropped.
            if (focused == null || !focused.id.equals(item.id)) return;
            long moment = System.currentTimeMillis();
            PlayerModels.Programme current = null; PlayerModels.Programme following = null;
            for (PlayerModels.Programme value : programmes) {
                // If several programmes cover the current moment, the last one in list order is
                // kept.
                if (value.start <= moment && value.end > moment) current = value;
                // The next programme is the one that starts earliest after now.
                if (value.start > moment && (following == null || value.start < following.start)) following = value;
            }
            if (current != null) {
                now.setText(TvUi.time(current.start) + "  " + current.title);
                long duration = Math.max(1, current.end - current.start);
                // Example: start 1000, end 3000, now 1500 gives 1000 × 500 / 2000 = 250 of 1000;
                // the duration floor of 1 prevents division by zero.
                progress.setProgress((int) Math.max(0, Math.min(1000, 1000L * (moment - current.start) / duration)));
            }
            next.setText(following == null ? "" : "Next  " + TvUi.time(following.start) + "  " + following.title);
        });
    }
    final class CatalogueAdapter extends BaseAdapter {
        private CatalogueAdapter() {}
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        /**
         * Ids are plain positions, so they do not stay with an item across lists.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View convert, ViewGroup parent) {
            Holder holder;
            // New rows are built once and keep their Holder in the tag; recycled rows reuse it and
            // only rebind data.
            if (convert == null) {
                holder = new Holder(); holder.root = posterGrid ? TvUi.column(context) : TvUi.line(context);
                holder.root.setBackground(TvUi.focus(context));
                holder.root.setDuplicateParentStateEnabled(false);
                holder.root.setPadding(toPixels(10), toPixels(5), toPixels(10), toPixels(5));
                holder.image = new ImageView(context); holder.image.setScaleType(posterGrid ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                holder.image.setBackgroundColor(Color.TRANSPARENT);
                holder.fallback = TvUi.text(context, "", posterGrid ? 28 : 16, TvUi.MUTED);
                holder.fallback.setGravity(Gravity.CENTER);
                FrameLayout art = new FrameLayout(context); art.setBackground(TvUi.surface(context, Color.rgb(39, 44, 54), 0));
                art.addView(holder.fallback, new FrameLayout.LayoutParams(-1, -1));
                art.addView(holder.image, new FrameLayout.LayoutParams(-1, -1));
                holder.name = TvUi.text(context, "", posterGrid ? 13 : 15, TvUi.WHITE); TvUi.bold(holder.name);
                holder.name.setMaxLines(posterGrid ? 2 : 1); holder.name.setEllipsize(TextUtils.TruncateAt.END);
                holder.detail = TvUi.text(context, "", 11, TvUi.MUTED); holder.detail.setSingleLine();
                holder.detail.setEllipsize(TextUtils.TruncateAt.END);
                if (posterGrid) {
                    holder.root.addView(art, new LayoutParams(-1, 0, 1));
                    LayoutParams titleParams = new LayoutParams(-1, toPixels(34));
                    titleParams.topMargin = toPixels(5); holder.root.addView(holder.name, titleParams);
                    holder.root.addView(holder.detail, new LayoutParams(-1, toPixels(17)));
                    // Tiles use the fixed height computed in the constructor, so every row of the
                    // grid lines up.
                    holder.root.setLayoutParams(new AbsListView.LayoutParams(-1, tileHeight));
                } else {
                    holder.root.addView(art, new LayoutParams(toPixels(42), toPixels(42)));
                    LinearLayout labels = TvUi.column(context);
                    LayoutParams labelParams = new LayoutParams(0, toPixels(42), 1);
                    labelParams.leftMargin = toPixels(12); holder.root.addView(labels, labelParams);
                    labels.addView(holder.name, new LayoutParams(-1, toPixels(23)));
                    labels.addView(holder.detail, new LayoutParams(-1, toPixels(18)));
                    TextView arrow = TvUi.text(context, "›", 24, TvUi.MUTED);
                    holder.root.addView(arrow, new LayoutParams(toPixels(18), toPixels(42)));
                    holder.root.setLayoutParams(new AbsListView.LayoutParams(-1, toPixels(52)));
                }
                holder.root.setTag(holder);
            } else {
                holder = (Holder) convert.getTag();
            }
            // The selected state repeats paintSelection's rule so rows bound after scrolling match
            // the current highlight.
            holder.root.setSelected(i == itemsView.getSelectedItemPosition() && itemsView.hasFocus());
            PlayerModels.Channel item = items.get(i); holder.id = item.id;
            holder.name.setText((favourites.contains(item.id) ? "★  " : "") + host.title(item));
            holder.detail.setText(CataloguePresentation.groupLabel(
                    CataloguePresentation.providerGroupKey(item.group)));
            String fallback = host.title(item); holder.fallback.setTextSize(16);
            holder.fallback.setPadding(toPixels(8), toPixels(8), toPixels(8), toPixels(8));
            holder.fallback.setMaxLines(posterGrid ? 6 : 1);
            // An empty title shows "TV"; list rows show the first two letters in upper case, for
            // example "news" becomes "NE"; poster tiles show the full title.
            holder.fallback.setText(fallback.isEmpty() ? "TV" : !posterGrid ? fallback.substring(0, Math.min(2, fallback.length())).toUpperCase(Locale.UK) : fallback);
            // The old image is cleared before the new load, so a recycled row shows the text
            // fallback, not the previous item's poster.
            holder.image.setTag(""); holder.image.setImageDrawable(null);
            host.loadPoster(item, holder.image, posters);
            // In list mode, live rows replace the group line with the current programme when the
            // host supplies one.
            if (!posterGrid && item.kind.equals("live")) host.programmes(item, programmes -> {
                // The holder id check drops results that arrive after the row has been recycled
                // for another item.
                if (item.id.equals(holder.id)) {
                    long moment = System.currentTimeMillis();
                    for (PlayerModels.Programme value : programmes) {
                        if (value.start <= moment && value.end > moment) {
                            holder.detail.setText(TvUi.time(value.start) + "  " + value.title); break;
                        }
                    }
                }
            });
            return holder.root;
        }
    }
    /**
     * The id records the item currently bound to this row, which async callbacks compare against.
     */
    final class Holder { LinearLayout root; ImageView image; TextView fallback, name, detail; String id; private Holder() {} }
}
