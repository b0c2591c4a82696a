/*
 * Creates one adapter, with the application context, when the service starts, and returns that
 * same adapter's binder to every client that binds.
 */
package ru.pelraro.data.contact;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the address book's sync adapter (res/xml/contacts_sync_adapter.xml).
 */
public class ContactsSyncService extends Service {
    private ContactsSyncAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = new ContactsSyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}
