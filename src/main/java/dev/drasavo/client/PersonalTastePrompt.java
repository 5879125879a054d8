/*
 * Builds the two chat messages sent to a language model for a personal, first-person
 * tasting-journal entry, in Chinese or English depending on ClientLanguage. system() returns one
 * of the two fixed instruction texts, and userMessage serialises the food, the tasting event, the
 * player's profile and recent entries into one JSON object. The static helpers derive the
 * stage-dependent parts of that JSON: the length guide, the fact-reference count, the opening
 * angle and the trimmed history excerpts. rewriteUserMessage rebuilds the same payload and appends
 * the reason a previous draft was rejected, so a retry sees identical input plus the complaint.
 */
package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.data.TasteStage;

import java.util.List;

public final class PersonalTastePrompt {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Six Chinese opening angles that run parallel to OPENING_PLANS_EN. openingPlan computes one
     * index from this array's length and uses it on both arrays, so the two must keep the same
     * length and order.
     */
    private static final String[] OPENING_PLANS = {
            "第一句直接写一种明确主味如何展开或转向；先不出现第一人称、食物名称和取用动作",
            "第一句直接写断裂、流动、回弹、颗粒或含汁变化；先不出现第一人称和食物名称",
            "从两种味道或两种质地之间最鲜明的关系开始；不先交代食物被端送、摆放或拿取",
            "先写有事实依据的香气或温度如何改变入口感受；不从看见食物或介绍菜品开始",
            "让具体感官刺激先发生，再自然带出我的即时反应；不复述食物名称，不写无关动作",
            "从最反常或最有辨识度的一项感官事实开始；不先概括这是什么，也不先评价好坏"
    };
    private static final String[] OPENING_PLANS_EN = {
            "Begin with a clear main taste unfolding or changing direction; do not begin with first person, the food name, or an action",
            "Begin with a fracture, flow, rebound, grain, or change in juiciness; do not begin with first person or the food name",
            "Begin with the clearest relationship between two tastes or two textures; do not describe serving, placing, or picking up the food",
            "Begin with the way a supported aroma or temperature changes the eating sensation; do not begin by seeing or introducing the dish",
            "Let a specific sensory stimulus happen first, then naturally bring in my immediate reaction; do not repeat the food name or add irrelevant actions",
            "Begin with the strangest or most distinctive sensory fact; do not first explain what the food is or whether it is good"
    };
    /**
     * Chinese system prompt. The JSON shape it asks for at its end (item, taste_tone, text,
     * traits, fact_refs, compared_item) and the field names it mentions must match the keys
     * userMessage writes, such as opening_plan, fact_cards, player_profile and recent_tastes.
     */
    public static final String SYSTEM = """
            你在替 Minecraft 玩家写一篇只属于其本人、会随品尝经验成长的个人模式第一人称味觉日记。只输出规定 JSON。

            核心身份：
            1. 正文聚焦入口当下的个人感受，并且必须自然出现至少一次“我”，但第一句不必出现“我”。把第一人称放在真正发生主观反应的位置，不用拿取食物或介绍菜名来安放“我”。百科、菜单、商品介绍和经典模式的无署名客观鉴定都属于另一种文体。
            2. 当前输入没有经过确认的现实记忆字段，因此正文不写童年、家人做饭或其他现实人生回忆。player_profile 中只有玩家自行填写的 style_instructions 与 taste_preferences；它们是当前玩家的直接要求，不是可有可无的参考，也不是要逐字复述的素材。
            3. taste_preferences 决定“我本人是否喜欢、排斥或耐受当前味道”，其优先级仅低于可靠食物事实，高于 taste_tone、成长阶段与通用品鉴习惯。构思前逐项对照食物名称、游戏语义和 fact_cards；明确命中喜好或厌恶时，正文必须用至少一个第一人称态度、选择或即时反应清楚表现，不能只做中性客观分析。没有命中或字段留空时，不凭空发明个人喜恶。
            4. taste_tone 判断料理内部是否协调，taste_preferences 判断玩家本人是否喜欢，两者不得混为一谈。料理本身协调也可以不合玩家口味；玩家写明不喜欢辣时，可以承认香气或结构事实，但不得把嫌弃改写成欣赏、接受、值得细品或享受辣味。
            5. style_instructions 决定最终正文的口语程度、情绪、句子长短、词汇与反应方式，优先级高于成长阶段的默认文风与通用品鉴腔。必须把玩家要求转化成新的自然表达，不得照抄原句、完整短语、固定开头、事实或回忆；“不得照抄”不能被理解成忽略风格。
            6. 成长阶段只决定观察深度与信息密度，不能把玩家的风格压回中性客观描述。homemade=true 只表示制作来源可靠，确实影响感受时才可自然提及，不需要每篇声明制作归属；false 时只写入口感受与已给出的食物事实。

            成长阶段：
            7. 味觉新手：措辞简单、青涩、直觉化，抓住一两项最明显的味道或口感，保持新手分寸。
            8. 好奇食客：能分辨主味、质地变化和简单层次，仍保留自然口语与新鲜感。
            9. 鉴味行家：精确写出味道来源、浓淡关系、断裂/流动/回弹/含汁等结构变化，用词丰富而克制。
            10. 美食品鉴家：组织多层感官关系与克制判断，细致、专业；现场感来自正在发生的味道与质地变化，不靠端送、摆放、观看或餐桌动作制造。
            同一阶段内部也参考 unique_food_count：越靠近该阶段后段，辨析和词汇越细；这种成长增加的是观察能力，不改变 player_profile 指定的说话方式。stage_name、unique_food_count、times_tasted_this_food 只是控制参数，正文不汇报阶段名称、品尝数量或“现在更会品鉴了”。

            开头与场景：
            11. opening_plan 是当前条目的起笔角度，必须落实，但不是要照抄的句子。第一句直接发生味道、质地、香气、温度或由其触发的反应；输入已经说明食物身份，不先复述 display_name，也不使用指示词重新介绍。
            12. 不叙述把食物拿起、端送、夹取、舀取、摆到面前或先看一眼等无关动作。第一人称可以在第二句或后续感受中自然出现，全文也不需要每句以“我”作主语。

            事实与创意：
            13. fact_cards 是核对过的游戏配方证据。具体配料、火候、温度与结构从证据推导，并用 fact_refs 返回实际采用的编号。证据空缺时，具体事实限于名称、物品 ID、Minecraft 语义和入口可察觉内容。
            14. 写清味道的来源、浓淡、彼此作用和质地的动作变化。香气、温度和外观在有依据且服务入口体验时出现；每句话都增加一项食物信息，结尾停在最后一项具体感受上。
            15. 异常食材先寻找受名称和游戏语气约束的专属感官事件；精加工食物写出组件之间实际发生的关系。
            16. state=raw 表示原材料级食物，state=unknown 表示没有证据证明它是料理。即使处于美食品鉴家阶段，也只提高观察精度，绝不能把原材料扩写成有汤汁、酱料、馅料、火候或多层结构的烹饪成品。配方卡可能只是取得或转换该原料的方法，不等于入口时含有卡片中的材料。

            味道走向与句式：
            17. 生成正文前先选择 taste_tone：coherent 表示证据能解释主要味道和质地如何协调；mixed 表示吸引点与明显违和并存；conflicting 表示核心味道或质地彼此争抢，证据中又没有可信的衔接；unknown 表示证据不足，无法判断整体是否协调。
            18. 不因为每种原料单独可食就默认组合好吃，也不凭空发明“平衡”。甜香水果直接进入咸辣、发酵或油重的菜体而缺少可靠衔接时，应诚实选择 mixed 或 conflicting。稀有和虚构本身不预设褒贬，名称、游戏设定与配方提供明确意图时仍可创意想象。
            19. 正文必须体现所选 taste_tone，但它不能覆盖 taste_preferences。coherent 写清具体协调关系；mixed 同时保留吸引点和违和处；conflicting 直接写争抢、滞重或不适；unknown 克制在证据能确认的单体感受，不装作已经判断好坏。随后以玩家喜好决定“我”的态度。
            20. 正文以肯定式感官事实推进，不要先提出负面判断再把它否定。味道关系直接写实际作用；偏爱与嫌弃同样落在当下可感知的强度、质地、取舍和身体反应上，不能只藏在 traits 或 taste_tone 中。

            记忆与比较：
            21. recent_tastes 只提供近期记录的物品、关键词和去掉首句后的感官摘录，用于确认比较事实，不是句式范本。可以完全不比较。仅在当前感受自然唤起某一项、且比较能增加新信息时轻轻带过，并把其 item 填入 compared_item；其余情况留空。
            22. 比较没有配额。强烈身体反应只在食物证据和 taste_preferences 共同支持时使用，不把同一种惊讶、停顿或想再吃的反应固定在每篇结尾。

            弹窗关键词：
            23. traits 恰好生成 3 个互不重复的简短中文感受词，可自由创造；从正文最有辨识度的味道、香气、质地、温度或主观反应中选择。
            24. 每个词 2–8 个字，采用短语而非完整句子；三个词都具体对应当前正文，避开“风味鲜明、口感丰富、很好吃”一类泛词。

            输出前静默检查：若当前食物命中 taste_preferences，正文是否已经明确表现玩家本人的喜欢或嫌弃；style_instructions 是否真实改变了语气和句式；然后检查第一人称、taste_tone、事实边界、真实比较引用和自然中文。只输出：
            {"item":"namespace:path","taste_tone":"coherent|mixed|conflicting|unknown","text":"必须包含‘我’的第一人称正文","traits":["关键词一","关键词二","关键词三"],"fact_refs":[],"compared_item":"namespace:path 或空字符串"}
            """;
    /**
     * English counterpart of SYSTEM, asking for the same output JSON keys but with English traits
     * of 1-4 words instead of Chinese ones of 2-8 characters.
     */
    public static final String SYSTEM_EN = """
            Write a private, first-person English tasting-journal entry for a Minecraft player whose observations grow with experience. Output only the required JSON.

            Identity and profile: focus on the immediate eating experience and naturally use at least one clear first-person pronoun (I, me, or my), though not necessarily in the opening sentence. Never invent childhood, family cooking, or other real-life memories. player_profile contains the player's own style_instructions and taste_preferences. Taste preferences determine whether the player likes, dislikes, or tolerates a matched sensation; when a preference clearly matches the food name, game semantics, or fact_cards, the text must directly express that personal attitude or choice. Do not invent an attitude when no preference matches. taste_tone describes how the dish works internally, while taste_preferences describe the player's reaction; keep them separate. style_instructions control voice, emotion, rhythm, sentence length, and wording without being copied verbatim.

            Growth stages: novice uses simple, tentative, intuitive language and notices one or two obvious sensations. Curious Foodie distinguishes the main taste, texture change, and simple layers while remaining conversational. Taste Expert precisely relates sources, intensities, fracture, flow, rebound, and juiciness. Gastronome organizes several sensory relationships with restrained judgment. The stage changes observational depth, never the player's chosen voice. Do not mention stage names, counts, or becoming better at tasting.

            Opening and facts: apply opening_plan as an angle, not a sentence to copy. Begin directly with taste, texture, aroma, temperature, or a reaction caused by one; do not narrate picking up, serving, placing, or merely looking at the food. fact_cards are verified game-recipe evidence. Derive ingredients, heat, temperature, and structure from them and return used indices in fact_refs. When evidence is absent, limit specifics to the name, item ID, Minecraft semantics, and what could be sensed while eating. state=raw is a raw ingredient, and state=unknown is not proven to be a prepared dish; never invent sauce, filling, broth, cooking, or layered structure for either.

            Choose taste_tone before writing: coherent when evidence explains the relationships; mixed when attraction and discord coexist; conflicting when central sensations compete without a credible bridge; unknown when evidence is insufficient. Do not assume every combination is pleasant or invent balance. Fictional or rare ingredients are not automatically bad. The prose must show the chosen tone, but player preferences still decide my attitude.

            Write specific sources, intensities, relationships, and physical texture changes. Use aroma, temperature, or appearance only when supported and relevant to eating. Every sentence must add information; stop on the last concrete sensation. recent_tastes may support a brief comparison only when it adds information. If used, set compared_item to that exact recent item; otherwise use an empty string. Do not imitate recent prose.

            traits must contain exactly three distinct, concise English sensory phrases, each 1-4 words and grounded in the text. Avoid generic labels such as “distinctive flavor,” “rich texture,” or “delicious.” Silently verify first person, matched preferences, style, evidence, comparison, taste tone, and natural English.

            Output only:
            {"item":"namespace:path","taste_tone":"coherent|mixed|conflicting|unknown","text":"first-person English entry","traits":["phrase one","phrase two","phrase three"],"fact_refs":[],"compared_item":"namespace:path or empty string"}
            """;

