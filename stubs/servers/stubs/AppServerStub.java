/*
 * Stand-in for the app's server, which can't be reached from here: register2.php and vote2.php
 * (the votes_server setting), querystats2.json, votes.json and vote_ribbon.php (the app_server
 * setting). A JDK HttpServer on 127.0.0.1 at a free port that keeps the registered keys and the
 * proposals, and computes every answer from them. The real server places a client by its address;
 * this one gives each new key the country of its setting stub_country (default Spain). It can
 * start from a seed file of earlier keys and proposals (stubs/servers/seed.tsv).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppServerStub {

	/** key -> {ribbon code, country} */
	private final Map<String, String[]> keys = new LinkedHashMap<>();
	/** {idpro, votes, country, text} */
	private final List<String[]> proposals = new ArrayList<>();
	private final HttpServer server;

	public AppServerStub(String seedFile) throws IOException {
		if (seedFile != null) {
			for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (f[0].equals("key")) keys.put(f[1], new String[] {f[2], f[3]});
				if (f[0].equals("proposal")) proposals.add(new String[] {f[1], f[2], f[3], f[4]});
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String key = form.getOrDefault("key", "");
		String ribbon = form.getOrDefault("ribbon_color", "");
		switch (ex.getRequestURI().getPath()) {
		case "/register2.php":
			if (key.isEmpty() || ribbon.isEmpty()) {
				reply(ex, "Error: key and ribbon_color are needed", "");
			} else {
				keys.put(key, new String[] {ribbon, System.getProperty("stub_country", "Spain")});
				reply(ex, "Registered", "");
			}
			break;
		case "/vote2.php":
			if (!keys.containsKey(key) || ribbon.isEmpty()) {
				reply(ex, "Error: unknown key", "");
			} else {
				keys.get(key)[0] = ribbon;
				reply(ex, "Voted", "");
			}
			break;
		case "/querystats2.json":
			reply(ex, null, querystats());
			break;
		case "/votes.json":
			reply(ex, null, votes());
			break;
		case "/vote_ribbon.php":
			String answer = "Error: unknown proposal";
			for (String[] p : proposals) {
				if (p[0].equals(form.get("idpro"))) {
					p[1] = String.valueOf(Integer.parseInt(p[1]) + 1);
					answer = "OK";
				}
			}
			reply(ex, answer, answer);
			break;
		default:
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	/** {"<ribbon code>": {"<country>": "<count>"}} over the keys held. */
	private String querystats() {
		Map<String, Map<String, Integer>> counts = new TreeMap<>();
		for (String[] k : keys.values()) {
			counts.computeIfAbsent(k[0], c -> new TreeMap<>()).merge(k[1], 1, Integer::sum);
		}
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Map<String, Integer>> ribbon : counts.entrySet()) {
			if (json.length() > 1) json.append(',');
			json.append(quote(ribbon.getKey())).append(":{");
			String sep = "";
			for (Map.Entry<String, Integer> country : ribbon.getValue().entrySet()) {
				json.append(sep).append(quote(country.getKey())).append(':').append(quote(String.valueOf(country.getValue())));
				sep = ",";
			}
			json.append('}');
		}
		return json.append('}').toString();
	}

	/** [{"idpro", "proposal", "votes", "country"}] over the proposals held. */
	private String votes() {
		StringBuilder json = new StringBuilder("[");
		for (String[] p : proposals) {
			if (json.length() > 1) json.append(',');
			json.append("{\"idpro\":").append(quote(p[0])).append(",\"proposal\":").append(quote(p[3]))
					.append(",\"votes\":").append(quote(p[1])).append(",\"country\":").append(quote(p[2])).append('}');
		}
		return json.append(']').toString();
	}

	static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static void reply(HttpExchange ex, String message, String body) throws IOException {
		if (message != null) ex.getResponseHeaders().add("MsgSolidarityRibbon", message);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
