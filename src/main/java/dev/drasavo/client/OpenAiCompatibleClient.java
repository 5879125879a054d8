/*
 * Sends the tasting prompts to a chat service over java.net.http and turns the replies into taste
 * drafts. Each public entry point normalizes the settings and builds a user message from
 * TastePrompt or PersonalTastePrompt. It then calls complete, which posts one system and one user
 * message and pulls out the reply text. batch then matches the parsed entries to candidates and
 * runs each through TasteTextValidator, while personal reads a single object with text and traits.
 * Transport and status failures surface as IOException, and RetryableOutputException marks a reply
 * whose content lacked the demanded JSON.
 */
package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.data.TasteEntry;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Talks to an OpenAI-compatible service. A request goes to the chat-completions address first; when
 * that answers 404 or 405 it falls back to the responses address, then to the messages address.
 * Instances hold no state but a lazily built HttpClient, so constructing one is cheap.
 */
public final class OpenAiCompatibleClient {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Each model-list address gets this full timeout of its own, unlike complete, whose fallbacks
     * share one deadline.
     */
    private static final Duration MODEL_LIST_TIMEOUT = Duration.ofSeconds(30);
    /** Batch requests have no caller deadline; cancel interrupts them instead. */
    private static final Duration BATCH_TIMEOUT = Duration.ofMinutes(5);
    /**
     * Sent only in the messages-style request, the last fallback of complete.
     */
    private static final int MAX_TOKENS = 4096;
    private static final String ANTHROPIC_VERSION = "2023-06-01";

    /**
     * Built on first use by http() and reused for every later request of this instance; only that
     * synchronized method touches it.
     */
    private HttpClient http;

    public OpenAiCompatibleClient() {
    }

    /**
     * Tries each model-list address in order and returns the ids of the first that answers with a
     * data array. Failures of every address are joined into one message.
     */
    public List<String> fetchModels(AiSettings settings) throws IOException, InterruptedException {
        AiSettings value = settings.normalized();
        List<String> problems = new ArrayList<>();
        // Addresses are tried in the order modelListUrls gives them. A transport error, a non-2xx
        // status or a reply without a data array only records a problem and moves on to the next
        // address.
        for (String url : value.modelListUrls()) {
            HttpResponse<String> response;
            try {
                // Only IOException is caught here, so an InterruptedException ends the whole
                // search at once instead of trying the next address.
                response = send(request(url, value, MODEL_LIST_TIMEOUT).GET().build());
            } catch (IOException exception) {
                // Some IOExceptions carry a null message, so the exception's simple class name is
                // used instead.
                problems.add(url + " — " + (exception.getMessage() == null
                        ? exception.getClass().getSimpleName() : exception.getMessage()));
                continue;
            }
            // Integer division groups statuses by their hundreds digit: 200 and 204 give 2 and
            // pass, while 401 gives 4 and is recorded as a problem.
            if (response.statusCode() / 100 != 2) {
                problems.add(httpError(response));
                continue;
            }
            JsonObject root = parseObject(response.body());
            JsonElement data = root == null ? null : root.get("data");
            if (data == null || !data.isJsonArray()) {
                problems.add(url + " — " + ClientLanguage.choose("回复中没有 data 模型列表", "the reply has no data model list"));
                continue;
            }
            List<String> models = new ArrayList<>();
            for (JsonElement model : data.getAsJsonArray()) {
                // Elements that are not objects, or whose id is missing, not a primitive or blank,
                // are skipped silently.
                if (model.isJsonObject() && !string(model.getAsJsonObject(), "id").isBlank()) {
                    models.add(string(model.getAsJsonObject(), "id"));
                }
            }
            // A data array with no usable ids still counts as success and returns an empty list;
            // the remaining addresses are not tried.
            return List.copyOf(models);
        }
        // Reached only when no address produced a data array.
        throw new IOException(String.join("; ", problems));
    }

    public BatchResult generate(AiSettings settings, List<FoodCandidate> candidates, List<TasteEntry> recent)
            throws IOException, InterruptedException {
        AiSettings value = settings.normalized();
        // The normalized settings feed both the prompt's extra instructions and the request, and
        // recent goes to the prompt and again to the validator inside batch.
        return batch(value, candidates, TastePrompt.userMessage(candidates, value.extraInstructions(), recent), recent);
    }

    public BatchResult rewrite(AiSettings settings, List<FoodCandidate> candidates,
            Map<ResourceLocation, RejectedDraft> rejected, int attempt, int maxAttempts, List<TasteEntry> recent)
            throws IOException, InterruptedException {
        AiSettings value = settings.normalized();
        return batch(value, candidates, TastePrompt.rewriteUserMessage(candidates, rejected, attempt, maxAttempts,
                value.extraInstructions(), recent), recent);
    }

