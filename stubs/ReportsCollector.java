/*
 * Stand-in for the reports collector, the HTTPS server the library reports to, which can't be had
 * here. It accepts reports as ReportManager sends them and answers as the library expects:
 *   java -cp <json-simple jar> stubs/ReportsCollector.java <port> <project>/<dataset>[:key,key...] ...
 * Each <project>/<dataset> argument names a known dataset and the keys its reports must hold.
 * TLS uses the key pair in stubs/collector.p12 (password "changeit"), whose certificate the library
 * trusts through src/main/resources/wrangler.jks. Each accepted report is printed on one line.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ReportsCollector {

    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Required keys of each known "/project/dataset". */
    private static final Map<String, List<String>> sDatasets = new HashMap<>();

    /** Every accepted report body, in arrival order. */
    private static final List<String> sStored = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        for (String spec : Arrays.asList(args).subList(1, args.length)) {
            String[] parts = spec.split(":", 2);
            List<String> keys = parts.length > 1 ? Arrays.asList(parts[1].split(",")) : List.of();
            sDatasets.put("/" + parts[0], keys);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/collector.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = context.getServerSocketFactory().createServerSocket(port);
        System.out.println("Collector listening on port " + port + " for " + sDatasets);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** Answers requests on one connection until the client or a reply closes it. */
    @SuppressWarnings("unchecked")
    private static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String requestLine;
                do {
                    requestLine = readLine(in);
                    if (requestLine == null) {
                        return;
                    }
                } while (requestLine.isEmpty());

                int length = 0;
                boolean keepAlive = false;
                String header;
                while ((header = readLine(in)) != null && !header.isEmpty()) {
                    String[] field = header.split(":", 2);
                    String name = field[0].trim();
                    if (name.equalsIgnoreCase("Content-Length")) {
                        length = Integer.parseInt(field[1].trim());
                    } else if (name.equalsIgnoreCase("Connection")) {
                        keepAlive = field[1].trim().equalsIgnoreCase("Keep-Alive");
                    }
                }
                String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                // The CRLF that the client writes after the body, outside Content-Length.
                readLine(in);

                String[] request = requestLine.split(" ");
                List<String> required = request.length > 1 ? sDatasets.get(request[1]) : null;
                if (!request[0].equals("POST") || required == null) {
                    out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return;
                }

                JSONObject reply = new JSONObject();
                Object report = JSONValue.parse(body);
                if (!(report instanceof JSONObject)) {
                    reply.put("error", "report is not a JSON object");
                } else {
                    for (String key : required) {
                        if (!((JSONObject) report).containsKey(key)) {
                            reply.put("error", "missing required key " + key);
                            break;
                        }
                    }
                }
                if (!reply.containsKey("error")) {
                    synchronized (sStored) {
                        sStored.add(body);
                        reply.put("stored", sStored.size());
                    }
                    System.out.println("Accepted " + request[1] + " " + body);
                }

                byte[] replyBody = (reply.toJSONString() + "\r\n").getBytes(StandardCharsets.UTF_8);
                String head = "HTTP/1.0 200 OK\r\n"
                        + "Content-Type: application/json\r\n"
                        + "Content-Length: " + replyBody.length + "\r\n"
                        + (keepAlive ? "Connection: Keep-Alive\r\n" : "")
                        + "\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(replyBody);
                out.flush();
                if (!keepAlive) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Connection dropped: " + e);
        }
    }

    /** Reads one line ended by LF (a CR before it is dropped); null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
