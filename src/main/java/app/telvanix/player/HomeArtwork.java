/*
 * Builds the square of artwork for one catalogue item on the home screen. A text fallback shows
 * the first letter or digit of the host's title and a kind label, and an image view is stacked
 * over it in the same frame. The image view hides the fallback when a non-null drawable or bitmap
 * is set and shows it again when one is cleared, so whatever host.poster does to the image decides
 * which layer is visible.
 */
package app.telvanix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telvanix.player.PlayerModels.Channel;

final class HomeArtwork extends FrameLayout {
  HomeArtwork(Context context, Channel item, HomeView.Host host) {
    super(context);
    setBackground(TvUi.surface(context, TvUi.BG, 0));
    // Clips the children to the background's outline, so a cropped poster follows the surface
    // shape.
    setClipToOutline(true);
    boolean live = "live".equals(item.kind);
    LinearLayout fallback = TvUi.column(context);
    fallback.setGravity(Gravity.CENTER);
    fallback.setPadding(TvUi.dp(context, 8), TvUi.dp(context, 8), TvUi.dp(context, 8), TvUi.dp(context, 8));
    TextView initial = TvUi.text(context, initial(host.title(item)), 28, TvUi.ACCENT);
    TvUi.bold(initial);
    initial.setGravity(Gravity.CENTER);
    fallback.addView(initial);
    // Any kind other than live, series or episode, including null, is labelled "FILM".
    TextView type = TvUi.text(context, live ? "LIVE TV" : "series".equals(item.kind)
        ? "SERIES" : "episode".equals(item.kind) ? "EPISODE" : "FILM", 9, TvUi.MUTED);
    type.setGravity(Gravity.CENTER);
    fallback.addView(type);
    addView(fallback, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Both setter overrides toggle the fallback, so it is visible exactly when the last image
    // given through these two setters was null.
    ImageView image = new ImageView(context) {
      @Override
      public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fallback.setVisibility(drawable == null ? VISIBLE : GONE);
      }

      @Override
      public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fallback.setVisibility(bitmap == null ? VISIBLE : GONE);
      }
    };
    // Live channel logos are fitted whole inside padding; other posters are cropped to fill the
    // tile.
    image.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
    if (live) {
      image.setPadding(
          TvUi.dp(context, 8), TvUi.dp(context, 8), TvUi.dp(context, 8), TvUi.dp(context, 8));
    }
    addView(image, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Only this frame is marked unimportant for accessibility; its children keep their own
    // setting.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The poster is requested last, once the image view is attached and the fallback exists, so
    // even an image set during this call hides the fallback.
    host.poster(item, image);
  }

  /**
   * Walks by code point so a surrogate pair is never split, and returns the first letter or digit
   * upper-cased. "  ébc" gives "É", while "--" or null gives "TV".
   */
  private static String initial(String title) {
    if (title == null) return "TV";
    for (int i = 0; i < title.length();) {
      int value = title.codePointAt(i);
      if (Character.isLetterOrDigit(value)) {
        return new String(Character.toChars(Character.toUpperCase(value)));
      }
      i += Character.charCount(value);
    }
    return "TV";
  }
}