    public PersonalDraft generatePersonal(AiSettings settings, FoodCandidate candidate, PersonalTasteEvent event,
            PersonalTasteProfile profile, List<PersonalTasteRecord> recent, Duration timeout)
            throws IOException, InterruptedException {
        // Unlike the batch calls, the personal calls take the caller's timeout, which complete
        // spreads across all its fallback requests.
        return personal(settings.normalized(), PersonalTastePrompt.userMessage(candidate, event, profile, recent), timeout);
    }

    public PersonalDraft rewritePersonal(AiSettings settings, FoodCandidate candidate, PersonalTasteEvent event,
            PersonalTasteProfile profile, List<PersonalTasteRecord> recent, String rejectionReason, Duration timeout)
            throws IOException, InterruptedException {
        return personal(settings.normalized(),
                PersonalTastePrompt.rewriteUserMessage(candidate, event, profile, recent, rejectionReason), timeout);
    }

    /**
     * Reply entries are matched to candidates by their item id. Each becomes an entry with the
     * candidate's complexity and catalog-assigned traits, and passes through the validator.
     */
    private BatchResult batch(AiSettings settings, List<FoodCandidate> candidates, String user, List<TasteEntry> recent)
            throws IOException, InterruptedException {
        // parseObject returns null for a reply with no brace pair or with invalid JSON, and that
        // ends in the same retryable failure as a missing entries array.
        JsonObject root = parseObject(complete(settings, TastePrompt.system(), user, BATCH_TIMEOUT));
        JsonElement entries = root == null ? null : root.get("entries");
        if (entries == null || !entries.isJsonArray()) {
            throw new RetryableOutputException(ClientLanguage.choose(
                    "回复中没有可用的 entries JSON", "The reply contained no usable entries JSON"));
        }
        // Keys are the stripped item strings, so a reply id with spaces around it still matches;
        // putIfAbsent keeps the first entry when the model repeats an item.
        Map<String, JsonObject> byItem = new HashMap<>();
        for (JsonElement element : entries.getAsJsonArray()) {
            if (element.isJsonObject()) {
                byItem.putIfAbsent(string(element.getAsJsonObject(), "item").strip(), element.getAsJsonObject());
            }
        }
        List<TasteEntry> accepted = new ArrayList<>();
        Map<ResourceLocation, RejectedDraft> rejected = new LinkedHashMap<>();
        for (FoodCandidate candidate : candidates) {
            // The lookup uses the ResourceLocation's string form, so the reply must give the
            // namespaced id, e.g. "minecraft:apple"; a bare "apple" would not match and counts as
            // missing.
            JsonObject reply = byItem.get(candidate.itemId().toString());
            if (reply == null) {
                // A missing entry becomes a rejection with empty text rather than an exception, in
                // the same shape rewrite accepts as its rejected map.
                rejected.put(candidate.itemId(), new RejectedDraft("", List.of(ClientLanguage.choose(
                        "回复中缺少该食物的条目", "The reply contained no entry for this food"))));
                continue;
            }
            // Only the reply's text is taken from the model. Complexity comes from the candidate,
            // and the traits argument is an empty list.
            TasteEntry entry = new TasteEntry(candidate.itemId(), candidate.suggestedComplexity(),
                    string(reply, "text"), List.of());
            TasteTextValidator.Validation validation = TasteTextValidator.validate(entry, candidate.itemId(), recent);
            if (validation.valid()) {
                accepted.add(entry);
            } else {
                rejected.put(candidate.itemId(), new RejectedDraft(entry.text(), validation.errors()));
            }
        }
        // Accepted entries follow candidate order, and the LinkedHashMap keeps rejections in
        // candidate order as well; both are returned read-only.
        return new BatchResult(List.copyOf(accepted), Collections.unmodifiableMap(rejected));
    }

    private PersonalDraft personal(AiSettings settings, String user, Duration timeout)
            throws IOException, InterruptedException {
        // Uses the same brace-based parse as batch, but expects a single object rather than an
        // entries array.
        JsonObject root = parseObject(complete(settings, PersonalTastePrompt.system(), user, timeout));
        if (root == null) {
            throw new RetryableOutputException(ClientLanguage.choose(
                    "回复不是规定的 JSON 对象", "The reply was not the required JSON object"));
        }
        // The text is stripped before the empty check, so text made only of whitespace counts as
        // missing.
        String text = string(root, "text").strip();
        if (text.isEmpty()) {
            throw new RetryableOutputException(ClientLanguage.choose(
                    "回复 JSON 缺少 text 正文", "The reply JSON has no text"));
        }
        List<String> traits = new ArrayList<>();
        // A missing or non-array traits field gives no traits. Primitives of any type are kept as
        // strings, so 3 or true become "3" and "true"; nested objects, arrays and nulls are
        // dropped.
        for (JsonElement trait : array(root, "traits")) {
            if (trait.isJsonPrimitive()) {
                traits.add(trait.getAsString());
            }
        }
        return new PersonalDraft(text, List.copyOf(traits));
    }