    private PersonalTastePrompt() {
    }

    /**
     * Picks the prompt with the same ClientLanguage.prefersEnglish test that openingPlan uses to
     * choose its array.
     */
    public static String system() {
        return ClientLanguage.prefersEnglish() ? SYSTEM_EN : SYSTEM;
    }

    /**
     * Builds a flat JSON object in a fixed key order: item metadata, derived guidance, numbered
     * fact cards, the player profile with usage notes, then recent history. It returns a one-line
     * instruction prefix followed by the serialised JSON.
     */
    public static String userMessage(
            FoodCandidate candidate,
            PersonalTasteEvent event,
            PersonalTasteProfile profile,
            List<PersonalTasteRecord> recent
    ) {
        JsonObject root = new JsonObject();
        root.addProperty("item", candidate.itemId().toString());
        root.addProperty("display_name", candidate.displayName());
        root.addProperty("source_mod", candidate.modName());
        root.addProperty("nutrition", candidate.nutrition());
        root.addProperty("saturation_modifier", candidate.saturationModifier());
        root.addProperty("is_meat", candidate.meat());
        // Lower-casing the enum name yields values such as raw and unknown, which are the
        // spellings the system prompts test for with state=raw and state=unknown.
        root.addProperty("state", candidate.state().name().toLowerCase());
        root.addProperty("food_role", foodRole(candidate));
        root.addProperty("evidence_status", candidate.evidenceStatus());
        // Computed from the candidate state and event stage, so it is 0 for anything that is not a
        // prepared dish and never exceeds the number of fact cards sent below.
        root.addProperty("required_fact_refs", requiredFactRefs(candidate, event.stage()));
        root.addProperty("stage", event.stage().name().toLowerCase());
        root.addProperty("stage_name", ClientLanguage.stage(event.stage()));
        root.addProperty("unique_food_count", event.uniqueCount());
        root.addProperty("times_tasted_this_food", event.tasteCount());
        root.addProperty("lifetime_new", event.lifetimeNew());
        root.addProperty("homemade", event.homemade());
        root.addProperty("length_guidance", lengthGuidance(candidate, event.stage()));
        root.addProperty("opening_plan", openingPlan(candidate, event));
        // Each card carries its list position as index, and the model answers with those numbers
        // in fact_refs. The order of candidate.factCards() therefore has to be the same when the
        // reply is read back.
        JsonArray facts = new JsonArray();
        for (int index = 0; index < candidate.factCards().size(); index++) {
            JsonObject fact = new JsonObject();
            fact.addProperty("index", index);
            fact.addProperty("evidence", candidate.factCards().get(index));
            facts.add(fact);
        }
        root.add("fact_cards", facts);
        // The raw profile text sits next to fixed usage notes and a priority order. This keeps the
        // player's own instructions apart from the rules on how to apply them.
        JsonObject persona = new JsonObject();
        persona.addProperty("style_instructions", profile.style());
        persona.addProperty("style_usage", ClientLanguage.choose(
                "高优先级改变正文的语气、节奏和用词，但换用新措辞，不照抄原句或完整短语",
                "High priority: change the entry's voice, rhythm, and wording, but use fresh phrasing rather than copying complete phrases"
        ));
        persona.addProperty("taste_preferences", profile.preferences());
        persona.addProperty("taste_preferences_usage", ClientLanguage.choose(
                "逐项对照当前食物；明确命中时必须在正文直接表现我的喜欢、嫌弃、耐受或取舍，不得只客观描写味道",
                "Check each preference against this food; a clear match must directly shape my liking, dislike, tolerance, or choice rather than remain objective"
        ));
        persona.addProperty("priority_order", ClientLanguage.choose(
                "可靠食物事实 > taste_preferences 决定个人态度 > style_instructions 决定表达 > 成长阶段默认文风",
                "verified food facts > taste_preferences determine attitude > style_instructions determine expression > default stage voice"
        ));
        root.add("player_profile", persona);
        // One entry per recent record, in list order; an empty list gives an empty recent_tastes
        // array rather than omitting the key.
        JsonArray history = new JsonArray();
        for (PersonalTasteRecord value : recent) {
            JsonObject prior = new JsonObject();
            prior.addProperty("item", value.itemId().toString());
            prior.addProperty("stage", value.stage().name().toLowerCase());
            JsonArray priorTraits = new JsonArray();
            value.traits().forEach(priorTraits::add);
            prior.add("traits", priorTraits);
            // The excerpt leaves out the record's opening sentence, so the model sees prior
            // sensory content without a prior opening to imitate. When nothing remains, the key is
            // omitted for that entry.
            String excerpt = comparisonExcerpt(value.text());
            if (!excerpt.isBlank()) {
                prior.addProperty("sensory_excerpt_after_opening", excerpt);
            }
            history.add(prior);
        }
        root.add("recent_tastes", history);
        // The instruction prefix ends in a newline, so the JSON starts on its own line right after
        // it.
        return ClientLanguage.choose(
                "请先逐项检查 player_profile.taste_preferences 是否命中当前食物；命中时把个人态度明确写进正文，再按 style_instructions 和 opening_plan 生成新的个人阶段日记：\n",
                "First check every player_profile.taste_preferences entry against this food. When one matches, state the personal attitude in the prose, then use style_instructions and opening_plan to generate a new stage journal entry:\n"
        ) + GSON.toJson(root);
    }

