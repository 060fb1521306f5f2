// Stand-in for Minecraft's command source (host code, not served here): one player, whose
// received texts go to a sink.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final String playerName;
    private final Consumer<class_2561> sink;

    public class_2168(String playerName, Consumer<class_2561> sink) {
        this.playerName = playerName;
        this.sink = sink;
    }

    public String method_9214() {
        return playerName;
    }

    public void method_9226(Supplier<class_2561> text, boolean broadcastToOps) {
        sink.accept(text.get());
    }
}
