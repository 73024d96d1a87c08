/*
 * Gson adapter for java.util.Date in the default style: written in the US default date-time
 * format, read in that format or the device locale's, with JSON null read and written as null.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public final class DefaultDateTypeAdapter extends TypeAdapter<Date> {
    public final DateType dateType;

    public DefaultDateTypeAdapter(DateType dateType) {
        this.dateType = dateType;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).format(value));
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        for (Locale locale : new Locale[]{Locale.US, Locale.getDefault()}) {
            try {
                return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, locale).parse(text);
            } catch (ParseException ignored) {
            }
        }
        throw new JsonSyntaxException("Failed parsing '" + text + "' as Date; at path " + in.getPreviousPath());
    }
}
