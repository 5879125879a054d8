/*
 * Runs OpenAiCompatibleClient against an in-process HttpServer on a free loopback port. Each test
 * maps request paths to a status and body in REPLIES. The handler records every exchange in HITS
 * and every request body in BODIES, so a test can check which paths were called, in what order and
 * with what payload. An unmapped path answers 404 with an empty object, so an empty REPLIES map
 * acts as a service with no usable endpoint.
 */
package dev.drasavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteEntry.Complexity;
import dev.drasavo.data.TasteStage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client against a local service that returns crafted replies: output without the demanded
 * JSON, entries the validator rejects or leaves out, and the endpoint fallback.
 */
class OpenAiCompatibleClientRulesTest {
    private static final String CHAT = "/v1/chat/completions";
    private static final String RESPONSES = "/v1/responses";
    private static final String MESSAGES = "/v1/messages";
    private static final String GOOD = "The crust crackles while the crumb stays soft and faintly sweet.";
    /**
     * Keyed by request path. Each value is {status, body}, and the status is parsed to an int when
     * replying.
     */
    private static final Map<String, String[]> REPLIES = new HashMap<>();
    /**
     * HITS and BODIES are filled on the server's handler thread, hence the synchronized block.
     * Tests read them only after the client call has returned.
     */
    private static final List<HttpExchange> HITS = new ArrayList<>();
    private static final List<String> BODIES = new ArrayList<>();
    private static HttpServer server;
    private static AiSettings settings;
    private final OpenAiCompatibleClient client = new OpenAiCompatibleClient();

    @BeforeAll
    static void serve() throws IOException {
        System.setProperty("java.awt.headless", "true");
        // Port 0 makes the system pick a free port. The settings read the chosen port back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read before replying, so BODIES also holds what was sent to
            // endpoints that answer with an error.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] reply = REPLIES.getOrDefault(exchange.getRequestURI().getPath(), new String[] {"404", "{}"});
            synchronized (HITS) {
                HITS.add(exchange);
                BODIES.add(body);
            }
            byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, which differs from the string length
            // once replies carry Han traits.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The key sk-test and the model name writer are what the fallback test later finds in the
        // headers and body. The trailing slash is dropped by AiSettings, as its own tests show.
        settings = new AiSettings("http://127.0.0.1:" + server.getAddress().getPort() + "/", "sk-test", "writer", 4, "");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Clearing all three keeps the indexes in paths(), HITS and BODIES relative to the current
        // test. The fallback test also calls this mid-test to start a new chain.
        REPLIES.clear();
        HITS.clear();
        BODIES.clear();
    }

    private static FoodCandidate candidate(String path, Complexity complexity) {
        // Every candidate is a prepared food with the same fixed numbers. Only the item path and
        // the complexity vary.
        return new FoodCandidate(ResourceLocation.withDefaultNamespace(path), path, "Minecraft", 5, 0.6F, false,
                FoodCandidate.State.PREPARED, complexity, List.of(), null);
    }

    private static String chatReply(String content) {
        JsonObject message = new JsonObject();
        message.addProperty("content", content);
        // The content goes through JsonObject, so quotes and newlines inside it are escaped
        // correctly in the reply.
        return "{\"choices\":[{\"message\":" + message + "}]}";
    }

    /** Reply text split into content parts, as the three endpoints may send it. */
    private static JsonArray parts(String... texts) {
        JsonArray parts = new JsonArray();
        for (String text : texts) {
            JsonObject part = new JsonObject();
            part.addProperty("type", "text");
            part.addProperty("text", text);
            parts.add(part);
        }
        return parts;
    }

    private static String entries(String... items) {
        return "{\"entries\":[" + String.join(",", items) + "]}";
    }

    private static String item(String path, String text) {
        JsonObject object = new JsonObject();
        object.addProperty("item", "minecraft:" + path);
        object.addProperty("text", text);
        return object.toString();
    }

    private OpenAiCompatibleClient.BatchResult generate(FoodCandidate... candidates) throws Exception {
        return client.generate(settings, List.of(candidates), List.of());
    }

