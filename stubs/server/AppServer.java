/*
 * AppServer: the working replacement for the app's servers on this machine (config server, catalog, media and
 * package hosts, geolocation). Plain JDK, run from the project root in its own JVM:
 *
 *     java stubs/server/AppServer.java [port]        (port 443 by default, on the loopback address)
 *
 * Every answer is computed from the data files in stubs/server/data: lists paged by "page" and filtered by the
 * query, the config pairing a keyboard, a wallpaper and a call screen, package zips built on the fly from the
 * package folders, placeholder images (solid shapes in an item's colour) for every file name the data names, and
 * the plain pages (help.html) kept there.
 * "${cdn}" and "${res_cdn}" in the data stand for the CDN values of config.json. What the data doesn't hold is 404.
 * On start it makes its own certificate for the names in stubs/server/hosts with keytool, in target/server-tls/,
 * where truststore.p12 (password "changeit") holds it for the clients.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on the loopback address: main first gets an SSLContext from tlsContext, which
 * reruns keytool to rebuild the key and trust stores when the truststore is missing or the hosts
 * file is newer, then passes every request to handle on a cached thread pool. handle decodes the
 * query and body, asks route for a Reply, and turns an exception into a 500 carrying its text.
 * route matches fixed API paths first, then goes by the last path segment's extension for zips,
 * PNG placeholders and html pages. The data helpers reread the JSON files through load on each
 * call, so no parsed data is kept between requests.
 */
public class AppServer {

    static final Path HOME = Path.of("stubs/server");
    static final Path DATA = HOME.resolve("data");
    static final Path TLS = Path.of("target/server-tls");
    static final String PASSWORD = "changeit";
    static final String LW_PREFIX = "com.privolor.livewallpaper.";
    static final int FRAMES = 48;

