/*
 * A request comes into handle, which merges the query, form body and OAuth header fields into one
 * map and routes it under the server's lock. It then writes back JSON, plain text, a PNG or a 302
 * redirect; route raises redirects and error replies as HttpError.
 */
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
import java.util.HashMap;
import java.util.HashSet;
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
 * Stand-in for the Twitter API (not the real service): a small server on 127.0.0.1 that answers
 * the requests twitter4j 2.2.6 sends for the app's calls. It holds users, tweets, favourites and
 * follows, and keeps what it is sent, so later reads show it: OAuth 1.0a request and access tokens
 * (signatures are not checked), a sign-in page that redirects to the callback with a verifier for
 * the signed-in user (or denied), 1/statuses/home_timeline, retweet, update, favorites/create|destroy,
 * friendships/create|destroy, and each user's avatar as a one-colour PNG. start() points
 * twitter4j's base addresses (its twitter4j.* system properties) at it.
 */
public class TwitterServer {

    public static class User {
        public final long id;
        public final String name;
        public final String screenName;
        public final Set<Long> following = new HashSet<Long>();

        User(long id, String name, String screenName) {
            this.id = id;
            this.name = name;
            this.screenName = screenName;
        }
    }

    public static class Tweet {
        public final long id;
        public final User user;
        public final String text;
        public final long time;
        public final Tweet retweetOf;
        public final Set<Long> favoritedBy = new HashSet<Long>();

