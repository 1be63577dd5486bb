/*
 * Gson TypeAdapter converting Date values to and from "yyyy-MM-dd HH:mm:ss" strings interpreted in
 * the Europe/Rome time zone. Null is written and read as JSON null, and a string that fails to
 * parse reads as null instead of throwing.
 */
package chat.theme.app.core.typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampAdapter extends TypeAdapter<Date> {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private ThreadLocal<SimpleDateFormat> tlFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Locale.US keeps digits and separators independent of the device locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            TimeZone timeZone = TimeZone.getTimeZone("Europe/Rome");
            formatter.setTimeZone(timeZone);

            return formatter;
        }
    };

    @Override
    public void write(JsonWriter out, Date date) throws IOException {
        if (date != null) {
            out.value(tlFormatter.get().format(date));
        } else {
            out.value((String)null);
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String date = in.nextString();
        try {
            if (date == null)
                return null;
            return tlFormatter.get().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
