// Stand-in for Brigadier's CommandDispatcher (Minecraft's library, not served here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Roots stay builders in a list, whereas Brigadier builds them into nodes and merges roots of
     * the same name.
     */
    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Runs a typed line (without the slash) for a source. A literal matches a whole word and wins
     * over an argument beside it; a node whose requirement the source fails is not there; a line
     * that matches nothing or ends where nothing executes throws.
     */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S>> children = roots;
        ArgumentBuilder<S> node = null;
        String rest = input;
        while (!rest.isEmpty()) {
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : children) {
                if (!child.requirement.test(source)) continue;
                if (child.type == null && (rest.equals(child.name) || rest.startsWith(child.name + " "))) {
                    next = child;
                    rest = rest.substring(child.name.length());
                    break;
                }
            }
            for (ArgumentBuilder<S> child : children) {
                if (next == null && child.type != null && child.requirement.test(source)) {
                    next = child;
                    String value = child.type.parse(rest);
                    arguments.put(child.name, value);
                    rest = rest.substring(value.length());
                }
            }
            if (next == null) {
                // Brigadier throws CommandSyntaxException for an unknown or incomplete command;
                // this stub throws IllegalArgumentException, which the tests expect.
                throw new IllegalArgumentException("Unknown command: /" + input);
            }
            node = next;
            children = node.children;
            rest = rest.startsWith(" ") ? rest.substring(1) : rest;
        }
        if (node == null || node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: /" + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
