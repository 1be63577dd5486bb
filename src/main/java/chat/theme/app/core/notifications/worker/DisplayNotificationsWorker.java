/*
 * Reads the locally stored pending notifications from Realm, posts them to the system tray and
 * then sets the launcher badge. doWork opens a Realm and a NotificationManagerCompat into fields,
 * and updateNotificationsInTray uses both before the Realm is closed. Chat and comment rows
 * (id_relationship 0) are grouped by chat into one tray entry per chat, with an inbox style when a
 * chat has several rows. Relationship rows (id_chat 0) each get their own entry. Both kinds go
 * through a send method that builds a back stack, a PendingIntent and the notification, and uses
 * the launcher icon when no large image is available.
 */
package chat.theme.app.core.notifications.worker;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import androidx.work.Worker;

import chat.theme.app.R;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.RealmNotification;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.home.HomeTabsActivity;

import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DisplayNotificationsWorker extends Worker {

    private static final String TAG = "DisplayNotifications";

    /**
     * Opened at the start of doWork and closed in its finally block, so it is only valid while
     * updateNotificationsInTray runs.
     */
    private Realm realm;
    private NotificationManagerCompat notificationManager;

    @NonNull
    @Override
    public Worker.Result doWork() {
        realm = Realm.getDefaultInstance();

        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        // The finally closes the Realm even when posting throws. doWork reports SUCCESS whenever
        // updateNotificationsInTray returns, whatever was posted.
        try {
            updateNotificationsInTray();
        } finally {
            realm.close();
        }

        return Worker.Result.SUCCESS;
    }

    private void updateNotificationsInTray() {
        // The default notification sound is looked up once and passed to every notification posted
        // in this run.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Sorted by chat id descending, then by time ascending, so each chat's list below is
        // filled oldest first. The inbox lines and the title fallback rely on that order.
        RealmResults<RealmNotification> groupedNotifications = realm.where(RealmNotification.class).equalTo("id_relationship", 0).sort("id_chat", Sort.DESCENDING, "time", Sort.ASCENDING).findAll();
        // Groups rows by chat id. A LongSparseArray keeps its keys ascending, so the posting loop
        // visits chats by ascending id whatever order they were added in.
        LongSparseArray<List<RealmNotification>> notificationsForChatsArray = new LongSparseArray<>();
        for (RealmNotification notification : groupedNotifications) {
            List<RealmNotification> chatNotificationsList = notificationsForChatsArray.get(notification.getId_chat());
            if (chatNotificationsList == null) {
                chatNotificationsList = new ArrayList<>();
                chatNotificationsList.add(notification);
                notificationsForChatsArray.append(notification.getId_chat(), chatNotificationsList);
            } else {
                chatNotificationsList.add(notification);
            }
        }
        for (int i = 0; i < notificationsForChatsArray.size(); i++) {
            long id_chat = notificationsForChatsArray.keyAt(i);
            List<RealmNotification> chatNotificationsList = notificationsForChatsArray.get(id_chat);

            String contentTitle = null;
            String image = null;
            Bitmap bitmap = null;

            NotificationCompat.InboxStyle inboxStyle = null;
            String contentText;
            // A single row gives its own title, message and image. An image URL wins over the
            // drawable. If turning the drawable id into a bitmap throws IllegalArgumentException,
            // the bitmap stays null and the launcher icon is used later.
            if (chatNotificationsList.size() == 1) {
                RealmNotification notification = chatNotificationsList.get(0);
                contentTitle = notification.getTitle();
                contentText = notification.getMessage();
                if (notification.getImage() != null) {
                    image = notification.getImage();
                } else {
                    try {
                        bitmap = Utils.getBitmapFromDrawable(getApplicationContext(), notification.getImageId());
                    } catch (IllegalArgumentException e) {
                        /* */
                    }
                }
            } else {
                // With several rows the text is a count, so 3 rows fill the format string with 3.
                // Every message becomes an inbox line, in time order.
                contentText = String.format(getApplicationContext().getString(R.string.notification_multiple_content), chatNotificationsList.size());
                inboxStyle = new NotificationCompat.InboxStyle();
                for (RealmNotification notification : chatNotificationsList) {
                    inboxStyle.addLine(notification.getMessage());
                    // The title and image come from the oldest row with a positive id_contact.
                    // Example: for rows with contacts 0, 42 and 7, the title comes from the row
                    // with 42.
                    if (contentTitle == null) {
                        if (notification.getId_contact() > 0) {
                            contentTitle = notification.getTitle();
                            if (notification.getImage() != null) {
                                image = notification.getImage();
                            } else {
                                try {
                                    bitmap = Utils.getBitmapFromDrawable(getApplicationContext(), notification.getImageId());
                                } catch (IllegalArgumentException e) {
                                    /* */
                                }
                            }
                        }
                    }
                }
                // If no row has a positive id_contact, the oldest row supplies the title and
                // image.
                if (contentTitle == null) {
                    RealmNotification notification = chatNotificationsList.get(0);
                    contentTitle = notification.getTitle();
                    if (notification.getImage() != null) {
                        image = notification.getImage();
                    } else {
                        try {
                            bitmap = Utils.getBitmapFromDrawable(getApplicationContext(), notification.getImageId());
                        } catch (IllegalArgumentException e) {
                            /* */
                        }
                    }
                }
            }
            // The URL is fetched synchronously, sized to 64dp square and cut to a circle. The
            // blocking get() is allowed because doWork runs off the main thread. When an image URL
            // was set, bitmap is still null, so on IOException sendNotification falls back to the
            // launcher icon.
            if (image != null) {
                try {
                    final Bitmap decodedImage = Picasso.with(getApplicationContext()).load(image).resize(Utils.dptopx(getApplicationContext().getResources(), 64), Utils.dptopx(getApplicationContext().getResources(), 64)).transform(new CircleTransform()).get();
                    sendNotification(id_chat, contentTitle, contentText, inboxStyle, decodedImage, soundUri);
                } catch (IOException e) {
                    sendNotification(id_chat, contentTitle, contentText, inboxStyle, bitmap, soundUri);
                }
            } else {
                sendNotification(id_chat, contentTitle, contentText, inboxStyle, bitmap, soundUri);
            }
        }
        // Relationship rows are those with id_chat 0. Each one is posted separately, oldest first,
        // keyed by its relationship id.
        RealmResults<RealmNotification> relationshipNotifications = realm.where(RealmNotification.class).equalTo("id_chat", 0).sort("time", Sort.ASCENDING).findAll();
        for (RealmNotification notification : relationshipNotifications) {
            try {
                // A failed image load still posts the notification, with a null bitmap that
                // becomes the launcher icon.
                Bitmap bitmap = Picasso.with(getApplicationContext()).load(notification.getImage()).resize(Utils.dptopx(getApplicationContext().getResources(), 64), Utils.dptopx(getApplicationContext().getResources(), 64)).transform(new CircleTransform()).get();
                sendRelationshipNotification(notification.getId_relationship(), notification.getTitle(), notification.getMessage(), bitmap, soundUri);
            } catch (IOException e) {
                e.printStackTrace();
                sendRelationshipNotification(notification.getId_relationship(), notification.getTitle(), notification.getMessage(), null, soundUri);
            }
        }

        // The launcher badge shows the sum of unread counts over chats not left, not the number of
        // tray entries.
        int badgeCount = getNotificationCount();
        ShortcutBadger.applyCount(getApplicationContext(), badgeCount);
    }

    /**
     * Posts one chat's notification. Tapping it opens ChatActivity for id_chat on top of a built
     * back stack of HomeTabsActivity's and ChatActivity's declared parents, so Back leads toward
     * the home screen.
     */
    private void sendNotification(long id_chat, String title, String message, NotificationCompat.Style style, Bitmap image, Uri sound) {
        Log.d(TAG, "sendNotification : id_chat=" + id_chat + " : title=" + title + " : text=" + message);
        Bitmap bitmap = image;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        }
        Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chatIntent.putExtra("id_chat", id_chat);
        // Back button
        TaskStackBuilder backStackBuilder = TaskStackBuilder.create(getApplicationContext());
        backStackBuilder.addParentStack(HomeTabsActivity.class);
        backStackBuilder.addParentStack(ChatActivity.class);
        backStackBuilder.addNextIntent(chatIntent);
        // The long chat id is cast to int for the request code. FLAG_ONE_SHOT lets this
        // PendingIntent be sent only once.
        PendingIntent pendingIntent = backStackBuilder.getPendingIntent((int) id_chat, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "messages")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setStyle(style)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setChannelId("messages")
                .build();
        // The same int id as the PendingIntent request code; a repeat for the same chat replaces
        // the previous entry. The tag keeps it apart from a request's entry with the same id.
        notificationManager.notify("chat", (int) id_chat, notification);
    }

    /**
     * Posts one relationship request notification under the untagged int form of the relationship
     * id. Tapping it opens ContainerActivity on the contact requests fragment, with
     * HomeTabsActivity beneath it for Back.
     */
    private void sendRelationshipNotification(long id_relationship, String title, String text, Bitmap bitmap, Uri sound) {
        Log.d(TAG, "sendRelationshipNotification : title=" + title + " : text=" + text);
        Bitmap bitmapForNotification = bitmap;
        if (bitmapForNotification == null) {
            bitmapForNotification = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        }
        Intent intent = new Intent(getApplicationContext(), HomeTabsActivity.class);
        Intent relationshipRequestsIntent = new Intent(getApplicationContext(), ContainerActivity.class);
        relationshipRequestsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        relationshipRequestsIntent.putExtra("extra_fragment", ContainerActivity.ChildFragment.contactRequests);
        // Back button
        TaskStackBuilder backStackBuilder = TaskStackBuilder.create(getApplicationContext());
        backStackBuilder.addNextIntent(intent);
        backStackBuilder.addNextIntent(relationshipRequestsIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code instead of keeping the old ones.
        PendingIntent pendingIntent = backStackBuilder.getPendingIntent((int) id_relationship, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "relationship_requests")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(bitmapForNotification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setChannelId("relationship_requests")
                .build();
        notificationManager.notify((int) id_relationship, notification);
    }

    /**
     * Sums the badge counts of chats with left false and a positive badge count. If there are no
     * such chats, the result is 0.
     */
    private int getNotificationCount() {
        RealmResults<Chat> chatsWithNotifications = realm.where(Chat.class).equalTo("left", false).greaterThan("badges", 0).findAll();
        return chatsWithNotifications.sum("badges").intValue();
    }
}
