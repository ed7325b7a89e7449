/*
 * Issues a one-off HTTP GET whose query string is built from a map and hands the text result to a
 * callback interface. The request runs on a new worker thread and the answer comes back through a
 * Handler on the main looper, so callbacks may touch the UI.
 */
package com.ixberia.wechatsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class WXHttp {

	public interface WKHttpCallback {
		void OnCall(String results);
	}

	//GET off the main thread; the body, or "-1" on any failure, goes to the callback on the main thread
	public static void get(final String url, final Map<String, Object> params, final WKHttpCallback callback)
	{
		// Bound to the main looper rather than to the caller's looper, so get may be called from
		// any thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String results = "-1";
				try {
					StringBuilder query = new StringBuilder();
					for (Map.Entry<String, Object> e : params.entrySet()) {
						// The first pair gets '?' and later ones '&', in the map's iteration
						// order: {a=1, b="x y"} gives ?a=1&b=x+y, and a null value is sent as the
						// text null.
						query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) != -1;) {
							body.write(buf, 0, n);
						}
						in.close();
						results = body.toString("UTF-8");
					}
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String answer = results;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.OnCall(answer);
					}
				});
			}
		}).start();
	}
}
