/*
 * Runs one shell command on a pool thread and completes with its stdout and stderr merged as text.
 * The command goes to cmd.exe /c on Windows and sh -c elsewhere, in the JVM's current directory,
 * since none is set. Output lands in a temp file that is read after the process ends or is killed
 * at 120 seconds. Exceptions become an Error: string, so they never fail the future.
 */
package com.velromex.velromex;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class TerminalExecutor {

    private static final int TIMEOUT_SECONDS = 120;

    /** Run a command through the system shell in the server's dir; returns stdout and stderr together. */
    public static CompletableFuture<String> execute(String command) {
        return CompletableFuture.supplyAsync(() -> {
            File outputFile = null;
            try {
                boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
                ProcessBuilder pb = isWindows
                    ? new ProcessBuilder("cmd.exe", "/c", command)
                    : new ProcessBuilder("sh", "-c", command);
                // A file, not a pipe, so a command that never ends can't block the read
                outputFile = File.createTempFile("velromex", ".out");
                pb.redirectErrorStream(true);
                pb.redirectOutput(outputFile);

                Process process = pb.start();
                // Closing stdin gives a command that reads input an immediate end of file instead
                // of a wait.
                process.getOutputStream().close();

                boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (!finished) {
                    // Whatever the killed command wrote before the limit is still read, then the
                    // timeout note is appended.
                    process.destroyForcibly();
                }
                // Trimming drops the trailing newline, so echo hi yields exactly hi.
                String output = Files.readString(outputFile.toPath()).trim();
                return finished ? output : output + "\nCommand timed out after " + TIMEOUT_SECONDS + "s.";
            } catch (Exception e) {
                VelroMex.LOGGER.error("Error running terminal command", e);
                return "Error: " + e.getMessage();
            } finally {
                if (outputFile != null) {
                    // Runs on success, timeout and error alike, so no temp file is left behind.
                    outputFile.delete();
                }
            }
        });
    }
}
