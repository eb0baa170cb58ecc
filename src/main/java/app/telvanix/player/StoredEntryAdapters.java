/*
 * Lets Gson read Channel and Programme by hand from their flat JSON field names and write them
 * with Gson's default adapter for those types. Unknown fields are skipped. Absent fields, and
 * numeric fields given as JSON null, keep the values set by the no-argument constructors. Every
 * other type is left to the other factories.
 */
package app.telvanix.player;

import app.telvanix.player.PlayerModels.Channel;
import app.telvanix.player.PlayerModels.Programme;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/** Package-private adapters retaining the flat JSON field layouts. */
final class StoredEntryAdapters implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Returning null tells Gson this factory does not handle the type, so it asks the next
        // one.
        if (raw != Channel.class && raw != Programme.class) {
            return null;
        }
        // The delegate is the adapter Gson would use without this factory, so writing does not
        // recurse back into it.
        TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        // Field adapters are looked up once per created adapter, not for each value read.
        TypeAdapter<String> strings = gson.getAdapter(String.class);
        // Boxed so an explicit JSON null leaves the field's default in place.
        TypeAdapter<Integer> integers = gson.getAdapter(Integer.class);
        TypeAdapter<Long> longs = gson.getAdapter(Long.class);
        TypeAdapter<Double> doubles = gson.getAdapter(Double.class);
        TypeAdapter<Map<String, String>> headers =
            gson.getAdapter(new TypeToken<Map<String, String>>() {});
        return new TypeAdapter<T>() {
            @Override public void write(JsonWriter writer, T value) throws IOException {
                delegate.write(writer, value);
            }

            @Override public T read(JsonReader reader) throws IOException {
                // A top-level JSON null reads as a null object rather than an empty one.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                reader.beginObject();
                Object result;
                if (raw == Channel.class) {
                    // Starts from a default-built Channel, so fields missing from the JSON keep
                    // their initial values.
                    Channel value = new Channel();
                    result = value;
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            // String fields, unlike the numeric ones, take a JSON null as a null
                            // value.
                            case "id": value.id = strings.read(reader); break;
                            case "group": value.group = strings.read(reader); break;
                            case "title": value.title = strings.read(reader); break;
                            case "description": value.description = strings.read(reader); break;
                            case "logo": value.logo = strings.read(reader); break;
                            case "url": value.url = strings.read(reader); break;
                            case "kind": value.kind = strings.read(reader); break;
                            case "epgId": value.epgId = strings.read(reader); break;
                            case "catchupSource": value.catchupSource = strings.read(reader); break;
                            case "catchupType": value.catchupType = strings.read(reader); break;
                            case "catchupDays": { Integer days = integers.read(reader); if (days != null) value.catchupDays = days; } break;
                            case "catchupTimezone": value.catchupTimezone = strings.read(reader); break;
                            case "catchupCorrectionHours": { Double hours = doubles.read(reader); if (hours != null) value.catchupCorrectionHours = hours; } break;
                            // Header names and values are read as strings; a JSON null sets
                            // headers to null.
                            case "headers": value.headers = headers.read(reader); break;
                            case "providerId": value.providerId = strings.read(reader); break;
                            case "playlistId": value.playlistId = strings.read(reader); break;
                            // skipValue skips the whole value, nested objects and arrays included,
                            // so extra fields do not break parsing.
                            default: reader.skipValue(); break;
                        }
                    }
                } else {
                    Programme value = new Programme();
                    result = value;
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "channelId": value.channelId = strings.read(reader); break;
                            case "title": value.title = strings.read(reader); break;
                            case "description": value.description = strings.read(reader); break;
                            // start and end are kept only when present and not null; otherwise the
                            // Programme defaults stay.
                            case "start": { Long start = longs.read(reader); if (start != null) value.start = start; } break;
                            case "end": { Long end = longs.read(reader); if (end != null) value.end = end; } break;
                            default: reader.skipValue(); break;
                        }
                    }
                }
                // Fails if the object is not closed where expected, so malformed input raises an
                // error rather than returning a partial value.
                reader.endObject();
                // result is always an instance of raw, which is T's raw type, so the unchecked
                // cast matches the requested type.
                return (T) result;
            }
        };
    }
}
