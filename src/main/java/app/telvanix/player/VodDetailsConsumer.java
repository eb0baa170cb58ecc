/*
 * Captures an index, a title, a channel, a VodDetails known at creation, five TextViews and a play
 * Button. When a second VodDetails is delivered, it passes all of them to
 * MainActivity.onVodDetails, with the earlier details first. The views are held by reference, so
 * whatever that handler does acts on the live widgets.
 */
package app.telvanix.player;

import android.widget.Button;
import android.widget.TextView;

import java.util.function.Consumer;

public final class VodDetailsConsumer implements Consumer {
    public final MainActivity activity;
    public final PlayerModels.Channel channel;
    public final TextView castView;
    public final TextView descriptionView;
    public final PlayerModels.VodDetails details;
    public final int index;
    public final TextView infoView;
    public final TextView metaView;
    public final Button playButton;
    public final String title;
    public final TextView titleView;

    /**
     * The parameter order differs from the field order. title is a String and five view parameters
     * are TextViews, so swapping any two TextViews in a call still compiles.
     */
    public VodDetailsConsumer(MainActivity activity, int index, String title, PlayerModels.VodDetails details, TextView titleView, PlayerModels.Channel channel, TextView descriptionView, TextView castView, TextView metaView, TextView infoView, Button playButton) {
        this.activity = activity;
        this.index = index;
        this.title = title;
        this.details = details;
        this.titleView = titleView;
        this.channel = channel;
        this.descriptionView = descriptionView;
        this.castView = castView;
        this.metaView = metaView;
        this.infoView = infoView;
        this.playButton = playButton;
    }

    @Override
    public final void accept(Object obj) {
        // The captured details come before the delivered details in this argument list; swapping
        // them would pass the creation-time object where the delivered one is expected.
        MainActivity.onVodDetails(this.activity, this.index, this.title, this.details, this.titleView, this.channel, this.descriptionView, this.castView, this.metaView, this.infoView, this.playButton, (PlayerModels.VodDetails) obj);
    }
}
