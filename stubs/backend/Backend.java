package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Replacement of the app's own PHP server (its users/*.php endpoints), which is not here: form
 * POSTs in, JSON out, state in memory, seeded from stubs/backend/seed.json. It also serves the
 * photos, as plain images of one colour each: /photos/RRGGBB.png. A user_id that it does not know
 * answers status 2.
 */
public class Backend {
    private static class Member {
        int uid;
        String fbId, username, gender, birthday, oneSignalId = "";
        List<String> photos = new ArrayList<>();
        Double latitude, longitude;
        List<String> likesFb = new ArrayList<>();
    }

    private final Map<Integer, Member> users = new LinkedHashMap<>();
    /** from user id -> (to user id -> action: 0 pass, 1 like) */
    private final Map<Integer, Map<Integer, Integer>> seen = new HashMap<>();
    private final String baseUrl;
    private final HttpServer server;
    private int lastId = 0;

    /** Starts the server on the host and port of serverUrl, as the app's server_url names them. */
    public static Backend start(String serverUrl) throws IOException, JSONException {
        return new Backend(serverUrl);
    }

    private Backend(String serverUrl) throws IOException, JSONException {
        baseUrl = serverUrl;
        JSONArray seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            Member m = newMember(s.getString("fb_id"), s.getString("username"), s.getString("gender"), s.getString("birthday"));
            JSONArray colours = s.getJSONArray("photos");
            for (int j = 0; j < colours.length(); j++)
                m.photos.add(baseUrl + "/photos/" + colours.getString(j) + ".png");
            if (s.has("latitude")) {
                m.latitude = s.getDouble("latitude");
                m.longitude = s.getDouble("longitude");
            }
            JSONArray likes = s.getJSONArray("likes_fb");
            for (int j = 0; j < likes.length(); j++)
                m.likesFb.add(likes.getString(j));
        }
        URI uri = URI.create(serverUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        try {
            if (path.startsWith("/photos/")) {
                body = photo(path.substring("/photos/".length()));
                type = "image/png";
            } else if (path.startsWith("/users/") && exchange.getRequestMethod().equals("POST")) {
                JSONObject answer = answer(path.substring("/users/".length()), form(exchange.getRequestBody()));
                body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | JSONException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Form fields by name; a list sent as name[0]=a&name[1]=b (or name[]=...) is gathered under name. */
    private static Map<String, List<String>> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        Map<String, List<String>> fields = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String name = URLDecoder.decode(kv[0], "UTF-8").replaceAll("\\[.*$", "");
            if (!fields.containsKey(name))
                fields.put(name, new ArrayList<String>());
            fields.get(name).add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    private static String field(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null ? "" : values.get(0);
    }

    private static int id(Map<String, List<String>> fields, String name) {
        try {
            return Integer.parseInt(field(fields, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private synchronized JSONObject answer(String endpoint, Map<String, List<String>> p) throws JSONException {
        JSONObject out = new JSONObject();
        if (endpoint.equals("sign_up.php")) {
            for (Member m : users.values())
                if (m.fbId.equals(field(p, "fb_id")))
                    return out.put("status", 2).put("user_id", m.uid).put("url", firstPhoto(m));
            Member m = newMember(field(p, "fb_id"), field(p, "username"), field(p, "gender"), field(p, "birthday"));
            m.oneSignalId = field(p, "oneSignalId");
            return out.put("status", 1).put("user_id", m.uid);
        }
        Member me = users.get(id(p, p.containsKey("from_user_id") ? "from_user_id" : "user_id"));
        if (me == null)
            return out.put("status", 2);
        Map<Integer, Integer> mySwipes = seen.get(me.uid);
        Member other = users.get(id(p, p.containsKey("to_user_id") ? "to_user_id" : "profile_id"));
        switch (endpoint) {
            case "first_login.php":
                for (String url : field(p, "list_urls").split("\\|"))
                    if (!url.isEmpty())
                        me.photos.add(url);
                return out.put("status", 1).put("url", firstPhoto(me));
            case "get_users.php":
                JSONArray cards = new JSONArray();
                for (Member m : users.values())
                    if (m != me && !mySwipes.containsKey(m.uid))
                        cards.put(card(m));
                return out.put("status", 1).put("users", cards);
            case "get_next_user.php":
                List<String> shown = p.containsKey("list_default_user_ids") ? p.get("list_default_user_ids") : new ArrayList<String>();
                for (Member m : users.values())
                    if (m != me && !mySwipes.containsKey(m.uid) && !shown.contains(Integer.toString(m.uid)))
                        return out.put("status", 1).put("next_user", card(m));
                return out.put("status", 3);
            case "mark_user_as_seen.php":
                int action = id(p, "action");
                mySwipes.put(id(p, "to_user_id"), action);
                if (action == 1 && other != null && likes(other, me))
                    return out.put("status", 3).put("match_with", other.uid).put("one_signal_id", other.oneSignalId);
                return out.put("status", 1);
            case "mark_user_as_unseen.php":
                mySwipes.remove(id(p, "to_user_id"));
                return out.put("status", 1);
            case "save_location.php":
                me.latitude = Double.valueOf(field(p, "latitude"));
                me.longitude = Double.valueOf(field(p, "longitude"));
                return out.put("status", 1);
            case "get_matched_user_infos.php":
                if (other == null)
                    return out.put("status", 3);
                return out.put("status", 1).put("user", profile(other).put("url", firstPhoto(other)))
                        .put("current_user", new JSONObject().put("url", firstPhoto(me)));
            case "get_user_infos.php":
                if (other == null)
                    return out.put("status", 3);
                return out.put("status", 1).put("user", profile(other).put("photos", new JSONArray(other.photos)));
            default:
                return null;
        }
    }

    private Member newMember(String fbId, String username, String gender, String birthday) {
        Member m = new Member();
        m.uid = ++lastId;
        m.fbId = fbId;
        m.username = username;
        m.gender = gender;
        m.birthday = birthday;
        users.put(m.uid, m);
        seen.put(m.uid, new HashMap<Integer, Integer>());
        return m;
    }

    /** a liked b: a swiped b to the right, or a liked b's Facebook account in the seed */
    private boolean likes(Member a, Member b) {
        Integer action = seen.get(a.uid).get(b.uid);
        return (action != null && action == 1) || a.likesFb.contains(b.fbId);
    }

    /** A user with no photo yet shows a grey one. */
    private String firstPhoto(Member m) {
        return m.photos.isEmpty() ? baseUrl + "/photos/bdbdbd.png" : m.photos.get(0);
    }

    private static JSONObject profile(Member m) throws JSONException {
        return new JSONObject().put("username", m.username).put("gender", m.gender).put("age", age(m.birthday));
    }

    private JSONObject card(Member m) throws JSONException {
        JSONObject card = profile(m).put("uid", m.uid).put("url", firstPhoto(m));
        if (m.latitude != null)
            card.put("latitude", m.latitude).put("longitude", m.longitude);
        return card;
    }

    /** Whole years since a Facebook birthday (MM/DD/YYYY); 0 when it cannot be read. */
    static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday, DateTimeFormatter.ofPattern("MM/dd/yyyy")), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static byte[] photo(String name) throws IOException {
        if (!name.matches("[0-9a-fA-F]{6}\\.png"))
            return null;
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(name.substring(0, 6), 16)).getRGB();
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
