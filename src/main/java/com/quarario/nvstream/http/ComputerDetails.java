package com.quarario.nvstream.http;

import java.security.cert.X509Certificate;

/**
 * A host the client keeps: what its server info said the last time it was asked, the address it
 * answered at, and the host certificate taken when pairing.
 */
public class ComputerDetails {
    public enum State {
        ONLINE, OFFLINE, UNKNOWN
    }

    public String name;
    public String uuid;
    public State state = State.UNKNOWN;
    public PairingManager.PairState pairState;
    public int runningGameId;
    public X509Certificate serverCert;
    public String address;
}
