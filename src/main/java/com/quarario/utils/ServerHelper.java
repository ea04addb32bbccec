package com.quarario.utils;

import com.quarario.nvstream.http.ComputerDetails;

public class ServerHelper {
    /**
     * The address the host last answered at.
     */
    public static String getCurrentAddressFromComputer(ComputerDetails computer) {
        return computer.address;
    }
}
