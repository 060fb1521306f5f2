// Stand-in for the Minecraft server's console (host code, not rebuilt): it creates the mod's `main`
// entrypoint named in fabric.mod.json, fires command registration with its dispatcher, then runs each
// line of standard input as a chat line of one player (an operator, unless a permission level below 2
// is given after the name) and prints every text the mod sends to that player, and any command error.
// `stop` or the end of input ends it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServerConsole {

    /** Loads the mod as the host does and returns the dispatcher holding its commands. */
    public static CommandDispatcher<class_2168> start() throws Exception {
        JsonObject mod;
        try (Reader in = new InputStreamReader(ServerConsole.class.getResourceAsStream("/fabric.mod.json"), UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement main : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            Object entrypoint = Class.forName(main.getAsString()).getDeclaredConstructor().newInstance();
            ((ModInitializer) entrypoint).onInitialize();
        }
        // The dispatcher starts empty, so it holds only the mod's commands, unlike the real
        // server, which registers vanilla commands first.
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.fire(dispatcher);
        return dispatcher;
    }

    public static void main(String[] args) throws Exception {
        CommandDispatcher<class_2168> dispatcher = start();
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        class_2168 player = new class_2168(args.length > 0 ? args[0] : "Player",
            args.length > 1 ? Integer.parseInt(args[1]) : 4, out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                // A line without a leading slash still runs as a command, unlike in-game chat,
                // which sends it as a message.
                dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, player);
            } catch (RuntimeException e) {
                out.println(e.getMessage());
            }
        }
        System.exit(0);
    }
}
