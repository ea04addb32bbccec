/*
 * Callback that the service's polling thread calls after polling each kept host, on that thread
 * rather than the main thread.
 */
package com.quarario.computers;

import com.quarario.nvstream.http.ComputerDetails;

public interface ComputerManagerListener {
    void notifyComputerUpdated(ComputerDetails details);
}
