package com.velromex.velromex;

import net.minecraft.class_2168;

public class PendingCommand {
    public final String command;
    public final String conversationContext;
    public final class_2168 source;

    public PendingCommand(String command, String conversationContext, class_2168 source) {
        this.command = command;
        this.conversationContext = conversationContext;
        this.source = source;
    }
}
