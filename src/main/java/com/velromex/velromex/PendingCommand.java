/*
 * Holds one command proposed on the API path, with its tool-use id and the class_2168 source,
 * until the player answers yes or no.
 */
package com.velromex.velromex;

import net.minecraft.class_2168;

public class PendingCommand {
    public final String command;
    public final String toolUseId;
    public final class_2168 source;

    public PendingCommand(String command, String toolUseId, class_2168 source) {
        this.command = command;
        this.toolUseId = toolUseId;
        this.source = source;
    }
}
