// Stand-in of the host (Minecraft 1.21.1 launcher): only what Cyvitec Engine and the launcher call.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import net.minecraft.client.Minecraft;
import org.apache.logging.log4j.LogManager;

/**
 * Starts the stand-in game: {@code --gameDir DIR} (default run/), {@code --username NAME} (default Player).
 * Standard input lines are typed in chat ("/..." runs a command).
 */
public class Main {
    public static void main(String[] args) {
        Path gameDir = Paths.get("run");
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Paths.get(args[++i]);
            else if (args[i].equals("--username")) username = args[++i];
        }
        Minecraft minecraft;
        try {
            minecraft = new Minecraft(gameDir.toAbsolutePath(), username);
        } catch (Throwable t) {
            LogManager.getLogger("Main").fatal("Game failed to start", t);
            System.exit(1);
            return;
        }
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    minecraft.execute(() -> minecraft.handleChatLine(typed));
                }
            } catch (Exception ignored) {
                // standard input closed: nothing more is typed
            }
        }, "Chat input");
        stdin.setDaemon(true);
        stdin.start();
        try {
            minecraft.run();
        } catch (Throwable t) {
            LogManager.getLogger("Main").fatal("The game crashed", t);
            System.exit(-1);
        }
    }
}
