/*
 * Drives the mod end to end. An AnthropicApi server is started on the port in ANTHROPIC_BASE_URL
 * and ServerConsole supplies the dispatcher holding the mod's commands. Each test then types
 * /claude lines as a Player and checks the chat lines sent back. Replies can arrive on other
 * threads, so each player's texts go into a queue read by next and until, which wait up to 60
 * seconds. The last test instead starts the console as its own JVM and talks to it over stdin and
 * stdout.
 */
package com.velromex.velromex;

import com.mojang.brigadier.CommandDispatcher;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.class_2168;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.AnthropicApi;
import standin.ServerConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/** Each job typed as a player would, through the mod as the stand-in host loads it. */
class VelroMexCommandTest {

    /**
     * Must be set and must include a port; the mod in this same JVM reads the same variable, so
     * its API calls reach the server started here.
     */
    static final String BASE_URL = System.getenv("ANTHROPIC_BASE_URL");
    static CommandDispatcher<class_2168> dispatcher;
    static HttpServer api;

    /**
     * A fresh directory for each test, removed afterwards.
     */
    @TempDir
    Path temp;

    @BeforeAll
    static void start() throws Exception {
        api = AnthropicApi.start(URI.create(BASE_URL).getPort());
        // This one dispatcher is shared by every test; each test uses its own player name, and
        // counts restarting at 1 show that history is kept per player.
        dispatcher = ServerConsole.start();
    }

    @AfterAll
    static void stop() {
        api.stop(0);
    }

    /** One player; what the mod sends to it is queued. */
    static class Player {
        /**
         * Texts the mod sends to this player, in the order they were sent.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final class_2168 source;

        Player(String name) {
            // Level 4 passes any operator check, and the sink records each text's plain string.
            source = new class_2168(name, 4, text -> received.add(text.toString()));
        }

        Player type(String line) {
            // The leading slash is cut, since the dispatcher takes lines without it.
            dispatcher.execute(line.substring(1), source);
            return this;
        }
    }

    /** Skips what was received up to the first line holding the text, and returns that line. */
    static String until(BlockingQueue<String> received, String text) throws InterruptedException {
        // Lines that don't hold the text are dropped; 60 seconds with no line at all fails the
        // test.
        while (true) {
            String line = received.poll(60, TimeUnit.SECONDS);
            assertNotNull(line, "nothing holding: " + text);
            if (line.contains(text)) return line;
        }
    }

    static String next(Player player) throws InterruptedException {
        // Unlike until, a timeout returns null here, which the following assertEquals then
        // reports.
        return player.received.poll(60, TimeUnit.SECONDS);
    }

    @Test
    void dirSetdirAndClear() throws Exception {
        // Level 0 fails the command's requirement, so the dispatcher finds no node and throws; any
        // text sent to this source fails the test.
        class_2168 notAnOperator = new class_2168("guest", 0, text -> fail("sent to a non-operator: " + text));
        assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("claude setkey stolen", notAnOperator));
        Player player = new Player("dirs");
        player.type("/claude dir");
        assertEquals("[Claude] Working dir: " + System.getProperty("user.dir"), next(player));
        // until is needed because setdir sends its own reply before dir answers.
        player.type("/claude setdir " + temp).type("/claude dir");
        assertEquals("[Claude] Working dir: " + temp, until(player.received, "Working dir:"));
        player.type("/claude setdir /no/such/path");
        assertEquals("[Claude] Path does not exist: /no/such/path", until(player.received, "[Claude]"));
        File file = Files.createFile(temp.resolve("file")).toFile();
        player.type("/claude setdir " + file);
        // A path that exists but is a file is still refused, with its own message.
        assertEquals("[Claude] Not a directory: " + file, next(player));
        player.type("/claude clear").type("/claude dir");
        // clear also resets the directory to the JVM's user.dir.
        assertEquals("[Claude] Conversation history, working dir, and permissions cleared.", next(player));
        assertEquals("[Claude] Working dir: " + System.getProperty("user.dir"), next(player));
    }

    @Test
    void apiKeepsHistoryAndProposesCommands() throws Exception {
        Player player = new Player("api").type("/claude setkey sk-test");
        assertTrue(next(player).startsWith("[Claude] API key saved!"));
        // The key is stored under config, relative to the test JVM's working directory.
        assertTrue(Files.readString(Path.of("config", "velromex.properties")).contains("api_key=sk-test"));
        player.type("/claude api hello");
        // Counts trace the history: hello is message 1 and the reply message 2, so again is
        // message 3.
        assertEquals("[Claude] You said: hello (1 messages in this conversation)", until(player.received, "said"));
        player.type("/claude api again");
        assertEquals("[Claude] You said: again (3 messages in this conversation)", until(player.received, "said"));
        player.type("/claude api please run `echo hi`");
        until(player.received, "[Claude] wants to run this command:");
        // The proposed command comes on its own line, followed by the confirmation hint.
        assertEquals("  > echo hi", next(player));
        assertEquals("Type /claude yes to allow or /claude no to deny", next(player));
    }

    @Test
    void yesRunsTheCommandAndSendsItsOutputBack() throws Exception {
        Player player = new Player("yes").type("/claude setkey sk-test");
        player.type("/claude api please run `echo hello from the shell`");
        until(player.received, "Type /claude yes");
        player.type("/claude yes");
        // After yes, the mod announces the command, prints its output under [Terminal Output],
        // then sends the output back and shows the answer to that tool_result.
        assertEquals("[Claude] Running: echo hello from the shell", until(player.received, "Running"));
        until(player.received, "[Terminal Output]");
        assertEquals("hello from the shell", next(player));
        until(player.received, "[Claude] Interpreting output...");
        assertEquals("[Claude] The command gave: hello from the shell", next(player));

        player.type("/claude api please run `ls /no/such/dir`");
        until(player.received, "Type /claude yes");
        player.type("/claude yes");
        until(player.received, "[Terminal Output]");
        // The error text comes from stderr, which reaches the output because the executor merges
        // the two streams.
        assertTrue(next(player).contains("No such file or directory"));
        assertTrue(until(player.received, "The command gave:").contains("No such file or directory"));
    }

