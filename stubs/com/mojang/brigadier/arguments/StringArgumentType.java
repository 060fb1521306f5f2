// Stand-in for Brigadier's StringArgumentType (Minecraft's library, not served here): greedy strings only.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType {
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** A greedy string takes the rest of the line. */
    public String parse(String rest) {
        return rest;
    }
}
