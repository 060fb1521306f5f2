/*
 * Asks the Anthropic Messages API for the next turn of a player's conversation, offering one tool,
 * run_terminal_command, and reduces the reply to a Result. askClaude builds the tool schema and
 * body, then posts them asynchronously through one shared HttpClient. When the answer arrives, a
 * text block fills text and a tool_use of that tool fills commandToRun and toolUseId. A status
 * other than 200 fails the returned future instead.
 */
package com.velromex.velromex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class ClaudeApiClient {

    private static final String MODEL = "claude-sonnet-4-5";
    /**
     * One client serves every request from any thread, so connections can be reused across calls.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Claude's answer: a text, or a terminal command it wants to run. */
    public static class Result {
        /**
         * Null when the reply had no text block; with several text blocks, the last one wins.
         */
        public String text;
        /**
         * Non-null only when Claude asked for run_terminal_command; holds the command string from
         * the tool input as given.
         */
        public String commandToRun;
        /**
         * The id of that tool_use block, which the tool_result sent back afterwards must name.
         */
        public String toolUseId;
    }

    /** Send the player's history to the Messages API, offering the run_terminal_command tool. */
    public static CompletableFuture<Result> askClaude(String apiKey, JsonArray history) {
        // A base with a path keeps it: a base ending in /wrong posts to /wrong/v1/messages.
        String baseUrl = System.getenv().getOrDefault("ANTHROPIC_BASE_URL", "https://api.anthropic.com");

        // The schema asks for one required string, command, which the parse below reads back from
        // input.command.
        JsonObject command = new JsonObject();
        command.addProperty("type", "string");
        command.addProperty("description", "The command to run");
        JsonObject properties = new JsonObject();
        properties.add("command", command);
        JsonArray required = new JsonArray();
        required.add("command");
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", properties);
        schema.add("required", required);
        JsonObject tool = new JsonObject();
        tool.addProperty("name", "run_terminal_command");
        tool.addProperty("description", "Run a command in the server's terminal. The player must confirm it first.");
        tool.add("input_schema", schema);
        JsonArray tools = new JsonArray();
        tools.add(tool);

        JsonObject body = new JsonObject();
        body.addProperty("model", MODEL);
        body.addProperty("max_tokens", 1024);
        body.add("tools", tools);
        // The whole history goes out on every call, so the request grows with the conversation; it
        // must already hold messages in the API's role and content form.
        body.add("messages", history);

        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/messages"))
            .header("x-api-key", apiKey)
            .header("anthropic-version", "2023-06-01")
            .header("content-type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // The body is parsed before the status is checked, so an error reply is read as JSON
            // too.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (response.statusCode() != 200) {
                // The future completes exceptionally with the API's own error text; for example, a
                // 404 from the AnthropicApi server carries Not found: /wrong/v1/messages.
                throw new CompletionException(json.getAsJsonObject("error").get("message").getAsString(), null);
            }
            Result result = new Result();
            // Blocks are read in order, and a tool_use naming any other tool is ignored.
            for (JsonElement element : json.getAsJsonArray("content")) {
                JsonObject block = element.getAsJsonObject();
                String type = block.get("type").getAsString();
                if (type.equals("text")) {
                    result.text = block.get("text").getAsString();
                } else if (type.equals("tool_use") && block.get("name").getAsString().equals("run_terminal_command")) {
                    result.commandToRun = block.getAsJsonObject("input").get("command").getAsString();
                    result.toolUseId = block.get("id").getAsString();
                }
            }
            // Both fields stay null if the reply had neither kind of block.
            return result;
        });
    }
}
