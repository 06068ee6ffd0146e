package com.quametix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One request to the web service on its own thread. The answer is posted to the handler as
 * message what: arg1 0 with the JSONObject, -3 without an active network, -1 when the connection
 * fails, -2 when the answer is not HTTP 200 with a JSON object.
 */
public class HttpConn extends Thread {
    private final Handler handler;
    private final int what;
    private final String deviceID;
    private final int cmd;

    public HttpConn(Handler handler, int what, String deviceID, int cmd) {
        this.handler = handler;
        this.what = what;
        this.deviceID = deviceID;
        this.cmd = cmd;
        start();
    }

    @Override
    public void run() {
        Context context = MyApp.getAppContext();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            handler.obtainMessage(what, -3, 0).sendToTarget();
            return;
        }

        HttpURLConnection conn = null;
        int result = -2;
        JSONObject json = null;
        try {
            URL url = new URL(context.getString(R.string.server_url)
                    + "?cmd=" + cmd
                    + "&id=" + URLEncoder.encode(deviceID, "UTF-8")
                    + "&self=" + URLEncoder.encode(KeyStore.GetDeviceID(), "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    body.write(buf, 0, n);
                json = new JSONObject(body.toString("UTF-8"));
                result = 0;
            }
        } catch (IOException e) {
            result = -1;
        } catch (JSONException e) {
            result = -2;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        handler.obtainMessage(what, result, 0, json).sendToTarget();
    }
}
