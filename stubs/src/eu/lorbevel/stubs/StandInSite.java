/*
 * STAND-IN, not the app: a small working replacement for the magazine's website (the ".example"
 * hosts), which can't be had on these machines. A JDK-only HTTPS server on localhost with the
 * self-signed certificate of the keystore in the system property test.keystore; every answer is
 * computed from the request and the made-up data in stubs/site.json. The tests and the start
 * point the app at it with settings_url = "localhost:<port>". Pages that only WebViews load are
 * not served.
 */
package eu.lorbevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInSite {

    private final HttpsServer server;
    private final JSONObject data;

    /** Starts the site on the port (0: a free one) with the data of stubs/site.json. */
    public StandInSite(int port) throws Exception {
        this(port, Paths.get("stubs", "site.json"));
    }

    public StandInSite(int port, Path dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Not capped: a connection the app opens and never sends a request on (the connect()
        // before each pano download) holds its thread until the app's socket is collected.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-site");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            byte[] body = answer(path.substring(path.lastIndexOf('/') + 1), q, host);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private byte[] answer(String page, Map<String, String> q, String host) throws JSONException, IOException {
        int tw = number(q, "tw"), th = q.containsKey("th") ? number(q, "th") : tw;
        JSONArray out = new JSONArray();
        switch (page) {
            case "latest_text_JSON.php":
            case "search_text_JSON.php":
            case "latest_news_JSON.php": {
                boolean news = page.startsWith("latest_news");
                String key = news ? "newsKey" : "tekstKey";
                int after = number(q, news ? "nk" : "tk");
                String words = q.containsKey("q") ? q.get("q").toLowerCase(Locale.ROOT) : null;
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject item : all(news ? "news" : "reviews")) {
                    String text = (item.optString("title") + " " + item.optString("summary") + " "
                            + item.optString("productName")).toLowerCase(Locale.ROOT);
                    if (words != null ? text.contains(words) : item.getInt(key) > after) found.add(item);
                }
                found.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
                for (JSONObject item : found.subList(0, Math.min(found.size(), q.containsKey("n") ? number(q, "n") : 99))) {
                    JSONObject row = new JSONObject(item.toString());
                    row.remove("body");
                    row.remove("video");
                    row.put("thumbnail", thumbnail(item.getInt(key), tw, th));
                    out.put(row);
                }
                break;
            }
            case "get_pano.php":
                return picture(number(q, "tk"), number(q, "w"), 2);
            case "zip_nieuws.php":
            case "zip_tekst.php": {
                boolean news = page.equals("zip_nieuws.php");
                int key = number(q, news ? "nk" : "tk");
                JSONObject item = find(news ? "news" : "reviews", news ? "newsKey" : "tekstKey", key);
                return item == null ? null : zip(item, key, number(q, "w"), host);
            }
            case "json_merk.php":
                for (JSONObject brand : all("brands")) {
                    out.put(new JSONObject().put("name", brand.getString("name"))
                            .put("merkkey", brand.getInt("merkKey"))
                            .put("thumbnail", thumbnail(brand.getInt("merkKey"), tw, tw)));
                }
                break;
            case "json_model.php":
                for (JSONObject model : all("models")) {
                    if (model.getInt("merkKey") != number(q, "mek")) continue;
                    out.put(new JSONObject().put("name", model.getString("name"))
                            .put("modelKey", model.getInt("modelKey"))
                            .put("order", model.getInt("order"))
                            .put("nieuwTekoop", model.getString("nieuwTekoop"))
                            .put("thumbnail", model.getBoolean("thumbnail") ? thumbnail(model.getInt("modelKey"), tw, th) : ""));
                }
                break;
            case "json_uitvoering.php":
                for (JSONObject version : all("versions")) {
                    if (version.getInt("modelKey") != number(q, "mok")) continue;
                    JSONObject row = new JSONObject(version.toString());
                    row.remove("modelKey");
                    out.put(row);
                }
                break;
            case "occasion_JSON.php":
                for (JSONObject car : all("occasions")) {
                    if (car.getInt("modelKey") != number(q, "mok")) continue;
                    JSONObject row = new JSONObject(car.toString());
                    row.put("URL", "https://" + host + "/occasion/" + car.getInt("occasionKey"));
                    row.put("photoURL", "https://" + host + "/photo.php?k=" + car.getInt("occasionKey") + "&w=240");
                    out.put(row);
                }
                break;
            case "photo.php":
                return picture(number(q, "k"), number(q, "w"), 2);
            default:
                return null;
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The article as <key>.html with links in the app's schemes to keys of the data, and its picture. */
    private byte[] zip(JSONObject item, int key, int width, String host) throws JSONException, IOException {
        int modelKey = item.getInt("modelKey");
        StringBuilder html = new StringBuilder("<html><body><h1>" + item.getString("title") + "</h1><img src=\""
                + key + ".jpg\"><p>" + item.getString("summary") + "</p><p>" + item.getString("body") + "</p>");
        List<String> links = new ArrayList<>();
        for (JSONObject version : all("versions")) {
            if (version.getInt("modelKey") == modelKey) {
                links.add("techdata://" + version.getInt("uitvoeringKey"));
                break;
            }
        }
        links.add("modeldata://" + modelKey);
        links.add("branddata://" + item.getInt("merkKey"));
        for (JSONObject review : all("reviews")) {
            if (review.getInt("modelKey") == modelKey && review.getInt("tekstKey") != key) links.add("review://" + review.getInt("tekstKey"));
        }
        links.add("occasion://" + modelKey);
        links.add("forum://" + modelKey);
        if (item.has("video")) links.add("video://" + item.getString("video"));
        links.add("https://" + host + "/archive/" + key);
        for (String link : links) html.append("<p><a href=\"").append(link).append("\">").append(link).append("</a></p>");
        html.append("</body></html>");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(key + ".html"));
            zip.write(html.toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(key + ".jpg"));
            zip.write(picture(key, width, 2));
        }
        return bytes.toByteArray();
    }

    /** A PNG of one solid colour per key, width x height, as base64. */
    private static String thumbnail(int key, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour(key));
        }
        return Base64.getEncoder().encodeToString(encode(image, "png"));
    }

    /** A JPEG width pixels wide (width / ratio high): the key's colour under grain, so it keeps its size. */
    private static byte[] picture(int key, int width, int ratio) throws IOException {
        width = Math.max(width, 64);
        BufferedImage image = new BufferedImage(width, width / ratio, BufferedImage.TYPE_INT_RGB);
        Random grain = new Random(key);
        Color base = new Color(colour(key));
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, new Color(clamp(base.getRed() + grain.nextInt(128) - 64),
                        clamp(base.getGreen() + grain.nextInt(128) - 64), clamp(base.getBlue() + grain.nextInt(128) - 64)).getRGB());
            }
        }
        return encode(image, "jpg");
    }

    private static int colour(int key) {
        return Color.HSBtoRGB((key * 0.137f) % 1f, 0.6f, 0.85f);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.95f);
        }
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return out.toByteArray();
    }

    private List<JSONObject> all(String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.getJSONArray(table);
        for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
        return rows;
    }

    private JSONObject find(String table, String keyName, int key) throws JSONException {
        for (JSONObject row : all(table)) {
            if (row.getInt(keyName) == key) return row;
        }
        return null;
    }

    private static int number(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
