package stub.aquarium;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the game's coin server (AppPetGetCornServlet, AppPetUseCoinServlet), listening on
 * loopback only. It keeps each serial's balance: the balance query answers it as one big-endian
 * int, and each spend lowers it. Coins are deposited for a serial by the server's own side
 * (deposit, or serial=coins arguments to main). Point the game at it with the setting
 * -Daquarium.server=http://127.0.0.1:PORT.
 */
public class CoinServer {
    private final Map<String, Integer> balances = new HashMap<>();
    private final HttpServer server;

    public CoinServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/smartscale/AppPetGetCornServlet", exchange -> {
            String sn = query(exchange).get("sn");
            answer(exchange, balance(sn));
        });
        server.createContext("/smartscale/AppPetUseCoinServlet", exchange -> {
            Map<String, String> q = query(exchange);
            String sn = q.get("sn");
            int coins = Integer.parseInt(q.get("coin"));
            synchronized (balances) {
                balances.put(sn, balance(sn) - coins);
            }
            answer(exchange, balance(sn));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void deposit(String sn, int coins) {
        synchronized (balances) {
            balances.put(sn, balance(sn) + coins);
        }
    }

    public int balance(String sn) {
        synchronized (balances) {
            Integer coins = balances.get(sn);
            return coins == null ? 0 : coins;
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return q;
    }

    private static void answer(HttpExchange exchange, int coins) throws IOException {
        exchange.sendResponseHeaders(200, 4);
        OutputStream body = exchange.getResponseBody();
        new DataOutputStream(body).writeInt(coins);
        body.close();
    }

    /**
     * Arguments: the port, then serial=coins deposits.
     */
    public static void main(String[] args) throws IOException {
        CoinServer coins = new CoinServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            coins.deposit(args[i].substring(0, eq), Integer.parseInt(args[i].substring(eq + 1)));
        }
        System.out.println("coin server on 127.0.0.1:" + coins.getPort());
    }
}
