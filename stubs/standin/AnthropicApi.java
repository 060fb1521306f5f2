// Stand-in for the Anthropic Messages API (the real service can't be reached here, and no model is
// rebuilt): POST /v1/messages on 127.0.0.1. Its reply is computed from the request:
// - the last user message holds a tool_result: a text quoting that result's content;
// - else its last text holds a `command` in backticks and a tool takes a `command`: a tool_use of it;
// - else a text echoing the user's text with the count of messages in the request.
// With "stream": true the same reply goes out as server-sent events. Start: AnthropicApi <port>.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AnthropicApi {
    private static final Pattern BACKTICKS = Pattern.compile("`([^`]+)`");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AnthropicApi::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Stand-in Anthropic API on http://127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/v1/messages") || !exchange.getRequestMethod().equals("POST")) {
            send(exchange, 404, error("not_found_error", "Not found: " + exchange.getRequestURI().getPath()));
        } else if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
            send(exchange, 401, error("authentication_error", "x-api-key header is required"));
        } else {
            // Nothing is validated, so a body without model or max_tokens still gets a reply,
            // where the real API answers 400.
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8)).getAsJsonObject();
            JsonObject message = reply(request);
            if (request.has("stream") && request.get("stream").getAsBoolean()) {
                stream(exchange, message);
            } else {
                send(exchange, 200, message);
            }
        }
    }

    private static JsonObject reply(JsonObject request) {
        int count = 0;
        JsonElement lastUser = null;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            String role = element.getAsJsonObject().get("role").getAsString();
            // Messages with role system are skipped and not counted, whereas the real API rejects
            // that role inside messages.
            if (role.equals("system")) continue;
            count++;
            if (role.equals("user")) lastUser = element.getAsJsonObject().get("content");
        }
        JsonObject block = new JsonObject();
        String stopReason = "end_turn";
        String toolResult = null;
        String text = "";
        if (lastUser != null && lastUser.isJsonArray()) {
            for (JsonElement part : lastUser.getAsJsonArray()) {
                String type = part.getAsJsonObject().get("type").getAsString();
                if (type.equals("tool_result")) toolResult = textOf(part.getAsJsonObject().get("content"));
                if (type.equals("text")) text = part.getAsJsonObject().get("text").getAsString();
            }
        } else if (lastUser != null) {
            text = lastUser.getAsString();
        }
        Matcher command = BACKTICKS.matcher(text);
        String tool = commandTool(request.getAsJsonArray("tools"));
        if (toolResult != null) {
            block.addProperty("type", "text");
            block.addProperty("text", "The command gave: " + toolResult);
        } else if (tool != null && command.find()) {
            block.addProperty("type", "tool_use");
            block.addProperty("id", "toolu_" + UUID.randomUUID().toString().replace("-", ""));
            block.addProperty("name", tool);
            JsonObject input = new JsonObject();
            input.addProperty("command", command.group(1));
            block.add("input", input);
            stopReason = "tool_use";
        } else {
            block.addProperty("type", "text");
            block.addProperty("text", "You said: " + text + " (" + count + " messages in this conversation)");
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", "msg_" + UUID.randomUUID().toString().replace("-", ""));
        message.addProperty("type", "message");
        message.addProperty("role", "assistant");
        message.add("model", request.get("model"));
        JsonArray content = new JsonArray();
        // There is always exactly one content block, whereas the real API may send text and a
        // tool_use together.
        content.add(block);
        message.add("content", content);
        message.addProperty("stop_reason", stopReason);
        message.add("stop_sequence", null);
        JsonObject usage = new JsonObject();
        // Usage is estimated as characters over four, not by real tokenizing; for example, a
        // 400-character request counts as 100 input tokens.
        usage.addProperty("input_tokens", request.toString().length() / 4);
        usage.addProperty("output_tokens", block.toString().length() / 4);
        message.add("usage", usage);
        return message;
    }

    /** The name of the first tool whose input has a `command` property, or null. */
    private static String commandTool(JsonArray tools) {
        for (JsonElement tool : tools == null ? new JsonArray() : tools) {
            JsonObject schema = tool.getAsJsonObject().getAsJsonObject("input_schema");
            if (schema != null && schema.has("properties") && schema.getAsJsonObject("properties").has("command")) {
                return tool.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }

    /** A tool result's content: a string, or text blocks joined. */
    private static String textOf(JsonElement content) {
        if (content == null || !content.isJsonArray()) return content == null ? "" : content.getAsString();
        StringBuilder text = new StringBuilder();
        for (JsonElement part : content.getAsJsonArray()) {
            if (part.getAsJsonObject().has("text")) text.append(part.getAsJsonObject().get("text").getAsString());
        }
        return text.toString();
    }

    private static void stream(HttpExchange exchange, JsonObject message) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            JsonObject start = message.deepCopy();
            JsonArray content = start.remove("content").getAsJsonArray();
            start.add("content", new JsonArray());
            start.add("stop_reason", null);
            write(out, event("message_start", null, "message", start));
            for (int i = 0; i < content.size(); i++) {
                JsonObject block = content.get(i).getAsJsonObject();
                JsonObject delta = new JsonObject();
                if (block.has("text")) {
                    delta.addProperty("type", "text_delta");
                    delta.add("text", block.remove("text"));
                    block.addProperty("text", "");
                } else {
                    delta.addProperty("type", "input_json_delta");
                    delta.addProperty("partial_json", block.remove("input").toString());
                    block.add("input", new JsonObject());
                }
                write(out, event("content_block_start", i, "content_block", block));
                // Each block goes out in a single delta, whereas the real stream usually splits
                // text and tool input over many.
                write(out, event("content_block_delta", i, "delta", delta));
                write(out, event("content_block_stop", i, null, null));
            }
            JsonObject delta = new JsonObject();
            delta.add("stop_reason", message.get("stop_reason"));
            delta.add("stop_sequence", null);
            JsonObject end = event("message_delta", null, "delta", delta);
            end.add("usage", message.get("usage"));
            write(out, end);
            write(out, event("message_stop", null, null, null));
        }
    }

    private static JsonObject event(String type, Integer index, String key, JsonObject value) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        if (index != null) data.addProperty("index", index);
        if (key != null) data.add(key, value);
        return data;
    }

    private static void write(OutputStream out, JsonObject data) throws IOException {
        out.write(("event: " + data.get("type").getAsString() + "\ndata: " + data + "\n\n").getBytes(UTF_8));
        out.flush();
    }

    private static JsonObject error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.addProperty("type", "error");
        body.add("error", error);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
