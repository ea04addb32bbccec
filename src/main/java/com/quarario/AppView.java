/*
 * Shows the app list of one host. onCreate reads the host's id and name from the starting intent,
 * shows the name and binds to ComputerManagerService. Once the service connects, a background
 * thread looks the host up through the binder and opens an NvHTTP connection with the host's
 * current address, the service's unique id, the host's stored server certificate and the client
 * crypto provider. The returned app names are posted back to the UI thread into a
 * one-line-per-item list. Any exception is printed and shown as a long toast, and onDestroy
 * unbinds the same connection.
 */
package com.quarario;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarario.binding.PlatformBinding;
import com.quarario.computers.ComputerManagerService;
import com.quarario.nvstream.http.ComputerDetails;
import com.quarario.nvstream.http.NvHTTP;
import com.quarario.utils.ServerHelper;

import java.util.List;

/**
 * The apps of a paired host (extras "Name" and "UUID"), asked for over HTTPS.
 */
public class AppView extends Activity {
    /**
     * Set in onCreate before bindService, and the connection callback runs on the main thread
     * afterwards, so the fetch thread always sees the id from the intent.
     */
    private String uuid;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the service's onBind returns its own ComputerManagerBinder
            // within this process.
            final ComputerManagerService.ComputerManagerBinder managerBinder = (ComputerManagerService.ComputerManagerBinder) binder;
            // The HTTPS calls block, and Android does not allow network access on the main thread,
            // so the lookup and fetch run on a thread of their own.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Returns null when no kept host has this uuid; reading serverCert then
                        // throws, and the catch below shows that as the failure toast.
                        ComputerDetails computer = managerBinder.getComputer(uuid);
                        NvHTTP httpConn = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(computer),
                                managerBinder.getUniqueId(), computer.serverCert, PlatformBinding.getCryptoProvider(AppView.this));
                        final List<String> apps = httpConn.getAppList();
                        // Views may only be changed on the UI thread, so the adapter is set there
                        // with the list captured from this thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ListView) findViewById(R.id.appview_list)).setAdapter(new ArrayAdapter<>(AppView.this,
                                        android.R.layout.simple_list_item_1, apps));
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // e.getMessage() may be null, in which case the toast ends in the
                                // text "null".
                                Toast.makeText(AppView.this, "获取应用列表失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_view);
        uuid = getIntent().getStringExtra("UUID");
        ((TextView) findViewById(R.id.appview_host_name)).setText(getIntent().getStringExtra("Name"));
        // BIND_AUTO_CREATE starts the service if needed; the app-list fetch only begins once
        // onServiceConnected is called.
        bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService in onCreate; when this was the service's last client, the
        // service's onUnbind stops its polling.
        unbindService(serviceConnection);
    }
}
