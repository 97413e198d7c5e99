/*
 * Sends one POST to the tracking service and passes the reply text to a listener. request builds
 * the address from the stored server URL and the method name, shows a progress dialog through the
 * main-thread handler, then calls post on a new thread. post form-encodes the parameters, reads
 * the body and hands it to replyText, which takes the string element's content and unescapes XML
 * entities. Both success and failure go back to the main thread and close the dialog; success
 * calls the listener, and failure shows a toast without calling it.
 */
package common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.xinmai.yunyeliankong.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One call to the tracking service: the parameters are POSTed form-encoded to
 * {@code <server URL>/<method>} off the main thread, and the text of the XML
 * {@code <string>} element the service wraps its reply in reaches the listener on the main
 * thread, with the request code the screen gave.
 */
public class ApiRequest {

	/**
	 * The method name and request code come back with the body, so one listener can tell apart
	 * several requests.
	 */
	public interface ResponseListener {
		void onResponse(String method, int code, String body);
	}

	/**
	 * DOTALL lets the group span line breaks; the group is greedy, so with several string elements
	 * it runs from the first opening tag to the last closing tag.
	 */
	private static final Pattern STRING_ELEMENT = Pattern.compile(
			"<string[^>]*>(.*)</string>", Pattern.DOTALL);

	/**
	 * Matches the five named entities and numeric references, both decimal such as &#38; and hex
	 * such as &#x26;.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#x?[0-9a-fA-F]+|lt|gt|amp|quot|apos);");

	private final Context context;
	private final int code;
	private final String progressText;
	private final String method;
	/**
	 * Bound to the main looper, so dialog, toast and listener calls run on the main thread
	 * whichever thread calls request.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Read on the main thread only when a reply arrives, so it may be set any time before then; if
	 * it is still null, the reply is dropped.
	 */
	private ResponseListener listener;
	private ProgressDialog progressDialog;

	public ApiRequest(Context context, int code, String progressText, String method) {
		this.context = context;
		this.code = code;
		this.progressText = progressText;
		this.method = method;
	}

	public ApiRequest(Context context, int code, boolean showProgress, String method) {
		// With showProgress false the text is null, which showProgress takes to mean no dialog.
		this(context, code, showProgress ? context.getString(R.string.loading_str) : null, method);
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void setListener(ResponseListener listener) {
		setResponseListener(listener);
	}

	/** Sends the parameters; every other send name leads here. */
	public void request(final Map<String, ?> params) {
		final String url = SessionStore.getInstance(context).getServerUrl() + "/" + method;
		// Posted before the worker thread starts, and the handler runs messages in order, so the
		// dialog is always shown before the dismiss that the reply posts.
		mainHandler.post(new Runnable() {
			public void run() {
				showProgress();
			}
		});
		// The thread is named after the method, so it can be found in a thread dump.
		new Thread(new Runnable() {
			public void run() {
				try {
					final String body = post(url, params);
					mainHandler.post(new Runnable() {
						public void run() {
							dismissProgress();
							if (listener != null) {
								listener.onResponse(method, code, body);
							}
						}
					});
				} catch (Exception e) {
					// Any failure ends here, whether a malformed URL, a timeout, a non-200 status
					// or a read error; the listener is not called, so a screen waiting for it gets
					// nothing.
					mainHandler.post(new Runnable() {
						public void run() {
							dismissProgress();
							Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}, "ApiRequest-" + method).start();
	}

	public void send(Map<String, ?> params) {
		request(params);
	}

	public void execute(Map<String, ?> params) {
		request(params);
	}

	public void sendSilently(Map<String, ?> params) {
		request(params);
	}

	public void executePoll(Map<String, ?> params) {
		request(params);
	}

	public void executeAsync(Map<String, ?> params) {
		request(params);
	}

	private void showProgress() {
		// No dialog is shown without text, for a context that is not an Activity, or for an
		// activity that is finishing.
		if (progressText == null || !(context instanceof Activity)
				|| ((Activity) context).isFinishing()) {
			return;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(progressText);
		// Not cancelable, so the user cannot close the dialog while the request runs.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Set to null in every case, so the next request on this instance starts with no dialog.
		progressDialog = null;
	}

	private static String post(String url, Map<String, ?> params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Null parameters send an empty body.
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Keys and values are URL-encoded as UTF-8; String.valueOf turns a null value into
				// the text "null".
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Each limit is 15 seconds; going past either throws, and the request ends with the
			// error toast.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 becomes an exception, so an error page never reaches the
			// listener.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which stops the loop; each chunk adds up to 4096
			// bytes.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return replyText(bytes.toString("UTF-8"));
		} finally {
			// Runs even when writing, reading or the status check throws, so the connection is
			// always released.
			conn.disconnect();
		}
	}

	/** The content of the reply's XML string element, unescaped; the whole text if it has none. */
	static String replyText(String xml) {
		// Example: from <string xmlns="x">a &amp;lt; b</string> the group is "a &amp;lt; b"; the
		// single pass turns &amp; into &, and the scan then continues after it, so the result is
		// "a &lt; b" and a doubly escaped entity is unescaped only once.
		Matcher element = STRING_ELEMENT.matcher(xml);
		// A reply with no string element is unescaped whole.
		String text = element.find() ? element.group(1) : xml;
		Matcher entity = ENTITY.matcher(text);
		StringBuffer out = new StringBuffer();
		while (entity.find()) {
			String name = entity.group(1);
			String value;
			if (name.startsWith("#x")) {
				// Example: &#x26; parses "26" as hex to 38 and gives "&"; the value is cast to a
				// single char.
				value = String.valueOf((char) Integer.parseInt(name.substring(2), 16));
			} else if (name.startsWith("#")) {
				value = String.valueOf((char) Integer.parseInt(name.substring(1)));
			} else {
				// The last branch is apos, since the pattern allows only these five names.
				value = name.equals("lt") ? "<" : name.equals("gt") ? ">"
						: name.equals("amp") ? "&" : name.equals("quot") ? "\"" : "'";
			}
			// quoteReplacement keeps a "$" or "\" in the value literal; without it
			// appendReplacement would read them as group references.
			entity.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		entity.appendTail(out);
		return out.toString();
	}
}
