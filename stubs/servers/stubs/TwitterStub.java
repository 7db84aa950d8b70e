/*
 * Stand-in for Twitter, a sign-in service that can't be had here: a JDK HttpServer on 127.0.0.1 at
 * a free port that answers twitter4j's OAuth request token, authenticate (sends the browser to the
 * callback with the oauth_token and a verifier), access token (only for a verifier it gave out)
 * and statuses/update (only with an access token it gave out), keeping the statuses it got.
 * Signatures are not checked. start() points twitter4j at it through twitter4j's own system
 * properties, which twitter4j reads once, when its first TwitterFactory is made.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStub {

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
	/** request token -> callback, then request token -> verifier once authenticated */
	private final Map<String, String> callbacks = new HashMap<>();
	private final Map<String, String> verifiers = new HashMap<>();
	private final List<String> accessTokens = new ArrayList<>();
	private int next = 1;

	public static TwitterStub start() throws IOException {
		TwitterStub stub = new TwitterStub();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", stub::handle);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
		System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
		return stub;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		// OAuth parameters come in the Authorization header or in the form body.
		Map<String, String> params = AppServerStub.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		String token = params.get("oauth_token");
		switch (ex.getRequestURI().getPath()) {
		case "/oauth/request_token":
			String requestToken = "request" + next++;
			callbacks.put(requestToken, params.get("oauth_callback"));
			AppServerStub.reply(ex, null, "oauth_token=" + requestToken + "&oauth_token_secret=secret"
					+ "&oauth_callback_confirmed=true");
			return;
		case "/oauth/authenticate":
			String query = ex.getRequestURI().getQuery();
			String asked = query == null ? null : AppServerStub.form(query).get("oauth_token");
			if (callbacks.containsKey(asked)) {
				String verifier = "verifier" + next++;
				verifiers.put(asked, verifier);
				ex.getResponseHeaders().add("Location", callbacks.get(asked) + "?oauth_token=" + asked
						+ "&oauth_verifier=" + verifier);
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			break;
		case "/oauth/access_token":
			String verifier = params.get("oauth_verifier");
			if (verifier != null && verifier.equals(verifiers.remove(token))) {
				String accessToken = next++ + "-access";
				accessTokens.add(accessToken);
				AppServerStub.reply(ex, null, "oauth_token=" + accessToken + "&oauth_token_secret=secret"
						+ "&user_id=1&screen_name=ribbon_user");
				return;
			}
			break;
		case "/1.1/statuses/update.json":
			if (accessTokens.contains(token)) {
				String status = params.get("status");
				// Kept even when it repeats an earlier status, which Twitter refuses as a
				// duplicate.
				statuses.add(status);
				// Twitter answers with the whole tweet. This gives only the text and an id, which
				// is the count of statuses held.
				AppServerStub.reply(ex, null, "{\"id\":" + statuses.size() + ",\"text\":" + AppServerStub.quote(status) + "}");
				return;
			}
			break;
		default:
		}
		ex.sendResponseHeaders(401, -1);
		ex.close();
	}
}
