/*
 * Gson factory that supplies a default-style Date adapter only when the requested raw type is
 * exactly Date.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

public class DefaultDateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public final TypeAdapter create(Gson gson, TypeToken typeToken) {
        // The comparison is by identity, so subclasses of Date are not matched here, and returning
        // null lets Gson try other factories.
        if (typeToken.getRawType() == Date.class) {
            return new DefaultDateTypeAdapter(DateType.DATE);
        }
        return null;
    }

    @Override
    public final String toString() {
        return "DefaultDateTypeAdapter#DEFAULT_STYLE_FACTORY";
    }
}
