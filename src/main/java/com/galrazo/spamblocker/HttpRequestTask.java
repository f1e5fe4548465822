/*
 * Runs an HTTP request off the main thread and returns the response body as one string, or a small
 * JSON error object on failure. The first argument is the URL. With no further arguments a GET is
 * sent; otherwise the remaining arguments are read as name, value pairs and posted as a UTF-8
 * form. Every failure path returns {"error": message} with one of the two constructor messages, so
 * the result parses as JSON either way.
 */
package com.galrazo.spamblocker;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class HttpRequestTask extends AsyncTask {

    /**
     * This message is used for unknown hosts and for any other unexpected failure.
     */
    private String fallbackError;
    /**
     * This message is used for connect timeouts and for any status other than 200.
     */
    private String timeoutError;

    public HttpRequestTask(String fallbackErrorMessage, String timeoutErrorMessage) {
        fallbackError = fallbackErrorMessage;
        timeoutError = timeoutErrorMessage;
    }

    protected String fetch(String... requestStrings) {
        try {
            StringBuilder text = new StringBuilder();
            BasicHttpParams params = new BasicHttpParams();
            // The connect and socket read timeouts are 15000 ms each.
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            HttpConnectionParams.setLinger(params, 15000);
            DefaultHttpClient hc = new DefaultHttpClient(params);
            HttpUriRequest request;
            // An empty argument array makes requestStrings[0] throw, and the general catch turns
            // that into the fallback error.
            if (requestStrings.length <= 1) {
                request = new HttpGet(requestStrings[0]);
            } else {
                HttpPost post = new HttpPost(requestStrings[0]);
                request = post;
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Steps over name, value pairs, and a trailing name without a value is dropped.
                // For example, {url, "a", "1", "b"} posts only a=1.
                for (int i = 1; i < requestStrings.length; i+=2) {
                    if (i + 1 < requestStrings.length) {
                        nameValuePairs.add(new BasicNameValuePair(requestStrings[i], requestStrings[i + 1]));
                    }
                }
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            }
            HttpResponse response = hc.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream in = response.getEntity().getContent();
                // The body is decoded as windows-1251, while the form is sent as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "windows-1251"));
                String line;
                while (true) {
                    // readLine strips line breaks, so a multi-line body comes back joined with no
                    // separators.
                    line = reader.readLine();
                    if (line == null) break;

                    text.append(line);
                }
                reader.close();
                hc.getConnectionManager().shutdown();
                return text.toString();
            } else {
                // Any non-200 status reports the timeout message, not a message specific to the
                // status.
                return String.format("{ \"error\": \"%s\" }", timeoutError);
            }
        } catch (ConnectTimeoutException e) {
            return String.format("{ \"error\": \"%s\" }", timeoutError);
        } catch (UnknownHostException e) {
            // An unresolved host gets the fallback message, the same as any other exception.
            return String.format("{ \"error\": \"%s\" }", fallbackError);
        } catch (Exception ex) {
            return String.format("{ \"error\": \"%s\" }", fallbackError);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // AsyncTask passes an Object array, which is copied into a String array. A non-String
        // element makes this copy throw before fetch's error handling applies.
        return fetch(Arrays.copyOf(params, params.length, String[].class));
    }
}