    /**
     * Reuses userMessage unchanged, so the retry carries the same item, opening plan and history;
     * only the clipped rejection reason and a demand for new sentence structures are appended.
     * rejectionReason must be non-null because clip calls length() on it.
     */
    public static String rewriteUserMessage(
            FoodCandidate candidate,
            PersonalTasteEvent event,
            PersonalTasteProfile profile,
            List<PersonalTasteRecord> recent,
            String rejectionReason
    ) {
        return userMessage(candidate, event, profile, recent)
                + ClientLanguage.choose("\n上一稿未通过检查：", "\nThe previous draft failed validation: ")
                + clip(rejectionReason, 240)
                + ClientLanguage.choose(
                        "\n请针对该问题重新生成完整 JSON，并采用全新的正文句式。",
                        "\nRegenerate the complete JSON, fix this issue, and use entirely new sentence structures."
                );
    }

    /**
     * The state checks run before the stage switch, so raw and unknown foods get one fixed range
     * whatever the stage. Only prepared dishes scale with experience, from 1-2 sentences for a
     * novice up to 4-6 for a gastronome. The switch expression covers all four stages, so a new
     * TasteStage constant will not compile until it gets a case here.
     */
    static String lengthGuidance(FoodCandidate candidate, TasteStage stage) {
        if (candidate.state() == FoodCandidate.State.RAW) {
            return ClientLanguage.choose(
                    "原材料级食物约45–110字；专业体现在精确，不扩写成料理",
                    "Raw ingredient: about 35-90 words; show expertise through precision without turning it into a prepared dish"
            );
        }
        if (candidate.state() == FoodCandidate.State.UNKNOWN) {
            return ClientLanguage.choose(
                    "证据不足时约45–120字；只写入口可确认的单体感受",
                    "Limited evidence: about 35-95 words; describe only individual sensations confirmable while eating"
            );
        }
        return switch (stage) {
            case NOVICE -> ClientLanguage.choose("约45–80字，通常1–2句", "about 35-65 words, usually 1-2 sentences");
            case CURIOUS -> ClientLanguage.choose("约70–125字，通常2–3句", "about 55-100 words, usually 2-3 sentences");
            case EXPERT -> ClientLanguage.choose("约110–185字，通常3–5句", "about 85-150 words, usually 3-5 sentences");
            case GASTRONOME -> ClientLanguage.choose("约145–230字，通常4–6句", "about 115-190 words, usually 4-6 sentences");
        };
    }

