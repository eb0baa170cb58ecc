/*
 * Builds a vertical TV sidebar: a heading over a ListView of group keys, in which the active group
 * is marked and clicks are passed to the `selection` consumer. The list blocks focus for its rows,
 * so the ListView itself keeps focus and row highlighting is painted by hand from focus and
 * selection changes. Left and right on the D-pad move focus to the menu and content views
 * registered through `connect`. The heading and the all-groups label switch to Portuguese when the
 * list looks like the Brazilian catalogue.
 */
package app.telvanix.player;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class TvGroupSidebar extends LinearLayout {
    final ListView itemsView;

    /**
     * Copied into a new list, so later changes to the caller's list do not reach the adapter.
     */
    private final List<String> groups;
    private final GroupAdapter adapter = new GroupAdapter();
    private final boolean brazilian;
    private final boolean categories;
    /**
     * May name a group that is not in the list; then no row is marked.
     */
    private String active;
    private View content;
    private View menu;

    TvGroupSidebar(Context context, List<String> items, String selected, boolean categoryMode,
                   Consumer<String> selection) {
        super(context);
        groups = new ArrayList<>(items);
        active = selected;
        categories = categoryMode;
        brazilian = items.contains("@telvanix:br:all") && !items.contains("@telvanix:uk");
        setOrientation(VERTICAL);
        setPadding(dpToPx(6), dpToPx(8), dpToPx(6), dpToPx(8));
        setBackground(TvUi.surface(context, Color.rgb(19, 24, 31), 0));
        TextView heading = TvUi.text(context, brazilian ? "Categorias" : categoryMode ? "Categories" : "Channel groups", 13, TvUi.WHITE);
        TvUi.bold(heading);
        heading.setPadding(dpToPx(8), 0, dpToPx(8), dpToPx(8));
        addView(heading, new LayoutParams(-1, dpToPx(34)));
        itemsView = new ListView(context);
        itemsView.setId(View.generateViewId());
        itemsView.setDivider(null);
        itemsView.setDividerHeight(dpToPx(4));
        itemsView.setCacheColorHint(Color.TRANSPARENT);
        itemsView.setSelector(TvUi.selector(context));
        itemsView.setDrawSelectorOnTop(true);
        itemsView.setFocusable(true);
        // Rows never take focus, so the D-pad moves the list selection and row highlighting has to
        // be set by `paintFocus`.
        itemsView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Height 0 with weight 1 makes the list fill the space below the 34 dp heading.
        addView(itemsView, new LayoutParams(-1, 0, 1));
        itemsView.setAdapter(adapter);
        // Focus is re-requested in a posted runnable, so it runs after the click handling and
        // whatever view changes the consumer makes.
        itemsView.setOnItemClickListener((parent, view, position, id) -> {
            active = groups.get(position);
            adapter.notifyDataSetChanged();
            selection.accept(active);
            itemsView.post(itemsView::requestFocus);
        });
        itemsView.setOnFocusChangeListener((view, focused) -> paintFocus());
        itemsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                paintFocus();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Only key-down is handled. Keys other than left and right, and those directions when no
        // target is set, fall through to the ListView's own navigation.
        itemsView.setOnKeyListener((view, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT && content != null) {
                content.requestFocus();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && menu != null) {
                menu.requestFocus();
                return true;
            }
            return false;
        });
        select(selected);
    }

    private int dpToPx(float dp) {
        return TvUi.dp(getContext(), dp);
    }

    /**
     * An unknown group still becomes active, but the list selection is left unchanged.
     */
    void select(String group) {
        active = group;
        adapter.notifyDataSetChanged();
        int position = groups.indexOf(group);
        if (position >= 0) itemsView.setSelection(position);
    }

    /**
     * `next` is required because its id is read; `previous` is optional. Explicit focus ids and
     * the key listener both route D-pad movement between the views.
     */
    void connect(View next, View previous) {
        content = next;
        menu = previous;
        itemsView.setNextFocusRightId(next.getId());
        next.setNextFocusLeftId(itemsView.getId());
        if (previous != null) {
            itemsView.setNextFocusLeftId(previous.getId());
            previous.setNextFocusRightId(itemsView.getId());
        }
    }

    /**
     * Child i shows adapter position first + i. Only the selected row is marked, and only while
     * the list has focus, so an unfocused list shows no highlight.
     */
    private void paintFocus() {
        int first = itemsView.getFirstVisiblePosition();
        int selected = itemsView.getSelectedItemPosition();
        for (int i = 0; i < itemsView.getChildCount(); i++) {
            itemsView.getChildAt(i).setSelected(itemsView.hasFocus() && first + i == selected);
        }
    }

    /**
     * "All groups" is a sentinel key with three labels: Portuguese, categories and channels.
     */
    private String label(String group) {
        if ("All groups".equals(group)) return brazilian ? "Todos os canais" :
                categories ? "All categories" : "All channels";
        if ("@telvanix:uk".equals(group) && categories) return "UK categories";
        return CataloguePresentation.groupLabel(group);
    }

    private final class GroupAdapter extends BaseAdapter {
        @Override public int getCount() {
            return groups.size();
        }

        @Override public Object getItem(int position) {
            return groups.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            // Reuses a recycled TextView where possible, since every property is reset below.
            TextView view = convert instanceof TextView ? (TextView) convert :
                    TvUi.text(getContext(), "", 13, TvUi.WHITE);
            String group = groups.get(position);
            boolean selected = group.equals(active);
            view.setText((selected ? "\u25cf  " : "") + label(group));
            view.setTextColor(selected ? TvUi.ACCENT : TvUi.WHITE);
            view.setContentDescription(label(group) + (selected ? ", selected" : ""));
            view.setMaxLines(2);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            view.setPadding(dpToPx(10), dpToPx(5), dpToPx(8), dpToPx(5));
            view.setBackground(TvUi.focus(getContext()));
            // Uses the same rule as `paintFocus`, so freshly bound rows match the rows already
            // painted.
            view.setSelected(itemsView != null && itemsView.hasFocus() &&
                    position == itemsView.getSelectedItemPosition());
            view.setLayoutParams(new AbsListView.LayoutParams(-1, dpToPx(44)));
            return view;
        }
    }
}
