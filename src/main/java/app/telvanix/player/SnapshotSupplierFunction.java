/*
 * Captures a snapshot together with a name, a key set, a type, an entries map, a url, a label and
 * a string array. It calls MainActivity.applySnapshot with all of them plus the BooleanSupplier
 * passed to apply. The set, map and array are kept by reference, so changes made to them after
 * construction are visible when it runs.
 */
package app.telvanix.player;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public final class SnapshotSupplierFunction implements Function {
    public final MainActivity activity;
    public final Map entries;
    public final Set keys;
    public final String label;
    public final String name;
    public final PlayerModels.Snapshot snapshot;
    public final String type;
    public final String url;
    public final String[] values;

    /**
     * name, type, url and label are all Strings, so swapping any two of them in a call still
     * compiles.
     */
    public SnapshotSupplierFunction(MainActivity activity, String name, PlayerModels.Snapshot snapshot, Set keys, String type, Map entries, String url, String label, String[] values) {
        this.activity = activity;
        this.name = name;
        this.snapshot = snapshot;
        this.keys = keys;
        this.type = type;
        this.entries = entries;
        this.url = url;
        this.label = label;
        this.values = values;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.applySnapshot(this.activity, this.name, this.snapshot, this.keys, this.type, this.entries, this.url, this.label, this.values, (BooleanSupplier) obj);
    }
}
