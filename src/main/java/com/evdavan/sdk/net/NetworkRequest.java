/*
 * Assembles a NetworkRequest from a URL and two callbacks through a chainable builder; values
 * never set stay null.
 */
package com.evdavan.sdk.net;

public class NetworkRequest extends BaseRequest {
    public static class Builder {
        private RequestManager.ExecuteCallback executeCallback;
        private RequestManager.ResponseCallback resultCallback;
        private String url;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setExecuteCallback(RequestManager.ExecuteCallback executeCallback) {
            this.executeCallback = executeCallback;
            return this;
        }

        public Builder setResultCallback(RequestManager.ResponseCallback resultCallback) {
            this.resultCallback = resultCallback;
            return this;
        }

        public NetworkRequest build() {
            // The values go into the base request's slots by position, not by name: url as
            // payload, the execute callback as response and the result callback as error.
            // OpenApiTask reads them back from those slots.
            NetworkRequest networkRequest = new NetworkRequest();
            networkRequest.setPayload(url);
            networkRequest.setResponse(executeCallback);
            networkRequest.setError(resultCallback);
            return networkRequest;
        }
    }

}
