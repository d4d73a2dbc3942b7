/*
 * Stand-in for the AI provider (an outside server): a small OpenAI-compatible chat completions
 * endpoint on this machine's loopback, as the DeepSeek API answers. Every POST to a path ending in
 * /chat/completions must carry "Authorization: Bearer <key>" with the key it was started with, or
 * it gets 401. The reply is worked out from the messages: to a question stating nutrients, startup
 * and threshold as name=value pairs (the calamity cultivation question) it answers JSON
 * {"approve": ..., "reason": ...}, approving when the nutrients reach both; to a line a player says
 * to a mind (quoted after 玩家说：) JSON {"reply": "You said: " and its words, "provocation": true
 * when one of them is fight, attack, kill or hunt}; to journal lines ("#3 player: ...") JSON of
 * facts, promises (lines with will or promise), open (lines ending in ?) and uncertain (lines
 * with maybe, perhaps or might) points, each with its speaker and text; to anything else it
 * answers with the words of the last user message. A reply is cut to max_tokens. Usage is counted
 * from the texts, a token being a word or a sign: prompt tokens over all messages, completion
 * tokens of the reply, and of the prompt, the cache hits (the longest start it shares with a
 * prompt sent before) and misses (the rest).
 *
 *     mvn -q compile exec:java -Dexec.mainClass=provider.ChatCompletionsServer -Dexec.args="PORT KEY"
 */
package provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatCompletionsServer implements AutoCloseable {
    private static final Pattern TOKEN = Pattern.compile("\\w+|[^\\w\\s]");
    private static final Pattern PAIR = Pattern.compile("(\\w+)=(-?\\d+)");
    private static final Pattern SAID = Pattern.compile("玩家说：“([^”]*)”");
    private static final Pattern JOURNAL = Pattern.compile("(?m)^#\\d+ (player|mind): (.*)$");
    private static final List<String> PROVOKING = List.of("fight", "attack", "kill", "hunt");

    private final HttpServer server;
    private final String key;
    /** The prompts answered so far, as tokens, for the cache counts. */
    private final List<List<String>> prompts = new ArrayList<>();
    private int served;

    private ChatCompletionsServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on the loopback port (0: a free one). */
    public static ChatCompletionsServer start(int port, String key) throws IOException {
        return new ChatCompletionsServer(port, key);
    }

    public int port() { return server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")
                    || !exchange.getRequestMethod().equals("POST")) {
                send(exchange, 404, error("Not found", "invalid_request_error"));
            } else if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("Authentication Fails (no such API key)", "authentication_error"));
            } else {
                JsonObject request;
                try {
                    request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException unreadable) {
                    send(exchange, 400, error("Invalid request body", "invalid_request_error"));
                    return;
                }
                send(exchange, 200, complete(request));
            }
        }
    }

    private synchronized JsonObject complete(JsonObject request) {
        List<String> prompt = new ArrayList<>();
        String last = "";
        for (JsonElement message : request.getAsJsonArray("messages")) {
            String content = message.getAsJsonObject().get("content").getAsString();
            prompt.addAll(tokens(content));
            if (message.getAsJsonObject().get("role").getAsString().equals("user")) last = content;
        }
        int hit = 0;
        for (List<String> earlier : prompts) {
            int shared = 0;
            while (shared < earlier.size() && shared < prompt.size() && earlier.get(shared).equals(prompt.get(shared))) shared++;
            hit = Math.max(hit, shared);
        }
        prompts.add(prompt);
        String reply = reply(last);
        List<String> replyTokens = tokens(reply);
        int max = request.has("max_tokens") ? request.get("max_tokens").getAsInt() : Integer.MAX_VALUE;
        boolean cut = replyTokens.size() > max;
        if (cut) {
            replyTokens = replyTokens.subList(0, max);
            reply = String.join(" ", replyTokens);
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", cut ? "length" : "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", prompt.size());
        usage.addProperty("completion_tokens", replyTokens.size());
        usage.addProperty("total_tokens", prompt.size() + replyTokens.size());
        usage.addProperty("prompt_cache_hit_tokens", hit);
        usage.addProperty("prompt_cache_miss_tokens", prompt.size() - hit);
        JsonObject response = new JsonObject();
        response.addProperty("id", "chatcmpl-" + ++served);
        response.addProperty("object", "chat.completion");
        response.addProperty("created", System.currentTimeMillis() / 1000);
        response.add("model", request.get("model"));
        response.add("choices", choices);
        response.add("usage", usage);
        return response;
    }

    private static String reply(String question) {
        String said = null;
        for (Matcher line = SAID.matcher(question); line.find(); ) said = line.group(1);
        if (said != null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("reply", "You said: " + String.join(" ", tokens(said)));
            answer.addProperty("provocation", tokens(said).stream().anyMatch(word -> PROVOKING.contains(word.toLowerCase())));
            return answer.toString();
        }
        Matcher line = JOURNAL.matcher(question);
        if (line.find()) return summary(line);
        Map<String, Long> facts = new HashMap<>();
        for (Matcher pair = PAIR.matcher(question); pair.find(); ) facts.put(pair.group(1), Long.parseLong(pair.group(2)));
        if (!facts.keySet().containsAll(List.of("nutrients", "startup", "threshold"))) {
            return String.join(" ", tokens(question));
        }
        long nutrients = facts.get("nutrients");
        boolean approve = nutrients >= facts.get("startup") && nutrients >= facts.get("threshold");
        JsonObject verdict = new JsonObject();
        verdict.addProperty("approve", approve);
        verdict.addProperty("reason", "nutrients " + nutrients + (approve ? " reach" : " fall short of")
                + " startup " + facts.get("startup") + " and threshold " + facts.get("threshold"));
        return verdict.toString();
    }

    private static String summary(Matcher line) {
        JsonObject summary = new JsonObject();
        for (String category : List.of("facts", "promises", "open", "uncertain")) summary.add(category, new JsonArray());
        do {
            String text = line.group(2).strip(), words = " " + String.join(" ", tokens(text.toLowerCase())) + " ";
            String category = text.endsWith("?") ? "open" : words.matches(".* (will|promise) .*") ? "promises"
                    : words.matches(".* (maybe|perhaps|might) .*") ? "uncertain" : "facts";
            JsonObject point = new JsonObject();
            point.addProperty("speaker", line.group(1));
            point.addProperty("text", text);
            summary.getAsJsonArray(category).add(point);
        } while (line.find());
        return summary.toString();
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        for (Matcher token = TOKEN.matcher(text); token.find(); ) tokens.add(token.group());
        return tokens;
    }

    private static JsonObject error(String message, String type) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ChatCompletionsServer <port> <api key>");
            System.exit(2);
        }
        ChatCompletionsServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Serving chat completions at http://127.0.0.1:" + server.port() + " (base URL)");
    }
}
