/*
 * Keeps the API key in a static field, filled from config/velromex.properties when the class is
 * first used and written back to that file on every setApiKey. A missing file, missing property or
 * read error all leave the placeholder YOUR_API_KEY_HERE, which executeApi treats as no key.
 */
package com.velromex.velromex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class VelroMexConfig {

    /**
     * Relative path, resolved against the server process's working directory.
     */
    private static final Path CONFIG_PATH = Paths.get("config", "velromex.properties");
    private static String cachedApiKey = null;

    static {
        // Runs once, when the class is first used, so getApiKey never sees an unloaded field.
        load();
    }

    public static String getApiKey() {
        return cachedApiKey;
    }

    public static void setApiKey(String key) {
        // The cache changes before the save, so a failed write is only logged and the new key
        // stays in use until restart.
        cachedApiKey = key;
        save();
    }

    private static void load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                Properties props = new Properties();
                try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                    props.load(in);
                }
                cachedApiKey = props.getProperty("api_key", "YOUR_API_KEY_HERE");
            } else {
                cachedApiKey = "YOUR_API_KEY_HERE";
            }
        } catch (IOException e) {
            VelroMex.LOGGER.error("Failed to load VelroMex config", e);
            cachedApiKey = "YOUR_API_KEY_HERE";
        }
    }

    private static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Properties props = new Properties();
            // Properties cannot hold null, so a null key is written as an empty string.
            props.setProperty("api_key", cachedApiKey != null ? cachedApiKey : "");
            try (OutputStream out = Files.newOutputStream(CONFIG_PATH)) {
                props.store(out, "VelroMex Configuration\n# Get your API key at https://console.anthropic.com");
            }
        } catch (IOException e) {
            VelroMex.LOGGER.error("Failed to save VelroMex config", e);
        }
    }
}
