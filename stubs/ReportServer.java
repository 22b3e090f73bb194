// Stand-in for the report server, which can't be had here: prints each uploaded body and answers 200.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.print(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Report server stand-in listening on 127.0.0.1:" + args[0]);
    }
}