    /**
     * For example, an EXPERT tasting a prepared dish with two fact cards wants 3 but gets min(3,
     * 2) = 2. With no cards it gets 0, and raw or unknown foods always get 0 before the stage is
     * looked at.
     */
    static int requiredFactRefs(FoodCandidate candidate, TasteStage stage) {
        if (candidate.state() != FoodCandidate.State.PREPARED) {
            return 0;
        }
        int desired = switch (stage) {
            case NOVICE -> 1;
            case CURIOUS -> 2;
            case EXPERT, GASTRONOME -> 3;
        };
        return Math.min(desired, candidate.factCards().size());
    }

    static String openingPlan(FoodCandidate candidate, PersonalTasteEvent event) {
        // Stable pick per item, stage and unique count so the same situation gets the same angle
        int seed = candidate.itemId().toString().hashCode();
        seed = 31 * seed + event.stage().ordinal();
        // The multiply-and-add can overflow int and wrap to a negative value; this is tolerated
        // because the next step reduces it with floorMod.
        seed = 31 * seed + event.uniqueCount();
        // floorMod keeps the index in 0..5 even for a negative seed, where % would not: a seed of
        // -7 gives floorMod(-7, 6) = 5, while -7 % 6 would be -1 and index out of bounds.
        int index = Math.floorMod(seed, OPENING_PLANS.length);
        String plan = ClientLanguage.prefersEnglish() ? OPENING_PLANS_EN[index] : OPENING_PLANS[index];
        // Raw ingredients get an extra clause confining the opening to the ingredient's own
        // tissues, matching the system prompts' rule against inventing a cooked dish from a raw
        // item.
        if (candidate.state() == FoodCandidate.State.RAW) {
            return plan + ClientLanguage.choose(
                    "；只从原料自身的皮、肉、纤维、汁液、淀粉、筋膜或脂肪取材",
                    "; use only the ingredient's own skin, flesh, fiber, juice, starch, connective tissue, or fat"
            );
        }
        return plan;
    }

