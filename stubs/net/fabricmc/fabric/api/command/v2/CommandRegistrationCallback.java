// Stand-in for Fabric API's CommandRegistrationCallback (host code, not served here).
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.class_2168;

import java.util.ArrayList;
import java.util.List;

public interface CommandRegistrationCallback {
    Event EVENT = new Event();

    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);

    /** The event: mods register callbacks, the host fires it with its dispatcher. */
    final class Event {
        private final List<CommandRegistrationCallback> callbacks = new ArrayList<>();

        public void register(CommandRegistrationCallback callback) {
            callbacks.add(callback);
        }

        public void fire(CommandDispatcher<class_2168> dispatcher) {
            for (CommandRegistrationCallback callback : callbacks) {
                // Registry access and environment are always null here, whereas Fabric passes real
                // objects.
                callback.register(dispatcher, null, null);
            }
        }
    }
}
