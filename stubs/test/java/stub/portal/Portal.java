// Stand-in for the game portal ids.gameportal.example (a game's server, not rebuilt here): an HTTP server on a free
// loopback port, reached through StartApp's https handler, reading the request path. Accounts and products come from
// stubs/portal.properties; users, access tokens and balances live in memory.
package stub.portal;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Portal {

	public final List<String> paths = new CopyOnWriteArrayList<>();
	public final int port;

	private final Properties data = new Properties();
	private final Map<String, String> users = new HashMap<>(), tokens = new HashMap<>(); // login, token -> user
	private final Map<String, Integer> balances = new HashMap<>();

	public Portal() throws IOException {
		data.load(new FileReader("stubs/portal.properties", UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		paths.add(path);
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			form.put(pair[0], URLDecoder.decode(pair[pair.length - 1], UTF_8));
		}
		Map<String, Object> answer = switch (path) {
		case "/users/logout" -> Map.of("success", true);
		case "/api/client" -> "email".equals(form.get("type")) ? emailLogin(form.get("email"), form.get("password"))
				: login(form.get("type"), form.get("device_id"));
		case "/facebook/login" -> login("facebook", form.get("access_token"));
		case "/api/payment" -> payment(form.getOrDefault("order_data", ""));
		default -> Map.of();
		};
		byte[] body = new JSONObject(answer).toString().getBytes(UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Map<String, Object> emailLogin(String email, String password) {
		String accountPassword = data.getProperty("account." + email);
		if (accountPassword == null) {
			return failure("No account has this e-mail");
		}
		return accountPassword.equals(password) ? login("email", email) : failure("Wrong password");
	}

	/** Gives the user of this kind of login and ID a fresh access token. */
	private Map<String, Object> login(String kind, String id) {
		if (id == null || id.isEmpty()) {
			return failure("A " + kind + " login needs an ID");
		}
		String user = users.computeIfAbsent(kind + ":" + id, key -> String.valueOf(1001 + users.size()));
		String token = new BigInteger(130, new SecureRandom()).toString(32);
		tokens.put(token, user);
		return Map.of("success", true, "result", Map.of("access_token", token, "user", user));
	}

	private static Map<String, Object> failure(String message) {
		return Map.of("success", false, "message", message);
	}

	/** Credits the product to the user whose access token the developer payload holds. */
	private Map<String, Object> payment(String orderData) {
		try {
			JSONObject order = new JSONObject(orderData);
			String user = tokens.get(new JSONObject(order.getString("developerPayload")).optString("token"));
			String chips = data.getProperty("product." + order.optString("productId"));
			if (user == null) {
				return Map.of("code", "unauthorized", "message", "The payment's access token is not a live login");
			} else if (chips == null) {
				return Map.of("code", "unknown_product", "message", "No product " + order.optString("productId"));
			}
			balances.merge(user, Integer.parseInt(chips), Integer::sum);
			return Map.of("code", "completed", "message", "Payment completed", "balance", balances.get(user));
		} catch (JSONException e) {
			return Map.of("code", "invalid_order", "message", "The order could not be read");
		}
	}
}
