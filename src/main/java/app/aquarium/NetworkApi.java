/*
 * Talks to the coin server over plain URL connections and identifies the player by
 * GameProgress.getStorageName(). fetchCorn blocks while it reads one big-endian int from the
 * response, and returns 0 after an IOException. useCoin reports a spent amount on a new thread and
 * returns at once, without a result.
 */
package app.aquarium;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class NetworkApi {

    public static int fetchCorn() {
        String url = server() + "/smartscale/AppPetGetCornServlet?sn=" + GameProgress.getStorageName();
        try {
            DataInputStream stream = new DataInputStream(openConnection(url).getInputStream());
            try {
                return stream.readInt();
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void useCoin(final int value) {
        new Thread() {
            @Override
            public void run() {
                String url = server() + "/smartscale/AppPetUseCoinServlet?sn=" + GameProgress.getStorageName() + "&coin=" + value;
                URLConnection connection = openConnection(url);
                // getHeaderFields makes the connection send the request and read the response
                // headers before the body stream is closed.
                connection.getHeaderFields();
                try {
                    connection.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The coin server; the setting aquarium.server (a JVM system property) points the game at
     * another one, such as the stand-in on this machine.
     */
    static String server() {
        return System.getProperty("aquarium.server", "https://www.aquarium-server.example:8443");
    }

    private static URLConnection openConnection(String url) {
        try {
            // Any failure to build the URL or open the connection prints the trace and yields
            // null.
            return new URL(url).openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
