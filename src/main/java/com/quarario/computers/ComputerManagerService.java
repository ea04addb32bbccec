package com.quarario.computers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.quarario.binding.PlatformBinding;
import com.quarario.nvstream.http.ComputerDetails;
import com.quarario.nvstream.http.LimelightCryptoProvider;
import com.quarario.nvstream.http.NvHTTP;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the hosts the app has added (for the service's lifetime) and, while a client is bound and
 * has asked for it, asks each of them for its server info about once a second on a thread of its
 * own and reports the result.
 */
public class ComputerManagerService extends Service {
    private final ComputerManagerBinder binder = new ComputerManagerBinder();
    private final List<ComputerDetails> computers = new CopyOnWriteArrayList<>();
    private String uniqueId;
    private LimelightCryptoProvider cryptoProvider;
    private volatile ComputerManagerListener listener;
    private volatile Thread pollingThread;

    public class ComputerManagerBinder extends Binder {
        /**
         * Asks the host at that address for its server info and keeps it (a host already kept
         * under its unique id only takes the new address). False when the host does not answer.
         */
        public boolean addComputerBlocking(String address, boolean manuallyAdded) {
            ComputerDetails details = new ComputerDetails();
            details.address = address;
            if (!pollComputer(details)) {
                return false;
            }
            ComputerDetails kept = getComputer(details.uuid);
            if (kept != null) {
                kept.address = address;
            } else {
                computers.add(details);
            }
            return true;
        }

        /**
         * The listener replaces any earlier one; the polling thread starts if it is not running.
         */
        public void startPolling(ComputerManagerListener listener) {
            synchronized (ComputerManagerService.this) {
                ComputerManagerService.this.listener = listener;
                if (pollingThread == null) {
                    pollingThread = new Thread() {
                        @Override
                        public void run() {
                            while (pollingThread == this) {
                                for (ComputerDetails details : computers) {
                                    pollComputer(details);
                                    ComputerManagerListener current = ComputerManagerService.this.listener;
                                    if (current != null && pollingThread == this) {
                                        current.notifyComputerUpdated(details);
                                    }
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        }
                    };
                    pollingThread.start();
                }
            }
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public ComputerDetails getComputer(String uuid) {
            for (ComputerDetails details : computers) {
                if (details.uuid.equals(uuid)) {
                    return details;
                }
            }
            return null;
        }

        /**
         * What is known of the host is stale (e.g. it was just paired); the next poll finds out.
         */
        public void invalidateStateForComputer(String uuid) {
            ComputerDetails details = getComputer(uuid);
            if (details != null) {
                details.state = ComputerDetails.State.UNKNOWN;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("ComputerManager", MODE_PRIVATE);
        uniqueId = prefs.getString("uniqueid", null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("uniqueid", uniqueId).apply();
        }
        cryptoProvider = PlatformBinding.getCryptoProvider(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Called once the last client has unbound.
    @Override
    public boolean onUnbind(Intent intent) {
        stopPolling();
        return false;
    }

    @Override
    public void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    private synchronized void stopPolling() {
        listener = null;
        if (pollingThread != null) {
            Thread thread = pollingThread;
            pollingThread = null;
            thread.interrupt();
        }
    }

    /**
     * Fills in what the host says of itself; OFFLINE (and false) when it does not answer.
     */
    private boolean pollComputer(ComputerDetails details) {
        try {
            NvHTTP http = new NvHTTP(details.address, uniqueId, details.serverCert, cryptoProvider);
            String serverInfo = http.getServerInfo();
            details.name = NvHTTP.getXmlString(serverInfo, "hostname");
            if (details.uuid == null) {
                details.uuid = NvHTTP.getXmlString(serverInfo, "uniqueid");
            }
            details.runningGameId = Integer.parseInt(NvHTTP.getXmlString(serverInfo, "currentgame"));
            details.pairState = http.getPairState(serverInfo);
            details.state = ComputerDetails.State.ONLINE;
            return true;
        } catch (IOException | XmlPullParserException e) {
            details.state = ComputerDetails.State.OFFLINE;
            return false;
        }
    }
}
