/*
 * Shows a programme guide: a group sidebar beside a list of channel rows, where each row holds a
 * channel button and either a three-hour timeline of programme cells or, on small non-television
 * screens, a compact now-and-next stack with a schedule dialog. refresh() bumps a generation
 * counter, asks the host for the filtered channels, rebuilds the date line and time axis, and
 * installs a new adapter. Each bound row first shows a placeholder, then requests programmes from
 * the host and fills in cells only if the row still belongs to the same channel and generation.
 * The shared state object carries group, query, position and focused id, and changes to it are
 * reported through host.changed. In compact mode a self-reposting runnable, started on attach and
 * removed on detach, keeps the window on the current half hour.
 */
package app.telvanix.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

final class TvGuideView extends LinearLayout {
    /**
     * Width of the visible timeline in milliseconds: 3 × 60 × 60,000 = 10,800,000, i.e. three
     * hours.
     */
    private static final long WINDOW = 3 * 60 * 60_000L;

    private final Context context;
    private List<PlayerModels.Channel> channels = Collections.emptyList();
    private final List<String> groups;
    private final TvCatalogueView.State state;
    private final TvCatalogueView.Host host;
    private final BiConsumer<PlayerModels.Channel, PlayerModels.Programme> programmeAction;
    final ListView itemsView;
    private final TextView date;
    private final LinearLayout axis;
    final TvGroupSidebar groupSidebar;
    private final int channelWidth;
    private final int timelineWidth;
    private final boolean compact;
    /**
     * Floors the current time to a half-hour boundary by integer division and multiplication by
     * 1,800,000 ms, so 14:47 becomes 14:30.
     */
    private long start = System.currentTimeMillis() / (30 * 60_000L) * (30 * 60_000L);
    /**
     * True while the window tracks the clock; Earlier and Later clear it, Now sets it again, and
     * the compact timer and labels read it.
     */
    private boolean followingNow = true;
    /**
     * Incremented on every refresh; a programme callback compares its captured value against this
     * to discard results from an adapter that has been replaced.
     */
    private int generation;
    /**
     * Reposts itself every 30 seconds even when not following now, so the loop continues until
     * removeCallbacks runs on detach. It does not call refresh, so channels and axis stay as they
     * are; invalidateViews makes the list rebind its visible rows, and each row then requests
     * programmes for the moved window.
     */
    private final Runnable refreshCurrent = new Runnable() {
        @Override public void run() {
            if (followingNow) {
                start = System.currentTimeMillis() / (30 * 60_000L) * (30 * 60_000L);
                updateCompactDate();
                itemsView.invalidateViews();
            }
            postDelayed(this, 30_000L);
        }
    };

    /**
     * Stored as the row's tag so recycled views can be rebound; id and generation record what the
     * row was last bound to, letting a late callback for a reused row be ignored.
     */
    final class Holder {
        String id;
        int generation;
        LinearLayout row;
        LinearLayout cells;
        Button channel;

        private Holder() {}
    }

    final class GuideAdapter extends BaseAdapter {
        private GuideAdapter() {}

