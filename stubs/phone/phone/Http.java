package phone;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the phone's HTTP stack under HttpURLConnection. On Android that class is OkHttp
 * underneath, not the JDK's: among other things a flush or close of the request stream after the
 * response has been read is harmless there (the app's multipart uploads do that), where the JDK
 * throws "closed". So the phone answers http URLs with OkHttp too: the request body is kept until
 * the response is asked for, then sent in one request; the response streams as it arrives.
 */
public class Http extends HttpURLConnection {
	static final OkHttpClient client = new OkHttpClient();
	static boolean installed;

	/** Once per JVM (an earlier sandbox may have done it already). */
	public static synchronized void install() {
		if (installed) return;
		installed = true;
		try {
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) {
					return new Http(u);
				}

				@Override
				protected URLConnection openConnection(URL u, Proxy p) {
					return new Http(u);
				}
			});
		} catch (Error e) {
			// the factory of an earlier sandbox of this JVM is in place
		}
	}

	final Map<String, List<String>> headers = new LinkedHashMap<>();
	final ByteArrayOutputStream body = new ByteArrayOutputStream();
	Response response;

	Http(URL url) {
		super(url);
	}

	@Override
	public void connect() {
		connected = true;
	}

	@Override
	public void disconnect() {
		if (response != null) response.close();
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public void setRequestProperty(String key, String value) {
		if (connected) throw new IllegalStateException("Already connected");
		headers.put(key, new ArrayList<>(Collections.singletonList(value)));
	}

	@Override
	public void addRequestProperty(String key, String value) {
		if (connected) throw new IllegalStateException("Already connected");
		headers.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	@Override
	public String getRequestProperty(String key) {
		for (Map.Entry<String, List<String>> h : headers.entrySet()) {
			if (h.getKey().equalsIgnoreCase(key)) return h.getValue().get(0);
		}
		return null;
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return Collections.unmodifiableMap(headers);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (!doOutput) throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
		if (method.equals("GET")) method = "POST";
		connected = true;
		return body;
	}

	/** Sends the request, once, when the first part of the response is asked for. */
	void execute() throws IOException {
		if (response != null) return;
		connected = true;
		Request.Builder b = new Request.Builder().url(url);
		String type = null;
		for (Map.Entry<String, List<String>> h : headers.entrySet()) {
			if (h.getKey().equalsIgnoreCase("Content-Type")) type = h.getValue().get(0);
			for (String v : h.getValue()) b.addHeader(h.getKey(), v);
		}
		boolean hasBody = method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
		b.method(method, hasBody ? RequestBody.create(type == null ? null : MediaType.parse(type), body.toByteArray()) : null);
		OkHttpClient c = client.newBuilder()
				.connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
				.readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
				.followRedirects(getInstanceFollowRedirects()).build();
		response = c.newCall(b.build()).execute();
		responseCode = response.code();
		responseMessage = response.message();
	}

	@Override
	public int getResponseCode() throws IOException {
		execute();
		return response.code();
	}

	@Override
	public String getResponseMessage() throws IOException {
		execute();
		return response.message();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		execute();
		if (response.code() >= HTTP_BAD_REQUEST) throw new FileNotFoundException(url.toString());
		return response.body().byteStream();
	}

	@Override
	public InputStream getErrorStream() {
		return response != null && response.code() >= HTTP_BAD_REQUEST ? response.body().byteStream() : null;
	}

	@Override
	public String getHeaderField(String name) {
		try {
			execute();
		} catch (IOException e) {
			return null;
		}
		return name == null ? "HTTP/1.1 " + response.code() + " " + response.message() : response.header(name);
	}

	@Override
	public String getHeaderFieldKey(int n) {
		try {
			execute();
		} catch (IOException e) {
			return null;
		}
		return n <= 0 || n > response.headers().size() ? null : response.headers().name(n - 1);
	}

	@Override
	public String getHeaderField(int n) {
		try {
			execute();
		} catch (IOException e) {
			return null;
		}
		if (n == 0) return getHeaderField(null);
		return n > response.headers().size() ? null : response.headers().value(n - 1);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		try {
			execute();
		} catch (IOException e) {
			return Collections.emptyMap();
		}
		Map<String, List<String>> all = new LinkedHashMap<>(response.headers().toMultimap());
		all.put(null, Collections.singletonList(getHeaderField(null)));
		return all;
	}
}
