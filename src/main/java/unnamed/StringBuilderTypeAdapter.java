/*
 * Gson adapter that maps JSON strings to new StringBuilder instances and back, carrying JSON null
 * through as a Java null in both directions.
 */
package unnamed;

import java.io.IOException;

public class StringBuilderTypeAdapter extends TypeAdapter {
    @Override
    public final Object read(JsonReader reader) {
        // 9 is the null token
        if (reader.peek() == 9) {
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