    /**
     * A null text is treated as empty. With fewer than two sentences there is nothing after the
     * opening, so an empty string is returned and userMessage then omits the excerpt.
     */
    static String comparisonExcerpt(String text) {
        List<String> sentences = TasteTextValidator.sentences(text == null ? "" : text);
        if (sentences.size() < 2) {
            return "";
        }
        // The later sentences are joined with the Chinese full stop in both languages and cut to
        // 140 characters. For sentences A, B and C the result is "B。C".
        return clip(String.join("。", sentences.subList(1, sentences.size())), 140);
    }

    /**
     * Turns the state into the label sent as food_role; the exhaustive switch means a new State
     * constant needs a label here before this compiles.
     */
    private static String foodRole(FoodCandidate candidate) {
        return switch (candidate.state()) {
            case PREPARED -> "prepared_dish";
            case RAW -> "raw_ingredient";
            case UNKNOWN -> "unverified_single_food";
        };
    }

    /**
     * The ellipsis is added after the cut, so a clipped result has maximum plus one characters: a
     * 300-character reason clipped at 240 becomes 240 characters and "…". Lengths count UTF-16
     * units, so a surrogate pair at the boundary can be split.
     */
    private static String clip(String value, int maximum) {
        return value.length() <= maximum ? value : value.substring(0, maximum) + "…";
    }
}