        @Override public int getCount() { return channels.size(); }
        @Override public Object getItem(int position) { return channels.get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * A recycled view keeps its layout and only its content is replaced. In compact mode the
         * heights stack as 40 dp button plus 196 dp cells, giving the 236 dp row; otherwise the 52
         * dp button and cells sit side by side.
         */
        @Override public View getView(final int position, View convert, ViewGroup parent) {
            final Holder holder;
            if (convert == null) {
                holder = new Holder();
                holder.row = compact ? TvUi.column(context) : TvUi.line(context);
                holder.channel = TvUi.button(context, "", () -> {});
                // Pressing left from a channel button moves focus into the group sidebar list.
                holder.channel.setNextFocusLeftId(groupSidebar.itemsView.getId());
                holder.channel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                holder.channel.setTextSize(13);
                // The 4 dp taken off the channel button is given back as the cells' left margin
                // below, so the row spans channelWidth plus timelineWidth.
                holder.row.addView(holder.channel, new LayoutParams(
                        compact ? LayoutParams.MATCH_PARENT : channelWidth - dpToPixels(4),
                        dpToPixels(compact ? 40 : 52)));
                holder.cells = compact ? TvUi.column(context) : TvUi.line(context);
                LayoutParams cellsParams = new LayoutParams(
                        compact ? LayoutParams.MATCH_PARENT : timelineWidth,
                        dpToPixels(compact ? 196 : 52));
                cellsParams.leftMargin = compact ? 0 : dpToPixels(4);
                holder.row.addView(holder.cells, cellsParams);
                holder.row.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        dpToPixels(compact ? 236 : 52)));
                holder.row.setTag(holder);
            } else {
                holder = (Holder) convert.getTag();
            }

