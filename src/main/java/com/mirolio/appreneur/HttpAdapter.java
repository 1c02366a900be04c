/*
 * Sends a stream as an HTTP POST to a configured URL, with auth, client, SDK, device and install
 * headers. The setters must supply the URL, auth key and client id before post; without a key or
 * id, post logs an error and returns without sending. A 200 response body is piped into the out
 * stream. A 201 body is parsed as JSON, and each entry under "content" goes to the policy
 * callback. Any other status dumps the error body to stderr and throws NHttpException. The busy
 * flag stays true while a post runs.
 */
package com.mirolio.appreneur;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class HttpAdapter {

    /**
     * The message is built with Locale.US, for example "HTTP status : 500 - Internal Server
     * Error". Status and reason are also kept as fields.
     */
    static class NHttpException extends IOException {
        protected int status;
        protected String reason;

        NHttpException(int status, String reason) {
            super(String.format(Locale.US, "HTTP status : %d - %s", status, reason));
            this.status = status;
            this.reason = reason;
        }
    }

    /**
     * Called once for each key and value pair of each object in a 201 response's content list.
     */
    interface NewPolicyCallback {
        void onNewPolicy(String key, String value);
    }

    /**
     * These defaults are sent as X-SDK and X-INST-ID until setSdkVersion or setInstId replaces
     * them.
     */
    private String SDK_VERSION = "1.82";
    private String INST_ID = "0";

    private String authKey;
    private String clientId;
    private String adId;
    private String device;
    private String url;

    private OutputStream out = new IOUtils.NullOutputStream();
    /**
     * Set at the start of the request and cleared in the finally block, so isBusy reads false
     * again after success or an exception.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * The seconds are multiplied by 1000 when applied, giving a 5000 ms connect and a 15000 ms
     * read timeout.
     */
    private final int TIMEOUT_CNNT_SEC = 5;
    private final int TIMEOUT_RECV_SEC = 15;

    private NewPolicyCallback newPolicyCallback;

    boolean isBusy() {
        return this.busy.get();
    }

    void post(InputStream in) throws Exception {
        this.post(in, "text/csv");
    }

    void post(InputStream in, String contentType) throws Exception {

        // The URL is built before the key checks, so an unset url becomes the string "null" and
        // throws MalformedURLException.
        URL u = new URL(String.format("%s", url));

        // A missing key returns quietly without throwing, so the caller can't tell from the call
        // that nothing was sent.
        if (authKey == null) {
            Debug.e("X-AUTH-KEY -> null");
            return;
        }
        if (clientId == null) {
            Debug.e("X-CLIENT-ID -> null");
            return;
        }

        HttpURLConnection conn = null;
        OutputStream outstream = null;
        InputStream instream = null;

        try {
            busy.set(true);

            // available() is taken as the body length. The caller must pass a stream whose
            // available() equals all remaining bytes, such as a ByteArrayInputStream.
            int contentLength = in.available();
            conn = (HttpURLConnection)u.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(TIMEOUT_RECV_SEC*1000);
            conn.setConnectTimeout(TIMEOUT_CNNT_SEC*1000);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("X-AUTH-KEY", authKey);
            conn.setRequestProperty("X-CLIENT-ID", clientId);

            conn.setRequestProperty("X-SDK", SDK_VERSION);
            conn.setRequestProperty("X-DEVICE", device);
            conn.setRequestProperty("X-INST-ID", INST_ID);

            if (adId != null) {
                conn.setRequestProperty("X-AD-ID", adId);
            }

            if (IOUtils.isEmulator()) {
                conn.setRequestProperty("X-SIMULATOR", "1");
            }

            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.connect();

            // The whole body is written before getResponseCode, which completes the request and
            // reads the status.
            outstream = conn.getOutputStream();
            pipe(in, outstream);

            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:  //uploaded
                    instream = conn.getInputStream();
                    pipe(instream, out);
                    break;
                case HttpURLConnection.HTTP_CREATED:  //created
                {
                    instream = conn.getInputStream();
                    setNewPolicy(instream);
                    break;
                }
                default:
                    // getErrorStream may return null, which pipe ignores.
                    instream = conn.getErrorStream();

                    NHttpException e = new NHttpException(conn.getResponseCode(), conn.getResponseMessage());
                    Debug.e(e.getMessage());
                    pipe(instream, System.err);
                    throw e;
            }
        }
        finally {
            if (outstream != null) {
                outstream.close();
            }
            if (instream != null) {
                instream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
            busy.set(false);
        }
    }

    /**
     * The body must be a JSON object whose "content" is a list of objects. Gson reads numbers as
     * Double, so a value of 3 arrives as "3.0". Malformed JSON or a different shape is caught and
     * printed, so the 201 still counts as success. With no callback set, the body is parsed and
     * then ignored.
     */
    private void setNewPolicy(InputStream in) {
        try {
            Gson gson = new GsonBuilder().create();
            Map map = gson.fromJson(new InputStreamReader(in, "UTF-8"), Map.class);

            if (newPolicyCallback != null) {
                List content = (List)map.get("content");
                if (content != null && content.size() > 0) {
                    Iterator iter = content.iterator();
                    while (iter.hasNext()) {
                        Map newPolicies = (Map)iter.next();

                        Set<Map.Entry> entries = newPolicies.entrySet();
                        for (Map.Entry entry : entries) {
                            Object value = entry.getValue();
                            newPolicyCallback.onNewPolicy(entry.getKey().toString(), value != null ? value.toString() : null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns 0 or less. A null source copies nothing, and
     * neither stream is closed here.
     */
    private void pipe(InputStream from, OutputStream to) throws IOException {
        if (from != null) {
            byte[] buf = new byte[2048];
            int len;
            while ((len = from.read(buf)) > 0) {
                to.write(buf, 0, len);
            }
        }
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * The value is used as-is for the request address on every post.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setSdkVersion(String SDK_VERSION) {
        this.SDK_VERSION = SDK_VERSION;
    }

    public void setInstId(String INST_ID) {
        this.INST_ID = INST_ID;
    }

    /**
     * While this is null, policy entries from 201 responses are dropped.
     */
    public void setNewPolicyCallback(NewPolicyCallback newPolicyCallback) {
        this.newPolicyCallback = newPolicyCallback;
    }
}
