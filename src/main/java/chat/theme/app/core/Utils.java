package chat.theme.app.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import chat.theme.app.ui.home.HomeTabsActivity;
import chat.theme.app.ui.intro.IntroActivity;

import io.realm.Realm;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens, the services and the workers.
 */
public class Utils {

    /**
     * Keys of internal_preferences that belong to a session. The username stays, so the login
     * screen can offer it again.
     */
    private static final String[] SESSION_KEYS = {"at", "tt", "rt", "te", "uid", "ufname", "ulname", "ucompany",
            "uemail", "uwemail", "uimage", "uphone", "uwphone", "uaddress", "ucity", "ustate", "ucountry",
            "last_notification_request"};

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The server's date format, the same as TimestampAdapter's. A new instance each call, as
     * callers use it from several threads.
     */
    public static DateFormat getServerDateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        return format;
    }

    /**
     * A readable local path for a picked or shared URI: a file URI gives its own path, a content
     * URI is copied into the cache. Null when the URI can't be resolved.
     */
    public static String getFilePathFromURI(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }

    public static int dptopx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Hides the FAB while the list scrolls down and shows it again when it scrolls up.
     */
    public static void enableHideFabOnScroll(RecyclerView recyclerView, final FloatingActionButton fab) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (fab == null) {
                    return;
                }
                if (dy > 0 && fab.isShown()) {
                    fab.hide();
                } else if (dy < 0 && !fab.isShown()) {
                    fab.show();
                }
            }
        });
    }

    public static String getImageAttachmentDateFormatted(Context context, Date date) {
        if (date == null) {
            return "";
        }
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static DateFormat getCommentHoursFormat(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * The time alone for today, the date and time otherwise.
     */
    public static String getPackedCommentDateFormatted(Context context, Date date) {
        if (date == null) {
            return "";
        }
        if (isSameDay(date, new Date())) {
            return getCommentHoursFormat(context).format(date);
        }
        return getImageAttachmentDateFormatted(context, date);
    }

    public static String getCommentDayFormatted(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Draws a drawable, vector ones included, into a bitmap.
     *
     * @throws IllegalArgumentException when the id is null or names no drawable
     */
    public static Bitmap getBitmapFromDrawable(Context context, Integer drawableId) {
        if (drawableId == null) {
            throw new IllegalArgumentException("No drawable id");
        }
        Drawable drawable;
        try {
            drawable = ContextCompat.getDrawable(context, drawableId);
        } catch (Resources.NotFoundException e) {
            throw new IllegalArgumentException("No drawable " + drawableId, e);
        }
        if (drawable == null) {
            throw new IllegalArgumentException("No drawable " + drawableId);
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Ends the session: forgets the tokens and the profile, the stored data, the notifications and
     * the badge, then opens the intro. Works from any context and thread.
     */
    public static void logOut(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences.Editor editor = app.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE).edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        app.getSharedPreferences("chat_pref", Context.MODE_PRIVATE).edit().clear().commit();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        ShortcutBadger.applyCount(app, 0);

        Intent intent = new Intent(app, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
    }

    /**
     * Opens the logged-in home screen in place of the pre-access screens.
     */
    public static void startNavigationActivity(Activity activity) {
        Intent intent = new Intent(activity, HomeTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
