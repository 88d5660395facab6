/*
 * Stand-in for the online translation service that TranslateForm calls; no such service can be
 * had here. A plain HTTP server on this machine, on the port given as its one argument, meant to
 * be the program's HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so the form's
 * own address is left as it is. It answers every GET with a page in the shape the form reads: a
 * charset declaration and the marker div, holding the request's text q tagged with its source and
 * target languages sl and tl. It translates nothing.
 *
 * Run: java stubs/TranslateStub.java 8089
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class TranslateStub implements HttpHandler {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", new TranslateStub());
        server.start();
        System.out.println("listening on " + args[0]);
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        String q = "", sl = "", tl = "";
        String query = exchange.getRequestURI().getRawQuery();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq < 0) continue;
            String name = pairs[i].substring(0, eq);
            String value = URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            if (name.equals("q")) q = value;
            else if (name.equals("sl")) sl = value;
            else if (name.equals("tl")) tl = value;
        }
        String result = "[" + sl + ">" + tl + "] " + q;
        byte[] page = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
                + "</head><body><div dir=\"ltr\" class=\"t0\">" + result + "</div></body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
    }
}
