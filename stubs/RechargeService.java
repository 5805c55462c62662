// Stand-in for the recharge web service that the app talks to: a server this machine can't have.
// A small HTTP server on loopback that answers the app's pages (ChangePIN.aspx, ChangePwd.aspx,
// getbanks.aspx, updatepayment.aspx) from the users and banks of stubs/recharge-data.txt,
// keeping changes and payment requests in memory.
// Start: java stubs/RechargeService.java [port] [data file]   (port 8085 by default)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RechargeService {
    // username -> {password, pin}
    private final Map<String, String[]> users = new HashMap<>();
    // id -> {account no, bank name}
    private final Map<String, String[]> banks = new LinkedHashMap<>();
    // Payment requests received, each as its query parameters
    public final List<Map<String, String>> payments = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public RechargeService(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 4);
            if (f[0].equals("user") && f.length == 4) {
                users.put(f[1], new String[] {f[2], f[3]});
            } else if (f[0].equals("bank") && f.length == 4) {
                banks.put(f[1], new String[] {f[2], f[3]});
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        RechargeService service = new RechargeService(args.length > 1 ? args[1] : "stubs/recharge-data.txt");
        service.start(port);
        System.out.println("Stand-in recharge service on http://127.0.0.1:" + service.port() + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // A repeated name reads as all its values joined by commas, as an .aspx page reads it
            q.merge(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)),
                    (first, next) -> first + "," + next);
        }
        String page = exchange.getRequestURI().getPath().substring(1);
        String reply;
        synchronized (this) {
            reply = answer(page, q);
        }
        byte[] body = reply == null ? "Not found".getBytes(StandardCharsets.UTF_8) : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String page, Map<String, String> q) {
        if (!page.equals("ChangePIN.aspx") && !page.equals("ChangePwd.aspx")
                && !page.equals("getbanks.aspx") && !page.equals("updatepayment.aspx")) {
            return null;
        }
        String[] user = users.get(q.getOrDefault("UserName", ""));
        if (user == null || !user[0].equals(q.get("Password"))) {
            return data("Failure", "Invalid username or password");
        }
        switch (page) {
            case "ChangePIN.aspx":
            case "ChangePwd.aspx":
                int field = page.equals("ChangePIN.aspx") ? 1 : 0;
                String what = field == 1 ? "PIN" : "Password";
                if (!user[field].equals(q.get("OldPassword"))) {
                    return data("Failure", "Old " + what + " is wrong");
                }
                user[field] = q.getOrDefault("NewPassword", "");
                return data("Success", what + " changed successfully");
            case "getbanks.aspx":
                StringBuilder xml = new StringBuilder("<NewDataSet>");
                for (Map.Entry<String, String[]> bank : banks.entrySet()) {
                    xml.append("<Recharge><Id>").append(escape(bank.getKey()))
                            .append("</Id><Bank>").append(escape(bank.getValue()[1]))
                            .append("</Bank><AccountNo>").append(escape(bank.getValue()[0]))
                            .append("</AccountNo></Recharge>");
                }
                return xml.append("</NewDataSet>").toString();
            default: // updatepayment.aspx
                if (!banks.containsKey(q.getOrDefault("bankid", ""))) {
                    return data("Failure", "Please select a valid bank");
                }
                String amount = q.getOrDefault("amount", "");
                if (!amount.matches("\\d+(\\.\\d+)?") || Double.parseDouble(amount) <= 0) {
                    return data("Failure", "Invalid amount");
                }
                payments.add(q);
                return data("Success", "Payment request of Rs " + amount + " with reference "
                        + q.getOrDefault("refno", "") + " sent");
        }
    }

    private static String data(String status, String message) {
        return "<NewDataSet><data><status>" + status + "</status><message>" + escape(message)
                + "</message></data></NewDataSet>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
