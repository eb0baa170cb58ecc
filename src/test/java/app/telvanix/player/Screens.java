/*
 * Test helper for the Robolectric UI tests. It launches the app's launcher activity, then finds
 * views by exact text or description by walking the decor view tree depth first, clicks them and
 * runs the main looper. Only views whose isShown() is true are searched, so a hidden parent hides
 * its whole subtree. Searches return the first match in layout order, so when texts repeat, the
 * earliest in the tree wins. waitFor and click idle the main looper themselves, and callers'
 * checks depend on this because background results are posted back to that looper.
 */
package app.telvanix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the running app under Robolectric as a user would: launch, find, click, type, look. */
final class Screens {
    private Screens() {}

    /** Starts the activity the manifest's launcher intent names. */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the launch intent's component, and setup() takes it
        // through creation to a resumed, visible state.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is checked after every idle, before the deadline test, so it still gets
        // one last check after time runs out. A timeout throws AssertionError.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            // A real sleep lets background threads make progress between looper runs.
            Thread.sleep(25);
        }
    }

    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        // Lists the non-empty text of every shown TextView in layout order, including buttons and
        // fields.
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not shown is skipped along with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static boolean showing(Activity activity, String text) {
        // Whole-text equality, not a substring match.
        return texts(activity).contains(text);
    }

    /** The shown view whose text (or, for a field, description) is exactly the given one. */
    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        T found = find(activity.getWindow().getDecorView(), type, text);
        // The failure message lists the visible texts, to show what was on screen instead.
        if (found == null) throw new AssertionError("Not on screen: " + text + " in " + texts(activity));
        return found;
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (!view.isShown()) return null;
        // Content description is tried first. Text counts only for TextViews that are not
        // EditText, so a field matches by description and never by what was typed. A missing
        // description reads as "null" through String.valueOf.
        if (type.isInstance(view) && (text.equals(String.valueOf(view.getContentDescription()))
                || (!(view instanceof EditText) && view instanceof TextView && text.equals(((TextView) view).getText().toString())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first shown view of a type, in layout order. */
    static <T extends View> T first(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        all(activity.getWindow().getDecorView(), type, found);
        // Throws AssertionError rather than returning null when nothing of that type is shown.
        if (found.isEmpty()) throw new AssertionError("No " + type.getSimpleName() + " on screen");
        return found.get(0);
    }

    private static <T extends View> void all(View view, Class<T> type, List<T> found) {
        if (!view.isShown()) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    static void click(Activity activity, String text) {
        // Clicks the first matching view of any type, then idles the looper so work posted by the
        // click runs before the caller checks.
        find(activity, View.class, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a picture of the window and its visible texts as target/NAME.png and .txt. */
    static void capture(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // target is resolved against the working directory and created if missing.
        File target = new File("target");
        target.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(target, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(target, name + ".txt").toPath(),
                String.join("\n", texts(activity)).getBytes(StandardCharsets.UTF_8));
    }
}