    record Reply(int status, String type, byte[] body) {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length > 0 && args[0].equals("tls")) { // the build makes the certificate before any test runs
            tlsContext();
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        SSLContext tls = tlsContext(); // before the port opens: a client that finds the port finds the trust store too
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", AppServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AppServer listening on " + server.getAddress());
    }

    // ---- TLS: a key pair and certificate for the names of the hosts file, made once with keytool

    static SSLContext tlsContext() throws Exception {
        Path keystore = TLS.resolve("server.p12"), truststore = TLS.resolve("truststore.p12"), cert = TLS.resolve("server.crt");
        Path hosts = HOME.resolve("hosts");
        if (!Files.exists(truststore) || Files.getLastModifiedTime(hosts).compareTo(Files.getLastModifiedTime(truststore)) > 0) {
            Files.createDirectories(TLS);
            for (Path p : List.of(keystore, truststore, cert)) {
                Files.deleteIfExists(p);
            }
            String names = Files.readAllLines(hosts).stream().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty())
                    .flatMap(l -> Arrays.stream(l.split("\\s+")).skip(1)).distinct().map(n -> "dns:" + n).collect(Collectors.joining(","));
            keytool("-genkeypair", "-alias", "appserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=AppServer", "-ext", "SAN=" + names, "-keystore", keystore.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "appserver", "-keystore", keystore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "appserver", "-file", cert.toString(), "-keystore", truststore.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    // ---- requests

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    static Reply route(String method, String path, Map<String, String> q, String body) throws IOException {
        String[] segments = path.replaceAll("^/+|/+$", "").split("/");
        String file = segments[segments.length - 1];
        String folder = segments.length > 1 ? segments[segments.length - 2] : "";
        switch (method + " " + path) {
            case "GET /api/config":
                return json(config(q.get("shortname"), q.get("local")));
            case "GET /api/keyboards":
            case "GET /api/premium-keyboards":
            case "GET /api/callscreens":
            case "GET /api/wallpapers":
                return json(page(path.substring("/api/".length()), q));
            case "GET /api/vfx":
                return json(items("vfx"));
            case "POST /api/top-recc-wallpapers":
                return json(top(q, body));
            case "GET /api/lookup":
                return q.containsKey("key") && q.containsKey("app_id") ? json(load("geo")) : text(403, "key and app_id are required");
            case "GET /getconfig.php":
                return json(config(q.get("app"), q.get("local")));
            case "GET /getcountry.php":
                return json(Map.of("country", load("geo").get("countryCode")));
            default:
        }
        if (method.equals("GET") && file.endsWith(".zip")) {
            byte[] zip = pkg(folder, file.substring(0, file.length() - ".zip".length()));
            return zip == null ? text(404, "no such package") : new Reply(200, "application/zip", zip);
        }
        if (method.equals("GET") && file.matches(".+\\.(png|jpg|jpeg)")) {
            Map<String, Object> owner = owner(file);
            return owner == null ? text(404, "no such image") : new Reply(200, "image/png", image(owner, 0));
        }
        if (method.equals("GET") && file.endsWith(".html") && Files.isRegularFile(DATA.resolve(file))) {
            return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(DATA.resolve(file)));
        }
        return text(404, "not found");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    // ---- data

    /** Reads data/<name>.json with the CDN placeholders filled in from config.json. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> load(String name) throws IOException {
        Map<String, Object> config = (Map<String, Object>) Json.parse(Files.readString(DATA.resolve("config.json")));
        Map<String, Object> response = (Map<String, Object>) config.get("response");
        String text = Files.readString(DATA.resolve(name + ".json"));
        text = text.replace("${cdn}", (String) response.get("cdn")).replace("${res_cdn}", (String) response.get("res_cdn"));
        return (Map<String, Object>) Json.parse(text);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(String list) throws IOException {
        return (List<Map<String, Object>>) load(list).get("items");
    }

    static Map<String, Object> find(String list, Object key) throws IOException {
        return items(list).stream().filter(i -> key.equals(i.get("shortname")) || key.equals(i.get("title"))).findFirst().orElse(null);
    }

    /** A listed item's type is the one its package folder's config.json names, if it has one. */
    static Object typeOf(String list, Map<String, Object> item) throws IOException {
        Path config = DATA.resolve(list).resolve(String.valueOf(item.get("shortname"))).resolve("config.json");
        return Files.exists(config) ? ((Map<?, ?>) Json.parse(Files.readString(config))).get("type") : null;
    }

    /** Leaves out the asking theme itself ("shortname") and the types named by "notype[]". */
    static List<Map<String, Object>> filtered(String list, Map<String, String> q) throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : items(list)) {
            boolean self = q.containsKey("shortname") && q.get("shortname").equals(item.get("shortname"));
            boolean excludedType = q.containsKey("notype[]") && q.get("notype[]").equals(typeOf(list, item));
            if (!self && !excludedType) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Page "page" (from 0) of the list, page_size items each; past the end an empty list. Keyboards and wallpapers
     * that the config's pairs name are left out: the app puts its paired one first itself.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> page(String list, Map<String, String> q) throws IOException {
        List<Map<String, Object>> all = filtered(list, q);
        String pairKey = Map.of("keyboards", "keyboard", "wallpapers", "wallpaper").get(list);
        for (Map<String, Object> pair : (List<Map<String, Object>>) load("config").get("pairs")) {
            all.removeIf(i -> i.get("shortname").equals(pair.get(pairKey)));
        }
        int size = ((Number) load(list).get("page_size")).intValue();
        int from = Math.min(all.size(), size * Math.max(0, Integer.parseInt(q.getOrDefault("page", "0"))));
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** The most popular wallpapers, the one whose uuid the body names first; page_size of them. */
    static List<Map<String, Object>> top(Map<String, String> q, String body) throws IOException {
        Object uuid = body.isBlank() ? null : ((Map<?, ?>) Json.parse(body)).get("uuid");
        List<Map<String, Object>> all = filtered("wallpapers", q);
        all.sort(Comparator.comparing((Map<String, Object> i) -> !String.valueOf(i.get("uuid")).equals(uuid))
                .thenComparing(i -> -((Number) i.get("popularity")).doubleValue()));
        int size = ((Number) load("wallpapers").get("page_size")).intValue();
        return all.subList(0, Math.min(size, all.size()));
    }

    /**
     * The config response: the first pair whose keyboard is neither the asking one nor installed ("local"), else the
     * first pair, gives the paired keyboard's fields, "pairedWallpaper" and "pairedCallscreen".
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> config(String asking, String local) throws IOException {
        Map<String, Object> data = load("config");
        List<String> skip = new ArrayList<>(Arrays.asList((local == null ? "" : local).split(",")));
        skip.add(asking);
        List<Map<String, Object>> pairs = (List<Map<String, Object>>) data.get("pairs");
        Map<String, Object> pair = pairs.stream().filter(p -> !skip.contains(p.get("keyboard"))).findFirst().orElse(pairs.get(0));
        Map<String, Object> keyboard = find("keyboards", pair.get("keyboard"));
        Map<String, Object> out = new LinkedHashMap<>((Map<String, Object>) data.get("response"));
        for (String key : List.of("shortname", "title", "uuid", "preview_image", "preview_video", "cover_image")) {
            out.put(key, keyboard.get(key));
        }
        out.put("pairedWallpaper", find("wallpapers", pair.get("wallpaper")));
        out.put("pairedCallscreen", find("callscreens", pair.get("callscreen")));
        return out;
    }

    // ---- packages

    /**
     * wallpapers/<short>.zip and res/com.privolor.livewallpaper.<short>.zip: the folder data/wallpapers/<short> under
     * the root folder com.privolor.livewallpaper.<short>/, with previewLW.png and the images its config.json lists.
     * callscreens/<short>.zip and res/<short>.zip: <short>/frame_0.png .. frame_47.png. vfx/<title>.zip: the folder
     * data/vfx/<title> under <title>/, with the images its effect file names.
     */
    static byte[] pkg(String folder, String name) throws IOException {
        if (folder.equals("res")) {
            folder = name.startsWith(LW_PREFIX) ? "wallpapers" : "callscreens";
            name = name.startsWith(LW_PREFIX) ? name.substring(LW_PREFIX.length()) : name;
        }
        Map<String, Object> item = List.of("wallpapers", "callscreens", "vfx").contains(folder) ? find(folder, name) : null;
        if (item == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (folder.equals("callscreens")) {
                for (int i = 0; i < FRAMES; i++) {
                    put(zip, name + "/frame_" + i + ".png", image(item, i));
                }
            } else {
                String root = folder.equals("wallpapers") ? LW_PREFIX + name : name;
                List<String> images = new ArrayList<>(folder.equals("wallpapers") ? List.of("previewLW.png") : List.of());
                try (Stream<Path> files = Files.list(DATA.resolve(folder).resolve(name))) {
                    for (Path f : files.sorted().collect(Collectors.toList())) {
                        put(zip, root + "/" + f.getFileName(), Files.readAllBytes(f));
                        Matcher m = Pattern.compile("[\\w.-]+\\.png").matcher(Files.readString(f));
                        while (m.find()) {
                            images.add(m.group());
                        }
                    }
                }
                for (int i = 0; i < images.size(); i++) {
                    put(zip, root + "/" + images.get(i), image(item, i));
                }
            }
        }
        return bytes.toByteArray();
    }

    static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    // ---- images

    /** The data object (holding a "color") that names this file, searched through every data list. */
    static Map<String, Object> owner(String file) throws IOException {
        try (Stream<Path> lists = Files.list(DATA)) {
            for (Path p : lists.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                Map<String, Object> found = owner(load(p.getFileName().toString().replace(".json", "")), null, file);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> owner(Object node, Map<String, Object> holder, String file) {
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            holder = map.containsKey("color") ? map : holder;
            node = map.values();
        }
        if (node instanceof Iterable) {
            for (Object child : (Iterable<Object>) node) {
                Map<String, Object> found = owner(child, holder, file);
                if (found != null) {
                    return found;
                }
            }
        }
        return node instanceof String && holder != null && ((String) node).replaceAll(".*/", "").equals(file) ? holder : null;
    }

    /**
     * A small PNG: the item's shape ("rect" or "circle": 180x320, "round" or "diamond": 180x180) in its colour on a
     * darker ground. A call screen's frames pulse (variant = frame); other variants darken the shape.
     */
    static byte[] image(Map<String, Object> item, int variant) throws IOException {
        Color color = Color.decode((String) item.get("color"));
        String shape = (String) item.getOrDefault("shape", "rect");
        int w = 180, h = shape.equals("rect") || shape.equals("circle") ? 320 : 180;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(color.getRed() / 4, color.getGreen() / 4, color.getBlue() / 4));
        g.fillRect(0, 0, w, h);
        boolean frames = shape.equals("circle");
        float scale = frames ? 0.6f + 0.3f * (float) Math.sin(2 * Math.PI * variant / FRAMES) : 0.7f;
        g.setColor(frames ? color : mix(color, 1f - 0.15f * variant));
        int s = (int) (Math.min(w, h) * scale), x = (w - s) / 2, y = (h - s) / 2;
        switch (shape) {
            case "circle":
                g.fillOval(x, y, s, s);
                break;
            case "round":
                g.fillRoundRect(x, y, s, s, s / 4, s / 4);
                break;
            case "diamond":
                g.fillPolygon(new int[]{w / 2, x + s, w / 2, x}, new int[]{y, h / 2, y + s, h / 2}, 4);
                break;
            default:
                g.fillRect(x, y, s, s);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Color mix(Color c, float f) {
        float k = Math.max(0.3f, f);
        return new Color((int) (c.getRed() * k), (int) (c.getGreen() * k), (int) (c.getBlue() * k));
    }

    // ---- a small JSON reader and writer (objects keep their key order)

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (object) {
                            skip();
                            String key = string();
                            skip();
                            i++; // ':'
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                }
                return object ? map : list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object v) {
            if (v instanceof Map) {
                return ((Map<?, ?>) v).entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (v instanceof List) {
                return ((List<?>) v).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return b.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
