/*
 * Checks that TimestampAdapter reads and writes "yyyy-MM-dd HH:mm:ss" strings as Rome wall time,
 * following daylight saving, and returns null instead of throwing.
 */
package chat.theme.app.core.typeadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.junit.Test;

public class TimestampAdapterTest {
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new TimestampAdapter()).create();

    @Test
    public void readsAndWritesRomeWallTime() {
        // 2020-01-15 10:30:00 UTC is 11:30 in Rome (CET, UTC+1); in July Rome is UTC+2.
        assertEquals(1579084200000L, gson.fromJson("\"2020-01-15 11:30:00\"", Date.class).getTime());
        // 1593604800000 ms is 2020-07-01 12:00 UTC, which is written as 14:00 because Rome is two
        // hours ahead in July.
        assertEquals("\"2020-07-01 14:00:00\"", gson.toJson(new Date(1593604800000L), Date.class));
    }

    @Test
    public void unparseableOrNullDateIsNull() {
        // Text that does not match the pattern gives null, the same result as a JSON null.
        assertNull(gson.fromJson("\"yesterday\"", Date.class));
        assertNull(gson.fromJson("null", Date.class));
    }
}