            // Rebinding records the channel id and current generation before any asynchronous
            // request, so a callback started for an earlier binding of this row fails the check
            // below.
            final PlayerModels.Channel channel = channels.get(position);
            holder.id = channel.id;
            holder.generation = generation;
            holder.channel.setText(host.title(channel));
            // Listeners are replaced on each bind because a recycled row may now show a different
            // channel at a different position.
            holder.channel.setOnClickListener(view -> {
                state.position = position;
                state.focusedId = channel.id;
                host.changed(state);
                host.select(channel);
            });
            holder.channel.setOnLongClickListener(view -> {
                host.options(channel);
                return true;
            });
            // Focusing a channel saves its position and id so the selection can be restored when
            // the list is rebuilt.
            holder.channel.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    state.position = position;
                    state.focusedId = channel.id;
                    host.changed(state);
                }
            });
            // Clears cells left over from the row's previous channel before the programmes arrive.
            placeholder(holder);
            final int requestGeneration = generation;
            host.programmes(channel, programmes -> {
                // Three checks guard the callback: the channel id must still match the holder, no
                // refresh may have happened since the request, and the holder must not have been
                // rebound in a newer generation. If any fails the placeholder stays.
                if (channel.id.equals(holder.id) && requestGeneration == generation
                        && requestGeneration == holder.generation) {
                    populate(holder, channel, programmes, position);
                }
            });
            return holder.row;
        }
    }

    /**
     * Derives the group list and starting group from the supplied channels; the channel list
     * itself is not kept, since refresh obtains channels from host.filter.
     */
    TvGuideView(Context context, List<PlayerModels.Channel> channels, TvCatalogueView.State state,
                boolean groupedSource, TvCatalogueView.Host host,
                BiConsumer<PlayerModels.Channel, PlayerModels.Programme> programmeAction) {
        this(context, state, host, programmeAction,
                CataloguePresentation.groups(channels, groupedSource),
                CataloguePresentation.initialGroup(channels, "TV Guide", groupedSource));
    }

    TvGuideView(Context context, TvCatalogueView.State initialState, TvCatalogueView.Host host,
                BiConsumer<PlayerModels.Channel, PlayerModels.Programme> programmeAction,
                List<String> groups, String initialGroup) {
        super(context);
        this.context = context;
        state = initialState;
        this.host = host;
        this.programmeAction = programmeAction;
        setOrientation(HORIZONTAL);
        this.groups = groups;

        // The initial group is applied only the first time a state object is used, so a restored
        // state keeps the group chosen earlier.
        if (!state.initialised) {
            state.group = initialGroup;
            state.initialised = true;
        }
        // A saved group that no longer exists falls back to "All groups".
        if (!groups.contains(state.group)) state.group = "All groups";

        int screenWidth = getResources().getConfiguration().screenWidthDp;
        int uiMode = getResources().getConfiguration().uiMode;
        boolean television = (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        // Compact layout applies only to non-television devices whose smallest width is under 600
        // dp.
        compact = !television && getResources().getConfiguration().smallestScreenWidthDp < 600;

        // Choosing a group resets the query, position and focused id, then refreshes without
        // requesting focus.
        groupSidebar = new TvGroupSidebar(context, groups, state.group, false, group -> {
            state.group = group;
            state.query = "";
            state.position = 0;
            state.focusedId = "";
            refresh(false);
        });
        // The panel gets zero width in compact mode, where groups are reached through a dialog
        // instead.
        int groupPanelWidth = compact ? 0 : (screenWidth >= 700 ? 168 : 126);
        LayoutParams groupLP = new LayoutParams(dpToPixels(groupPanelWidth), LayoutParams.MATCH_PARENT);
        groupLP.rightMargin = compact ? 0 : dpToPixels(12);
        addView(groupSidebar, groupLP);
        if (compact) groupSidebar.setVisibility(GONE);

        LinearLayout principal = TvUi.column(context);
        LayoutParams principalLP = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        addView(principal, principalLP);

        channelWidth = dpToPixels(compact ? 90 : (screenWidth < 700 ? 110 : 140));
        // Example: a 960 dp wide non-compact screen gives a 168 dp panel and 140 dp channel
        // column, so the timeline is dp(960 − 344) − dp(140), about 476 dp, and it is never
        // narrower than 180 dp.
        timelineWidth = Math.max(dpToPixels(180), dpToPixels(
                screenWidth - (compact ? 40 : groupPanelWidth + 176)) - channelWidth);

        LinearLayout controls = TvUi.line(context);
        controls.setPadding(0, 0, 0, dpToPixels(12));
        if (compact) {
            // Compact screens use a Groups button that shows a fresh sidebar inside a dialog, with
            // the same reset-and-refresh behaviour on selection.
            controls.addView(TvUi.button(context, "Groups", () -> {
                TvGroupSidebar sidebar = new TvGroupSidebar(context, groups, state.group,
                        false, group -> {
                            state.group = group;
                            state.query = "";
                            state.position = 0;
                            state.focusedId = "";
                            refresh(false);
                        });
                new AlertDialog.Builder(context)
                        .setTitle("Guide groups")
                        .setView(sidebar)
                        .setPositiveButton("Done", null)
                        .show();
            }), new LayoutParams(0, dpToPixels(48), 1));
        }
        // Earlier and Later move the window by a whole three hours and stop following the clock,
        // so the compact timer no longer moves start.
        addControl(controls, "Earlier", () -> {
            followingNow = false;
            start -= WINDOW;
            refresh(false);
        }, 78);
        addControl(controls, "Now", () -> {
            followingNow = true;
            start = System.currentTimeMillis() / (30 * 60_000L) * (30 * 60_000L);
            refresh(false);
        }, 62);
        addControl(controls, "Later", () -> {
            followingNow = false;
            start += WINDOW;
            refresh(false);
        }, 70);
        principal.addView(controls);

        date = TvUi.text(context, "", 12, TvUi.MUTED);
        date.setSingleLine();
        date.setEllipsize(TextUtils.TruncateAt.END);
        principal.addView(date, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(28)));

        axis = TvUi.line(context);
        principal.addView(axis, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(32)));
        if (compact) axis.setVisibility(GONE);

        itemsView = new ListView(context);
        itemsView.setId(View.generateViewId());
        itemsView.setItemsCanFocus(true);
        itemsView.setDivider(null);
        itemsView.setDividerHeight(dpToPixels(4));
        itemsView.setCacheColorHint(Color.TRANSPARENT);
        itemsView.setSelector(TvUi.selector(context));
        itemsView.setClipToPadding(false);
        principal.addView(itemsView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        TextView help = TvUi.text(context, compact
                        ? "Tap a programme for viewing options."
                        : "OK: programme actions   ·   Left: groups   ·   Earlier / Later: time",
                11, TvUi.MUTED);
        help.setPadding(0, dpToPixels(8), 0, 0);
        principal.addView(help, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(26)));

        // Links the sidebar to the channel list so focus can move between the two.
        groupSidebar.connect(itemsView, null);
        // The first refresh passes true so the list takes focus once the selection is posted.
        refresh(true);
    }

    private int dpToPixels(float dp) { return TvUi.dp(context, dp); }

    private void addControl(LinearLayout row, String label, Runnable action, int width) {
        Button button = TvUi.button(context, label, action);
        LayoutParams lp = compact ? new LayoutParams(0, dpToPixels(48), 1)
                : new LayoutParams(dpToPixels(width), dpToPixels(38));
        lp.leftMargin = dpToPixels(7);
        row.addView(button, lp);
    }

    /**
     * The generation is incremented before the adapter is replaced, so any outstanding programme
     * callbacks from the previous adapter fail their generation check.
     */
    private void refresh(boolean first) {
        generation++;
        channels = host.filter(state.group, state.query);
        groupSidebar.select(state.group);
        date.setText(TvUi.day(start) + "   ·   " + TvUi.time(start) + " to "
                + TvUi.time(start + WINDOW) + "   ·   UK time   ·   "
                + channels.size() + " channels");
        // In compact mode the long date line is overwritten with the shorter now-and-next form.
        if (compact) updateCompactDate();
        axis.removeAllViews();
        TextView channelHeading = TvUi.text(context, "CHANNEL", 11, TvUi.MUTED);
        axis.addView(channelHeading, new LayoutParams(channelWidth, dpToPixels(30)));
        // Builds six half-hour labels, each one sixth of the timeline wide; with start at 14:30
        // they read 14:30 through 17:00.
        for (int index = 0; index < 6; index++) {
            TextView slot = TvUi.text(context, TvUi.time(start + index * 30 * 60_000L),
                    11, TvUi.MUTED);
            axis.addView(slot, new LayoutParams(timelineWidth / 6, dpToPixels(30)));
        }
        itemsView.setAdapter(new GuideAdapter());
        // Clamps the saved position into the new list: position 12 with 5 channels becomes 4, and
        // an empty list gives 0.
        final int target = Math.min(Math.max(state.position, 0), Math.max(channels.size() - 1, 0));
        // Posting delays selection and focus until the list has processed the new adapter.
        itemsView.post(() -> {
            itemsView.setSelection(target);
            if (first) itemsView.requestFocus();
        });
        host.changed(state);
    }

    /**
     * Shows one full-width panel with a fallback message until programmes arrive, or for good if
     * none fall inside the window.
     */
    private void placeholder(Holder holder) {
        holder.cells.removeAllViews();
        TextView text = TvUi.text(context,
                "Programme information unavailable. Select the channel to watch.",
                12, TvUi.MUTED);
        text.setPadding(dpToPixels(12), 0, dpToPixels(12), 0);
        text.setBackground(TvUi.surface(context, TvUi.PANEL, 0));
        holder.cells.addView(text, new LayoutParams(
                compact ? LayoutParams.MATCH_PARENT : timelineWidth,
                dpToPixels(compact ? 196 : 52)));
    }

    /**
     * Lays out programmes left to right; cursor is the time already drawn and used the pixels
     * already drawn. If nothing overlaps the window the placeholder is left in place.
     */
    private void populate(Holder holder, PlayerModels.Channel channel,
                          List<PlayerModels.Programme> programmes, int rowPosition) {
        if (compact) {
            populateCompact(holder, channel, programmes, rowPosition);
            return;
        }
        List<PlayerModels.Programme> visible = new ArrayList<>();
        for (PlayerModels.Programme programme : programmes) {
            // Keeps any programme that overlaps the window at all, including one that started
            // before it or ends after it.
            if (programme.start < start + WINDOW && programme.end > start) {
                visible.add(programme);
            }
        }
        visible.sort(Comparator.comparingLong(programme -> programme.start));
        if (visible.isEmpty()) return;

        holder.cells.removeAllViews();
        long cursor = start;
        int used = 0;
        long now = System.currentTimeMillis();
        for (PlayerModels.Programme programme : visible) {
            // Clipping to the cursor means an overlapping programme starts where the previous one
            // ended, and one fully covered by it is skipped.
            long left = Math.max(cursor, Math.max(start, programme.start));
            long right = Math.min(start + WINDOW, programme.end);
            if (right <= left) continue;
            // Example with a 14:30 to 17:30 window and 600 px timeline: a programme from 14:00 to
            // 15:00 is clipped to 14:30, has no gap, and ends at 100 px; a following 15:30
            // programme gets a 100 px gap.
            int gap = (int) (((left - cursor) * timelineWidth) / WINDOW);
            if (gap > 0) {
                TextView empty = TvUi.text(context, "", 11, TvUi.MUTED);
                holder.cells.addView(empty, new LayoutParams(gap, dpToPixels(52)));
                used += gap;
            }
            // The end pixel is computed from the window start rather than added to the previous
            // width, so rounding does not accumulate across cells and width is whatever remains up
            // to that point.
            int end = (int) (((right - start) * timelineWidth) / WINDOW);
            int width = Math.max(1, end - used);
            Button cell = TvUi.button(context, TvUi.time(programme.start) + "  "
                    + programme.title, () -> {
                        state.position = rowPosition;
                        state.focusedId = channel.id;
                        host.changed(state);
                        programmeAction.accept(channel, programme);
                    });
            cell.setSingleLine(false);
            cell.setMaxLines(2);
            cell.setTextSize(12);
            cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(dpToPixels(9), dpToPixels(5), dpToPixels(9), dpToPixels(5));
            // Highlights the programme airing at this moment; the check uses the clock, not the
            // window.
            if (programme.start <= now && programme.end > now) {
                cell.setTextColor(TvUi.ACCENT);
            }
            LayoutParams layout = new LayoutParams(
                    Math.max(1, width - dpToPixels(2)), dpToPixels(52));
            // The cell is drawn 2 dp narrower and the margin returns those 2 dp, keeping the total
            // equal to width; for widths under 3 dp the margin shrinks so nothing goes negative.
            layout.rightMargin = Math.min(dpToPixels(2), Math.max(0, width - 1));
            holder.cells.addView(cell, layout);
            used = end;
            cursor = right;
            // Stops once a programme reaches the right edge, since later ones cannot be drawn.
            if (right >= start + WINDOW) break;
        }
        // Pads the row to full timeline width when the last programme ends before the window does.
        if (used < timelineWidth) {
            TextView tail = TvUi.text(context, "", 11, TvUi.MUTED);
            holder.cells.addView(tail, new LayoutParams(timelineWidth - used, dpToPixels(52)));
        }
    }

    /**
     * Shows the programme at the reference time and the one after it, plus a button opening the
     * fuller schedule for the current window.
     */
    private void populateCompact(Holder holder, PlayerModels.Channel channel,
                                 List<PlayerModels.Programme> programmes, int rowPosition) {
        // While following the clock the exact current time is used; after Earlier or Later the
        // window start is used, which the label reflects as "At" that time.
        long reference = followingNow ? System.currentTimeMillis() : start;
        GuideNowNext pair = GuideNowNext.at(programmes, reference);
        holder.cells.removeAllViews();
        addCompactProgramme(holder, channel,
                pair.now, followingNow ? "Now" : "At " + TvUi.time(start), rowPosition);
        addCompactProgramme(holder, channel, pair.next, "Next", rowPosition);
        Button moreProgrammes = TvUi.button(context, "More programmes",
                () -> showCompactSchedule(channel, programmes, rowPosition));
        LayoutParams schedule = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(40));
        schedule.topMargin = dpToPixels(4);
        holder.cells.addView(moreProgrammes, schedule);
    }

    /**
     * A null programme becomes plain, non-clickable text on a panel background; otherwise a button
     * opens the programme actions after saving the row's position and channel.
     */
    private void addCompactProgramme(Holder holder, PlayerModels.Channel channel,
                                     PlayerModels.Programme programme, String label,
                                     int rowPosition) {
        String text = label + ": " + (programme == null
                ? "Programme information unavailable"
                : TvUi.time(programme.start) + " to " + TvUi.time(programme.end) + "\n" + programme.title);
        TextView cell = programme == null
                ? TvUi.text(context, text, 13, TvUi.MUTED)
                : TvUi.button(context, text, () -> {
                    state.position = rowPosition;
                    state.focusedId = channel.id;
                    host.changed(state);
                    programmeAction.accept(channel, programme);
                });
        if (programme == null) cell.setBackground(TvUi.surface(context, TvUi.PANEL, 0));
        cell.setSingleLine(false);
        cell.setMaxLines(3);
        cell.setTextSize(13);
        cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setPadding(dpToPixels(12), dpToPixels(6), dpToPixels(12), dpToPixels(6));
        long now = System.currentTimeMillis();
        if (programme != null && programme.start <= now && programme.end > now) {
            cell.setTextColor(TvUi.ACCENT);
        }
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(72));
        layout.topMargin = dpToPixels(4);
        holder.cells.addView(cell, layout);
    }

    /**
     * Compact date line: today with "Now and next" while following the clock, or the window
     * start's day and time otherwise.
     */
    private void updateCompactDate() {
        date.setText(TvUi.day(followingNow ? System.currentTimeMillis() : start)
                + " · " + (followingNow ? "Now and next" : "From " + TvUi.time(start))
                + " · UK time");
    }

    /**
     * Recomputes the half-hour floor when following the clock, so the dialog reflects the current
     * time even between timer ticks.
     */
    private void showCompactSchedule(PlayerModels.Channel channel,
                                     List<PlayerModels.Programme> programmes, int rowPosition) {
        long windowStart = followingNow
                ? System.currentTimeMillis() / (30 * 60_000L) * (30 * 60_000L)
                : start;
        List<PlayerModels.Programme> schedule = new ArrayList<>();
        for (PlayerModels.Programme programme : programmes) {
            // Besides the window overlap test, drops programmes whose end is not after their
            // start.
            if (programme.end > programme.start && programme.end > windowStart
                    && programme.start < windowStart + WINDOW) schedule.add(programme);
        }
        schedule.sort(Comparator.comparingLong(programme -> programme.start));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(host.title(channel) + " · " + TvUi.time(windowStart) + " to "
                        + TvUi.time(windowStart + WINDOW));
        if (schedule.isEmpty()) {
            builder.setMessage("Programme information unavailable for this time.");
        } else {
            String[] labels = new String[schedule.size()];
            for (int index = 0; index < labels.length; index++) {
                PlayerModels.Programme programme = schedule.get(index);
                labels[index] = TvUi.time(programme.start) + " to " + TvUi.time(programme.end)
                        + "\n" + programme.title;
            }
            // The dialog index maps directly into the sorted schedule list, whose order matches
            // the labels.
            builder.setItems(labels, (dialog, index) -> {
                state.position = rowPosition;
                state.focusedId = channel.id;
                host.changed(state);
                programmeAction.accept(channel, schedule.get(index));
            });
        }
        builder.setNegativeButton("Close", null).show();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The periodic update is only needed in compact mode, where labels depend on the current
        // time.
        if (compact) postDelayed(refreshCurrent, 30_000L);
    }

    @Override protected void onDetachedFromWindow() {
        // Removes the repeating runnable so it stops reposting once the view leaves the window.
        removeCallbacks(refreshCurrent);
        super.onDetachedFromWindow();
    }
}
