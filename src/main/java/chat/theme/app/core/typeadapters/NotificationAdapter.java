/*
 * Gson TypeAdapter that reads a Notification from a JSON object, taking action and object as
 * strings and skipping any other key. The id field may be a plain string or a nested object; a
 * nested object is flattened into a JSON text string before being stored as the id. Writing
 * produces no output.
 */
package chat.theme.app.core.typeadapters;

import android.util.Log;

import chat.theme.app.core.objects.Notification;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends TypeAdapter<Notification> {

    @Override
    public Notification read(JsonReader in) throws IOException {
        Notification notification = new Notification();

        in.beginObject();
        while(in.hasNext()) {
            switch (in.nextName()) {
                case "action":
                    notification.setAction(in.nextString());
                    break;

                case "object":
                    notification.setObject(in.nextString());
                    break;

                case "id":
                    // Example: an id of {"chat":"5"} is stored as the string {"chat":"5"} rather
                    // than as an object.
                    if(in.peek() == JsonToken.BEGIN_OBJECT) {
                        JSONObject jsonObject = new JSONObject();
                        in.beginObject();
                        while (in.hasNext()) {
                            String key = in.nextName();
                            // nextString also accepts numbers as their text, but a nested object
                            // or array value throws.
                            String value = in.nextString();
                            try {
                                jsonObject.put(key, value);
                            } catch (JSONException e) {
                                Log.e("NotificationAdapter", "ID deserialization failed", e);
                            } finally {
                                // Runs after each key, so the last call holds every key collected;
                                // an empty nested object never sets the id.
                                notification.setId(jsonObject.toString());
                            }
                        }

                        in.endObject();
                    } else {
                        notification.setId(in.nextString());
                    }

                    break;

                default:
                    in.skipValue();
                    break;
            }
        }

        in.endObject();

        return notification;
    }

    @Override
    public void write(JsonWriter out, Notification value) throws IOException {
        // nothing to do here
    }
}
