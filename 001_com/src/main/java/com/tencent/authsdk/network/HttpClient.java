/*
 * Sends JSON requests to the authentication server and turns every outcome into a JSONObject
 * instead of throwing. sendRequest is the entry for POSTs: it picks sendHttpsRequest or
 * sendHttpRequest by the useHttps flag, which refreshProtocol derives from SdkState's configured
 * serverUrl when the client is built. Both POST paths build the address from that serverUrl, the
 * caller's path and the configured bizToken, and on success return the parsed response body. Any
 * non-200 status or caught exception becomes a small object holding a numeric code, so callers
 * such as RequestTask must inspect that code rather than catch errors.
 */
package com.tencent.authsdk.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import com.tencent.authsdk.config.SdkState;

public class HttpClient {

    /**
     * Shared instance created lazily by getInstance; the constructor is public, so other instances
     * can exist, each with its own useHttps.
     */
    private static HttpClient _ins = null;
    /**
     * Set per instance by refreshProtocol; a later change to serverUrl has no effect until
     * refreshProtocol is called again.
     */
    private boolean useHttps;

    public HttpClient() {
        refreshProtocol();
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances.
     */
    public static synchronized HttpClient getInstance() {
        if (_ins == null) {
            _ins = new HttpClient();
        }
        return _ins;
    }

    public void refreshProtocol() {
        if (SdkState.getAuthConfig().serverUrl.contains("https:")) {
            useHttps = true;
        } else {
            useHttps = false;
        }
    }

    /**
     * path is appended to the configured base URL, not a full address.
     */
    public JSONObject sendRequest(String body, String path, String userAgent) {
        // Routing depends only on useHttps, so the scheme serverUrl had at the last
        // refreshProtocol decides the connection type.
        if (useHttps) {
            return sendHttpsRequest(body, path, userAgent);
        } else {
            return sendHttpRequest(body, path, userAgent);
        }
    }

    /**
     * sendGetRequest
     *
     * @param bodyData   bodyData
     * @param serviceUrl serviceUrl
     * @return json object
     */
    public JSONObject sendGetRequest(String bodyData, String serviceUrl) {
        // Takes a full URL and ignores bodyData. The cast to HttpsURLConnection makes a plain http
        // URL fail with ClassCastException, which ends as -827. Failures are stored under
        // "retcode", while the POST paths use "ErrorCode".
        int errorCode = 0;
        HttpsURLConnection conn = null;
        BufferedReader br = null;
        JSONObject json = null;
        try {
            URL u = new URL(serviceUrl);
            conn = (HttpsURLConnection) u.openConnection();
            conn.setRequestMethod("GET");

            // getResponseCode sends the request and blocks; no connect or read timeout is set
            // here, so the connection's defaults apply.
            int HttpResult = conn.getResponseCode();
            // Only 200 counts as success; any other status, such as 404, comes back as retcode 404
            // and the body is not read.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                Log.i("Tencent-tag", "sendGetRequest response:" + sb.toString());
                // A body that is not valid JSON throws JSONException and ends as -850, leaving
                // json null.
                json = new JSONObject(sb.toString());
            } else {
                errorCode = HttpResult;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            errorCode = -822;
        } catch (ConnectException e) {
            e.printStackTrace();
            errorCode = -824;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorCode = -823;
        } catch (SocketException e) {
            e.printStackTrace();
            errorCode = -825;

        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -826;

        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = -850;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -827;
        } finally {
            // Closing and disconnecting here runs on every path, so a failure while reading still
            // releases the connection.
            try {
                if (br != null) {
                    br.close();
                    br = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }

        // json is null exactly when the status was not 200 or an exception was caught, so the
        // error object takes its place.
        if (json == null) {
            try {
                json = new JSONObject();
                json.put("retcode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * https request
     */
    private JSONObject sendHttpsRequest(String bodyData, String path, String userAgent) {
        int errorCode = 0;
        HttpsURLConnection conn = null;
        JSONObject json = null;
        DataOutputStream dos = null;
        BufferedReader br = null;

        try {
            StringBuilder url = new StringBuilder();
            url.append(SdkState.getAuthConfig().serverUrl)
                    .append(path)
                    .append("?BizToken=")
                    .append(SdkState.getAuthConfig().bizToken);

            String serviceUrl = url.toString();
            // Logs the base address and path only, leaving the BizToken query out of the log.
            Log.d("Tencent-tag", "SendHttpsRequest: " + SdkState.getAuthConfig().serverUrl + path);
            URL u = new URL(serviceUrl);
            conn = (HttpsURLConnection) u.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("user-agent", userAgent);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    "application/json");

            // Connect gives up after 5 seconds and each read after 60 seconds, both well below
            // RequestTask's 180-second watchdog, so a stalled server normally yields a code here
            // first.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);// 60000
            // Output must be enabled before connect for the later getOutputStream call to succeed.
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);

            conn.connect();

            // A null or empty body sends a POST with no content; otherwise the text is written as
            // UTF-8 bytes and the stream is closed before the status is read.
            if (bodyData != null && !bodyData.equals("")) {
                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(bodyData.getBytes("utf-8"));
                dos.flush();
                dos.close();
                dos = null;
            }
            int rspCode = conn.getResponseCode();

            // Only status 200 reads the body; any other status is passed back as the code itself,
            // so a 500 reply becomes {"ErrorCode":500}.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                Map<String, List<String>> headers = null;
                headers = conn.getHeaderFields();
                // If the response has no seq header, get returns null and the resulting
                // NullPointerException reaches the generic handler, giving -827.
                String seq = headers.get("seq").get(0);
                Log.i("Tencent-tag", path + "-seq:" + seq);
                InputStream is = conn.getInputStream();

                br = new BufferedReader(new InputStreamReader(is));
                StringBuffer sb = new StringBuffer();
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(new String(line.getBytes(), "utf-8"));
                }
                // Resources are closed and nulled as soon as the body is read, so the finally
                // block skips them rather than closing twice.
                br.close();
                br = null;
                conn.disconnect();
                conn = null;
                json = new JSONObject(sb.toString());
            } else {
                errorCode = rspCode;
            }

        } catch (MalformedURLException e) {
            // Java requires a subclass to be caught before its parent: MalformedURLException,
            // ClientProtocolException and the timeout and socket exceptions all extend
            // IOException, and ConnectException extends SocketException, so reordering these
            // clauses would not compile.
            errorCode = -820;
        } catch (ClientProtocolException e) {
            errorCode = -821;
        } catch (ConnectTimeoutException e) {
            errorCode = -822;
        } catch (ConnectException e) {
            errorCode = -824;
        } catch (SocketTimeoutException e) {
            errorCode = -823;
        } catch (SocketException e) {
            errorCode = -825;
        } catch (IOException e) {
            errorCode = -826;
        } catch (JSONException e) {
            // A 200 reply whose body is not valid JSON lands here as -850.
            errorCode = -850;
        } catch (Exception e) {
            // Any other failure, including a runtime exception, becomes -827.
            errorCode = -827;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                    dos = null;
                }
                if (br != null) {
                    br.close();
                    br = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }

        // Failure results use the key "ErrorCode", which RequestTask reads, with the same codes as
        // sendGetRequest.
        if (json == null) {
            try {
                json = new JSONObject();
                json.put("ErrorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Plain-HTTP counterpart of sendHttpsRequest: same address building, timeouts, body handling
     * and error codes, on an HttpURLConnection.
     */
    private JSONObject sendHttpRequest(String bodyData, String path, String userAgent) {
        int errorCode = 0;
        HttpURLConnection conn = null;
        JSONObject json = null;
        DataOutputStream dos = null;
        BufferedReader br = null;

        try {
            StringBuilder url = new StringBuilder();
            url.append(SdkState.getAuthConfig().serverUrl)
                    .append(path)
                    .append("?BizToken=")
                    .append(SdkState.getAuthConfig().bizToken);
            String serviceUrl = url.toString();

            URL u = new URL(serviceUrl);
            conn = (HttpURLConnection) u.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    "application/json");

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);// 60000
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);

            conn.connect();

            if (bodyData != null && !bodyData.equals("")) {
                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(bodyData.getBytes("utf-8"));
                dos.flush();
                dos.close();
                dos = null;
            }
            int rspCode = conn.getResponseCode();

            if (rspCode == HttpURLConnection.HTTP_OK) {
                Map<String, List<String>> headers = null;
                headers = conn.getHeaderFields();
                // Same seq header lookup as the HTTPS path; a missing header again ends as -827.
                String seq = headers.get("seq").get(0);
                Log.i("Tencent-tag", path + "-seq:" + seq);
                InputStream is = conn.getInputStream();

                br = new BufferedReader(new InputStreamReader(is));
                StringBuffer sb = new StringBuffer();
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(new String(line.getBytes(), "utf-8"));
                }
                br.close();
                br = null;
                conn.disconnect();
                conn = null;
                json = new JSONObject(sb.toString());
            } else {
                errorCode = rspCode;
            }

        } catch (MalformedURLException e) {
            errorCode = -820;
        } catch (ClientProtocolException e) {
            errorCode = -821;
        } catch (ConnectTimeoutException e) {
            errorCode = -822;
        } catch (ConnectException e) {
            errorCode = -824;
        } catch (SocketTimeoutException e) {
            errorCode = -823;
        } catch (SocketException e) {
            errorCode = -825;
        } catch (IOException e) {
            errorCode = -826;
        } catch (JSONException e) {
            errorCode = -850;
        } catch (Exception e) {
            errorCode = -827;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                    dos = null;
                }
                if (br != null) {
                    br.close();
                    br = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }

        // Same failure wrapping as sendHttpsRequest, so both schemes look identical to
        // RequestTask.
        if (json == null) {
            try {
                json = new JSONObject();
                json.put("ErrorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
