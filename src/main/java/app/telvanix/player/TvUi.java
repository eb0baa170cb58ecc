/*
 * Builds the dark-palette views and drawables the screens share, and formats guide times. The
 * colour constants feed the factories: button takes its background from focus, focus and selector
 * both build their framed states from surface, and surface sizes its corners and frame through dp.
 * Time and day both go through format, which pins the UK locale and the Europe/London zone, so the
 * guide reads the same on every device.
 */
package app.telvanix.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Colours and view factories shared by the screens: light text on a dark background. */
final class TvUi {
    static final int BG = Color.rgb(11, 15, 21);
    /**
     * Unfocused fill that focus gives buttons, rows and cards.
     */
    static final int PANEL = Color.rgb(26, 33, 43);
    static final int WHITE = Color.rgb(240, 243, 247);
    static final int MUTED = Color.rgb(150, 160, 174);
    /**
     * Frame colour for focused, selected or pressed views in both focus and selector.
     */
    static final int ACCENT = Color.rgb(64, 196, 255);
    /** The guide shows UK time on every device. */
    private static final TimeZone UK = TimeZone.getTimeZone("Europe/London");

    private TvUi() {}

    /**
     * applyDimension multiplies by the display density and Math.round gives the nearest whole
     * pixel, so on an xhdpi screen (density 2) dp(context, 8) is 16 px.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    static TextView text(Context context, String value, int size, int colour) {
        TextView view = new TextView(context);
        view.setText(value);
        // The int overload of setTextSize reads size as scaled pixels (sp), so it follows the
        // user's font scale.
        view.setTextSize(size);
        view.setTextColor(colour);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static void bold(TextView view) {
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    static Button button(Context context, String label, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(WHITE);
        button.setTextSize(14);
        button.setBackground(focus(context));
        button.setFocusable(true);
        // generateViewId hands out a fresh id on each call, so buttons made here never share an
        // id.
        button.setId(android.view.View.generateViewId());
        // The clicked view is ignored; the action runs on the thread that delivers the click.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static LinearLayout line(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static Drawable surface(Context context, int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, 8));
        // A stroke of 0 means no frame, so a fully transparent stroke colour cannot be requested
        // here.
        if (stroke != 0) shape.setStroke(dp(context, 2), stroke);
        return shape;
    }

    /** List selector: an accent frame on the focused row, nothing elsewhere. */
    static Drawable selector(Context context) {
        // StateListDrawable uses the first entry whose states match, so the empty catch-all spec
        // must stay last; added earlier, it would hide the focused frame.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, surface(context, Color.TRANSPARENT, ACCENT));
        states.addState(new int[] {android.R.attr.state_selected}, surface(context, Color.TRANSPARENT, ACCENT));
        states.addState(new int[] {android.R.attr.state_pressed}, surface(context, Color.TRANSPARENT, ACCENT));
        states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /** Background of buttons, rows and cards: panel colour, lit and framed when focused or selected. */
    static Drawable focus(Context context) {
        StateListDrawable states = new StateListDrawable();
        // One lit drawable serves all three active states, so they look identical.
        Drawable lit = surface(context, Color.rgb(38, 58, 78), ACCENT);
        states.addState(new int[] {android.R.attr.state_focused}, lit);
        states.addState(new int[] {android.R.attr.state_selected}, lit);
        states.addState(new int[] {android.R.attr.state_pressed}, lit);
        states.addState(new int[] {}, surface(context, PANEL, 0));
        return states;
    }

    /**
     * 24-hour clock in London time, so 13:05 UTC in July shows as "14:05" under summer time.
     */
    static String time(long millis) {
        return format("HH:mm", millis);
    }

    static String day(long millis) {
        return format("EEE d MMM", millis);
    }

    private static String format(String pattern, long millis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.UK keeps
        // day and month names in English whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
        format.setTimeZone(UK);
        return format.format(new Date(millis));
    }
}
