/*
 * Sends HTTP requests through one shared AppHttpClient and returns response bodies as raw bytes or
 * UTF-8 text. postData can rewrite a known host in the URL to a fixed address and set the original
 * name as the Host header, then calls executeForBytes. executeForBytes calls execute, unwraps gzip
 * and turns every status other than 200 into null. execute rebuilds the shared client after a
 * failure. getInstance must run first, because it stores the context and builds the client that
 * the other static fields hold.
 */
package com.quararex.location.http;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.quararex.location.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
    private static final String tag = HttpHelper.class.getName();

    /**
     * Kept so execute can rebuild the client after a failure; it is set only by the constructor.
     */
    private static Context context = null;
    private static AppHttpClient client = null;
    private static HttpHelper instance = null;
    /**
     * Overwritten as a side effect of getProxyHost whenever a client is built, recording the
     * detected network kind.
     */
    private static String carrier = "cmnet";
    /**
     * Selects the rewrite table in postData: 1 uses prodHosts, 2 uses testHosts, and any other
     * value leaves the URL untouched.
     */
    private static int mode = 0;

    private static String[] testHosts = {
            "mobile.api.example", "203.0.113.10:8012", "mobile2.test.backend.example",
            "mobile2.api.example", "203.0.113.10:8012", "mobile3.test.backend.example",
            "p1.test.images.example", "203.0.113.10:8012", "p1.test.images.example",
            "p2.test.images.example", "203.0.113.10:8012", "p2.test.images.example",
            "p3.test.images.example", "203.0.113.10:8012", "p3.test.images.example",
            "p4.test.images.example", "203.0.113.10:8012", "p4.test.images.example",
            "g1.test.images.example", "203.0.113.10:8012", "g1.test.images.example",
            "g2.test.images.example", "203.0.113.10:8012", "g2.test.images.example",
            };

    /**
     * Same triple layout as testHosts; postData loops length/3 times, so this table's extra ninth
     * triple is also searched.
     */
    private static String[] prodHosts = {
            "mobile.api.example", "203.0.113.10:8011", "mobile3.backend.example",
            "mobile2.api.example", "203.0.113.10:8011", "mobile3.backend.example",
            "p1.images.example", "203.0.113.10:8011", "p1.images.example",
            "p2.images.example", "203.0.113.10:8011", "p2.images.example",
            "p3.images.example", "203.0.113.10:8011", "p3.images.example",
            "p4.images.example", "203.0.113.10:8011", "p4.images.example",
            "g1.images.example", "203.0.113.10:8011", "g1.images.example",
            "g2.images.example", "203.0.113.10:8011", "g2.images.example",
            "m.backend.example", "203.0.113.10:8011", "m.backend.example",
            };


    /**
     * Set true by createClient and false at the start of each execute; a failing call rebuilds the
     * client only if no rebuild has happened since then.
     */
    private static boolean ready = false;

    /**
     * Private, so getInstance is the only way to create the object and its client.
     */
    private HttpHelper(Context context) {
        HttpHelper.context = context;
        client = createClient(context);
    }

    /**
     * Lazy singleton: only the context from the first call is kept, and later arguments are
     * ignored.
     */
    public static synchronized HttpHelper getInstance(Context context) {
        if (instance == null)
            instance = new HttpHelper(context);

        return instance;
    }


    /**
     * Returns the response, or null when the client threw a NullPointerException. An IOException
     * is rethrown to the caller after the client has been replaced.
     */
    public HttpResponse execute(HttpRequestBase httpRequest) {
        HttpResponse response = null;
        try {
            Logger.debug(tag, "executing HttpRequest for: "
                    + httpRequest.getURI().toString());

            try {
                // Drops pooled connections past their expiry before each request, so stale sockets
                // are not reused.
                client.getConnectionManager().closeExpiredConnections();
                ready = false;
                response = client.execute(httpRequest);
            } catch (IOException ioe) {
                Logger.logThrowable(tag, ioe);
                // Aborting releases the request's connection before the client is closed.
                httpRequest.abort();
                // Because the object is a singleton, this lock serialises rebuilds; the ready
                // check stops a second failing thread from replacing a client that was just
                // rebuilt.
                synchronized (this) {
                    if (!ready) {
                        client.close();
                        client = createClient(context);
                    }
                }
                throw ioe;
            } catch (NullPointerException npe) {
                Logger.logThrowable(tag, npe);
                httpRequest.abort();
                synchronized (this) {
                    if (!ready) {
                        client.close();
                        client = createClient(context);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, so callers can receive a checked
            // IOException even though no throws clause is declared.
            throw HttpHelper.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Returns the body bytes for status 200 and null for every other status, and for a null
     * response.
     */
    public byte[] executeForBytes(HttpRequestBase httpRequest) {
        int bytesRead;
        byte[] data = null;
        try {
            InputStream content;
            HttpResponse response = this.execute((HttpRequestBase)httpRequest);
            if (response == null) return data;
            // Only 200 falls through to the read loop. 400 reads the entity as text into the log,
            // and the other codes consume the entity, so the connection is freed before returning
            // null.
            switch (response.getStatusLine().getStatusCode()) {
                case 200: {
                    HttpEntity entity = response.getEntity();
                    content = entity.getContent();
                    if (content == null) break;
                    Header header = entity.getContentEncoding();
                    if (header != null) {
                        String string = header.getValue();
                        // Gzip is detected only from the Content-Encoding header; a gzip body
                        // without that header is returned still compressed.
                        if (string != null && string.contains("gzip")) {
                            content = new GZIPInputStream(content);
                        }
                    }
                    break;
                }
                default: {
                    Logger.error((String)tag, (String)("Default case for status code reached: HTTP Code: " + response.getStatusLine().getStatusCode() + ", response=" + response.getStatusLine().toString()));
                    response.getEntity().consumeContent();
                    return data;
                }
                case 404: {
                    response.getEntity().consumeContent();
                    Logger.error((String)tag, (String)("HTTP Code: 404, response=" + response.getStatusLine().toString()));
                    return data;
                }
                case 400: {
                    Logger.error((String)tag, (String)("HTTP Code: 400, response=" + response.getStatusLine().toString() + "entity=" + EntityUtils.toString((HttpEntity)response.getEntity())));
                    return data;
                }
                case 401: {
                    response.getEntity().consumeContent();
                    Logger.error((String)tag, (String)("HTTP Code: 401, response=" + response.getStatusLine().toString()));
                    return data;
                }
                case 500: {
                    response.getEntity().consumeContent();
                    Logger.error((String)tag, (String)("HTTP Code: 500, response=" + response.getStatusLine().toString()));
                    return data;
                }
            }
            // Both branches copy in 4096-byte chunks until read returns -1; a 10000-byte body
            // arrives as 4096, 4096 and 1808 bytes. An empty body gives a zero-length array, not
            // null.
            byte[] buffer = new byte[4096];
            if (content instanceof GZIPInputStream) {
                GZIPInputStream gzipStream = (GZIPInputStream) content;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = gzipStream.read(buffer, 0, 4096)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                data = baos.toByteArray();
                baos.close();
                gzipStream.close();
            } else {
                DataInputStream dataStream = new DataInputStream(content);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = dataStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                data = baos.toByteArray();
                baos.close();
                dataStream.close();
            }
        } catch (Throwable t) {
            throw HttpHelper.<RuntimeException>sneakyThrow(t);
        }
        return data;
    }

    public String postData(String requestURL, List<NameValuePair> pairs,boolean acceptGzip) {
        int hostsIndex = -1;
        String requestText = "";
        try {
            if (mode == 1) {
                for (int i=0; i < (prodHosts.length/3);i++) {
                    // The match is a substring test anywhere in the URL, and replace swaps every
                    // occurrence. The first matching triple in table order wins.
                    if (requestURL.contains(prodHosts[i*3])) {
                        requestURL = requestURL.replace(prodHosts[i*3], prodHosts[i*3+1]);
                        hostsIndex = i*3+2;
                        break;
                    }
                }
            } else if (mode == 2) {
                for (int i=0; i < (testHosts.length/3);i++) {
                    if (requestURL.contains(testHosts[i*3])) {
                        requestURL = requestURL.replace(testHosts[i*3], testHosts[i*3+1]);
                        hostsIndex = i*3+2;
                        break;
                    }
                }
            }
            
            HttpPost request = new HttpPost(requestURL);

            // A match always sets hostsIndex to at least 2, so the test is false only when no host
            // matched (-1).
            if (mode == 1 && hostsIndex > 0) {
                request.addHeader("Host", prodHosts[hostsIndex]);
            } else if (mode == 2 && hostsIndex > 0) {
                request.addHeader("Host", testHosts[hostsIndex]);
            }

            // Only advertises gzip; executeForBytes decodes it when the server answers with that
            // encoding.
            if(acceptGzip)
                request.addHeader("Accept-Encoding", "gzip");

            // With null or empty pairs the POST is sent with no body.
            if ((pairs != null) && (pairs.size() > 0)) {
                UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
                request.setEntity(reqEntity);
            }

            byte[] returnData = this.executeForBytes(request);
            if ((returnData != null) && (returnData.length > 0)) {
                // The body is decoded as UTF-8 whatever charset the response declares.
                requestText = new String(returnData, "UTF-8");
                Logger.debug(tag, "URL=" + requestURL + "return json=" + requestText);
            } else
                Logger.error(tag, String.format("requestPostData return null. requestURL=%s", requestURL));
        } catch (Throwable t) {
            throw HttpHelper.<RuntimeException>sneakyThrow(t);
        }


        return requestText;
    }


    /**
     * Builds a client with a fixed User-Agent and marks ready. The proxy is read only here, so a
     * network change affects requests only after the next rebuild.
     */
    private static final AppHttpClient createClient(Context ctx) {
        AppHttpClient appClient = AppHttpClient.newInstance("Mozilla/5.0 AppleWebKit/530.17(KHTML,like Gecko) Version/4.0 Mobile Safari/530.17");
        ready = true;

        // configure the proxy if available
        HttpHost host = getProxyHost(ctx);
        if (host != null) {
            // Routes every request of this client through the detected proxy.
            appClient.getParams().setParameter("http.route.default-proxy",
                    host);
        }
        return appClient;
    }

    /**
     * Returns a proxy host or null, and sets carrier as a side effect. A mobile network's extra
     * info picks a fixed proxy by prefix. Extra info starting with "#777" causes a lookup of the
     * preferred APN's "user" column. WiFi sets carrier to "wifi" with no proxy. An unavailable
     * network leaves carrier unchanged.
     */
    public static HttpHost getProxyHost(Context ctx) {
        try {
            ConnectivityManager m = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = m.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable()) {
                String type = ni.getTypeName();
                String extra = ni.getExtraInfo();
                if (type.equalsIgnoreCase("MOBILE")) { //MOBILE network
                    // Carrier records the raw extra info, which later branches may overwrite with
                    // a fixed label.
                    if (extra == null) {
                        carrier = "unknown";
                    } else {
                        carrier = extra;
                    }

                    if (extra != null) {
                        // These prefixes are compared in lower case, while "#777", "ctwap" and
                        // "ctnet" below are compared with case kept.
                        if (extra.toLowerCase().startsWith("cmwap")
                                || extra.toLowerCase().startsWith("uniwap")
                                || extra.toLowerCase().startsWith("3gwap")) {
                            return new HttpHost("10.0.0.172", 80);
                        } else if (extra.startsWith("#777")) {
                            // get prefer apn name
                            Uri uri = Uri
                                    .parse("content://telephony/carriers/preferapn");
                            ContentResolver resolver = ctx
                                    .getContentResolver();
                            Cursor preferCursor = resolver.query(uri, null,
                                    null, null, null);
                            // An empty cursor skips to the close below, and the method returns
                            // null.
                            if (preferCursor.getCount() > 0) {
                                preferCursor.moveToFirst();
                                int columnIdx = preferCursor
                                        .getColumnIndex("user");
                                String value = preferCursor.getString(columnIdx);
                                preferCursor.close();
                                String prroxy = null;
                                if (value != null && !value.equals("")) {
                                    if (value.startsWith("ctwap")) {
                                        prroxy = "10.0.0.200";
                                        carrier = "ctwap";
                                        return new HttpHost(prroxy, 80);
                                    } else if (value.toLowerCase()
                                            .startsWith("wap")) {
                                        prroxy = "10.0.0.200";
                                        carrier = "1x_wap";
                                        return new HttpHost(prroxy, 80);
                                    } else if (value.startsWith("ctnet")) {
                                        carrier = "ctnet";
                                        return null;
                                    } else if (value.toLowerCase().startsWith(
                                            "card")) {
                                        carrier = "1x_net";
                                        return null;
                                    }

                                    // A non-empty user value that matches no prefix gives no
                                    // proxy, and carrier keeps the extra info.
                                    return null;

                                }
                            }
                            preferCursor.close();
                        }
                    }
                } else if (type.equalsIgnoreCase("WIFI") || type.equalsIgnoreCase("WI FI")) {//wifi network
                    carrier = "wifi";
                }
            }
            return null;
        } catch (Exception e) {
            Logger.logThrowable(tag, e);
            carrier = "unknown";
        }
        return null;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked throwables pass through undeclared. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

}