    private OpenAiCompatibleClient.PersonalDraft personal() throws Exception {
        // A first tasting of bread at NOVICE. The personal path expects a single object with text
        // and traits, not an entries list.
        PersonalTasteEvent event = new PersonalTasteEvent(1, ResourceLocation.withDefaultNamespace("bread"),
                TasteStage.NOVICE, 1, 1, true, false, 0L);
        return client.generatePersonal(settings, candidate("bread", Complexity.STANDARD), event,
                PersonalTasteProfile.neutralCompleted(), List.of(), Duration.ofSeconds(20));
    }

    private List<String> paths() {
        return HITS.stream().map(exchange -> exchange.getRequestURI().getPath()).toList();
    }

    @Test
    void aReplyWithoutTheDemandedJsonIsRetryableButServiceErrorsAreNot() throws Exception {
        FoodCandidate bread = candidate("bread", Complexity.STANDARD);
        // Four 200 replies lack a usable entries array: prose, a wrong key, entries as an object,
        // and invalid JSON. Each must raise RetryableOutputException.
        for (String content : List.of("Sorry, I can't help with that.", "{\"items\":[]}", "{\"entries\":{}}", "{ broken }")) {
            REPLIES.put(CHAT, new String[] {"200", chatReply(content)});
            assertThrows(OpenAiCompatibleClient.RetryableOutputException.class, () -> generate(bread), content);
        }
        // For a personal draft, prose, traits without text and whitespace-only text are retryable
        // as well.
        for (String content : List.of("Here is my entry.", "{\"traits\":[\"甘甜\"]}", "{\"text\":\"   \"}")) {
            REPLIES.put(CHAT, new String[] {"200", chatReply(content)});
            assertThrows(OpenAiCompatibleClient.RetryableOutputException.class, this::personal, content);
        }
        // The JSON may sit in a fence between prose.
        REPLIES.put(CHAT, new String[] {"200", chatReply("Sure:\n```json\n{\"text\":\"I bite in.\",\"traits\":[\"甘甜\"]}\n```")});
        // JSON inside a code fence after prose is still found and parsed into text and traits.
        assertEquals(new OpenAiCompatibleClient.PersonalDraft("I bite in.", List.of("甘甜")), personal());

        // A 500 with an error body, a 200 HTML page and a 200 JSON error object must all be plain
        // IOExceptions, not the retryable kind.
        for (String[] reply : List.of(new String[] {"500", "{\"error\":{\"message\":\"model overloaded\"}}"},
                new String[] {"200", "<html>gateway</html>"}, new String[] {"200", "{\"error\":\"quota used up\"}"})) {
            REPLIES.put(CHAT, reply);
            IOException failure = assertThrows(IOException.class, () -> generate(bread), reply[1]);
            assertFalse(failure instanceof OpenAiCompatibleClient.RetryableOutputException, reply[1]);
        }
        // None of these statuses triggered the fallback chain: every request went to the chat
        // path.
        assertTrue(paths().stream().allMatch(CHAT::equals), "a non-404/405 status is not a reason to fall back");
    }

    @Test
    void eachCandidateIsAcceptedOnlyWithItsOwnValidEntry() throws Exception {
        // The content arrives in parts that are joined; the first entry per item wins and entries
        // for items not asked for are ignored.
        String reply = entries(item("bread", GOOD), item("beef", "I found the beef tender and rich, full of savory juices."),
                item("bread", "Short."), item("cake", GOOD));
        // The reply is split at character 40 into two content parts, which the client must join
        // before parsing. Bread appears twice and the first, GOOD, wins over "Short.". Cake was
        // not asked for and is ignored.
        REPLIES.put(CHAT, new String[] {"200",
                "{\"choices\":[{\"message\":{\"content\":" + parts(reply.substring(0, 40), reply.substring(40)) + "}}]}"});
        OpenAiCompatibleClient.BatchResult result = generate(candidate("bread", Complexity.STANDARD),
                candidate("apple", Complexity.SIMPLE), candidate("beef", Complexity.REFINED));

        // Only bread is accepted, with the candidate's complexity and no traits, since the reply
        // gave none.
        assertEquals(List.of(new TasteEntry(ResourceLocation.withDefaultNamespace("bread"), Complexity.STANDARD, GOOD, List.of())),
                result.accepted());
        // The rejected map follows candidate order. Apple got no entry, and beef's entry failed
        // validation.
        assertEquals(List.of(ResourceLocation.withDefaultNamespace("apple"), ResourceLocation.withDefaultNamespace("beef")),
                List.copyOf(result.rejected().keySet()));
        assertEquals(new OpenAiCompatibleClient.RejectedDraft("", List.of("The reply contained no entry for this food")),
                result.rejected().get(ResourceLocation.withDefaultNamespace("apple")));
        // A rejected draft keeps its text together with the reasons. Here first-person prose is
        // refused for Classic Mode.
        assertEquals(new OpenAiCompatibleClient.RejectedDraft("I found the beef tender and rich, full of savory juices.",
                List.of("Classic Mode cannot use first person; use unsigned sensory prose about the food")),
                result.rejected().get(ResourceLocation.withDefaultNamespace("beef")));
    }

