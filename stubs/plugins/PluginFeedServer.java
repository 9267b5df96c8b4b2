/*
 * Stand-in for the plugin feed server, which is not rebuilt: a small HTTP server on this
 * machine. POST /plugin/update takes an AppPluginInfo ({"app_key","channel_id","plugin":[{name,
 * version}]}) and answers the change set computed from the catalog it holds against the
 * versions sent; GET /plugin/file/<name>_<version> serves a catalog plugin's file.
 */
package plugins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.s1.lib.plugin.dynload.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginFeedServer {

	private static final int ACTIVE = 0, PAUSED = 1, DELETED = 2;

	private static final class Entry {
		String className;
		int version;
		byte[] file;
		int state;
	}

	private final Map<String, Entry> catalog = new ConcurrentHashMap<String, Entry>();
	/** The request bodies received, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	/** Listens on the loopback address; port 0 takes a free one. */
	public PluginFeedServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/plugin/update", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String body = new String(FileUtils.readBytes(ex.getRequestBody()), "UTF-8");
				requests.add(body);
				send(ex, changeSet(JsonParser.parseString(body).getAsJsonObject()).toString().getBytes("UTF-8"));
			}
		});
		server.createContext("/plugin/file/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String file = ex.getRequestURI().getPath().substring("/plugin/file/".length());
				Entry e = catalog.get(file.substring(0, file.lastIndexOf('_')));
				if (e == null || !file.equals(fileName(file.substring(0, file.lastIndexOf('_')), e))) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				send(ex, e.file);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Puts a plugin version into the catalog. */
	public void publish(String name, String className, int version, byte[] file) {
		Entry e = new Entry();
		e.className = className;
		e.version = version;
		e.file = file;
		catalog.put(name, e);
	}

	public void pause(String name) {
		setState(name, PAUSED);
	}

	public void delete(String name) {
		setState(name, DELETED);
	}

	private void setState(String name, int state) {
		Entry e = catalog.get(name);
		if (e == null) {
			e = new Entry();
			catalog.put(name, e);
		}
		e.state = state;
	}

	/** add: in the catalog, not sent; update: sent at a lower version; pause, delete: sent. */
	private JsonObject changeSet(JsonObject app) {
		Map<String, Integer> sent = new HashMap<String, Integer>();
		if (app.has("plugin")) {
			for (JsonElement p : app.getAsJsonArray("plugin")) {
				sent.put(p.getAsJsonObject().get("name").getAsString(), p.getAsJsonObject().get("version").getAsInt());
			}
		}
		JsonArray add = new JsonArray(), update = new JsonArray(), pause = new JsonArray(), delete = new JsonArray();
		for (Map.Entry<String, Entry> c : catalog.entrySet()) {
			String name = c.getKey();
			Entry e = c.getValue();
			Integer version = sent.get(name);
			if (e.state == ACTIVE && version == null) {
				add.add(item(name, e));
			} else if (e.state == ACTIVE && version < e.version) {
				update.add(item(name, e));
			} else if (e.state == PAUSED && version != null) {
				pause.add(nameOnly(name));
			} else if (e.state == DELETED && version != null) {
				delete.add(nameOnly(name));
			}
		}
		JsonObject result = new JsonObject();
		result.add("add", add);
		result.add("update", update);
		result.add("pause", pause);
		result.add("delete", delete);
		JsonObject answer = new JsonObject();
		answer.add("result", result);
		return answer;
	}

	private JsonObject item(String name, Entry e) {
		JsonObject o = nameOnly(name);
		o.addProperty("class", e.className);
		o.addProperty("version", e.version);
		o.addProperty("url", "http://127.0.0.1:" + getPort() + "/plugin/file/" + fileName(name, e));
		o.addProperty("md5", md5(e.file));
		return o;
	}

	private static JsonObject nameOnly(String name) {
		JsonObject o = new JsonObject();
		o.addProperty("name", name);
		return o;
	}

	private static String fileName(String name, Entry e) {
		return name + "_" + e.version;
	}

	private static String md5(byte[] bytes) {
		try {
			return FileUtils.md5(bytes);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
