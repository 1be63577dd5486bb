/*
 * Polls the server every ten seconds, while the network is available, for which contacts are
 * online. It copies each online flag onto the matching Contact stored in Realm, then posts the
 * server's list on the bus. startChecking schedules run on a single background thread and opens
 * the Realm that onResponse shares; stopChecking cancels the schedule and closes that Realm. A
 * response can still arrive after stopping, which is why onResponse reopens the Realm when it
 * finds it closed.
 */
package chat.theme.app.core.services;

import android.content.Context;
import android.support.annotation.NonNull;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.events.OnlineContactsEvent;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.OnlineContact;

import com.squareup.otto.Bus;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnlineContactsChecker implements Runnable, Callback<List<OnlineContact>> {

    private Context context;
    private ThemeChatApi api;
    private Bus bus;
    private Realm realm;

    private ScheduledExecutorService scheduleTaskExecutor;
    private ScheduledFuture task;

    public OnlineContactsChecker(ThemeChatApplication application) {
        this.context = application.getApplicationContext();
        this.api = ThemeChatApplication.getApi();
        this.bus = ThemeChatApplication.getBus();
        this.scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Calling this while a task is scheduled does nothing. The Realm opened here is closed in
     * stopChecking, after which checking can start again.
     */
    public void startChecking() {
        if (this.task == null) {
            this.realm = Realm.getDefaultInstance();
            // The first run starts with no delay, then runs repeat every 10 seconds, counted from
            // the first start, on the executor's one thread.
            this.task = scheduleTaskExecutor.scheduleAtFixedRate(this, 0, 10, TimeUnit.SECONDS);
        }
    }

    public void stopChecking() {
        if (this.task != null) {
            // Passing true interrupts a run in progress. Calls that run has already enqueued are
            // not cancelled and still reach onResponse.
            this.task.cancel(true);
            this.task = null;
            realm.close();
        }
    }

    @Override
    public void run() {
        // Without a network the tick does nothing; the next attempt comes on the following tick.
        if (Utils.isNetworkAvailable(context)) {
            Call<List<OnlineContact>> listOnlineCall = this.api.checkOnlineContact();
            listOnlineCall.enqueue(this);
        }
    }

    @Override
    public void onResponse(@NonNull Call<List<OnlineContact>> call, @NonNull Response<List<OnlineContact>> response) {
        if (response.isSuccessful()) {
            List<OnlineContact> onlineContactList = response.body();

            if (realm.isClosed()) {
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            for (OnlineContact item : onlineContactList) {
                Contact contact = realm.where(Contact.class).equalTo("id_user", item.getId_user()).findFirst();
                // Ids with no stored Contact are skipped here, but they stay in the list that is
                // posted below.
                if (contact != null) {
                    contact.setOnline(item.isOnline());
                }
            }

            realm.commitTransaction();
            // A Realm reopened after stopChecking is closed again, as nothing else would close it.
            if (task == null) {
                realm.close();
            }

            bus.post(new OnlineContactsEvent(onlineContactList));
        }
    }

    /**
     * Failures are dropped; the next tick sends a fresh request.
     */
    @Override
    public void onFailure(@NonNull Call<List<OnlineContact>> call, @NonNull Throwable t) {

    }
}
