/*
 * Runs one HTTP GET or POST off the main thread and delivers the answer to the Context that
 * created it. Callers set url, an optional post body and the session cookie, then call getPage,
 * which checks for an active network and otherwise broadcasts "noInternetConnection" locally. On a
 * 200 answer the body is kept as bytes and text, a psp session cookie longer than 10 characters is
 * stored in user row 1, and a PNG content type marks the answer as a captcha. A Login context gets
 * the result through its httpAnswer; a PushService context gets it parsed by ResponseParser.
 */
package com.galtalia.irzquickfind;

import static com.galtalia.irzquickfind.App.f;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetPage {
	Context context;
	PushService pushService;
	/**
	 * A null post makes the request a GET; any other value, even empty, makes it a POST with this
	 * body.
	 */
	String post;
	String url;
	/**
	 * Holds only the psp cookie value, without "psp=", and is replaced by a longer value from
	 * Set-Cookie.
	 */
	String cookies;
	byte[] binary;
	/**
	 * Switches to "captcha" on an image/png answer and is never set back on this instance.
	 */
	String content = "html";
	String userAgent = f("Tracker Android Client %s (%s %s, sdk %d)", "2.2", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);

	GetPage(Context context) {
		this.context = context;

		// Decides where answers go: a PushService gets parsed text, any other context is cast to
		// Login when an answer arrives.
		if(context instanceof PushService)
			pushService = (PushService) context;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void getPage() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();


		if( networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable() )
			new HTTPQuery().execute();
		else {

			// Without a network no request is made; "userHttpAuth" listeners get the current
			// cookies and the out value.
			Intent intent = new Intent("userHttpAuth").putExtra("cookies", cookies).putExtra("out", "noInternetConnection");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
	class HTTPQuery extends AsyncTask<Void, Void, Void>  {
		@Override
		protected Void doInBackground(Void... params) {

			HttpURLConnection c = null;
			InputStream bis = null;		
			try { 
				c = (HttpURLConnection) new URL(url).openConnection();
				c.setReadTimeout(10000);
				c.setConnectTimeout(10000);
				// Redirects are not followed, so a 302 reaches the caller as the text "302".
				c.setInstanceFollowRedirects(false);
				c.setUseCaches(false);
				c.setDoInput(true);
				c.setRequestProperty("User-Agent", userAgent);
				// setCookies must be called first: null cookies throws here and a Login gets
				// "socketException". Values of 5 characters or fewer send no Cookie header.
				if(cookies.length() > 5) c.setRequestProperty("Cookie", f("psp=%s", cookies));

				if (post == null) {
					c.setRequestMethod("GET");
				} else {
					c.setDoOutput(true);
					c.setRequestMethod("POST");
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					c.setRequestProperty("Content-Length", Integer.toString(post.length()));
					c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
					c.setFixedLengthStreamingMode(post.getBytes().length);
					DataOutputStream os = new DataOutputStream(c.getOutputStream()); 
					os.write(post.getBytes("UTF-8"));  
				}

				Integer responseCode = c.getResponseCode();
				String out;

				// Any status but 200 skips the body and headers, so out is just the code, e.g.
				// "404", and binary is not set.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					out = responseCode.toString();
				}
				else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bis = new BufferedInputStream(c.getInputStream());

					int i;
					// Reads byte by byte until -1; binary keeps the raw bytes for image answers,
					// while out is the body decoded with the platform charset and trimmed.
					do {
						i = bis.read();
						if (i != -1) bos.write(i);
					} while (i != -1);
					binary = bos.toByteArray();
					out = new String(binary).trim();
					bos.close();

					// Scans header keys from index 1 until the first null key.
					for (int n = 1; ; n++) {
						String headerName = c.getHeaderFieldKey(n);
						if (headerName == null)  break;
						if (headerName.equals("Set-Cookie")) { 
							// "psp=value; path=/" gives cookie "psp=value", and "psp=value" with no
							// attributes stays whole. A header without '=' throws here and ends in
							// the exception branch.
							String cookie = c.getHeaderField(n).split(";")[0];
							String cookieName = cookie.substring(0, cookie.indexOf("="));
							if (cookieName.equals("psp")) {
								String cookieValue = cookie.substring(cookie.indexOf("=")+1, cookie.length());
								// Short psp values are ignored, e.g. a 10-character value keeps
								// the old cookie; a longer one replaces it in memory and in user
								// row 1.
								if (cookieValue.length() > 10)  {
									cookies = cookie.substring(cookie.indexOf("=")+1, cookie.length());
									SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
									db.execSQL("update user set session = ? where id = 1", new Object[] {cookies});
									db.close();
								}
							}
						}
						if (headerName.equals("Content-Type")) {
							// Only an exact "image/png" matches; a value with parameters leaves
							// content unchanged.
							if(c.getHeaderField(n).equals("image/png")) content = "captcha";
						}
					}
				}
				// A Login gets the raw answer with bytes, cookie and content kind; a PushService
				// gets only the text, parsed.
				if(pushService == null) {
					((Login) context).httpAnswer.getHttpAnswer(out, binary, cookies, content);
				} else {
					ResponseParser.parseAnswer(pushService, out);
				}   

			} catch (Exception e) {
				App.d(f("-- error exception >>> %s", e.getMessage()));
				// Any failure, including a bad URL or a malformed cookie, reaches a Login as
				// "socketException"; a PushService gets no answer.
				if(pushService == null) ((Login) context).httpAnswer.getHttpAnswer("socketException", binary, cookies, content);
			} finally {
				if(c != null )  c.disconnect(); 
				if(bis != null) {
					try {
						bis.close();
					} catch (Exception e) {
						App.e(e);
					}
				}
			}
			return null;
		}
	}   

}
