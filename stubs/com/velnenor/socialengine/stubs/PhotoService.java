/*
 * Stand-in for the online photo service that Constants and Utils name, which can't be had here.
 * It serves, on 127.0.0.1 port 80 (stubs/hosts maps the service's host names there), the calls
 * that the plug-in makes: OAuth 1.0a sign-in for the one consumer it knows, the user, user
 * details, albums, album items, the library with uploads, and scaled images. The token steps are
 * served only over TLS on port 443, with the key pair of the keystore that the build makes and
 * that the tests' JVM trusts (javax.net.ssl.trustStore). Every API call must
 * carry that consumer's key, a live access token and a valid HMAC-SHA1 signature; anything else
 * is answered 401. Users, albums and photos live in memory and are added through its methods.
 */
package com.velnenor.socialengine.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.velnenor.socialengine.plugins.playmemories.Constants;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.descriptor.MaximalBodyDescriptor;
import org.apache.james.mime4j.parser.MimeTokenStream;

public final class PhotoService {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final long MAX_STORAGE = 5L << 30;

    private static final class User {
        String id, firstName, lastName, email;
        final List<Item> library = new ArrayList<>();
    }

    private static final class Album {
        String id, name;
        User owner;
        long created, modified;
        final List<Item> items = new ArrayList<>();
        final Set<User> members = new HashSet<>();
    }

    private static final class Item {
        String id, mimeType;
        User owner;
        long added;
        byte[] data;
    }

    /** A token with its secret; the user is null until a request token is authorized. */
    private static final class Token {
        String secret;
        User user;
    }

    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Album> mAlbums = new LinkedHashMap<>();
    private final Map<String, Item> mItems = new HashMap<>();
    private final Map<String, Token> mRequestTokens = new HashMap<>();
    private final Map<String, Token> mAccessTokens = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private User mSignedIn;
    private int mNextId;
    private HttpServer mServer;
    private HttpsServer mSecureServer;
    private ExecutorService mExecutor;

