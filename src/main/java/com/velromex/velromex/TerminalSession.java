/*
 * Runs the claude CLI as a child process for each chat message and keeps per-player state in three
 * static concurrent maps keyed by player name. chat reads all three maps when it builds the
 * command line: the active set decides --continue, the permission entry decides the tool flags,
 * and the directory entry sets where the process runs. A successful run adds the player to the
 * active set, and setWorkingDir, clearSession and clearAll remove them, so the next message starts
 * a new conversation.
 */
package com.velromex.velromex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class TerminalSession {

    /**
     * Seconds chat waits for claude to exit before killing it and returning the timeout message.
     */
    private static final int TIMEOUT_SECONDS = 120;
    /**
     * Matches ANSI escape sequences such as ESC[0m or ESC[1;32m (ESC, '[', digits and semicolons,
     * then one letter), so colour codes are stripped from each output line before it reaches chat.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;]*[a-zA-Z]");

    // Players who already have a conversation in progress
    private static final Set<String> activeSessions = ConcurrentHashMap.newKeySet();

    // Per-player working directory (null = inherit server's cwd)
    private static final Map<String, String> workingDirs = new ConcurrentHashMap<>();

    // Per-player tool permissions
    // null    = default, user must approve every tool use (no --allowedTools)
    // "all"   = --dangerously-skip-permissions
    // other   = --allowedTools "<value>" e.g. "Write,Edit" or "Bash(git *)"
    private static final Map<String, String> permissions = new ConcurrentHashMap<>();

    /** Set the working directory for a player. Returns an error message, or null on success. */
    public static String setWorkingDir(String playerName, String path) {
        // Existence is checked before directory-ness, so a missing path gets the "does not exist"
        // message. The stored value is absolute, so a relative input is resolved now against the
        // server's current directory.
        File dir = new File(path);
        if (!dir.exists())       return "Path does not exist: " + path;
        if (!dir.isDirectory())  return "Not a directory: " + path;
        workingDirs.put(playerName, dir.getAbsolutePath());
        activeSessions.remove(playerName); // new dir = fresh conversation
        return null; // null = success
    }

    public static String getWorkingDir(String playerName) {
        // Falls back to user.dir, which is where a ProcessBuilder without its own directory runs,
        // so the shown path matches where chat would start claude.
        return workingDirs.getOrDefault(playerName, System.getProperty("user.dir"));
    }

    /**
     * Send a message to claude via --print.
     * Uses --continue to keep conversation context across messages.
     */
    public static CompletableFuture<String> chat(String playerName, String message) {
        // The whole run, including the blocking read, happens in supplyAsync with no executor, so
        // on the common ForkJoinPool, and the caller gets the future at once. Failures become
        // returned strings, so the future normally completes with a message rather than
        // exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                boolean hasSession = activeSessions.contains(playerName);

                List<String> cmd = new ArrayList<>(); // run directly: no shell parses the message
                cmd.add("claude");
                cmd.add("--print");
                cmd.add("--output-format");
                cmd.add("text");

                if (hasSession) {
                    cmd.add("--continue");
                }

                // Apply permissions if set
                String perm = permissions.get(playerName);
                if ("all".equalsIgnoreCase(perm)) {
                    cmd.add("--dangerously-skip-permissions");
                } else if (perm != null) {
                    cmd.add("--allowedTools");
                    cmd.add(perm); // e.g. "Write,Edit" or "Bash(git *)"
                }

                cmd.add("--"); // the message is not one more --allowedTools value
                cmd.add(message);

                ProcessBuilder pb = new ProcessBuilder(cmd);
                // stderr is merged into stdout so one reader drains both, and the CLI's error text
                // lands in result, where the exit-code check looks for "not found".
                pb.redirectErrorStream(true);

                // Set per-player working directory if configured
                String workDir = workingDirs.get(playerName);
                if (workDir != null) {
                    pb.directory(new File(workDir));
                }

                Process process = pb.start();
                // At the timeout, kill claude so that the read below ends
                CompletableFuture<Boolean> exited = process.onExit().thenApply(p -> true)
                    .completeOnTimeout(false, TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // exited completes with true when the process exits, or with false after
                // TIMEOUT_SECONDS. On false the process is killed, which closes its output, so the
                // blocking readLine loop below gets null and ends.
                exited.thenAccept(done -> { if (!done) process.destroyForcibly(); });

                // Close stdin so claude doesn't wait for input
                process.getOutputStream().close();

                StringBuilder output = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(ANSI.matcher(line).replaceAll(""))
                              .append("\n");
                    }
                }

                // This is the same future the kill hook uses: false means the timeout fired first,
                // and the partial output is discarded.
                boolean finished = exited.join();
                if (!finished) {
                    process.destroyForcibly();
                    return "Claude timed out after " + TIMEOUT_SECONDS + "s.";
                }

                int exitCode = process.exitValue();
                String result = output.toString().trim();

                if (exitCode != 0) {
                    // A non-zero exit with empty output is also reported as a missing CLI, as is
                    // any output that mentions "not found".
                    if (result.toLowerCase().contains("not found") || result.isEmpty()) {
                        return "Claude CLI not found. Is 'claude' installed and in your PATH?";
                    }
                    return "Claude CLI error (exit " + exitCode + "): " + result;
                }

                // Mark session as active so future messages use --continue
                activeSessions.add(playerName);
                // Only zero exits get here, so a failed or timed-out run never marks the session.
                // Empty output still counts as success and shows a placeholder.
                return result.isEmpty() ? "(no response)" : result;

            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg != null && (msg.contains("No such file") || msg.contains("cannot find"))) {
                    return "Claude CLI not found. Is 'claude' installed and in your PATH?";
                }
                VelroMex.LOGGER.error("Error running claude CLI", e);
                return "Error: " + msg;
            }
        });
    }

    /**
     * Set the tool permission level for a player.
     * @param tools "all", or a comma-separated list of tools e.g. "Write,Edit,Bash(git *)"
     */
    public static void setPermissions(String playerName, String tools) {
        permissions.put(playerName, tools);
    }

    public static void clearPermissions(String playerName) {
        permissions.remove(playerName);
    }

    public static String getPermissions(String playerName) {
        return permissions.get(playerName);
    }

    /** Clear the conversation session for a player, starting fresh. */
    public static void clearSession(String playerName) {
        activeSessions.remove(playerName);
    }

    /**
     * Drops all three entries, so the next chat starts a new conversation in the server's
     * directory with no permission flags.
     */
    public static void clearAll(String playerName) {
        activeSessions.remove(playerName);
        workingDirs.remove(playerName);
        permissions.remove(playerName);
    }
}
