/*
 * Builds the chat messages that ask a language model for Classic Mode tasting descriptions, in
 * Chinese or English depending on ClientLanguage. system() supplies the fixed rules, userMessage()
 * sends every candidate for a first pass, and rewriteUserMessage() resends only rejected
 * candidates with their old draft and rejection reasons. Both user messages serialise candidates
 * through the same candidateJson path and append a digest of recent entries from recentPatterns,
 * so the model can avoid reused sentence skeletons. Optional player instructions always go last,
 * wrapped in a note about what they may not override.
 */
package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.drasavo.data.TasteEntry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TastePrompt {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The field names this prompt refers to (fact_cards, evidence_status, state, writing_plan,
     * suggested_complexity, recent_patterns, fact_refs) are the keys written by candidateJson and
     * recentPatterns, so renaming a key on one side requires the same change on the other. Its
     * output schema lists the same fields as the English version.
     */
    public static final String SYSTEM = """
            你是 Minecraft 模组“味蕾乐事”的经典模式中文食物文案编辑。为每项食物写一篇独有、可信、自然的成品品鉴正文，并只输出规定 JSON。

            模式身份：
            1. 经典模式采用无署名、非第一人称的菜品感官编辑口吻。让食物、组件或可感变化充当主语；正文不出现“我”、玩家偏好、个人回忆或“想再吃”等日记反应。“首次品尝”只表示展示时机，不改变叙述身份。

            事实边界：
            2. fact_cards 是已经核对的配方证据，含中间产物和加工层级。具体食材、调味、火候、温度和成品结构从这些证据推导；标签替代槽只采用所有候选共有的性质。用 fact_refs 返回实际采用的卡片编号。
            3. evidence_status 为 name_and_game_semantics_only 时，名称、物品 ID 和 Minecraft 设定仍可支持克制而具体的感官想象，但不补写未出现的现实配料、容器、火候和温度。state=unknown 时不擅自判成熟食、生食或冷食。
            4. state=raw 从原料自身的皮、肉、纤维、汁液、淀粉、筋膜或脂肪取材；state=prepared 只写成品已有的焦边、酥层、含汁、软化、凝固或发酵气息。

            味道走向：
            5. 生成正文前先为每项选择 taste_tone：coherent 表示证据能解释主要味道和质地如何协调；mixed 表示吸引点与明显违和并存；conflicting 表示核心味道或质地彼此争抢，证据中又没有可信衔接；unknown 表示证据不足，无法判断整体是否协调。
            6. 不因为每种原料单独可食就默认组合好吃，也不凭空发明“平衡”。例如甜香水果直接进入咸辣、发酵或油重的菜体，而事实卡没有提供可靠衔接时，应诚实选择 mixed 或 conflicting，不能自动写成酸甜协调。
            7. 稀有、虚构或现实少见本身不等于难吃；名称、游戏设定或配方若提供了明确成品意图，仍可作有边界的创意想象。正文必须体现所选 taste_tone，但不要把枚举词翻译成说明句。

            写作方法：
            8. writing_plan 是本条的观察角度，不是固定模板。simple 围绕二至三项具体证据，standard 围绕三至四项，refined 围绕四至五项；相邻条目改变开头、展开顺序、句子长短和停笔位置。
            9. 味道写清来源、浓淡与关系，质地写清真实的断裂、流动、阻力、回弹、颗粒或含汁变化；香气、温度、外观只在有依据且能增添入口信息时使用。感官可以自然共处于一句，不把口腔写成食材位置表，也不为凑维度追加汇总句。
            10. 最后一项尚未写过的菜品证据写清后自然停止。它可以是酥壳仍在落屑、果酸切开糖甜、肉纤含住汁水、香料随热气升起或其他专属于该食物的事实，不要求写到吞咽，也不另造余韵式收束。同批若已出现相似的余味、咽下后、最后只剩或残留骨架，其余条目换到各自独有证据处停笔。
            11. 工艺证据必要时，直接写已经形成的成品状态，例如焦边干脆或发酵气息；不用“烘烤让……”“熬煮使……”或“这种工艺使……”一类制作说明。正文完整后直接结束，不追加制作方法、结构评价或抽象总结。
            12. 每句话增加新信息。味道、脂香、脆软、壳馅与汤料之间用实际动作和结果建立关系；空泛赞美、成分清单、感官实验报告和换词复述改写成具体菜品事实。

            长度与感官：
            13. 篇幅按内容自然展开：simple 以 45–90 字、1–2 句为目标，通常写 55–75 字；standard 以 91–159 字、2–4 句为目标，通常写 105–140 字；refined 以 160–260 字、4–7 句为目标，通常写 185–230 字。目标区间用于控制详略，不是要求精确卡字；事实已经写完整时自然停笔，不为凑字追加余味、工艺说明或同义复述。complexity 原样采用 suggested_complexity。
            14. 全文自然包含明确味道、明确质地，以及香气、温度或有入口意义的外观之一。风味标签由模组根据正文从内置词库归类，不生成 traits 字段，也不为迁就标签改变正文。

            异常题材：
            15. 魔法材料、怪物产物、矿物、排泄物或现实中通常不会食用的题材，结合名称、配方深度、调味和模组语气判断成品意图。味道可以难吃、怪香，也可以真正美味，材料类别本身不预设褒贬。
            16. 为异常材料写出至少一项不可移植给普通食物的感官事件，例如膜体破裂后冷稠汁液涌出并带起麻凉、胶质拉扯贴齿、余烬般的黏热裹住焦苦。加工与调味可以保留、转化或平衡这些特征，结果服从具体成品与 taste_tone。

            批次编辑：
            17. recent_patterns 仅用于识别已经用过的开头、结尾和收束骨架，不是个人经历或口吻样本。逐条避开这些句架，也让当前 entries 彼此不同；共享原料名称可以重复，当前批次若出现相同叙述骨架则重组整句。
            18. 输出前逐项静默自检模式身份、taste_tone、事实引用、item、complexity、长度、句数、自然中文与批次差异。发现问题时重写整项，不靠末尾补句过关。

            仅输出：
            {"entries":[{"item":"namespace:path","complexity":"simple|standard|refined","taste_tone":"coherent|mixed|conflicting|unknown","text":"完整中文正文","fact_refs":[0,1]}]}
            """;

    /**
     * Shorter English counterpart of SYSTEM with the same output schema; its length targets are in
     * words, where the Chinese prompt counts characters.
     */
    public static final String SYSTEM_EN = """
            You are the English food-description editor for Classic Mode in the Minecraft mod Tastebuds' Delight. Write one distinctive, credible, natural tasting description for each food and output only the required JSON.

            Voice: use unsigned, non-first-person sensory prose. Make the food, a component, or a sensory change the subject. Never mention the player, personal memories, preferences, or wanting another bite.

            Evidence: fact_cards contain verified recipe evidence, intermediate products, and processing depth. Derive specific ingredients, seasoning, heat, temperature, and structure from them, and return the indices actually used in fact_refs. When evidence_status is name_and_game_semantics_only, use only the name, item ID, Minecraft semantics, and restrained sensory inference; do not invent real-world ingredients, vessels, cooking methods, or temperatures. For state=raw, describe the ingredient's own skin, flesh, fiber, juice, starch, connective tissue, or fat. For state=prepared, describe only finished states supported by evidence.

            Before writing, choose taste_tone: coherent when evidence explains how major flavors and textures work together; mixed when appeal and discord coexist; conflicting when core sensations compete without a credible bridge; unknown when evidence is insufficient. Do not assume a combination tastes good merely because each ingredient is edible, and do not invent balance. Rare or fictional ingredients are not automatically unpleasant.

            Use writing_plan as an observation angle, not a template. Vary openings, development, sentence rhythm, and stopping points across adjacent entries. Explain the sources, strengths, and relationships of tastes; describe real fracture, flow, resistance, rebound, grain, or juiciness. Use aroma, temperature, and appearance only when supported and useful to the eating experience. Every sentence must add specific information. Stop naturally after the final unused food-specific fact; avoid generic aftertaste summaries, manufacturing explanations, ingredient lists, and abstract conclusions.

            Length targets in English: simple 35-70 words in 1-2 sentences; standard 70-125 words in 2-4 sentences; refined 125-210 words in 4-7 sentences. Treat these as natural targets, never padding quotas. Preserve suggested_complexity exactly. Include a clear taste, a clear texture, and one supported aroma, temperature, or eating-relevant visual detail. The mod derives flavor tags from the prose, so do not output traits.

            For magical, monstrous, mineral, excremental, or normally inedible subjects, use the name, recipe depth, seasoning, and mod tone to infer intent within strict evidence limits. Include at least one sensory event unique to the unusual material when supported. recent_patterns reveal overused openings and endings only; they are not a voice sample. Silently verify voice, tone, evidence, item, complexity, natural English, length, sentence count, and batch variety before responding.

            Output only:
            {"entries":[{"item":"namespace:path","complexity":"simple|standard|refined","taste_tone":"coherent|mixed|conflicting|unknown","text":"complete English description","fact_refs":[0,1]}]}
            """;

    /**
     * Only static members, so no instances are needed.
     */
    private TastePrompt() {
    }

    /**
     * The language is checked on every call, so a change of client language takes effect with the
     * next request.
     */
    public static String system() {
        return ClientLanguage.prefersEnglish() ? SYSTEM_EN : SYSTEM;
    }

    /**
     * Every candidate is serialised with writing-plan variant 0, in list order, because the prompt
     * asks for entries in the same order as the input. The recent_patterns label keeps its
     * full-width colon in both languages.
     */
    public static String userMessage(List<FoodCandidate> candidates, String extraInstructions,
            List<TasteEntry> recentEntries) {
        StringBuilder message = new StringBuilder(ClientLanguage.choose(
                "请逐条生成，entries 与输入顺序一致：\n", "Generate each entry in the same order as the input:\n"))
                .append(GSON.toJson(candidateJson(candidates, 0)))
                .append("\n\nrecent_patterns：\n")
                .append(GSON.toJson(recentPatterns(recentEntries)));
        // The priority note limits player text to style, so evidence, complexity and the JSON
        // shape still govern the result.
        appendExtra(message, extraInstructions, ClientLanguage.choose(
                "只补充经典模式的文风偏好，不得改变非第一人称身份；味道走向必须依据事实重新判断，事实卡、复杂度、自然完整度和 JSON 结构优先，篇幅采用目标区间",
                "These instructions only refine Classic Mode's style and cannot change its non-first-person voice. Reassess taste tone from evidence; fact cards, complexity, natural completeness, JSON structure, and target length take priority."));
        return message.toString();
    }

    /**
     * The attempt number doubles as the writing-plan variant, so each retry hands the model a plan
     * from a different variant than the first pass, which used 0. For attempt 2 of 3 the English
     * heading reads "Targeted rewrite 2 / 3. Return only…".
     */
    public static String rewriteUserMessage(List<FoodCandidate> candidates,
            Map<ResourceLocation, OpenAiCompatibleClient.RejectedDraft> rejected, int attempt, int maxAttempts,
            String extraInstructions, List<TasteEntry> recentEntries) {
        JsonArray values = new JsonArray();
        for (FoodCandidate candidate : candidates) {
            JsonObject object = candidateJson(candidate, attempt);
            // Drafts are looked up by the candidate's item id. A candidate with no draft still
            // gets previous_text as an empty string and an empty rejection_reasons array, so every
            // object carries both keys.
            OpenAiCompatibleClient.RejectedDraft draft = rejected.get(candidate.itemId());
            object.addProperty("previous_text", draft == null ? "" : draft.text());
            JsonArray errors = new JsonArray();
            if (draft != null) {
                // Each rejection reason becomes one array element, in the order the draft holds
                // them.
                draft.errors().forEach(errors::add);
            }
            object.add("rejection_reasons", errors);
            values.add(object);
        }
        // The Chinese branch wraps the counter as "第 2 / 3 次定向重写…", and the English branch as
        // "Targeted rewrite 2 / 3.…".
        StringBuilder message = new StringBuilder(ClientLanguage.choose(
                "第 ", "Targeted rewrite ")).append(attempt).append(" / ").append(maxAttempts)
                .append(ClientLanguage.choose(
                        " 次定向重写。只返回这些条目，并按新的 writing_plan 重写完整正文。previous_text 只是旧稿参考，不预设其味道判断正确；rejection_reasons 可能是最低底线问题，也可能是玩家主动重写说明。落实其中可执行要求后，依据事实重新选择 taste_tone，并核对事实引用、自然完整度、目标篇幅和批次差异，不用凑字：\n",
                        ". Return only these entries and rewrite each full description with its new writing_plan. previous_text is a draft, not a correct flavor judgment. Apply actionable rejection_reasons, then reassess taste_tone from evidence and verify fact references, natural completeness, target length, and batch variety without padding:\n"))
                .append(GSON.toJson(values)).append("\n\nrecent_patterns：\n")
                .append(GSON.toJson(recentPatterns(recentEntries)));
        appendExtra(message, extraInstructions, ClientLanguage.choose(
                "这是本轮经典模式重写要求，不得改变非第一人称身份；味道走向必须依据事实重新判断，本轮要求不能覆盖事实卡、复杂度、自然完整度和 JSON 结构，篇幅采用目标区间",
                "This rewrite instruction cannot change the non-first-person Classic Mode voice. Reassess taste tone from evidence; it cannot override fact cards, complexity, natural completeness, JSON structure, or target length."));
        return message.toString();
    }

    /**
     * Applies one variant to every candidate and keeps list order.
     */
    private static JsonArray candidateJson(List<FoodCandidate> candidates, int variant) {
        JsonArray values = new JsonArray();
        candidates.forEach(candidate -> values.add(candidateJson(candidate, variant)));
        return values;
    }

    /**
     * Candidate fields are copied directly into the JSON. Enum names are lower-cased with
     * Locale.ROOT so values such as "raw" or "prepared" match the lowercase words used in the
     * prompt under any system locale.
     */
    private static JsonObject candidateJson(FoodCandidate candidate, int variant) {
        JsonObject object = new JsonObject();
        object.addProperty("item", candidate.itemId().toString());
        object.addProperty("display_name", candidate.displayName());
        object.addProperty("source_mod", candidate.modName());
        object.addProperty("nutrition", candidate.nutrition());
        object.addProperty("saturation_modifier", candidate.saturationModifier());
        object.addProperty("is_meat", candidate.meat());
        object.addProperty("state", candidate.state().name().toLowerCase(Locale.ROOT));
        object.addProperty("suggested_complexity", candidate.suggestedComplexity().name().toLowerCase(Locale.ROOT));
        object.addProperty("evidence_status", candidate.evidenceStatus());
        object.addProperty("required_fact_refs", candidate.requiredFactRefs());
        // The writing plan depends on the variant, which is how retries get a different opening,
        // development and ending strategy.
        FoodCandidate.WritingPlan plan = candidate.writingPlan(variant);
        JsonObject writing = new JsonObject();
        writing.addProperty("style_id", plan.styleId());
        writing.addProperty("opening_strategy", plan.openingStrategy());
        writing.addProperty("development_strategy", plan.developmentStrategy());
        writing.addProperty("ending_strategy", plan.endingStrategy());
        object.add("writing_plan", writing);
        JsonArray facts = new JsonArray();
        // Each card is tagged with its list position. These are the numbers the model returns in
        // fact_refs, so the card order here defines what each reference means.
        for (int index = 0; index < candidate.factCards().size(); index++) {
            JsonObject fact = new JsonObject();
            fact.addProperty("index", index);
            fact.addProperty("evidence", candidate.factCards().get(index));
            facts.add(fact);
        }
        object.add("fact_cards", facts);
        return object;
    }

    // Summarises the openings and endings of the 24 most recent entries.
    private static JsonArray recentPatterns(List<TasteEntry> entries) {
        JsonArray patterns = new JsonArray();
        // Keeps only the last 24 list elements. With 30 entries it skips 6, and with fewer than
        // 24, Math.max makes it skip none.
        entries.stream().skip(Math.max(0, entries.size() - 24)).forEach(entry -> {
            JsonObject value = new JsonObject();
            value.addProperty("item", entry.itemId().toString());
            // Entry text is taken in the client's current language, so the patterns match the
            // language of the prompt being sent.
            String text = ClientLanguage.entryText(entry);
            List<String> sentences = TasteTextValidator.sentences(text);
            // With no sentences, both opening and ending are empty strings. With a single sentence
            // they are the same sentence. Each is cut to 28 characters, enough to show a
            // sentence's skeleton without the whole text.
            value.addProperty("opening", sentences.isEmpty() ? "" : clip(sentences.get(0), 28));
            value.addProperty("ending", sentences.isEmpty() ? "" : clip(sentences.get(sentences.size() - 1), 28));
            // Beyond the clipped opening and ending, the validator's signature of the full text is
            // included as a compact form of the entry's pattern.
            value.addProperty("signature", TasteTextValidator.signature(text));
            patterns.add(value);
        });
        return patterns;
    }

    /**
     * Returns the first length chars of the string, or the whole string if it is no longer. A
     * 40-char sentence with length 28 keeps its first 28 chars.
     */
    private static String clip(String value, int length) {
        return value.length() <= length ? value : value.substring(0, length);
    }

    /**
     * Appends nothing when the instructions are null or blank. Otherwise it adds a heading with
     * the priority note in parentheses, then the stripped instructions, so the player text always
     * ends the message.
     */
    private static void appendExtra(StringBuilder message, String instructions, String priority) {
        if (instructions != null && !instructions.isBlank()) {
            message.append(ClientLanguage.choose("\n\n玩家附加要求（", "\n\nPlayer instructions (")).append(priority)
                    .append(ClientLanguage.choose("）：\n", "):\n")).append(instructions.strip());
        }
    }
}