    /**
     * Sends one system and one user message and returns the model's reply text. The timeout is one
     * budget shared by every fallback request.
     */
    private String complete(AiSettings settings, String system, String user, Duration timeout)
            throws IOException, InterruptedException {
        // The deadline is fixed once here and passed to each post, so a slow first attempt leaves
        // less time for the fallbacks. For example, a 60 s budget with a 404 after 20 s leaves
        // about 40 s for the responses request.
        long deadline = System.nanoTime() + timeout.toNanos();
        JsonObject chat = new JsonObject();
        chat.addProperty("model", settings.model());
        JsonArray chatMessages = new JsonArray();
        chatMessages.add(message("system", system));
        chatMessages.add(message("user", user));
        chat.add("messages", chatMessages);
        HttpResponse<String> response = post(settings, settings.chatCompletionsUrl(), chat, deadline, false);
        // Any status other than 404 or 405, such as 401 or 500, ends the fallback here; replyJson
        // then turns an error status into an IOException.
        if (!unsupported(response)) {
            JsonArray choices = array(replyJson(response), "choices");
            // Only the first choice is read. A reply with no choices yields empty text, which the
            // callers' parseObject then treats as missing JSON.
            if (choices.isEmpty() || !choices.get(0).isJsonObject()) return "";
            JsonElement message = choices.get(0).getAsJsonObject().get("message");
            JsonElement content = message != null && message.isJsonObject() ? message.getAsJsonObject().get("content") : null;
            // Content may be a list of parts, whose text fields are joined, or a plain string; any
            // other shape gives empty text.
            if (content != null && content.isJsonArray()) return texts(content.getAsJsonArray());
            return content != null && content.isJsonPrimitive() ? content.getAsString() : "";
        }

        // Responses-style request: the system prompt goes in instructions and the user prompt goes
        // in as a plain input string.
        JsonObject responses = new JsonObject();
        responses.addProperty("model", settings.model());
        responses.addProperty("instructions", system);
        responses.addProperty("input", user);
        response = post(settings, settings.responsesUrl(), responses, deadline, false);
        if (!unsupported(response)) {
            StringBuilder text = new StringBuilder();
            // The text parts of every output item are joined in order; items without a content
            // array add nothing.
            for (JsonElement output : array(replyJson(response), "output")) {
                if (output.isJsonObject()) text.append(texts(array(output.getAsJsonObject(), "content")));
            }
            return text.toString();
        }

        // Messages-style request: the system prompt is a top-level field, only the user turn goes
        // into messages, and max_tokens is set.
        JsonObject messages = new JsonObject();
        messages.addProperty("model", settings.model());
        messages.addProperty("system", system);
        JsonArray userMessages = new JsonArray();
        userMessages.add(message("user", user));
        messages.add("messages", userMessages);
        messages.addProperty("max_tokens", MAX_TOKENS);
        // This is the last fallback, so a 404 or 405 here is not skipped but fails in replyJson;
        // the true flag adds the version and key headers.
        response = post(settings, settings.messagesUrl(), messages, deadline, true);
        return texts(array(replyJson(response), "content"));
    }

    private HttpResponse<String> post(AiSettings settings, String url, JsonObject body, long deadline, boolean anthropic)
            throws IOException, InterruptedException {
        // The remaining time is checked before each request, so once the shared deadline has
        // passed, nothing more is sent.
        long nanos = deadline - System.nanoTime();
        if (nanos <= 0L) {
            throw new HttpTimeoutException(ClientLanguage.choose("请求超过等待时限", "The request exceeded its timeout"));
        }
        // The per-request timeout is the remaining budget with a floor of 1 ms, e.g. 300 µs left
        // becomes a 1 ms timeout.
        HttpRequest.Builder builder = request(url, settings, Duration.ofNanos(Math.max(1_000_000L, nanos)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
        // The messages-style request also sends the key as x-api-key, in addition to the Bearer
        // header that request() has already added.
        if (anthropic) {
            builder.header("anthropic-version", ANTHROPIC_VERSION);
            if (!settings.apiKey().isBlank()) builder.header("x-api-key", settings.apiKey());
        }
        return send(builder.build());
    }

    /** A refused connection carries no message of its own, so the address is named instead. */
    private HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        try {
            return http().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException exception) {
            // A ConnectException that already has a message is rethrown unchanged. A message-less
            // one is replaced by one naming only the scheme and the host with its port, so the
            // path and query are left out, and the original is kept as its cause.
            if (exception.getMessage() != null) throw exception;
            throw (IOException) new ConnectException(ClientLanguage.choose("无法连接到 ", "Could not connect to ")
                    + request.uri().getScheme() + "://" + request.uri().getAuthority()).initCause(exception);
        }
    }

    private static HttpRequest.Builder request(String url, AiSettings settings, Duration timeout) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Accept", "application/json");
        // Every request, GET or POST, carries the key as a Bearer token whenever the key is
        // non-blank.
        if (!settings.apiKey().isBlank()) builder.header("Authorization", "Bearer " + settings.apiKey());
        return builder;
    }