    @Test
    void chatCompletionsFallsBackOn404And405ToResponsesThenMessages() throws Exception {
        FoodCandidate bread = candidate("bread", Complexity.STANDARD);
        // A 404 on chat and a 405 on responses both move on to the next endpoint. Messages answers
        // with the entries split into content parts.
        REPLIES.put(CHAT, new String[] {"404", "{}"});
        REPLIES.put(RESPONSES, new String[] {"405", "{}"});
        REPLIES.put(MESSAGES, new String[] {"200", "{\"content\":" + parts(entries(item("bread", GOOD))) + "}"});
        assertEquals(GOOD, generate(bread).accepted().get(0).text());
        assertEquals(List.of(CHAT, RESPONSES, MESSAGES), paths());
        // The third hit is the messages request. It sends the key both as x-api-key and as a
        // Bearer Authorization header, plus a version header.
        HttpExchange messages = HITS.get(2);
        assertEquals("2023-06-01", messages.getRequestHeaders().getFirst("anthropic-version"));
        assertEquals("sk-test", messages.getRequestHeaders().getFirst("x-api-key"));
        assertEquals("Bearer sk-test", messages.getRequestHeaders().getFirst("Authorization"));
        JsonObject messagesBody = JsonParser.parseString(BODIES.get(2)).getAsJsonObject();
        assertEquals("writer", messagesBody.get("model").getAsString());
        // The messages body carries the model, max_tokens of 4096, the system prompt as its own
        // field and exactly one message.
        assertEquals(4096, messagesBody.get("max_tokens").getAsInt());
        assertEquals(TastePrompt.system(), messagesBody.get("system").getAsString());
        assertEquals(1, messagesBody.getAsJsonArray("messages").size());
        // The responses body puts the system prompt in instructions and the user prompt, which
        // names the item id, in input as a plain string. That request carries no version header.
        JsonObject responsesBody = JsonParser.parseString(BODIES.get(1)).getAsJsonObject();
        assertEquals(TastePrompt.system(), responsesBody.get("instructions").getAsString());
        assertTrue(responsesBody.get("input").getAsString().contains("minecraft:bread"));
        assertNull(HITS.get(1).getRequestHeaders().getFirst("anthropic-version"));

        // A responses reply ends the chain there.
        reset();
        // Responses replies nest content parts under output. A success there means messages is
        // never called.
        REPLIES.put(CHAT, new String[] {"405", "{}"});
        REPLIES.put(RESPONSES, new String[] {"200", "{\"output\":[{\"content\":" + parts(entries(item("bread", GOOD))) + "}]}"});
        assertEquals(GOOD, generate(bread).accepted().get(0).text());
        assertEquals(List.of(CHAT, RESPONSES), paths());

        // The last address has no fallback: its error is reported.
        reset();
        // With REPLIES empty, all three paths answer 404. The status of the last one is thrown as
        // an IOException whose message starts with HTTP 404.
        IOException failure = assertThrows(IOException.class, () -> generate(bread));
        assertTrue(failure.getMessage().startsWith("HTTP 404 "), failure.getMessage());
        assertEquals(List.of(CHAT, RESPONSES, MESSAGES), paths());
    }
}
