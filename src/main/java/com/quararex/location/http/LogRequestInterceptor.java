/*
 * Request interceptor that writes each URI request to the Android log, using the tag and level
 * from its owning client's logging configuration. It does nothing when that configuration is null
 * or not loggable.
 */
package com.quararex.location.http;

import android.util.Log;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class LogRequestInterceptor
implements HttpRequestInterceptor {
    public void process(HttpRequest httpRequest, HttpContext httpContext) {
        // Read on every call, so a configuration set or cleared later takes effect on the next
        // request.
        LoggingConfiguration config = this.client.loggingConfiguration;
        if (config == null) return;
        if (!Log.isLoggable(config.tag, config.level)) return;
        if (!(httpRequest instanceof HttpUriRequest)) return;
        // AppHttpClient formats the request into the printed string.
        String string = AppHttpClient.access$100((HttpUriRequest) httpRequest, false);
        Log.println(config.level, config.tag, string);
    }

    final AppHttpClient client;

    LogRequestInterceptor(AppHttpClient appHttpClient) {
        this(appHttpClient, (byte)0);
    }

    /**
     * The byte argument is ignored; only the client is stored.
     */
    private LogRequestInterceptor(AppHttpClient appHttpClient, byte b) {
        this.client = appHttpClient;
    }
}
