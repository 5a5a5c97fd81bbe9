package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Graph API and its sign-in page (not the real service): a small server
 * on 127.0.0.1 holding users, friends and posts. GET /dialog/oauth signs in the user chosen with
 * signIn() and redirects to redirect_uri#access_token=..; with nobody signed in it redirects with
 * error=access_denied. With a token it issued it answers GET /me, GET /me/home (the posts of the
 * user and the user's friends, newest first, with their likes and comments), POST /{post}/comments
 * and POST /{post}/likes, which it keeps so later reads show them; any other token gets the Graph's
 * OAuthException. GET /{user}/picture is a one-colour PNG of that user. start() points
 * FacebookService's base addresses (system properties garrivan.facebook.graph and .signin) at it.
 */
public class FacebookGraph {
  static class Post {
    String id, fromId, toId, message;
    long time;
    Set<String> likes = new LinkedHashSet<>();
    JSONArray comments = new JSONArray();
  }

  private final Map<String, String> names = new HashMap<>();
  private final Map<String, Set<String>> friends = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final List<Post> posts = new ArrayList<>();
  private String signedIn;
  private final HttpServer server;

  private FacebookGraph() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  /** Starts a server and points the Graph and sign-in addresses at it. */
  public static FacebookGraph start() throws IOException {
    FacebookGraph graph = new FacebookGraph();
    String base = "http://127.0.0.1:" + graph.server.getAddress().getPort();
    System.setProperty("garrivan.facebook.graph", base);
    System.setProperty("garrivan.facebook.signin", base);
    return graph;
  }

  public void stop() {
    server.stop(0);
  }

  /** Adds a user, a friend of each of friendIds (and they of it). */
  public synchronized void addUser(String id, String name, String... friendIds) {
    names.put(id, name);
    friends.computeIfAbsent(id, k -> new LinkedHashSet<>());
    for (String friend : friendIds) {
      friends.get(id).add(friend);
      friends.computeIfAbsent(friend, k -> new LinkedHashSet<>()).add(id);
    }
  }

  /** Adds a post by fromId on toId's wall (null: its own) at time (ms); returns its id. */
  public synchronized String addPost(String fromId, String toId, String message, long time) {
    Post post = new Post();
    post.id = fromId + "_" + (posts.size() + 1);
    post.fromId = fromId;
    post.toId = toId;
    post.message = message;
    post.time = time;
    posts.add(post);
    return post.id;
  }

  /** The user that the sign-in page signs in; null makes it deny. */
  public synchronized void signIn(String userId) {
    signedIn = userId;
  }

  /** Issues a token for userId, as signing in does. */
  public synchronized String token(String userId) {
    String token = UUID.randomUUID().toString().replace("-", "");
    tokens.put(token, userId);
    return token;
  }

  /** Ids of the users that like postId. */
  public synchronized Set<String> likes(String postId) {
    return find(postId).likes;
  }

  /** The comments on postId, as /me/home shows them. */
  public synchronized JSONArray comments(String postId) {
    return find(postId).comments;
  }

  private Post find(String postId) {
    for (Post post : posts) {
      if (post.id.equals(postId)) return post;
    }
    return null;
  }

  private synchronized void answer(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
      }
    }
    String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
    try {
      if (path[0].equals("dialog")) {
        String redirect = params.get("redirect_uri");
        exchange.getResponseHeaders().set("Location", signedIn == null ? redirect + "?error_reason=user_denied&error=access_denied"
            : redirect + "#access_token=" + token(signedIn) + "&expires_in=0");
        send(exchange, 302, "text/html", new byte[0]);
      } else if (path.length == 2 && path[1].equals("picture")) {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor(Math.floorMod(path[0].hashCode() * 97, 360) / 360f, 0.6f, 0.9f));
        graphics.fillRect(0, 0, 50, 50);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
      } else if (!tokens.containsKey(params.get("access_token"))) {
        error(exchange, 400, "Error validating access token: The session is invalid.");
      } else {
        String me = tokens.get(params.get("access_token"));
        boolean post = exchange.getRequestMethod().equals("POST");
        if (!post && path[0].equals("me") && path.length == 1) {
          json(exchange, user(me));
        } else if (!post && path[0].equals("me") && path.length == 2 && path[1].equals("home")) {
          json(exchange, new JSONObject().put("data", home(me)));
        } else if (post && path.length == 2 && find(path[0]) != null && path[1].equals("comments")) {
          Post target = find(path[0]);
          String id = target.id + "_" + (target.comments.length() + 1);
          target.comments.put(new JSONObject().put("id", id).put("from", user(me)).put("message", params.get("message"))
              .put("created_time", time(System.currentTimeMillis())));
          json(exchange, new JSONObject().put("id", id));
        } else if (post && path.length == 2 && find(path[0]) != null && path[1].equals("likes")) {
          find(path[0]).likes.add(me);
          send(exchange, 200, "text/javascript", "true".getBytes(StandardCharsets.UTF_8));
        } else {
          error(exchange, 404, "Unknown path components: " + exchange.getRequestURI().getPath());
        }
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private JSONArray home(String me) throws JSONException {
    List<Post> shown = new ArrayList<>();
    for (Post post : posts) {
      if (post.fromId.equals(me) || friends.get(me).contains(post.fromId) || me.equals(post.toId)) shown.add(post);
    }
    shown.sort((a, b) -> Long.compare(b.time, a.time));
    JSONArray data = new JSONArray();
    for (Post post : shown) {
      JSONObject item = new JSONObject().put("id", post.id).put("from", user(post.fromId)).put("message", post.message)
          .put("created_time", time(post.time)).put("updated_time", time(post.time));
      if (post.toId != null) item.put("to", new JSONObject().put("data", new JSONArray().put(user(post.toId))));
      JSONArray likes = new JSONArray();
      for (String id : post.likes) likes.put(user(id));
      item.put("likes", new JSONObject().put("data", likes).put("count", likes.length()));
      item.put("comments", new JSONObject().put("data", post.comments).put("count", post.comments.length()));
      data.put(item);
    }
    return data;
  }

  private JSONObject user(String id) throws JSONException {
    return new JSONObject().put("id", id).put("name", names.get(id));
  }

  private static String time(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
    JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException");
    send(exchange, status, "text/javascript", new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
  }

  private void json(HttpExchange exchange, JSONObject json) throws IOException {
    send(exchange, 200, "text/javascript", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