    @Test
    void noCancelsAndRecordsTheDenial() throws Exception {
        Player player = new Player("no").type("/claude setkey sk-test");
        // With nothing pending, yes and no each only report that.
        player.type("/claude yes").type("/claude no");
        until(player.received, "[Claude] No pending command to confirm.");
        assertEquals("[Claude] No pending command.", next(player));
        player.type("/claude api please run `touch denied.txt`");
        until(player.received, "Type /claude yes");
        player.type("/claude no");
        assertEquals("[Claude] Command cancelled.", until(player.received, "[Claude]"));
        // Checked relative to the JVM's working directory, where the command would have run.
        assertFalse(new File("denied.txt").exists());
        player.type("/claude api and now");
        // The count of 4 is the run request, Claude's tool_use, one message recording the denial,
        // and this line; this last message holds no tool_result, or the answer would be The
        // command gave.
        assertEquals("[Claude] You said: and now (4 messages in this conversation)", until(player.received, "said"));
    }

    @Test
    void cliChatContinuesUntilCleared() throws Exception {
        // /claude without api goes through the CLI path, run here in temp; its replies carry the
        // AnthropicApi formats, so this path reaches the same server.
        Player player = new Player("cli").type("/claude setdir " + temp);
        player.type("/claude hello");
        assertEquals("[You → Claude] hello", until(player.received, "[You"));
        assertEquals("[Claude] You said: hello (1 messages in this conversation)", until(player.received, "said"));
        player.type("/claude again");
        assertEquals("[Claude] You said: again (3 messages in this conversation)", until(player.received, "said"));
        player.type("/claude please run `pwd`");
        // pwd printing temp shows that the command ran in the directory set by setdir.
        assertEquals("[Claude] The command gave: " + temp, until(player.received, "gave"));
        player.type("/claude clear").type("/claude hi");
        // After clear, the count starts again at 1.
        assertEquals("[Claude] You said: hi (1 messages in this conversation)", until(player.received, "said"));
    }

    @Test
    void cliToolPermissions() throws Exception {
        Player player = new Player("perms").type("/claude setdir " + temp);
        player.type("/claude please run `touch made.txt`");
        // With no permission granted, the command is refused with a needs approval answer and the
        // file is not made.
        assertTrue(until(player.received, "gave").contains("needs approval"));
        assertFalse(Files.exists(temp.resolve("made.txt")));
        player.type("/claude allow Bash").type("/claude please run `touch made.txt`");
        until(player.received, "gave");
        assertTrue(Files.exists(temp.resolve("made.txt")));
        player.type("/claude allow");
        // allow with no argument shows the current permission instead of changing it.
        assertEquals("[Claude] Permissions: --allowedTools Bash", until(player.received, "Permissions"));
        player.type("/claude allow ALL").type("/claude please run `touch all.txt`");
        // ALL replaces the Bash-only setting.
        assertEquals("[Claude] Permissions: ALL (--dangerously-skip-permissions)", until(player.received, "Permissions"));
        until(player.received, "gave");
        assertTrue(Files.exists(temp.resolve("all.txt")));
        player.type("/claude deny").type("/claude allow");
        // deny removes every permission.
        assertEquals("[Claude] Permissions: none (Claude will prompt before any action)", until(player.received, "Permissions: none"));
    }

    /** The console as a process: no key, a key kept over a restart, an API error, and no claude on PATH. */
    @Test
    void consoleKeepsTheKeyAndReportsErrors() throws Exception {
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        // until on the console's output also fails after 60 seconds of silence.
        Writer in = console(out);
        until(out, "VelroMex ready!");
        type(in, "/claude api hello");
        // The new JVM starts in temp, where no key has been saved yet.
        until(out, "[Claude] No API key! Use /claude setkey <key>");
        type(in, "/claude hi");
        // PATH points nowhere, so the claude executable cannot be found.
        until(out, "[Claude] Claude CLI not found. Is 'claude' installed and in your PATH?");
        type(in, "/claude");
        // The dispatcher's message for a line that ends where nothing executes.
        until(out, "Unknown or incomplete command");
        type(in, "/claude setkey sk-test");
        until(out, "[Claude] API key saved!");
        type(in, "stop");

        in = console(out);
        type(in, "/claude api hello");
        // The /wrong suffix on the base URL makes the server answer 404 with the path in its
        // message.
        until(out, "[Claude] Error: Not found: /wrong/v1/messages");
        type(in, "stop");
    }

    Writer console(BlockingQueue<String> out) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "standin.ServerConsole");
        // Only the child's PATH changes; the test JVM keeps its own.
        pb.environment().put("PATH", "/no/such/bin");
        pb.environment().put("ANTHROPIC_BASE_URL", BASE_URL + "/wrong");
        Process process = pb.directory(temp.toFile()).redirectErrorStream(true).start();
        // Both streams arrive here, since stderr is merged in, and go line by line into out until
        // the process closes them.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))
            .lines().forEach(out::add));
        // A daemon thread, so a reader that is still waiting does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return new OutputStreamWriter(process.getOutputStream(), UTF_8);
    }

    static void type(Writer in, String line) throws Exception {
        // Flushing sends each line at once, so the console reads it before the test starts
        // waiting.
        in.write(line + "\n");
        in.flush();
    }
}
