/*
 * Answers requests with text assembled locally from fixed word banks and templates, seeded from
 * each item's id and plan fields, instead of asking a language model, so the same request gets the
 * same reply. handle routes by path suffix, gathers the system text and the last user text, and
 * wraps the output of reply in the chat-completions, responses or messages shape. reply parses the
 * item JSON after the first line of the user message, and entry and compose fill the templates and
 * trim them to a length.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stand-in for an OpenAI-compatible service, for local runs and tests. It serves the model list and
 * the chat-completions, responses and messages endpoints on 127.0.0.1, and writes each reply from
 * the items in the request's user message: classic batch descriptions or a personal first-person
 * journal entry, in the prompt's language and in the JSON shape its system prompt asks for.
 */
public final class AiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern FIRST_PERSON = Pattern.compile("(?i)\\b(i|i'm|i’ve|i've|me|my|mine)\\b");
    private static final Pattern RANGE = Pattern.compile("(\\d+)\\s*[–-]\\s*(\\d+)");
    private static final String[] MODELS = {"standin-writer", "standin-writer-mini", "standin-taster"};
    private static final String[] SWEET_HINTS = {"sweet", "sugar", "honey", "berr", "apple", "cake", "pie", "cookie",
            "melon", "candy", "jam", "糖", "蜜", "莓", "果", "糕", "派", "饼干", "甜"};

    // Word banks and sentence templates: index 0 is English, index 1 is Chinese.
    private static final String[][] SWEET = {{"sweet", "honeyed", "fruity"}, {"甘甜", "清甜", "香甜"}};
    private static final String[][] SAVORY = {{"savory", "salty-savory", "lightly salted"}, {"咸鲜", "咸香", "微咸"}};
    private static final String[][] PLAIN = {{"mild", "wheaty", "earthy"}, {"清淡", "醇和", "微咸"}};
    private static final String[][] PREPARED_X = {{"tender", "flaky", "soft", "moist", "fluffy"}, {"松软", "酥脆", "柔嫩", "湿润", "绵密"}};
    private static final String[][] RAW_X = {{"firm", "juicy", "fibrous", "dense"}, {"紧实", "多汁", "脆嫩", "柔韧"}};
    private static final String[][] UNKNOWN_X = {{"firm", "smooth", "soft"}, {"紧实", "顺滑", "柔软"}};
    private static final String[][] COOKED_A = {{"roasted", "toasty", "smoky"}, {"烤香", "焦香", "烟熏"}};
    private static final String[][] MEAT_A = {{"meaty", "fatty", "briny"}, {"肉香", "生鲜气", "脂香"}};
    private static final String[][] SWEET_A = {{"fruity", "honeyed", "floral"}, {"果香", "蜜香", "花香"}};
    private static final String[][] PLAIN_A = {{"fresh green", "grainy", "earthy"}, {"青香", "麦香", "土香"}};
    private static final String[][] C_OPEN = {{
            "The %N opens with a %T note that spreads slowly across the tongue before its %X body settles in behind it.",
            "A %X first bite gives way quickly, and the %T character of the %N follows close behind, filling the mouth evenly.",
            "The %A scent of the %N arrives first and lifts a %T core that sits just beneath the surface of each bite.",
            "Bitten through, the %N turns from %X at the edge to %X2 at the center, with a clear %T taste carried between them."
    }, {
            "%N入口先是%T，随后%X的质地在舌面上慢慢铺开。",
            "咬开%N时先感到%X，%T的味道紧跟着一层层释放出来。",
            "%A最先从切面升起，稳稳托住%N里偏%T的主味。",
            "%N外缘%X、中心%X2，两层之间夹着清楚而稳定的%T。"
    }};
    private static final String[][] C_ING = {{
            "The %I shows through as a %T2 thread that stays distinct instead of dissolving into the rest of the bite.",
            "The %I adds a gentle grain and a %T2 depth that keeps each mouthful from turning flat or one-note.",
            "Beneath the surface, the %I lends a %A warmth that frames the %T center of each mouthful without crowding it."
    }, {
            "%I的气息清楚可辨，以%T2的底色撑住中段。",
            "%I带来细小的颗粒感，让%T的味道不至于单薄。",
            "%I藏在内部，用一层%A衬着主体的%T。"
    }};
    // raw, prepared with a cooked surface, prepared, unknown
    private static final String[][] C_STATE = {{
            "Left raw, its own skin and flesh stay %X, releasing a clean %T juice as the fibers give way under the teeth.",
            "A lightly browned surface brings a toasty, crackling edge that contrasts with the %X2 interior waiting underneath it.",
            "Each component holds its own shape, so a %X texture meets a %X2 one within the same bite and neither fades.",
            "Its taste stays restrained and %T, with a plain %X texture and nothing louder than the name itself suggests."
    }, {
            "表层与内里保持%X，纤维断开时渗出带%T的汁液。",
            "表面已形成微焦的边缘，干脆的焦香与内部的%X2形成对照。",
            "各部分仍保有形状，%X与%X2在同一口里相遇。",
            "整体味道克制，以%T为主，质地%X，不超出名称所能确认的范围。"
    }};
    private static final String[][] EXTRA = {{
            "Pressed against the palate, the bite shifts from %X to %X2 and releases a little more of its %T2 flavor.",
            "A %A aroma rises with every bite and keeps the %T notes bright, easy to follow from edge to center.",
            "Toward the end of each bite the texture grows %X2, a small contrast that keeps the whole mouthful lively.",
            "The balance leans %T without tipping over, held firmly in place by the %X structure that surrounds it.",
            "A mild warmth lets the %T2 side open up a little wider than the first impression of the bite suggests."
    }, {
            "抵住上颚轻压时，口感由%X转向%X2，又多放出一点%T2。",
            "每一口都带起淡淡的%A，让%T的轮廓更清楚。",
            "靠近末段，质地变得%X2，让这一口保持层次。",
            "味道偏向%T却不过头，由%X的结构稳稳托住。",
            "温度不高不低，%T2的部分因此舒展得更开。"
    }};
    // Personal sentences, each in the first person; the second one names an ingredient.
    private static final String[][] P_BODY = {{
            "I like how direct the %T flavor feels here, clear and steady without ever getting loud.",
            "I can pick out the %I inside, and it adds a %T2 edge I did not expect.",
            "The %X texture keeps me chewing a little longer than I planned to.",
            "I notice the outside stays %X while the middle turns %X2 as I keep going.",
            "To me the %A aroma and the %T taste sit comfortably together in each bite.",
            "My favorite part is the gradual shift toward something %X2 near the end."
    }, {
            "我很喜欢这种%T，它来得直接又不吵。",
            "我尝出%I的味道藏在里面，让整体多了一点%T2。",
            "这份%X让我忍不住多嚼了几下。",
            "我能分出外层的%X和里面的%X2，两者挨得很近。",
            "我觉得%A和%T搭在一起刚刚好。",
            "口感慢慢转成%X2，我对这个变化印象很深。"
    }};

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private AiServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8765).baseUrl());
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. */
    public static AiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        AiServer server = new AiServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int requestCount() {
        return requests.get();
    }

    /**
     * No header is read, so a request needs no API key, unlike OpenAI's API, which rejects a
     * request without one.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String id = "standin-" + requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        boolean post = exchange.getRequestMethod().equals("POST");
        String kind = Stream.of("/models", "/chat/completions", "/responses", "/messages")
                .filter(path::endsWith).findFirst().orElse("");
        try {
            // Model entries carry only id and object, without the created and owned_by fields that
            // OpenAI lists.
            if (kind.equals("/models") && !post) {
                JsonArray data = new JsonArray();
                Stream.of(MODELS).forEach(model -> data.add(obj("id", model, "object", "model")));
                send(exchange, 200, obj("object", "list", "data", data));
                return;
            }
            if (kind.isEmpty() || kind.equals("/models") || !post) {
                send(exchange, 404, error("No route for " + exchange.getRequestMethod() + " " + path));
                return;
            }
            // Only the fields read below are used: stream, temperature, token limits and tools are
            // ignored, so the reply always comes as one JSON body and is never streamed.
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Any model name is accepted and echoed back; an unknown one raises no error as it
            // would in OpenAI's API.
            String model = request.has("model") ? request.get("model").getAsString() : MODELS[0];
            StringBuilder system = new StringBuilder(text(request.get(kind.equals("/responses") ? "instructions" : "system")));
            JsonElement input = request.get(kind.equals("/responses") ? "input" : "messages");
            String user = input != null && input.isJsonArray() ? collect(input.getAsJsonArray(), system) : text(input);
            String content = reply(system.toString(), user);
            // No usage block with token counts is included, unlike the real responses.
            send(exchange, 200, switch (kind) {
                case "/chat/completions" -> obj("id", id, "object", "chat.completion", "created",
                        System.currentTimeMillis() / 1000, "model", model, "choices", arr(obj("index", 0,
                                "message", obj("role", "assistant", "content", content), "finish_reason", "stop")));
                case "/responses" -> obj("id", id, "object", "response", "status", "completed", "model", model,
                        "output", arr(obj("type", "message", "role", "assistant", "status", "completed",
                                "content", arr(obj("type", "output_text", "text", content)))));
                default -> obj("id", id, "type", "message", "role", "assistant", "model", model,
                        "content", arr(obj("type", "text", "text", content)), "stop_reason", "end_turn");
            });
        } catch (RuntimeException exception) {
            send(exchange, 400, error(String.valueOf(exception.getMessage())));
        }
    }

    /** Appends system and developer texts to system and returns the last user text. */
    private static String collect(JsonArray messages, StringBuilder system) {
        String user = "";
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            String role = message.has("role") ? message.get("role").getAsString() : "user";
            if (role.equals("system") || role.equals("developer")) {
                system.append(text(message.get("content")));
            } else if (role.equals("user")) {
                user = text(message.has("content") ? message.get("content") : message);
            }
        }
        return user;
    }

    /** A plain string, a content part or an array of parts. */
    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        if (element.isJsonArray()) {
            StringBuilder joined = new StringBuilder();
            element.getAsJsonArray().forEach(part -> joined.append(text(part)));
            return joined.toString();
        }
        JsonObject object = element.getAsJsonObject();
        return text(object.has("text") ? object.get("text") : object.get("content"));
    }

    /** Keys and values in turn; a value that is not already JSON goes through Gson. */
    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int index = 0; index < pairs.length; index += 2) {
            Object value = pairs[index + 1];
            object.add((String) pairs[index], value instanceof JsonElement json ? json : GSON.toJsonTree(value));
        }
        return object;
    }

    private static JsonArray arr(JsonElement value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static JsonObject error(String message) {
        return obj("error", obj("message", message, "type", "invalid_request_error"));
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads the item JSON after the user message's first line: an array is a classic batch, an object a personal entry. */
    static String reply(String system, String user) {
        int newline = user.indexOf('\n');
        boolean zh = han(system.isBlank() ? (newline < 0 ? user : user.substring(0, newline)) : system);
        int array = user.indexOf('[', newline + 1);
        int object = user.indexOf('{', newline + 1);
        int start = array < 0 ? object : object < 0 ? array : Math.min(array, object);
        if (start < 0) {
            throw new IllegalArgumentException("The user message holds no item JSON");
        }
        JsonElement items = JsonParser.parseReader(new JsonReader(new StringReader(user.substring(start))));
        if (items.isJsonObject()) {
            boolean rewrite = user.contains("上一稿未通过检查") || user.contains("previous draft failed");
            return GSON.toJson(entry(items.getAsJsonObject(), zh, true, String.valueOf(rewrite)));
        }
        JsonArray entries = new JsonArray();
        items.getAsJsonArray().forEach(item -> entries.add(entry(item.getAsJsonObject(), zh, false, "")));
        return GSON.toJson(obj("entries", entries));
    }

    /**
     * One classic entry or one personal entry, built from the item's name, state and cited fact cards (the first
     * required_fact_refs); the writing plan or opening plan seeds the word and sentence choices.
     */
    private static JsonObject entry(JsonObject item, boolean zh, boolean personal, String seed) {
        String id = string(item, "item", "");
        Random random = new Random((id + seed + item.get("writing_plan") + item.get("opening_plan")
                + item.get("unique_food_count")).hashCode());
        int lang = zh ? 1 : 0;
        String name = clean(string(item, "display_name", id), zh);
        String state = string(item, "state", "unknown");
        JsonArray cards = item.has("fact_cards") ? item.getAsJsonArray("fact_cards") : new JsonArray();
        int refs = Math.min(cards.size(), item.has("required_fact_refs") ? item.get("required_fact_refs").getAsInt() : 0);
        List<String> ingredients = new ArrayList<>();
        StringBuilder evidence = new StringBuilder();
        for (int index = 0; index < refs; index++) {
            String card = string(cards.get(index).getAsJsonObject(), "evidence", "");
            evidence.append(card);
            int slots = Math.max(card.indexOf("ingredient slots="), card.indexOf("原料槽="));
            for (String slot : slots < 0 ? new String[0] : card.substring(card.indexOf('=', slots) + 1).split("\\|")) {
                // "Milk Bucket (minecraft:milk_bucket) / ..." gives "milk"; a tag "#c:foods/raw_meat (...)" gives "raw meat".
                String label = slot.split(" / ")[0].replaceAll("\\s*[(（].*$", "").strip();
                label = label.substring(label.startsWith("#") ? label.lastIndexOf(label.contains("/") ? '/' : ':') + 1 : 0);
                label = clean(label.replace('_', ' ').replaceAll("(?i)^(bowl|bucket|glass bottle|碗|桶|玻璃瓶)$|\\s*bucket$|桶$", ""), zh);
                if (!label.isEmpty() && !label.equals(name) && !ingredients.contains(label) && ingredients.size() < 3) {
                    ingredients.add(label);
                }
            }
        }
        String hints = (name + id + ingredients).toLowerCase(Locale.ROOT);
        boolean sweet = Stream.of(SWEET_HINTS).anyMatch(hints::contains);
        boolean meat = item.has("is_meat") && item.get("is_meat").getAsBoolean();
        boolean cooked = (evidence + hints).matches("(?s).*(smelting|smoking|campfire|blasting|cooked|baked|roast).*");
        // Taste, second taste, texture, second texture, aroma.
        String[] words = new String[5];
        two(random, (meat ? SAVORY : sweet ? SWEET : PLAIN)[lang], words, 0);
        two(random, (state.equals("raw") ? RAW_X : state.equals("prepared") ? PREPARED_X : UNKNOWN_X)[lang], words, 2);
        words[4] = pick(random, (cooked ? COOKED_A : meat ? MEAT_A : sweet ? SWEET_A : PLAIN_A)[lang]);

        List<String> body = new ArrayList<>(List.of(P_BODY[lang]));
        if (ingredients.isEmpty()) {
            body.remove(1);
        }
        Collections.shuffle(body, random);
        List<String> pool = new ArrayList<>(List.of(pick(random, C_OPEN[lang])));
        if (personal) {
            pool.add(body.remove(0));
        }
        int shift = random.nextInt(3);
        for (int index = 0; index < ingredients.size(); index++) {
            pool.add(C_ING[lang][(index + shift) % 3].replace("%I", ingredients.get(index)));
        }
        if (!personal) {
            pool.add(C_STATE[lang][state.equals("raw") ? 0 : state.equals("prepared") ? (cooked ? 1 : 2) : 3]);
        }
        List<String> mix = new ArrayList<>(List.of(EXTRA[lang]));
        mix.addAll(personal ? body : List.of());
        Collections.shuffle(mix, random);
        pool.addAll(mix);
        String ingredient = ingredients.isEmpty() ? name : ingredients.get(0);
        pool.replaceAll(template -> {
            String sentence = template.replace("%N", name).replace("%I", ingredient).replace("%T2", words[1])
                    .replace("%T", words[0]).replace("%X2", words[3]).replace("%X", words[2]).replace("%A", words[4]);
            return zh ? sentence : sentence.replaceAll("\\b([Aa]) (?=[aeiou])", "$1n ");
        });

        JsonElement factRefs = GSON.toJsonTree(IntStream.range(0, refs).toArray());
        String tone = state.equals("unknown") || refs == 0 && state.equals("prepared") ? "unknown" : "coherent";
        if (personal) {
            Matcher range = RANGE.matcher(string(item, "length_guidance", ""));
            boolean found = range.find();
            int low = found ? Integer.parseInt(range.group(1)) : 45;
            int high = found ? Integer.parseInt(range.group(2)) : 90;
            return obj("item", id, "taste_tone", tone, "text", compose(pool, zh, (low + high) / 2, high, 12),
                    "traits", GSON.toJsonTree(new String[] {words[0], words[2], words[4] + (zh ? "" : " aroma")}),
                    "fact_refs", factRefs, "compared_item", "");
        }
        String complexity = string(item, "suggested_complexity", "standard");
        int level = complexity.equals("simple") ? 0 : complexity.equals("refined") ? 2 : 1;
        // Targets and upper bounds per complexity: Chinese characters or English words, as the system prompt counts.
        int[] sizes = zh ? new int[] {55, 105, 185, 90, 159, 260} : new int[] {40, 80, 140, 70, 125, 210};
        return obj("item", id, "complexity", complexity, "taste_tone", tone,
                "text", compose(pool, zh, sizes[level], sizes[level + 3], new int[] {2, 4, 7}[level]), "fact_refs", factRefs);
    }

    /** Takes the first two sentences, then more until the target size, never past upper or maxSentences. */
    private static String compose(List<String> pool, boolean zh, int target, int upper, int maxSentences) {
        List<String> chosen = new ArrayList<>();
        int size = 0;
        for (String sentence : pool) {
            String compact = sentence.replaceAll("\\s+", "");
            int grown = size + (zh ? compact.codePointCount(0, compact.length()) : sentence.split(" ").length);
            if (chosen.size() < 2 || chosen.size() < maxSentences && grown <= upper) {
                chosen.add(sentence);
                size = grown;
            }
            if (chosen.size() >= 2 && size >= target) {
                break;
            }
        }
        return String.join(zh ? "" : " ", chosen);
    }

    /** Names and labels never bring a first-person word into the text. */
    private static String clean(String value, boolean zh) {
        return zh ? value.replace("我", "").strip()
                : FIRST_PERSON.matcher(value.toLowerCase(Locale.ROOT)).replaceAll("").replaceAll("\\s+", " ").strip();
    }

    private static void two(Random random, String[] bank, String[] words, int at) {
        int first = random.nextInt(bank.length);
        words[at] = bank[first];
        words[at + 1] = bank[(first + 1 + random.nextInt(bank.length - 1)) % bank.length];
    }

    private static String pick(Random random, String[] values) {
        return values[random.nextInt(values.length)];
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static boolean han(String text) {
        return text.codePoints().anyMatch(point -> Character.UnicodeScript.of(point) == Character.UnicodeScript.HAN);
    }
}
