/*
 * Stand-in console program for the game server: starts the Server stand-in on the plugins folder
 * (first argument, default "plugins"), loads every plugin jar in it, then hands each line of
 * standard input to Server.handle until "stop" or the end of input.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

public final class ServerConsole {
    private ServerConsole() {}

    public static void main(String[] args) throws IOException {
        Server server = new Server(System.out, new File(args.length > 0 ? args[0] : "plugins"));
        server.loadPlugins();
        System.out.println("[server] Ready: type join <name>, <name>: /buy, drameza status, stop …");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.handle(line)) {
                return;
            }
        }
        server.stop();
    }
}
