// Stands in for the service's servers: the access server (check-in), the business server (session
// packets, and every business method through Business) and the push server (long poll), as one
// program on port 8801 of loopback. Tests start it in-process with start(); main runs it alone.
//
// Routes: POST /phone/index.do, form userId=&password= (check-in; JSON {ret:238, userId, sessionId, teaKey,
// busiIP, port} or {ret, msg}); POST /packet (login 0x0011 / logout 0x0013 packets, laid out as the
// app's NetProtocolLayer says); GET /push?sessionId= (the next push as {type, content}, or 204 after
// 25 s); anything else Business.handle(path without '/', params, files), null = 404, sent as
// Business.contentType(path).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

	public static final int PORT = 8801;
	private static final long PUSH_WAIT_MILLIS = 25000;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private static HttpServer sServer;
	/** Every session handed out at check-in, to its account. */
	private static final Map<String, State.Account> sSessions = new ConcurrentHashMap<String, State.Account>();
	/** The phone (the login packet's imei) each logged-in session runs on. */
	private static final Map<String, String> sPhones = new ConcurrentHashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();

	public static void main(String[] args) {
		start();
		System.out.println("stand-in server on port " + PORT);
	}

	/** Starts the server once; returns at once if it runs already (also in another class loader). */
	public static synchronized void start() {
		if (sServer != null) {
			return;
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			server.createContext("/", new Router());
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "stand-in");
					t.setDaemon(true);
					return t;
				}
			}));
			server.start();
			sServer = server;
		} catch (BindException e) {
			// a stand-in already has the port
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class Router implements HttpHandler {

		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				String path = ex.getRequestURI().getPath().substring(1);
				Map<String, String> params = new HashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				parseForm(ex.getRequestURI().getRawQuery(), params);
				byte[] body = readAll(ex.getRequestBody());
				String contentType = ex.getRequestHeaders().getFirst("Content-Type");
				if (contentType != null && contentType.startsWith("multipart/form-data")) {
					parseMultipart(body, contentType, params, files);
				} else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
					parseForm(new String(body, UTF8), params);
				}
				params.put("_host", ex.getRequestHeaders().getFirst("Host"));
				byte[] answer;
				String type = "application/json; charset=UTF-8";
				if (path.equals("phone/index.do")) {
					answer = checkIn(params).getBytes(UTF8);
				} else if (path.equals("packet")) {
					answer = packet(body);
					type = "application/octet-stream";
				} else if (path.equals("push")) {
					String msg = State.pollPush(params.get("sessionId"), PUSH_WAIT_MILLIS);
					if (msg == null) {
						ex.sendResponseHeaders(204, -1);
						return;
					}
					answer = msg.getBytes(UTF8);
				} else {
					answer = Business.handle(path, params, files);
					type = Business.contentType(path);
				}
				if (answer == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		}
	}

	private static String checkIn(Map<String, String> params) {
		State.Account acct = State.account(params.get("userId"));
		if (acct == null) {
			return "{\"ret\":1,\"msg\":\"This account is not registered\"}";
		}
		if (!acct.password.equals(params.get("password"))) {
			return "{\"ret\":2,\"msg\":\"Wrong password\"}";
		}
		String sessionId = token();
		sSessions.put(sessionId, acct);
		String host = params.get("_host");
		int colon = host.lastIndexOf(':');
		return "{\"ret\":238,\"userId\":" + acct.userId + ",\"sessionId\":\"" + sessionId + "\",\"teaKey\":\""
				+ token() + "\",\"busiIP\":\"" + host.substring(0, colon) + "\",\"port\":"
				+ host.substring(colon + 1) + "}";
	}

	/** Answers a login (0x0011) or logout (0x0013) packet; ret 1 = no such session. */
	private static byte[] packet(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		short cmd = in.readShort();
		int userId = in.readInt();
		String sessionId = in.readUTF();
		if (cmd != 0x0011 && cmd != 0x0013) {
			return null;
		}
		State.Account acct = sSessions.get(sessionId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(cmd + 1);
		out.writeInt(userId);
		synchronized (State.LOCK) {
			if (acct == null || acct.userId != userId) {
				out.writeInt(1);
			} else if (cmd == 0x0011) {
				in.readByte();
				in.readUTF();
				in.readUTF();
				String imei = in.readUTF();
				String old = acct.sessionId;
				// the same phone logging in again only renews its session
				if (old != null && !old.equals(sessionId) && !imei.equals(sPhones.get(old))) {
					State.pushToSession(old, 1, "This account logged in on another phone at "
							+ new SimpleDateFormat("HH:mm").format(new Date()) + ".");
				}
				acct.sessionId = sessionId;
				sPhones.put(sessionId, imei);
				out.writeInt(0);
				out.writeLong(System.currentTimeMillis());
				out.writeUTF(acct.sn == null ? "" : acct.sn);
			} else {
				sSessions.remove(sessionId);
				if (sessionId.equals(acct.sessionId)) {
					acct.sessionId = null;
				}
				out.writeInt(0);
			}
		}
		return bytes.toByteArray();
	}

	private static String token() {
		return Long.toHexString(sRandom.nextLong()) + Long.toHexString(sRandom.nextLong());
	}

	private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				params.put(URLDecoder.decode(pair, "UTF-8"), "");
			} else {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** Fields with a filename go to files, the others to params. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(LATIN1);
		byte[] headEnd = "\r\n\r\n".getBytes(LATIN1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, headEnd, start);
			if (next < 0 || head < 0) {
				break;
			}
			String headers = new String(body, start, head - start, UTF8);
			byte[] data = Arrays.copyOfRange(body, head + 4, next - 2);
			String name = attribute(headers, "name");
			if (attribute(headers, "filename") != null) {
				files.put(name, data);
			} else {
				params.put(name, new String(data, UTF8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = from; i <= a.length - b.length; i++) {
			int j = 0;
			while (j < b.length && a[i + j] == b[j]) {
				j++;
			}
			if (j == b.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
