// Replacement of the tracking server, which is not on these machines: a small HTTP server that
// answers the app's requests from a data file (see data.tsv beside it), read anew on each request.
// Start: java stubs/server/tracker/TrackerServer.java PORT DATA_FILE
// Error reports go to https://app.tracker.example: they reach it through a proxy setting of the
// app's JVM (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT), whose CONNECT it answers with TLS
// under a key for that name that the JDK's keytool makes once; trusting() gives the JVM's side.
// Plain sockets, since com.sun.net.httpserver rewrites the header names.
package tracker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TrackerServer {
    /**
     * Matches one "key": value pair whose value is either a double-quoted string that may hold
     * backslash escapes (group 2) or a bare run of digits, dots and an optional leading minus
     * (group 3); nested objects, arrays, true, false and null are not matched, so their keys are
     * simply absent from json().
     */
    static final Pattern JSON_VALUE = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\d.]+))");
    /**
     * Decides in object() whether a field is written bare or quoted: "12" and "-3.5" stay bare,
     * while "1e3", ".5" or "" are quoted.
     */
    static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    // 3 x 5 dots of each digit, a row a number of 3 bits
    static final int[][] DIGITS = {{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    /**
     * Shared by every server and by trusting() on one machine, so the key made once is reused
     * across runs until the file is deleted.
     */
    static final Path KEYS = Path.of(System.getProperty("java.io.tmpdir"), "tracker-server.p12");
    static final String PASSWORD = "tracker";

    /**
     * State kept per cookie value; serve() locks on the instance around each answer, so two
     * requests with the same cookie never change these fields at once.
     */
    static class Session {
        /**
         * login stays null until a successful login; captcha holds the last code drawn for this
         * session and is cleared at its first check.
         */
        String login, captcha;
        int failures;
        boolean captchaDue;
    }

    final Path data;
    final ServerSocket socket;
    /**
     * Keyed by cookie value; an entry is added for each request without a known cookie and none is
     * removed while the server runs.
     */
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /**
     * The latest code drawn for any session, so a test can type it without reading the image.
     */
    public volatile String lastCaptcha;
    /** What follows the session cookie's value; a test may set "" for a cookie with no attributes. */
    public volatile String cookieAttributes = "; path=/";
    final SecureRandom random = new SecureRandom();

    public TrackerServer(int port, Path data) throws IOException {
        this.data = data;
        // Bound only to the loopback interface with a backlog of 50; port 0 takes a free port,
        // which port() then reports.
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        // Expects the port and the data file as its two arguments.
        TrackerServer server = new TrackerServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("tracker server on http://127.0.0.1:" + server.port() + ", data " + args[1]);
        server.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        // Each accepted connection gets its own thread; the loop ends once stop() closes the
        // socket, since accept then throws and isClosed turns true.
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed by stop
                }
            }
        });
        accept.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The key for app.tracker.example, made at the first call on this machine. */
    static synchronized KeyStore keys() throws Exception {
        if (!Files.exists(KEYS)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "tracker", "-keyalg", "RSA", "-dname", "CN=app.tracker.example",
                    "-ext", "san=dns:app.tracker.example", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", KEYS.toString(), "-storepass", PASSWORD).redirectErrorStream(true).start();
            // Drains keytool's merged output so the process cannot block on a full pipe before
            // waitFor.
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYS)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    /** TLS that trusts this server's key: what the app's JVM takes to send it error reports. */
    public static SSLContext trusting() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The store's certificate becomes the trust anchor; the null key managers below mean the
        // client side presents no key of its own.
        trust.init(keys());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** Records of the data file: kind, then its key=value fields. */
    List<Map<String, String>> records(String kind) throws IOException {
        List<Map<String, String>> records = new ArrayList<>();
        // The file is read in full on every call, so edits show at the next request; lines whose
        // first tab field is not the kind are skipped.
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (!parts[0].equals(kind)) continue;
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                // Fields with no '=' or starting with one are dropped; the value keeps later '='
                // signs, so "a=b=c" gives key a and value b=c.
                int eq = parts[i].indexOf('=');
                if (eq > 0) record.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            records.add(record);
        }
        return records;
    }

    void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            // Split on spaces, so index 0 is the method and index 1 the target.
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            // Names are lower-cased, and a repeated header keeps its last value; the loop ends at
            // the blank line or at end of stream, where readLine gives "".
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            // The CONNECT is answered with 200, then the same socket is wrapped in server-side TLS
            // and serve runs again on it, reading the tunnelled request as a fresh one.
            if (requestLine[0].equals("CONNECT")) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                KeyManagerFactory key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                key.init(keys(), PASSWORD.toCharArray());
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(key.getKeyManagers(), null, null);
                // false leaves the plain socket open when the TLS socket closes; the outer
                // try-with-resources closes it.
                SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(client, null, client.getPort(), false);
                tls.setUseClientMode(false);
                serve(tls);
                return;
            }
            // Reads Content-Length bytes, zero when the header is absent; readNBytes returns fewer
            // if the stream ends early.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            // a proxied request names the whole address, with no path when it is the root
            String path = URI.create(requestLine[1]).getPath();
            if (path.isEmpty()) path = "/";
            String cookie = headers.getOrDefault("cookie", "");
            // Only a header starting with psp= counts, its value running to the first ';'; any
            // other cookie gives "" and so a new session.
            String psp = cookie.startsWith("psp=") ? cookie.substring(4).split(";")[0] : "";
            String newSession = null;
            if (!sessions.containsKey(psp)) {
                // 128 random bits printed with %032x, padded with leading zeros to 32 hex digits;
                // only such a new id is sent in Set-Cookie.
                psp = newSession = String.format("%032x", new java.math.BigInteger(128, random));
                sessions.put(psp, new Session());
            }
            Session session = sessions.get(psp);
            String setCookie = newSession == null ? null : newSession + cookieAttributes;
            OutputStream out = client.getOutputStream();
            String type = "text/html; charset=utf-8";
            synchronized (session) {
                // Served for any body, and each fetch replaces the session's code.
                if (path.equals("/cimg.php")) {
                    respond(out, "200 OK", "image/png", setCookie, captcha(session));
                } else {
                    String text = answer(path, new String(body, StandardCharsets.UTF_8), session);
                    // A 404 carries no cookie, so a session made for it is kept but never sent to
                    // the client.
                    if (text == null) respond(out, "404 Not Found", type, null, new byte[0]);
                    else respond(out, "200 OK", type, setCookie, text.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // Any failure, including parsing and TLS handshakes, closes the connection with no
            // reply.
            System.out.println("request failed: " + e);
        }
    }

    /** The reply to a request, or null for an unknown address. */
    String answer(String path, String body, Session session) throws IOException {
        // The body is read as one form field: the text after the first '=' is URL-decoded and
        // parsed as a flat JSON object; with no '=', indexOf gives -1 and the whole body is used.
        Map<String, String> request = json(URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8));
        switch (path) {
            case "/pegass_monitor.php":
                if (session.login == null) return "\"noauth\"";
                StringBuilder cars = new StringBuilder(), events = new StringBuilder();
                List<String> ids = new ArrayList<>();
                for (Map<String, String> car : records("vehicle")) {
                    // remove drops the login field before the vehicle is written out and skips
                    // vehicles of other logins; the map is fresh from this read, so the file is
                    // untouched.
                    if (!session.login.equals(car.remove("login"))) continue;
                    ids.add(car.get("id"));
                    cars.append(cars.length() > 0 ? "," : "").append(object(car));
                }
                // Events come only for api_type 1, and only those of the user's vehicles with eid
                // above de_id; de_id 5 returns eid 6, 7 and so on.
                if ("1".equals(request.get("api_type"))) {
                    int after = Integer.parseInt(request.getOrDefault("de_id", "0"));
                    for (Map<String, String> event : records("event")) {
                        if (ids.contains(event.get("vehicle")) && Integer.parseInt(event.get("eid")) > after)
                            events.append(events.length() > 0 ? "," : "").append(object(event));
                    }
                }
                return "{\"status\":1,\"cars\":[" + cars + "],\"events\":[" + events + "]}";
            case "/newloginfunc.php":
                return "[" + login(request, session) + "]";
            case "/bill_client_control_v2.php":
                if (session.login == null) return "\"noauth\"";
                Map<String, String> account = account(session.login);
                // balance is inserted unquoted, so the data file must hold a JSON number there.
                return "{\"balance\":" + account.get("balance") + ",\"currency\":" + quote(account.get("currency")) + "}";
            case "/js/lbl/lbl_ru.json":
                StringBuilder labels = new StringBuilder();
                for (Map<String, String> label : records("label"))
                    labels.append(labels.length() > 0 ? "," : "").append(quote(label.get("lid"))).append(':').append(quote(label.get("label")));
                return "{" + labels + "}";
            // Error reports arrive as plain form fields rather than the JSON wrapper; a request
            // here with any other action gets a 404.
            case "/":
                Map<String, String> report = new LinkedHashMap<>();
                for (String pair : body.split("&")) {
                    // The limit of 2 keeps '=' signs inside a value; a pair with no '=' is stored
                    // with an empty value.
                    String[] kv = pair.split("=", 2);
                    report.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                if (!"exception".equals(report.get("action"))) return null;
                reports.add(report);
                System.out.println("error report, type " + report.get("type") + ":\n" + report.get("trace"));
                return "ok";
            default:
                return null;
        }
    }

    /** "good",2 or "error",[CODE]; three failed tries make a captcha due until one is solved. */
    String login(Map<String, String> request, Session session) throws IOException {
        // While a captcha is due, each try must carry the code of the last image fetched; the code
        // is cleared before comparing, so one image allows one try.
        if (session.captchaDue) {
            String typed = request.getOrDefault("capt", "");
            String code = session.captcha;
            session.captcha = null;
            // No image fetched since the last try, or an empty capt, gives nocapt; a wrong code
            // gives nocaptver and the captcha stays due.
            if (code == null || typed.isEmpty()) return "\"error\",[\"nocapt\"]";
            if (!code.equals(typed)) return "\"error\",[\"nocaptver\"]";
            session.captchaDue = false;
            session.failures = 0;
        }
        // Checked in order: unknown login, wrong password, then active other than "1"; a right
        // password on an inactive account still counts as a failure.
        Map<String, String> account = account(request.get("login"));
        String error = account == null ? "nouser"
                : !account.get("password").equals(request.get("pass")) ? "failpass"
                : !"1".equals(account.get("active")) ? "noactive" : null;
        if (error == null) {
            session.login = account.get("login");
            session.failures = 0;
            return "\"good\",2";
        }
        // Failures 1 and 2 leave no captcha due, the third sets it; only a solved captcha clears
        // the flag and the count.
        session.captchaDue = ++session.failures >= 3;
        return "\"error\",[\"" + error + "\"]";
    }

    Map<String, String> account(String login) throws IOException {
        // The first matching record wins; a null login matches none and gives nouser.
        for (Map<String, String> account : records("account")) if (account.get("login").equals(login)) return account;
        return null;
    }

    /** A new code for the session, drawn as a PNG of dots; printed for a person testing. */
    byte[] captcha(Session session) throws IOException {
        // Always five digits, from 10000 to 99999.
        String code = String.valueOf(10000 + random.nextInt(90000));
        session.captcha = lastCaptcha = code;
        System.out.println("captcha code: " + code);
        int dot = 6;
        // Each digit takes 4 dot columns, 3 plus a gap, with one more column of margin, and 7 dot
        // rows, 5 plus one above and below; five digits at 6 pixels a dot give 126 by 42 pixels.
        BufferedImage image = new BufferedImage((code.length() * 4 + 1) * dot, 7 * dot, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, 0xFFFFFF);
        for (int i = 0; i < code.length(); i++) {
            int[] rows = DIGITS[code.charAt(i) - '0'];
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if ((rows[row] >> (2 - col) & 1) == 1)
                        for (int x = 0; x < dot; x++) for (int y = 0; y < dot; y++)
                            image.setRGB(((i * 4 + 1 + col) * dot) + x, (row + 1) * dot + y, 0x1565C0);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The values of a flat JSON object, strings unescaped. */
    static Map<String, String> json(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = JSON_VALUE.matcher(text);
        while (m.find()) {
            // Escapes are reduced by dropping the backslash, so \" gives " and \n gives a plain n,
            // not a newline.
            values.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        return values;
    }

    static String object(Map<String, String> record) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> field : record.entrySet()) {
            String value = field.getValue();
            out.append(out.length() > 0 ? "," : "").append(quote(field.getKey())).append(':')
                    .append(NUMBER.matcher(value).matches() ? value : quote(value));
        }
        return "{" + out + "}";
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to '\n', dropping every '\r'; each byte becomes one char, as in
        // Latin-1.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    static void respond(OutputStream out, String status, String type, String cookie, byte[] body) throws IOException {
        // Connection: close means one request per connection; Set-Cookie carries the id followed
        // by cookieAttributes.
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                + (cookie == null ? "" : "Set-Cookie: psp=" + cookie + "\r\n") + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