    public synchronized PhotoService start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        mSecureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mSecureServer.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        mSecureServer.setExecutor(mExecutor);
        mSecureServer.createContext("/", this::handle);
        mSecureServer.start();
        return this;
    }

    private static SSLContext serverContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public synchronized void stop() {
        mServer.stop(0);
        mSecureServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Adds a user; the first one added is the one that the sign-in page signs in. */
    public synchronized String addUser(String firstName, String lastName, String email) {
        User user = new User();
        user.id = newId("u");
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        mUsers.put(user.id, user);
        if (mSignedIn == null) {
            mSignedIn = user;
        }
        return user.id;
    }

    public synchronized String addAlbum(String ownerId, String name) {
        Album album = new Album();
        album.id = newId("a");
        album.owner = mUsers.get(ownerId);
        album.name = name;
        album.created = album.modified = now();
        mAlbums.put(album.id, album);
        return album.id;
    }

    public synchronized void joinAlbum(String userId, String albumId) {
        mAlbums.get(albumId).members.add(mUsers.get(userId));
    }

    /** Stores a file of the owner's: in the album with that id, or in the library for null. */
    public synchronized String addItem(String ownerId, String albumId, String mimeType, byte[] data) {
        Item item = new Item();
        item.id = newId("m");
        item.owner = mUsers.get(ownerId);
        item.mimeType = mimeType;
        item.added = now();
        item.data = data;
        mItems.put(item.id, item);
        if (albumId == null) {
            item.owner.library.add(item);
        } else {
            Album album = mAlbums.get(albumId);
            album.items.add(item);
            album.modified = item.added;
        }
        return item.id;
    }

    private String newId(String prefix) {
        return String.format("%s%05d", prefix, ++mNextId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            synchronized (this) {
                respond(exchange);
            }
        } catch (GeneralSecurityException | MimeException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange)
            throws IOException, GeneralSecurityException, MimeException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        if (path.equals("/external-landing")) {
            Token token = mRequestTokens.get(query.get("token"));
            if (token == null || mSignedIn == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            token.user = mSignedIn;
            exchange.getResponseHeaders().set("Location", query.get("redirect_url")
                    + "?oauth_token=" + encode(query.get("token")));
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        Map<String, String> oauth = new TreeMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = OAUTH_PARAM.matcher(header == null ? "" : header);
        while (matcher.find()) {
            oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        String tokenId = oauth.get("oauth_token");
        boolean tokenStep = path.startsWith("/api/2.0/oauth/");
        Token token = tokenStep ? mRequestTokens.get(tokenId) : mAccessTokens.get(tokenId);
        if ((tokenStep && !(exchange instanceof HttpsExchange))
                || !Constants.API_KEY.equals(oauth.get("oauth_consumer_key"))
                || (tokenId != null && token == null) || (tokenId == null && !tokenStep)
                || !signatureOf(exchange, oauth, token).equals(oauth.get("oauth_signature"))) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        if (path.equals("/api/2.0/oauth/request_token") && tokenId == null) {
            sendToken(exchange, mRequestTokens, null);
        } else if (path.equals("/api/2.0/oauth/access_token") && token.user != null) {
            mRequestTokens.remove(tokenId);
            sendToken(exchange, mAccessTokens, token.user);
        } else if (tokenStep) {
            send(exchange, 401, "text/plain", new byte[0]);
        } else {
            api(exchange, path, query, token.user);
        }
    }

    private void api(HttpExchange exchange, String path, Map<String, String> query, User user)
            throws IOException, MimeException {
        String[] parts = path.split("/");
        String method = exchange.getRequestMethod();
        if (path.equals("/api/2.0/user")) {
            sendJson(exchange, "{\"primary_email\":" + quote(user.email) + "}");
        } else if (path.equals("/api/2.5/users/details")) {
            List<String> list = new ArrayList<>();
            for (String id : query.getOrDefault("id_list", "").split(",")) {
                User u = mUsers.get(id);
                if (u != null) {
                    list.add(userJson(u));
                }
            }
            sendJson(exchange, "{\"list\":" + list + "}");
        } else if (path.equals("/api/2.5/albums")) {
            List<String> list = new ArrayList<>();
            for (Album album : mAlbums.values()) {
                if (("true".equals(query.get("created")) && album.owner == user)
                        || ("true".equals(query.get("joined")) && album.members.contains(user))) {
                    list.add(albumJson(album));
                }
            }
            sendPage(exchange, query, list, "total_user_albums");
        } else if (parts.length >= 5 && path.startsWith("/api/2.5/albums/") && method.equals("GET")) {
            Album album = mAlbums.get(parts[4]);
            if (album == null || (album.owner != user && !album.members.contains(user))) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (parts.length == 5) {
                sendJson(exchange, albumJson(album));
            } else {
                sendItems(exchange, query, album.items, parts.length > 6 ? parts[6] : null);
            }
        } else if (path.equals("/api/2.5/library") && method.equals("POST")) {
            byte[] data = upload(exchange);
            String id = addItem(user.id, null,
                    URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data)), data);
            sendJson(exchange, "{\"Id\":" + quote(id) + "}");
        } else if (path.startsWith("/api/2.5/library")) {
            sendItems(exchange, query, user.library, parts.length > 4 ? parts[4] : null);
        } else if (parts.length == 7 && path.startsWith("/api/2.0/file/") && parts[5].equals("thumb")
                && mItems.containsKey(parts[4])) {
            sendThumb(exchange, mItems.get(parts[4]), Integer.parseInt(parts[6]));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Sends the item's image scaled to the width; 404 for a file that is no image. */
    private static void sendThumb(HttpExchange exchange, Item item, int width) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(item.data));
        if (image == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        boolean png = "image/png".equals(item.mimeType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, png ? "png" : "jpg", out);
        send(exchange, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    /** Reads the "file" part of a multipart upload. */
    private static byte[] upload(HttpExchange exchange) throws IOException, MimeException {
        MimeTokenStream stream = MimeTokenStream.createMaximalDescriptorStream();
        stream.parseHeadless(exchange.getRequestBody(),
                exchange.getRequestHeaders().getFirst("Content-Type"));
        for (int state = stream.getState(); state != MimeTokenStream.T_END_OF_STREAM;
                state = stream.next()) {
            if (state == MimeTokenStream.T_BODY && "file".equals(((MaximalBodyDescriptor)
                    stream.getBodyDescriptor()).getContentDispositionParameters().get("name"))) {
                return stream.getInputStream().readAllBytes();
            }
        }
        throw new IOException("No file in the upload");
    }

    private void sendItems(HttpExchange exchange, Map<String, String> query, List<Item> items,
            String itemId) throws IOException {
        List<String> list = new ArrayList<>();
        for (Item item : items) {
            if (itemId == null) {
                list.add(itemJson(item));
            } else if (item.id.equals(itemId)) {
                sendJson(exchange, itemJson(item));
                return;
            }
        }
        if (itemId != null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            sendPage(exchange, query, list, "total_user_items");
        }
    }

    private void sendPage(HttpExchange exchange, Map<String, String> query, List<String> list,
            String totalName) throws IOException {
        int from = Math.min(list.size(), Integer.parseInt(query.getOrDefault("index", "0")));
        int to = query.containsKey("limit")
                ? Math.min(list.size(), from + Integer.parseInt(query.get("limit"))) : list.size();
        sendJson(exchange, "{\"list\":" + list.subList(from, to) + ",\"" + totalName + "\":"
                + list.size() + "}");
    }

    private void sendToken(HttpExchange exchange, Map<String, Token> tokens, User user)
            throws IOException {
        Token token = new Token();
        token.secret = randomHex();
        token.user = user;
        String id = randomHex();
        tokens.put(id, token);
        send(exchange, 200, "application/x-www-form-urlencoded", ("oauth_token=" + id
                + "&oauth_token_secret=" + token.secret).getBytes(StandardCharsets.UTF_8));
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The HMAC-SHA1 signature of the request as the plug-in signs it: the method, the URL
     * without its query, and the oauth_ parameters.
     */
    private static String signatureOf(HttpExchange exchange, Map<String, String> oauth, Token token)
            throws GeneralSecurityException {
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            if (!param.getKey().equals("oauth_signature") && !param.getKey().equals("realm")) {
                params.append(params.length() == 0 ? "" : "&").append(encode(param.getKey()))
                        .append('=').append(encode(param.getValue()));
            }
        }
        boolean secure = exchange instanceof HttpsExchange;
        String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase()
                .replace(secure ? ":443" : ":80", "");
        String base = exchange.getRequestMethod() + "&"
                + encode((secure ? "https://" : "http://") + host
                        + exchange.getRequestURI().getRawPath()) + "&"
                + encode(params.toString());
        String key = encode(Constants.API_SECRET) + "&" + encode(token == null ? "" : token.secret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(
                mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    private String userJson(User user) {
        long used = 0;
        for (Item item : mItems.values()) {
            used += item.owner == user ? item.data.length : 0;
        }
        return "{\"Id\":" + quote(user.id) + ",\"FirstName\":" + quote(user.firstName)
                + ",\"LastName\":" + quote(user.lastName) + ",\"Avatar\":"
                + quote("http://ws.playmemoriesonline.com/api/2.0/user/" + user.id + "/avatar")
                + ",\"AvatarUpdateDate\":\"0\",\"UsedSpace\":" + used + ",\"MaxStorage\":"
                + MAX_STORAGE + ",\"AccountType\":\"free\",\"AccountStatus\":\"active\"}";
    }

    private static String albumJson(Album album) {
        int images = 0;
        for (Item item : album.items) {
            images += item.mimeType.startsWith("image/") ? 1 : 0;
        }
        return "{\"Id\":" + quote(album.id) + ",\"IdOwner\":" + quote(album.owner.id)
                + ",\"Name\":" + quote(album.name) + ",\"TotalImages\":" + images
                + ",\"DateCreated\":" + album.created + ",\"DateModified\":" + album.modified + "}";
    }

    private static String itemJson(Item item) {
        return "{\"Id\":" + quote(item.id) + ",\"IdOwner\":" + quote(item.owner.id)
                + ",\"MimeType\":" + quote(item.mimeType) + ",\"DateAdded\":" + item.added + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
