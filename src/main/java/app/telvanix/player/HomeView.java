/*
 * Builds a vertically scrolling home screen from a HomeCatalogue. It shows a featured item (the
 * first unfinished item, else the first live channel) or a welcome card, a search button, and then
 * horizontal rails for continue watching, favourites and live channels. When all three rails would
 * be empty, it adds browse buttons instead. The layout branches on two size flags read once from
 * the configuration: width under 600dp and height under 500dp. Every click goes out through the
 * Host callbacks, and artwork views receive the host as well.
 */
package app.telvanix.player;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HomeView extends ScrollView {
  /**
   * Callbacks the view relies on for titles, navigation and playback. open receives screen names
   * such as "Search", "TV Guide", "History", "Favourites", "Live TV", "Movies" and "Series".
   * Continue-watching cards and the feature button call resume; every other card calls select.
   */
  interface Host {
    void select(PlayerModels.Channel channel);
    void poster(PlayerModels.Channel channel, ImageView target);
    void open(String screen);
    String title(PlayerModels.Channel channel);
    void resume(PlayerModels.Channel channel);
  }

  /**
   * Field initialisers run after super(context) returns, so resources are already available here.
   * Both flags are fixed for the life of this view.
   */
  private final boolean narrow = getResources().getConfiguration().screenWidthDp < 600;
  private final boolean shortWindow = getResources().getConfiguration().screenHeightDp < 500;

  HomeView(Context context, HomeCatalogue catalogue, Host host) {
    super(context);
    setFillViewport(true);
    setVerticalScrollBarEnabled(false);
    setClipToPadding(false);

    LinearLayout content = TvUi.column(context);
    content.setPadding(0, dpToPx(8), 0, dpToPx(20));
    addView(content);

    // Features the latest unfinished item, else the most recent live channel.
    PlayerModels.Channel hero =
        !catalogue.watching.isEmpty() ? catalogue.watching.get(0)
            : (!catalogue.live.isEmpty() ? catalogue.live.get(0) : null);

    // Narrow screens stack a full-width 48dp search button above the feature. No welcome card is
    // added here; it only appears further down, when every rail is empty. Wide screens use a top
    // row where the feature or welcome card takes the remaining width beside a 196dp rail.
    if (narrow) {
      content.addView(
          search(host), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));
      if (hero != null) {
        add(
            content,
            feature(hero, catalogue.positions.getOrDefault(hero.id, 0L), host),
            12);
      }
    } else {
      LinearLayout top = TvUi.line(context);
      top.setGravity(Gravity.TOP);
      top.addView(
          hero == null ? welcome(host) : feature(hero, catalogue.positions.getOrDefault(hero.id, 0L), host),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      LinearLayout rail = TvUi.column(context);
      rail.setPadding(dpToPx(16), dpToPx(8), 0, 0);
      TextView label = TvUi.text(context, "YOUR WHOLE LIBRARY", 11, TvUi.MUTED);
      TvUi.bold(label);
      rail.addView(label);
      add(rail, search(host), 8);
      Button guide = TvUi.button(context, "TV Guide", () -> host.open("TV Guide"));
      add(rail, guide, 8);
      ((LinearLayout.LayoutParams) guide.getLayoutParams()).height = dpToPx(44);
      top.addView(
          rail, new LinearLayout.LayoutParams(dpToPx(196), ViewGroup.LayoutParams.WRAP_CONTENT));
      content.addView(top);
    }
    // Copied so that removing the hero does not change catalogue.watching, which the caller still
    // owns.
    List<PlayerModels.Channel> continueRail = new ArrayList<>(catalogue.watching);
    // remove uses equals and drops only the first match. When the hero came from live, watching is
    // empty, so nothing is removed.
    if (hero != null) {
      continueRail.remove(hero);
    }
    // The two-column layout is used only on wide, tall windows with one to three remaining
    // continue items and at least one favourite. Left weight is 1 for exactly three items,
    // otherwise .8, against 1.2 on the right. For example, with two items the left column gets
    // .8/2.0, which is 40% of the width.
    if (!narrow && !shortWindow && !continueRail.isEmpty() && continueRail.size() <= 3
        && !catalogue.favourites.isEmpty()) {
      LinearLayout columns = TvUi.line(context);
      columns.setGravity(Gravity.TOP);
      LinearLayout left = TvUi.column(context);
      LinearLayout right = TvUi.column(context);
      columns.addView(
          left,
          new LinearLayout.LayoutParams(
              0, ViewGroup.LayoutParams.WRAP_CONTENT, continueRail.size() == 3 ? 1 : .8f));
      LinearLayout.LayoutParams rightParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f);
      rightParams.leftMargin = dpToPx(20);
      columns.addView(right, rightParams);
      row(left, "Continue watching", continueRail, "History",
          catalogue.positions, host, true);
      row(right, "Your favourites", catalogue.favourites, "Favourites",
          catalogue.positions, host, false);
      content.addView(columns);
    } else {
      row(content, "Continue watching", continueRail, "History",
          catalogue.positions, host, true);
      row(content, "Your favourites", catalogue.favourites, "Favourites",
          catalogue.positions, host, false);
    }
    // row() returns early on an empty list, so this call adds nothing when live is empty.
    row(content, "Recently watched channels", catalogue.live, "History",
        catalogue.positions, host, false);
    // The check uses continueRail rather than watching. If watching held only the hero, the rails
    // are all empty and browse buttons appear beneath the feature. On wide screens the welcome
    // card is already in the top row, which is why it is added here only on narrow screens with no
    // hero.
    if (continueRail.isEmpty() && catalogue.favourites.isEmpty()
        && catalogue.live.isEmpty()) {
      if (narrow && hero == null) {
        add(content, welcome(host), 12);
      }
      browse(content, host);
    }
  }

  private int dpToPx(int dp) {
    return TvUi.dp(getContext(), dp);
  }

  /**
   * Adds a child at full width and wrap-content height with a top margin in dp; most vertical
   * stacking in this view goes through here.
   */
  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dpToPx(topDp);
    parent.addView(child, params);
  }

  private Button search(Host host) {
    Button search = TvUi.button(getContext(), "Search", () -> host.open("Search"));
    search.setContentDescription("Search all playlists, TV, films and series");
    search.setCompoundDrawablesWithIntrinsicBounds(
        android.R.drawable.ic_menu_search, 0, 0, 0);
    search.setCompoundDrawablePadding(dpToPx(8));
    search.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    search.setMinHeight(dpToPx(48));
    return search;
  }

  /**
   * Placeholder card shown when there is neither an unfinished item nor a live channel to feature.
   */
  private View welcome(Host host) {
    LinearLayout card = TvUi.column(getContext());
    card.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
    card.setBackground(TvUi.surface(getContext(), TvUi.PANEL, 0));
    TextView title =
        TvUi.text(getContext(), "What would you like to watch?", narrow ? 23 : 26,
            TvUi.WHITE);
    TvUi.bold(title);
    card.addView(title);
    TextView lead =
        TvUi.text(
            getContext(),
            "Find live channels, films and series in your playlist. "
                + "Your saved favourites and recent viewing will appear here.",
            14,
            TvUi.MUTED);
    lead.setMaxLines(4);
    add(card, lead, 8);
    return card;
  }

  /**
   * Builds the featured card: artwork, kicker, title, optional resume time and a play button wired
   * to host.resume.
   */
  private View feature(
      PlayerModels.Channel hero,
      long resumePosition,
      Host host) {
    boolean live = "live".equals(hero.kind);
    // Artwork is 64dp wide on narrow or short screens, otherwise 80dp. Live artwork is square;
    // anything else is 2:3, so 80 gives 120dp tall and 64 gives 96dp.
    int width = narrow || shortWindow ? 64 : 80;
    int height = live ? width : width * 3 / 2;
    LinearLayout row = TvUi.line(getContext());
    row.setPadding(dpToPx(12), dpToPx(12), dpToPx(16), dpToPx(12));
    row.setBackground(TvUi.surface(getContext(), TvUi.PANEL, 0));
    row.addView(
        new HomeArtwork(getContext(), hero, host),
        new LinearLayout.LayoutParams(dpToPx(width), dpToPx(height)));
    LinearLayout text = TvUi.column(getContext());
    LinearLayout.LayoutParams textParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    textParams.leftMargin = dpToPx(16);
    row.addView(text, textParams);

    TextView kicker =
        TvUi.text(
            getContext(),
            live ? "BACK TO LIVE TV" : "PICK UP WHERE YOU LEFT OFF",
            10,
            TvUi.ACCENT);
    TvUi.bold(kicker);
    text.addView(kicker);
    TextView name = TvUi.text(getContext(), host.title(hero), narrow ? 19 : 22, TvUi.WHITE);
    TvUi.bold(name);
    name.setMaxLines(2);
    name.setEllipsize(TextUtils.TruncateAt.END);
    add(text, name, 4);
    // A resume time is shown only for non-live items saved more than one second in.
    if (!live && resumePosition > 1000) {
      add(text, TvUi.text(getContext(), resumeTime(resumePosition), 12, TvUi.MUTED), 4);
    }
    Button play =
        TvUi.button(
            getContext(),
            live ? "Watch live" : "Continue watching",
            () -> host.resume(hero));
    // StateListDrawable uses the first state set that matches. The empty set matches everything,
    // so it must be added last or the focused and pressed styles would never show.
    StateListDrawable colours = new StateListDrawable();
    colours.addState(
        new int[] {android.R.attr.state_focused},
        TvUi.surface(getContext(), TvUi.WHITE, TvUi.ACCENT));
    colours.addState(
        new int[] {android.R.attr.state_pressed},
        TvUi.surface(getContext(), TvUi.WHITE, TvUi.ACCENT));
    colours.addState(new int[] {}, TvUi.surface(getContext(), TvUi.ACCENT, 0));
    play.setBackground(colours);
    play.setTextColor(TvUi.BG);
    play.setContentDescription((live ? "Watch live: " : "Continue watching: ")
        + host.title(hero));
    LinearLayout.LayoutParams playParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(44));
    playParams.topMargin = dpToPx(8);
    text.addView(play, playParams);
    return row;
  }

  /**
   * Integer division drops leftover milliseconds. For example, 3725000 ms is 3725 s and gives
   * "Resume at 1:02:05", while 125000 ms gives "Resume at 2:05". Locale.UK keeps the digit format
   * fixed whatever the device locale.
   */
  private static String resumeTime(long milliseconds) {
    long seconds = milliseconds / 1000;
    return seconds >= 3600
        ? String.format(Locale.UK, "Resume at %d:%02d:%02d", seconds / 3600,
            seconds / 60 % 60, seconds % 60)
        : String.format(Locale.UK, "Resume at %d:%02d", seconds / 60,
            seconds % 60);
  }

  /**
   * Adds a heading and three equal-weight 56dp buttons. The "Movies" screen name is passed to
   * host.open even though the button is labelled "Films".
   */
  private void browse(LinearLayout parent, Host host) {
    TextView title = TvUi.text(getContext(), "Start exploring", 18, TvUi.WHITE);
    TvUi.bold(title);
    add(parent, title, 20);
    LinearLayout row = TvUi.line(getContext());
    for (String item : new String[] {"Live TV", "Movies", "Series"}) {
      Button button = TvUi.button(getContext(), item.equals("Movies") ? "Films" : item,
          () -> host.open(item));
      LinearLayout.LayoutParams slot =
          new LinearLayout.LayoutParams(0, dpToPx(56), 1);
      // Only buttons after the first get the 8dp gap, so the row starts flush with its parent.
      if (row.getChildCount() > 0) {
        slot.leftMargin = dpToPx(8);
      }
      row.addView(button, slot);
    }
    add(parent, row, 8);
  }

  /**
   * Adds nothing for an empty list. Otherwise it adds a header whose "View all" button opens
   * section, followed by a horizontal scroller of cards. continueWatching decides whether a click
   * resumes or selects and whether a resume time is shown.
   */
  private void row(LinearLayout parent, String name, List<PlayerModels.Channel> source, String section,
      Map<String, Long> positions, Host host, boolean continueWatching) {
    if (source.isEmpty()) {
      return;
    }
    LinearLayout header = TvUi.line(getContext());
    TextView label = TvUi.text(getContext(), name, narrow ? 17 : 18, TvUi.WHITE);
    TvUi.bold(label);
    label.setMaxLines(2);
    header.addView(
        label, new LinearLayout.LayoutParams(0, dpToPx(44), 1));
    Button view = TvUi.button(getContext(), "View all", () -> host.open(section));
    view.setBackground(TvUi.selector(getContext()));
    view.setTextColor(TvUi.ACCENT);
    view.setContentDescription("View all " + name.toLowerCase(Locale.UK));
    header.addView(view, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(44)));
    add(parent, header, 12);

    HorizontalScrollView scroller = new HorizontalScrollView(getContext());
    scroller.setHorizontalScrollBarEnabled(false);
    scroller.setClipToPadding(false);
    LinearLayout cards = TvUi.line(getContext());
    cards.setGravity(Gravity.TOP);
    cards.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(4));
    scroller.addView(cards);
    parent.addView(scroller);

    // At most 12 cards are built. Math.min keeps subList in range when the source list is shorter.
    for (PlayerModels.Channel item : source.subList(0, Math.min(12, source.size()))) {
      boolean live = "live".equals(item.kind);
      // Live cards are 152 by 80dp. Other cards are 116 or 108dp wide, with (width - 8) * 3 / 2
      // removing the card's 4dp padding on each side so the artwork stays 2:3. For example, 108
      // gives a 100dp-wide image that is 150dp tall.
      int width = live ? 152 : (narrow ? 116 : 108);
      int height = live ? 80 : (width - 8) * 3 / 2;
      LinearLayout card = TvUi.column(getContext());
      card.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
      card.setBackground(TvUi.focus(getContext()));
      card.setFocusable(true);
      card.setClickable(true);
      // Any kind other than live, series or episode, including null, is announced as a film.
      String kind =
          live ? "live channel"
              : ("series".equals(item.kind) ? "series"
                  : ("episode".equals(item.kind) ? "episode" : "film"));
      // Ids missing from positions default to 0, which is below the one-second threshold, so no
      // resume time is shown.
      long resumePosition = positions.getOrDefault(item.id, 0L);
      card.setContentDescription(
          host.title(item)
              + ", "
              + kind
              + (continueWatching && resumePosition > 1000
                  ? ", " + resumeTime(resumePosition)
                  : ""));
      card.setOnClickListener(
          click -> {
            if (continueWatching) {
              host.resume(item);
            } else {
              host.select(item);
            }
          });
      card.addView(
          new HomeArtwork(getContext(), item, host),
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(height)));
      TextView itemTitle = TvUi.text(getContext(), host.title(item), 13, TvUi.WHITE);
      itemTitle.setMaxLines(2);
      itemTitle.setEllipsize(TextUtils.TruncateAt.END);
      itemTitle.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), 0);
      // The fixed 40dp title height keeps one-line and two-line titles the same size, so the cards
      // in a rail stay aligned.
      card.addView(
          itemTitle,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));
      if (continueWatching && resumePosition > 1000) {
        TextView resume = TvUi.text(
            getContext(), resumeTime(resumePosition), 10, TvUi.MUTED);
        resume.setPadding(dpToPx(4), 0, dpToPx(4), dpToPx(4));
        resume.setSingleLine(true);
        resume.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(resume);
      }
      LinearLayout.LayoutParams slot =
          new LinearLayout.LayoutParams(dpToPx(width), ViewGroup.LayoutParams.WRAP_CONTENT);
      // The right margin follows every card, including the last, and leaves the gap after the
      // final card in the scroller.
      slot.rightMargin = dpToPx(12);
      cards.addView(card, slot);
    }
  }
}
