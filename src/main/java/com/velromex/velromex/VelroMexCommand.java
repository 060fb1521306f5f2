/*
 * Registers the /claude command tree and implements its two paths. The terminal path hands a
 * message to TerminalSession.chat and prints the reply. The API path keeps a per-player JSON
 * message history, sends it through ClaudeApiClient.askClaude, and parks any command the reply
 * asks to run in pendingCommands until /claude yes or /claude no. yes runs the command through
 * TerminalExecutor, appends the tool_use and tool_result pair to the history and asks again, which
 * can park another command; no appends the same pair with a denial text. Replies arrive on other
 * threads and are printed through send, cut into chunks by splitLines.
 */
package com.velromex.velromex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public class VelroMexCommand {

    /**
     * Holds one parked command per player name. A new proposal replaces an unanswered one, and yes
     * or no removes it.
     */
    private static final Map<String, PendingCommand> pendingCommands = new ConcurrentHashMap<>();
    /**
     * Per-player conversation for the API path, in role/content message form. executeApi,
     * confirmCommand and denyCommand grow it, and /claude clear drops it.
     */
    private static final Map<String, JsonArray> apiHistory = new ConcurrentHashMap<>();

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Every argument uses greedyString, so it takes the rest of the input, spaces included.
        // The requires check sits on the root, so every subcommand below inherits it, not just
        // chat.
        dispatcher.register(
            class_2170.method_9247("claude")
                .requires(source -> source.method_9259(2)) // operators only: it runs host commands

                // ── API commands (Anthropic API, with confirmed terminal commands) ──
                .then(class_2170.method_9247("api")
                    .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(VelroMexCommand::executeApi)))

                .then(class_2170.method_9247("yes")
                    .executes(VelroMexCommand::confirmCommand))

                .then(class_2170.method_9247("no")
                    .executes(VelroMexCommand::denyCommand))

                .then(class_2170.method_9247("setkey")
                    .then(class_2170.method_9244("key", StringArgumentType.greedyString())
                        .executes(VelroMexCommand::setKey)))

                // ── Terminal commands (Claude Code CLI with shared context) ──
                // Set working directory — /claude setdir <path>
                .then(class_2170.method_9247("setdir")
                    .then(class_2170.method_9244("path", StringArgumentType.greedyString())
                        .executes(VelroMexCommand::setDir)))

                // Show current working directory — /claude dir
                .then(class_2170.method_9247("dir")
                    .executes(VelroMexCommand::showDir))

                // Show current permissions — /claude allow
                // Allow specific tools — /claude allow Write,Edit
                // Allow everything  — /claude allow all
                .then(class_2170.method_9247("allow")
                    .executes(VelroMexCommand::showPermissions)
                    .then(class_2170.method_9244("tools", StringArgumentType.greedyString())
                        .executes(VelroMexCommand::setPermissions)))

                // Deny/reset permissions — /claude deny
                .then(class_2170.method_9247("deny")
                    .executes(VelroMexCommand::clearPermissions))

                // Reset conversation history, working dir and permissions — /claude clear
                .then(class_2170.method_9247("clear")
                    .executes(VelroMexCommand::clearHistory))

                // Chat with terminal Claude — /claude <message>
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                    .executes(VelroMexCommand::execute))
        );
    }

    // ── /claude <message> — terminal Claude Code with shared context ────────

    private static int execute(CommandContext<class_2168> ctx) {
        // Each call sends one message; the conversation context lives in TerminalSession, keyed by
        // the name from method_9214.
        String message = StringArgumentType.getString(ctx, "message");
        class_2168 source = ctx.getSource();
        String playerName = source.method_9214();

        send(source, "[You → Claude] " + message, class_124.field_1075);
        send(source, "[Claude] Thinking...",       class_124.field_1080);

        // Returns before the reply exists. The lambda prints it later from the async thread, so
        // the captured source is used off the command thread.
        TerminalSession.chat(playerName, message)
            .thenAccept(response -> {
                // Each chunk of at most 200 characters gets its own chat line.
                for (String line : splitLines(response, 200)) {
                    send(source, "[Claude] " + line, class_124.field_1060);
                }
            })
            .exceptionally(err -> {
                // Rarely reached, because chat turns its own exceptions into reply strings.
                send(source, "[Claude] Error: " + err.getMessage(), class_124.field_1061);
                return null;
            });

        return 1;
    }

    // ── /claude api <message> — Anthropic API path ──────────────────────────

    private static int executeApi(CommandContext<class_2168> ctx) {
        String message = StringArgumentType.getString(ctx, "message");
        class_2168 source = ctx.getSource();
        String playerName = source.method_9214();
        // The placeholder is the value VelroMexConfig holds when no key is configured, so it
        // counts as missing, like null or blank.
        String apiKey = VelroMexConfig.getApiKey();

        if (apiKey == null || apiKey.isBlank() || apiKey.equals("YOUR_API_KEY_HERE")) {
            send(source, "[Claude] No API key! Use /claude setkey <key>", class_124.field_1061);
            return 0;
        }

        // The same JsonArray object is shared with the async callbacks below and with
        // confirm/deny, which all append to it in place.
        JsonArray history = apiHistory.computeIfAbsent(playerName, k -> new JsonArray());

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", message);
        // The user turn is appended before the request, so it stays in the history whether or not
        // the call succeeds.
        history.add(userMsg);

        send(source, "[You → Claude API] " + message, class_124.field_1075);
        send(source, "[Claude] Thinking...",            class_124.field_1080);

        ClaudeApiClient.askClaude(apiKey, history).thenAccept(result -> {
            // A proposed command wins over text here. The assistant's tool_use turn is not added
            // yet; confirmCommand or denyCommand writes it together with the matching tool_result
            // once the player answers.
            if (result.commandToRun != null) {
                // The stored source lets a later yes or no reuse it, and put replaces any earlier
                // unanswered command for this player.
                pendingCommands.put(playerName, new PendingCommand(result.commandToRun, result.toolUseId, source));
                send(source, "━━━━━━━━━━━━━━━━━━━━━━━━", class_124.field_1054);
                send(source, "[Claude] wants to run this command:", class_124.field_1054);
                send(source, "  > " + result.commandToRun, class_124.field_1068);
                send(source, "Type /claude yes to allow or /claude no to deny", class_124.field_1054);
                send(source, "━━━━━━━━━━━━━━━━━━━━━━━━", class_124.field_1054);
            } else if (result.text != null) {
                JsonObject assistantMsg = new JsonObject();
                assistantMsg.addProperty("role", "assistant");
                assistantMsg.addProperty("content", result.text);
                history.add(assistantMsg);
                for (String line : splitLines(result.text, 200)) {
                    send(source, "[Claude] " + line, class_124.field_1060);
                }
            }
        }).exceptionally(err -> {
            send(source, "[Claude] Error: " + err.getMessage(), class_124.field_1061);
            return null;
        });

        return 1;
    }

    // ── /claude yes ─────────────────────────────────────────────────────────

    private static int confirmCommand(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        String playerName = source.method_9214();

        // remove takes the entry in one step, so a second yes for the same proposal finds nothing
        // and stops here instead of running it twice.
        PendingCommand pending = pendingCommands.remove(playerName);
        if (pending == null) {
            send(source, "[Claude] No pending command to confirm.", class_124.field_1061);
            return 0;
        }

        send(source, "[Claude] Running: " + pending.command, class_124.field_1080);

        // Everything inside runs when the command's output arrives; this method has already
        // returned 1 by then.
        TerminalExecutor.execute(pending.command).thenAccept(output -> {
            send(source, "━━━━━━━━━━━━━━━━━━━━━━━━", class_124.field_1063);
            send(source, "[Terminal Output]",          class_124.field_1065);
            for (String line : splitLines(output, 200)) {
                send(source, line, class_124.field_1068);
            }
            send(source, "━━━━━━━━━━━━━━━━━━━━━━━━", class_124.field_1063);

            // computeIfAbsent is needed again because /claude clear may have dropped the history
            // while the command ran; in that case the new array starts with this tool turn.
            JsonArray history = apiHistory.computeIfAbsent(playerName, k -> new JsonArray());

            JsonObject assistantMsg = new JsonObject();
            assistantMsg.addProperty("role", "assistant");
            JsonArray assistantContent = new JsonArray();
            JsonObject toolUseBlock = new JsonObject();
            toolUseBlock.addProperty("type", "tool_use");
            // This id and the tool_use_id in the result block below both come from
            // pending.toolUseId, which pairs the two turns.
            toolUseBlock.addProperty("id", pending.toolUseId);
            toolUseBlock.addProperty("name", "run_terminal_command");
            JsonObject toolInput = new JsonObject();
            toolInput.addProperty("command", pending.command);
            toolUseBlock.add("input", toolInput);
            assistantContent.add(toolUseBlock);
            assistantMsg.add("content", assistantContent);
            // The assistant tool_use turn must go in before the user tool_result turn, following
            // the user message executeApi already appended.
            history.add(assistantMsg);

            JsonObject toolResultMsg = new JsonObject();
            toolResultMsg.addProperty("role", "user");
            JsonArray toolResultContent = new JsonArray();
            JsonObject toolResult = new JsonObject();
            toolResult.addProperty("type", "tool_result");
            toolResult.addProperty("tool_use_id", pending.toolUseId);
            // The full command output goes back to the model, not the 200-character chunks shown
            // in chat.
            toolResult.addProperty("content", output);
            toolResultContent.add(toolResult);
            toolResultMsg.add("content", toolResultContent);
            history.add(toolResultMsg);

            send(source, "[Claude] Interpreting output...", class_124.field_1080);
            String apiKey = VelroMexConfig.getApiKey();
            // Second request with the extended history; the key is read again from VelroMexConfig.
            ClaudeApiClient.askClaude(apiKey, history).thenAccept(result -> {
                // Here text wins over a new command, the reverse of executeApi. A further command
                // is parked the same way, so yes can chain through several commands.
                if (result.text != null) {
                    JsonObject assistantReply = new JsonObject();
                    assistantReply.addProperty("role", "assistant");
                    assistantReply.addProperty("content", result.text);
                    history.add(assistantReply);
                    for (String line : splitLines(result.text, 200)) {
                        send(source, "[Claude] " + line, class_124.field_1060);
                    }
                } else if (result.commandToRun != null) {
                    pendingCommands.put(playerName, new PendingCommand(result.commandToRun, result.toolUseId, source));
                    send(source, "━━━━━━━━━━━━━━━━━━━━━━━━", class_124.field_1054);
                    send(source, "[Claude] wants to run another command:", class_124.field_1054);
                    send(source, "  > " + result.commandToRun, class_124.field_1068);
                    send(source, "Type /claude yes to allow or /claude no to deny", class_124.field_1054);
                    send(source, "━━━━━━━━━━━━━━━━━━━━━━━━", class_124.field_1054);
                }
            }).exceptionally(err -> {
                send(source, "[Claude] Error: " + err.getMessage(), class_124.field_1061);
                return null;
            });
        }).exceptionally(err -> {
            send(source, "[Claude] Error: " + err.getMessage(), class_124.field_1061);
            return null;
        });

        return 1;
    }

    // ── /claude no ──────────────────────────────────────────────────────────

    private static int denyCommand(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        String playerName = source.method_9214();

        PendingCommand pending = pendingCommands.remove(playerName);
        if (pending == null) {
            send(source, "[Claude] No pending command.", class_124.field_1061);
            return 0;
        }

        send(source, "[Claude] Command cancelled.", class_124.field_1054);

        // No request is made here. The denial stays in the history until the next /claude api call
        // sends it, paired with the same tool_use id.
        JsonArray history = apiHistory.computeIfAbsent(playerName, k -> new JsonArray());
        JsonObject assistantMsg = new JsonObject();
        assistantMsg.addProperty("role", "assistant");
        JsonArray assistantContent = new JsonArray();
        JsonObject toolUseBlock = new JsonObject();
        toolUseBlock.addProperty("type", "tool_use");
        toolUseBlock.addProperty("id", pending.toolUseId);
        toolUseBlock.addProperty("name", "run_terminal_command");
        JsonObject toolInput = new JsonObject();
        toolInput.addProperty("command", pending.command);
        toolUseBlock.add("input", toolInput);
        assistantContent.add(toolUseBlock);
        assistantMsg.add("content", assistantContent);
        history.add(assistantMsg);

        JsonObject toolResultMsg = new JsonObject();
        toolResultMsg.addProperty("role", "user");
        JsonArray toolResultContent = new JsonArray();
        JsonObject toolResult = new JsonObject();
        toolResult.addProperty("type", "tool_result");
        toolResult.addProperty("tool_use_id", pending.toolUseId);
        toolResult.addProperty("content", "The user denied this command. Do not run it.");
        toolResultContent.add(toolResult);
        toolResultMsg.add("content", toolResultContent);
        history.add(toolResultMsg);

        return 1;
    }

    // ── /claude setdir <path> ───────────────────────────────────────────────

    private static int setDir(CommandContext<class_2168> ctx) {
        String path = StringArgumentType.getString(ctx, "path");
        String playerName = ctx.getSource().method_9214();
        // setWorkingDir returns an error string, or null on success, and on success it also resets
        // the terminal conversation.
        String error = TerminalSession.setWorkingDir(playerName, path);
        if (error != null) {
            send(ctx.getSource(), "[Claude] " + error, class_124.field_1061);
            return 0;
        }
        // Shows the stored absolute form, which can differ from what was typed.
        send(ctx.getSource(), "[Claude] Working dir set to: " + TerminalSession.getWorkingDir(playerName),
             class_124.field_1060);
        send(ctx.getSource(), "[Claude] Session reset — next message starts fresh in that dir.",
             class_124.field_1080);
        return 1;
    }

    // ── /claude dir ─────────────────────────────────────────────────────────

    private static int showDir(CommandContext<class_2168> ctx) {
        String playerName = ctx.getSource().method_9214();
        send(ctx.getSource(), "[Claude] Working dir: " + TerminalSession.getWorkingDir(playerName),
             class_124.field_1054);
        return 1;
    }

    // ── /claude allow [tools] ────────────────────────────────────────────────

    private static int setPermissions(CommandContext<class_2168> ctx) {
        // Trimmed so " all " still selects the skip-permissions mode. Any other text is stored and
        // later passed to the CLI unchanged.
        String tools = StringArgumentType.getString(ctx, "tools").trim();
        String playerName = ctx.getSource().method_9214();
        TerminalSession.setPermissions(playerName, tools);
        if ("all".equalsIgnoreCase(tools)) {
            send(ctx.getSource(), "[Claude] Permissions: ALL (--dangerously-skip-permissions)", class_124.field_1054);
        } else {
            send(ctx.getSource(), "[Claude] Permissions: --allowedTools " + tools, class_124.field_1060);
        }
        return 1;
    }

    private static int showPermissions(CommandContext<class_2168> ctx) {
        String playerName = ctx.getSource().method_9214();
        String perm = TerminalSession.getPermissions(playerName);
        // null means no entry was ever set, or deny or clear removed it.
        if (perm == null) {
            send(ctx.getSource(), "[Claude] Permissions: none (Claude will prompt before any action)", class_124.field_1080);
        } else if ("all".equalsIgnoreCase(perm)) {
            send(ctx.getSource(), "[Claude] Permissions: ALL (--dangerously-skip-permissions)", class_124.field_1054);
        } else {
            send(ctx.getSource(), "[Claude] Permissions: --allowedTools " + perm, class_124.field_1060);
        }
        send(ctx.getSource(), "[Claude] Usage: /claude allow <tools>  e.g.  Write,Edit  or  all", class_124.field_1080);
        return 1;
    }

    private static int clearPermissions(CommandContext<class_2168> ctx) {
        String playerName = ctx.getSource().method_9214();
        TerminalSession.clearPermissions(playerName);
        send(ctx.getSource(), "[Claude] Permissions cleared.", class_124.field_1060);
        return 1;
    }

    // ── /claude setkey <key> ─────────────────────────────────────────────────

    private static int setKey(CommandContext<class_2168> ctx) {
        String key = StringArgumentType.getString(ctx, "key");
        // Writes to disk at once and takes effect on the next API request.
        VelroMexConfig.setApiKey(key);
        send(ctx.getSource(), "[Claude] API key saved! Use /claude api <message> to use it.", class_124.field_1060);
        return 1;
    }

    // ── /claude clear ────────────────────────────────────────────────────────

    private static int clearHistory(CommandContext<class_2168> ctx) {
        String playerName = ctx.getSource().method_9214();
        // The API history is dropped here and the terminal state through clearAll, so both paths
        // start over.
        apiHistory.remove(playerName);
        TerminalSession.clearAll(playerName);
        send(ctx.getSource(), "[Claude] Conversation history, working dir, and permissions cleared.", class_124.field_1054);
        return 1;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static void send(class_2168 source, String msg, class_124 color) {
        source.method_9226(
            () -> class_2561.method_43470(msg).method_27692(color),
            false
        );
    }

    /**
     * Text of up to maxLen characters, newlines included, comes back as one element. Longer text
     * is split at newlines, blank lines are dropped, and each paragraph is cut into pieces of at
     * most maxLen. Example with maxLen 200: a 450-character paragraph whose last space at or
     * before index 200 is at 195 yields characters 0–195, and the trimmed rest is cut again the
     * same way.
     */
    private static String[] splitLines(String text, int maxLen) {
        if (text.length() <= maxLen) {
            return new String[]{ text };
        }

        String[] paragraphs = text.split("\n");
        List<String> lines = new ArrayList<>();

        for (String para : paragraphs) {
            if (para.isBlank()) continue;
            while (para.length() > maxLen) {
                // Searching backwards from index maxLen puts the cut on the last space that keeps
                // the piece within maxLen.
                int splitAt = para.lastIndexOf(' ', maxLen);
                // With no space at all, the paragraph is cut mid-word at exactly maxLen, so the
                // loop still makes progress.
                if (splitAt == -1) splitAt = maxLen;
                lines.add(para.substring(0, splitAt).trim());
                para = para.substring(splitAt).trim();
            }
            if (!para.isBlank()) lines.add(para);
        }

        return lines.toArray(new String[0]);
    }
}