    /**
     * Synchronized so that concurrent calls on one instance build only a single client.
     */
    private synchronized HttpClient http() {
        if (http == null) {
            // HTTP/1.1 is forced instead of the client's default HTTP/2 negotiation.
            http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        }
        return http;
    }

    private static boolean unsupported(HttpResponse<String> response) {
        // These two statuses are the only ones treated as an address that is not offered, which
        // moves complete on to the next fallback.
        return response.statusCode() == 404 || response.statusCode() == 405;
    }

    /** Fails with the status and the service's error text unless the reply is a 2xx JSON object. */
    private static JsonObject replyJson(HttpResponse<String> response) throws IOException {
        // The status is checked first, so an error page that is not JSON still reports the status
        // along with its clipped text.
        if (response.statusCode() / 100 != 2) throw new IOException(httpError(response));
        JsonObject root = parseJson(response.body());
        if (root == null) {
            throw new IOException(ClientLanguage.choose("服务返回的不是 JSON：", "The service reply was not JSON: ")
                    + clip(response.body().strip()));
        }
        JsonElement error = root.get("error");
        // A 2xx body that carries a non-null error field is also treated as a failure; an error
        // field holding JSON null is allowed.
        if (error != null && !error.isJsonNull()) {
            throw new IOException("HTTP " + response.statusCode() + " " + response.uri() + ": " + errorText(response.body()));
        }
        return root;
    }

    private static String httpError(HttpResponse<String> response) {
        return "HTTP " + response.statusCode() + " " + response.uri() + ": " + errorText(response.body());
    }

    /** Reads error.message, a plain error string or a top-level message, else the clipped body. */
    private static String errorText(String body) {
        JsonObject root = parseJson(body);
        if (root != null) {
            // error takes precedence over message when both exist. If the chosen value is neither
            // a primitive nor an object with a primitive message, the clipped body is shown
            // instead.
            JsonElement error = root.has("error") ? root.get("error") : root.get("message");
            if (error != null && error.isJsonObject()) error = error.getAsJsonObject().get("message");
            if (error != null && error.isJsonPrimitive()) return clip(error.getAsString());
        }
        // A null or blank body gives a fixed empty-reply notice; any other body falls back to its
        // stripped, clipped text.
        return body == null || body.isBlank() ? ClientLanguage.choose("（空回复）", "(empty reply)") : clip(body.strip());
    }

    /** Parses the outermost braces of the text, which also drops a ```json fence or stray prose. */
    private static JsonObject parseObject(String text) {
        // The span runs from the first '{' to the last '}': "Sure: {"a":1} ok" parses {"a":1},
        // while text holding two separate objects spans both, fails to parse and gives null.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        return start < 0 || end < start ? null : parseJson(text.substring(start, end + 1));
    }

    private static JsonObject parseJson(String text) {
        try {
            // Null or empty text, malformed JSON and non-object values all end in null rather than
            // an exception.
            JsonElement value = JsonParser.parseString(text == null ? "" : text);
            return value.isJsonObject() ? value.getAsJsonObject() : null;
        } catch (JsonParseException exception) {
            return null;
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    /** Joins the text of every part that has one. */
    private static String texts(JsonArray parts) {
        StringBuilder text = new StringBuilder();
        for (JsonElement part : parts) {
            if (part.isJsonObject()) text.append(string(part.getAsJsonObject(), "text"));
        }
        return text.toString();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or wrong-typed field becomes a fresh empty array, so callers can iterate
        // without null checks.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Numbers and booleans come back in their string form; missing, null, object or array
        // values give an empty string.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static String clip(String value) {
        // Keeps error messages short: text over 300 characters is cut to its first 300 characters
        // plus an ellipsis.
        return value.length() <= 300 ? value : value.substring(0, 300) + "…";
    }

    public record BatchResult(List<TasteEntry> accepted, Map<ResourceLocation, RejectedDraft> rejected) {
    }

    /**
     * text is empty when the reply had no entry for the food; errors hold either the validator's
     * messages or the missing-entry note.
     */
    public record RejectedDraft(String text, List<String> errors) {
    }

    public record PersonalDraft(String text, List<String> traits) {
    }

    /** The model answered, but not with the JSON the prompt demands; callers resend once. */
    public static final class RetryableOutputException extends IOException {
        public RetryableOutputException(String message) {
            super(message);
        }
    }
}
