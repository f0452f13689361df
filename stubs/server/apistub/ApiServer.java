// Stand-in for the app's web API, which can't be had: a small HTTP server (JDK com.sun.net.httpserver
// and org.json only) answering the 31 calls of com.ixbetra.ApiUrl at "/" + the field's name without
// "url_", from data held in memory and seeded from stubs/api-seed.json (system property apistub.seed).
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final ApiData data;
    private final Path avatar;

    private ApiServer(int port, ApiData data, Path avatar) throws IOException {
        this.data = data;
        this.avatar = avatar;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "apistub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 = any free one) with a fresh copy of the seed. */
    public static ApiServer start(int port) throws IOException {
        Path seed = Paths.get(System.getProperty("apistub.seed", "stubs/api-seed.json")).toAbsolutePath();
        try {
            ApiData d = new ApiData(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
            return new ApiServer(port, d, seed.getParent().resolve("avatar.png"));
        } catch (JSONException e) {
            throw new IOException("bad seed " + seed + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://localhost:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/avatar/[^/]+\\.png")) {
                send(ex, Files.isReadable(avatar) ? 200 : 404, "image/png",
                        Files.isReadable(avatar) ? Files.readAllBytes(avatar) : new byte[0]);
                return;
            }
            if (path.startsWith("/image/")) {
                byte[] img;
                synchronized (data) {
                    img = data.images.get(path.substring("/image/".length()));
                }
                send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
                return;
            }
            String route = path.replaceAll("^/+|/+$", "");
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String host = ex.getRequestHeaders().getFirst("Host");
            p.put("_host", host == null ? "localhost:" + port() : host);
            JSONObject answer;
            int code = 200;
            synchronized (data) {
                if (!ApiData.ROUTES.contains(route)) {
                    code = 404;
                    answer = ApiData.no("آدرس ناشناخته: /" + route);
                } else if (!data.login(p)) {
                    answer = ApiData.denied(route, "نام کاربری یا رمز عبور اشتباه است");
                } else {
                    answer = data.call(route, p);
                }
            }
            json(ex, code, answer);
        } catch (RuntimeException e) {
            json(ex, 500, ApiData.no("خطای سرور: " + e));
        } finally {
            ex.close();
        }
    }

    /** Decodes an application/x-www-form-urlencoded UTF-8 text. */
    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Today's date in the Jalali calendar, "yyyy/MM/dd" (system property apistub.today overrides). */
    static String today() {
        String fixed = System.getProperty("apistub.today", "");
        if (!fixed.isEmpty()) return fixed;
        LocalDate d = LocalDate.now();
        return jalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** Gregorian to Jalali: days counted from a fixed epoch, then split by 33-year and 4-year cycles. */
    static String jalali(int gy, int gm, int gd) {
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        return String.format(Locale.ROOT, "%04d/%02d/%02d", jy, jm, jd);
    }
}