        Tweet(long id, User user, String text, long time, Tweet retweetOf) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.time = time;
            this.retweetOf = retweetOf;
        }
    }

    /** A token pair; for a request token, the callback, verifier and signed-in user too. */
    static class Token {
        final String secret = UUID.randomUUID().toString();
        String callback;
        String verifier;
        User user;
    }

    public final List<User> users = new ArrayList<User>();
    public final List<Tweet> tweets = new ArrayList<Tweet>();
    /** The account that the sign-in page signs in; null: the user denies access. */
    public User signedIn;
    private final Map<String, Token> requestTokens = new HashMap<String, Token>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private long nextId = 1000;
    /** One server for the class loader: twitter4j keeps the addresses it first read (ConfigurationContext). */
    private static HttpServer server;
    private static TwitterServer current;
    public static String base;

    /** Starts the server once, points twitter4j at it and returns a fresh, empty data set. */
    public static synchronized TwitterServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> current.handle(ex));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        // Set on each start: another Robolectric sandbox (class loader) may have its own server.
        System.setProperty("twitter4j.restBaseURL", base + "1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        current = new TwitterServer();
        return current;
    }

    public synchronized User addUser(String name, String screenName) {
        User user = new User(nextId++, name, screenName);
        users.add(user);
        if (signedIn == null) {
            signedIn = user;
        }
        return user;
    }

    public synchronized Tweet addTweet(User user, String text, long time) {
        Tweet tweet = new Tweet(nextId++, user, text, time, null);
        tweets.add(tweet);
        return tweet;
    }

    /** Signs a user in without the browser and returns {token, secret}. */
    public synchronized String[] grantAccess(User user) {
        Token token = new Token();
        token.user = user;
        String key = user.id + "-" + UUID.randomUUID();
        accessTokens.put(key, token);
        return new String[] { key, token.secret };
    }

    public synchronized User findUser(String screenName) {
        for (User user : users) {
            if (user.screenName.equalsIgnoreCase(screenName)) {
                return user;
            }
        }
        return null;
    }

    synchronized Tweet findTweet(long id) {
        for (Tweet tweet : tweets) {
            if (tweet.id == id) {
                return tweet;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String header = ex.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("OAuth ")) {
                for (String part : header.substring(6).split(",")) {
                    String[] kv = part.trim().split("=", 2);
                    params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
                }
            }
            String path = ex.getRequestURI().getPath();
            Object result;
            synchronized (this) {
                result = route(path, params);
            }
            if (result instanceof byte[]) {
                type = "image/png";
                body = (byte[]) result;
            } else if (result instanceof String) {
                type = "text/plain";
                body = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            body = (status == 302 ? e.getMessage() : "{\"error\":" + JSONObject.quote(e.getMessage()) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = new byte[0];
        }
        if (status == 302) {
            ex.getResponseHeaders().set("Location", new String(body, StandardCharsets.UTF_8));
            ex.sendResponseHeaders(302, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private Object route(String path, Map<String, String> params)
            throws HttpError, JSONException, IOException {
        if (path.equals("/oauth/request_token")) {
            Token token = new Token();
            token.callback = params.get("oauth_callback");
            String key = UUID.randomUUID().toString();
            requestTokens.put(key, token);
            return "oauth_token=" + key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true";
        }
        if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
            Token token = requestTokens.get(params.get("oauth_token"));
            if (token == null) {
                throw new HttpError(401, "Invalid request token");
            }
            if (signedIn == null) {
                throw new HttpError(302, token.callback + "?denied=" + params.get("oauth_token"));
            }
            token.user = signedIn;
            token.verifier = UUID.randomUUID().toString();
            throw new HttpError(302, token.callback + "?oauth_token=" + params.get("oauth_token")
                    + "&oauth_verifier=" + token.verifier);
        }
        if (path.equals("/oauth/access_token")) {
            Token request = requestTokens.get(params.get("oauth_token"));
            if (request == null || request.verifier == null || !request.verifier.equals(params.get("oauth_verifier"))) {
                throw new HttpError(401, "Invalid verifier");
            }
            requestTokens.remove(params.get("oauth_token"));
            String[] pair = grantAccess(request.user);
            return "oauth_token=" + pair[0] + "&oauth_token_secret=" + pair[1] + "&user_id=" + request.user.id
                    + "&screen_name=" + request.user.screenName;
        }
        if (path.startsWith("/avatar/")) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((Long.parseLong(path.substring(8)) % 7) / 7f, 0.6f, 0.8f);
            for (int i = 0; i < 48 * 48; i++) {
                image.setRGB(i % 48, i / 48, rgb);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        }
        Token access = accessTokens.get(params.get("oauth_token"));
        if (access == null) {
            throw new HttpError(401, "Could not authenticate you.");
        }
        User me = access.user;
        // Only count and page pick the slice here; since_id and max_id, which the real home
        // timeline honours, are ignored.
        if (path.equals("/1/statuses/home_timeline.json")) {
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
            JSONArray list = new JSONArray();
            int skip = (page - 1) * count;
            List<Tweet> newestFirst = new ArrayList<Tweet>(tweets);
            newestFirst.sort((a, b) -> Long.compare(b.time, a.time));
            for (Tweet tweet : newestFirst) {
                if (list.length() < count && (tweet.user == me || me.following.contains(tweet.user.id)) && skip-- <= 0) {
                    list.put(toJson(tweet, me));
                }
            }
            return list;
        }
        // Any non-empty text is accepted, repeats included, whereas the real service refuses a
        // duplicate status with a 403.
        if (path.equals("/1/statuses/update.json")) {
            String text = params.get("status");
            if (text == null || text.isEmpty()) {
                throw new HttpError(403, "Missing status");
            }
            return toJson(addTweet(me, text, System.currentTimeMillis()), me);
        }
        if (path.startsWith("/1/statuses/retweet/") || path.startsWith("/1/favorites/")) {
            Tweet tweet = findTweet(Long.parseLong(path.substring(path.lastIndexOf('/') + 1, path.length() - 5)));
            if (tweet == null) {
                throw new HttpError(404, "No status found with that ID.");
            }
            // Favouriting a tweet that is already favourited just keeps it, whereas the real API
            // answers 403 for that.
            if (path.startsWith("/1/favorites/create/")) {
                tweet.favoritedBy.add(me.id);
            } else if (path.startsWith("/1/favorites/destroy/")) {
                tweet.favoritedBy.remove(me.id);
            } else {
                // A user may retweet their own tweet or the same tweet repeatedly here, each time
                // making a new tweet; the real service refuses both.
                tweet = new Tweet(nextId++, me, "RT @" + tweet.user.screenName + ": " + tweet.text,
                        System.currentTimeMillis(), tweet);
                tweets.add(tweet);
            }
            return toJson(tweet, me);
        }
        if (path.equals("/1/friendships/create.json") || path.equals("/1/friendships/destroy.json")) {
            User other = findUser(params.get("screen_name"));
            if (other == null) {
                throw new HttpError(404, "Not found");
            }
            if (path.contains("create")) {
                me.following.add(other.id);
            } else {
                me.following.remove(other.id);
            }
            return toJson(other);
        }
        throw new HttpError(404, "Sorry, that page does not exist");
    }

    /**
     * Every user gets followers_count 0, protected false and a created_at of the epoch, whatever
     * their follows; the real service reports the account's actual values.
     */
    private JSONObject toJson(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("name", user.name).put("screen_name", user.screenName)
                .put("profile_image_url", base + "avatar/" + user.id).put("created_at", date(0))
                .put("protected", false).put("followers_count", 0);
    }

    private JSONObject toJson(Tweet tweet, User me) throws JSONException {
        JSONObject json = new JSONObject().put("id", tweet.id).put("text", tweet.text)
                .put("created_at", date(tweet.time)).put("source", "web")
                .put("favorited", tweet.favoritedBy.contains(me.id)).put("user", toJson(tweet.user));
        if (tweet.retweetOf != null) {
            json.put("retweeted_status", toJson(tweet.retweetOf, me));
        }
        return json;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
