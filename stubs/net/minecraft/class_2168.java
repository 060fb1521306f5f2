// Stand-in for Minecraft's command source (host code, not served here): one player, with a
// permission level (0 for a plain player, 2 and up for an operator), whose received texts go to a sink.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final String playerName;
    private final int permissionLevel;
    private final Consumer<class_2561> sink;

    public class_2168(String playerName, int permissionLevel, Consumer<class_2561> sink) {
        this.playerName = playerName;
        this.permissionLevel = permissionLevel;
        this.sink = sink;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public String method_9214() {
        return playerName;
    }

    public void method_9226(Supplier<class_2561> text, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft would also relay the text to other operators
        // when it is true.
        sink.accept(text.get());
    }
}
