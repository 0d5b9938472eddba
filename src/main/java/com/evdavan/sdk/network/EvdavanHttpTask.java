package com.evdavan.sdk.network;

import com.evdavan.sdk.net.NetworkRequest;

/**
 * The lite API's name for a {@link NetworkRequest}: no loading text, the network interface in
 * the response slot and the callback in the error slot.
 */
public class EvdavanHttpTask extends NetworkRequest {

    public static class Builder {
        private final EvdavanHttpTask task = new EvdavanHttpTask();

        public Builder setNetworkInterface(EvdavanTaskExecutor.EvdavanNetworkInterface networkInterface) {
            task.setResponse(networkInterface);
            return this;
        }

        public Builder setCallback(EvdavanTaskExecutor.SimpleCallback callback) {
            task.setError(callback);
            return this;
        }

        public EvdavanHttpTask build() {
            return task;
        }
    }
}
