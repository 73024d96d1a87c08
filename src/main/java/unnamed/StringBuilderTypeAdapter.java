/*
 * Gson adapter that maps JSON strings to new StringBuilder instances and back, carrying JSON null
 * through as a Java null in both directions.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class StringBuilderTypeAdapter extends TypeAdapter {
    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return new StringBuilder(reader.nextString());
    }

    @Override
    public final void write(JsonWriter writer, Object obj) throws IOException {
        StringBuilder sb = (StringBuilder) obj;
        // A null builder is written as a JSON null rather than an empty string.
        writer.value(sb == null ? null : sb.toString());
    }
}
