/*
 * Turns free text and proposed trait strings into a short list of canonical flavor labels from a
 * fixed vocabulary, and tests whether an entry's labels satisfy a tag filter. Each vocabulary
 * entry has a label, one of four categories and a list of cue substrings. assign normalizes its
 * inputs, scores every entry by substring hits, sorts by score and then by declaration order, and
 * picks labels that favor one taste and one texture and spread across categories. The class
 * initializer builds an immutable lookup map and a public tag list once, so every method reads
 * shared state that never changes.
 */
package dev.drasavo.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FlavorTagCatalog {
    /**
     * Groups labels for selection balance in assign and for the AND-between, OR-within rule in
     * matches; each constant carries a Chinese and an English display name.
     */
    public enum Category {
        TASTE("味道", "Taste"),
        AROMA("香气", "Aroma"),
        TEXTURE("口感", "Texture"),
        SENSATION("感受", "Sensation");

        private final String displayName;
        private final String englishDisplayName;

        Category(String displayName, String englishDisplayName) {
            this.displayName = displayName;
            this.englishDisplayName = englishDisplayName;
        }

        public String displayName() { return displayName; }
        public String englishDisplayName() { return englishDisplayName; }
    }

    /**
     * Public view of a vocabulary entry, exposing its label and category but not its cues.
     */
    public record Tag(String label, Category category) { }

    /**
     * Canonical labels in the same order as LABELS_EN; englishLabel depends on this index
     * alignment, so inserting or reordering a label here must be mirrored there. A limit of -1
     * keeps any trailing empty fields instead of dropping them.
     */
    private static final String[] LABELS_ZH =
            """
            甘甜|清甜|香甜|酸甜|咸鲜|鲜甜|咸香|微咸|苦甜|酸爽|果酸|香辣|麻辣|清苦|微苦|微涩|回甘|发酵酸|醇厚|怪香|腥鲜|腐酸|矿物咸|果香|麦香|米香|烤香|焦香|奶香|蛋香|肉香|菌香|海味|烟熏|酒香|花香|草本|辛香|坚果香|可可香|茶香|豆香|酱香|蜜香|发酵香|土香|青香|生鲜气|矿物气|酥脆|薄脆|爽脆|脆嫩|松脆|松软|绵软|绵密|软嫩|鲜嫩|酥烂|软糯|粉糯|顺滑|柔滑|浓稠|黏润|黏牙|弹牙|弹嫩|筋道|柔韧|紧实|多汁|爆浆|流心|汁润|松散|颗粒感|纤维感|沙软|干松|胶质|拉丝|冰晶|柔软|湿滑|弹滑|坚硬|气泡感|清薄|冰爽|清凉|温热|滚烫|麻凉|辛辣|灼热|清爽|油润|收涩|醺热|刺鼻|贴齿|轻盈|厚重|风味鲜明|质感鲜明|香气鲜明"""
                    .split("\\|", -1);

    // Same order as LABELS_ZH; entries are matched by index.
    private static final String[] LABELS_EN =
            "Sweet|Lightly sweet|Fragrant sweetness|Sweet and tart|Savory|Sweet umami|Savory aroma|Lightly salted|Bittersweet|Brightly tart|Fruity acidity|Aromatic heat|Numbing heat|Clean bitterness|Mild bitterness|Lightly astringent|Sweet finish|Fermented tang|Full-bodied|Funky aroma|Briny|Putrid sourness|Mineral salinity|Fruity aroma|Wheaty aroma|Rice aroma|Roasted aroma|Toasty|Creamy aroma|Eggy richness|Meaty aroma|Mushroom aroma|Oceanic|Smoky|Vinous aroma|Floral|Herbal|Spiced aroma|Nutty|Cocoa aroma|Tea aroma|Bean aroma|Saucy aroma|Honeyed aroma|Fermented aroma|Earthy|Fresh green aroma|Raw freshness|Mineral aroma|Flaky crisp|Thin and crisp|Fresh crunch|Crisp-tender|Lightly crisp|Fluffy|Pillowy soft|Fine-textured|Soft and tender|Succulent|Fall-apart tender|Soft and glutinous|Starchy soft|Smooth|Silky|Thick|Sticky and moist|Tooth-sticking|Bouncy chew|Springy-tender|Chewy|Supple|Firm|Juicy|Bursting center|Molten center|Moist|Loose-textured|Grainy|Fibrous|Mealy soft|Dry and crumbly|Gelatinous|Stretchy|Icy crystals|Soft|Slick|Springy and slick|Hard|Effervescent|Light-bodied|Icy|Cooling|Warm|Piping hot|Cooling numbness|Spicy|Fiery|Refreshing|Rich and oily|Astringent|Alcohol warmth|Pungent|Clinging|Light|Heavy|Distinctive flavor|Distinctive texture|Distinctive aroma".split(
                    "\\|", -1);

    /**
     * Declaration order matters: the index of each entry breaks score ties in assign, and it fixes
     * the order of tags(). The fallback entries have no cues, so only a trait or prose containing
     * their exact label or English label can score them.
     */
    private static final List<Definition> DEFINITIONS = List.of(
            taste("甘甜", "甜味", "甜意", "甜润", "糖甜", "糖香", "蜜甜", "蔗甜", "果甜", "生脂甜"),
            taste("清甜", "清甜", "淡甜", "轻甜", "清润甜"),
            taste("香甜", "香甜", "甜香"),
            taste("酸甜", "酸甜", "甜酸"),
            taste("咸鲜", "咸鲜", "鲜咸", "盐鲜"),
            taste("鲜甜", "鲜甜", "甜鲜"),
            taste("咸香", "咸香", "盐香"),
            taste("微咸", "微咸", "淡咸", "海咸", "轻咸"),
            taste("苦甜", "苦甜", "甜中带苦", "苦味压住甜"),
            taste("酸爽", "酸爽", "明亮酸味", "酸得清爽"),
            taste("果酸", "果酸", "酸味", "酸意", "微酸"),
            taste("香辣", "香辣", "辣香"),
            taste("麻辣", "麻辣", "麻与辣", "辣麻"),
            taste("清苦", "清苦", "草木苦", "茶苦"),
            taste("微苦", "微苦", "轻苦", "淡苦"),
            taste("微涩", "微涩", "轻涩", "涩味"),
            taste("回甘", "回甘", "甘味回起", "苦后生甜"),
            taste("发酵酸", "发酵酸", "酵酸", "酸酵"),
            taste("醇厚", "醇厚", "醇和", "酒体", "厚味"),
            taste("怪香", "怪香", "古怪却", "奇异咸香"),
            taste("腥鲜", "腥鲜", "海腥", "生腥", "铁腥", "生鲜气", "禽腥", "甲壳鲜", "腥气"),
            taste("腐酸", "腐酸", "腐臭", "败酸", "酸败"),
            taste("矿物咸", "矿物咸", "矿物味", "矿物涩", "盐卤"),
            aroma("果香", "果香", "熟果香", "浆果香", "瓜香", "葡萄香"),
            aroma("麦香", "麦香", "烤麦", "面香", "谷麦香"),
            aroma("米香", "米香", "糯米香", "稻米香"),
            aroma("烤香", "烤香", "炙香", "烘香", "烘烤干香"),
            aroma("焦香", "焦香", "焦边", "焦脆", "焦糖香", "焦褐"),
            aroma("奶香", "奶香", "乳香", "乳脂香", "黄油香", "奶油香"),
            aroma("蛋香", "蛋香", "蛋黄香", "蛋脂香"),
            aroma("肉香", "肉香", "肉脂香", "禽香", "牛肉香", "猪肉香", "鸡肉香"),
            aroma("菌香", "菌香", "菌菇香", "蘑菇香"),
            aroma("海味", "海味", "海鲜香", "海藻香", "海水气", "海产鲜"),
            aroma("烟熏", "烟熏", "木烟", "熏香"),
            aroma("酒香", "酒香", "葡萄酒香", "麦酒香", "烈酒香"),
            aroma("花香", "花香", "花蜜香", "花瓣香"),
            aroma("草本", "草本", "草木香", "药草香", "薄荷香", "香草气"),
            aroma("辛香", "辛香", "香辛", "胡椒香", "葱香", "蒜香", "姜香"),
            aroma("坚果香", "坚果香", "果仁香", "芝麻香", "榛果香"),
            aroma("可可香", "可可", "巧克力香"),
            aroma("茶香", "茶香", "茶叶香"),
            aroma("豆香", "豆香", "豆乳香", "豆青气"),
            aroma("酱香", "酱香", "酱汁香", "豆酱香"),
            aroma("蜜香", "蜜香", "蜂蜜香", "糖蜜香"),
            aroma("发酵香", "发酵香", "酸香", "酵香"),
            aroma("土香", "土香", "泥土气", "土腥", "根茎土气", "潮土", "腐殖香"),
            aroma("青香", "青香", "草青", "生青", "叶青", "蔬菜清香"),
            aroma("生鲜气", "生鲜气", "生鲜腥气", "生禽", "生肉气", "生脂气"),
            aroma("矿物气", "矿物气", "矿物感", "金属气", "铁味"),
            texture("酥脆", "酥脆", "酥壳", "酥皮", "酥层", "酥碎", "酥片"),
            texture("薄脆", "薄脆", "薄壳", "脆薄", "薄片脆"),
            texture("爽脆", "爽脆", "清脆", "脆响", "脆裂"),
            texture("脆嫩", "脆嫩", "嫩脆"),
            texture("松脆", "松脆", "干脆", "松碎脆"),
            texture("松软", "松软", "蓬松", "松绵"),
            texture("绵软", "绵软", "软绵", "棉软"),
            texture("绵密", "绵密", "细密糕体", "密实绵软"),
            texture("软嫩", "软嫩", "柔嫩", "嫩软"),
            texture("鲜嫩", "鲜嫩", "细嫩", "嫩滑"),
            texture("酥烂", "酥烂", "炖烂", "软烂", "一抿便散"),
            texture("软糯", "软糯", "柔糯", "糯软", "黏糯"),
            texture("粉糯", "粉糯", "粉软", "薯粉", "淀粉感"),
            texture("顺滑", "顺滑", "滑顺", "流畅滑过"),
            texture("柔滑", "柔滑", "细滑", "丝滑", "滑嫩"),
            texture("浓稠", "浓稠", "稠厚", "稠亮", "挂汁", "挂浆"),
            texture("黏润", "黏润", "柔黏", "黏滑", "胶黏", "黏软"),
            texture("黏牙", "黏牙", "贴牙", "粘牙"),
            texture("弹牙", "弹牙", "弹韧", "回弹", "脆弹"),
            texture("弹嫩", "弹嫩", "鲜弹", "嫩弹"),
            texture("筋道", "筋道", "面条弹韧", "面筋", "有嚼劲"),
            texture("柔韧", "柔韧", "软韧", "韧而", "胶韧"),
            texture("紧实", "紧实", "紧致", "紧韧", "结实"),
            texture("多汁", "多汁", "汁水涌", "汁水溢", "含住汁水", "爆汁"),
            texture("爆浆", "爆浆", "汁液迸", "浆液涌", "爆珠"),
            texture("流心", "流心", "馅心流", "缓缓挤出", "熔心"),
            texture("汁润", "汁润", "湿润", "水润", "含汁", "汤汁"),
            texture("松散", "松散", "散开", "松碎", "肉纤维松开"),
            texture("颗粒感", "颗粒", "籽粒", "细籽", "砂感", "碎粒"),
            texture("纤维感", "纤维", "肉纤", "果纤", "叶脉"),
            texture("沙软", "沙软", "沙沙", "细沙感"),
            texture("干松", "干松", "干爽", "干酥", "落屑", "碎屑"),
            texture("胶质", "胶质", "胶冻", "凝胶", "肉冻"),
            texture("拉丝", "拉丝", "牵丝", "拉扯成丝"),
            texture("冰晶", "冰晶", "细晶", "冻晶"),
            texture("柔软", "柔软", "细软", "软和"),
            texture("湿滑", "湿滑", "滑湿", "表面发滑"),
            texture("弹滑", "弹滑", "滑弹"),
            texture("坚硬", "坚硬", "硬糖", "晶硬", "硬壳抵住"),
            texture("气泡感", "气泡", "细泡", "碳酸"),
            texture("清薄", "清薄", "稀薄", "轻薄液体"),
            sensation("冰爽", "冰爽", "冰凉", "冷冽", "冻得", "低温"),
            sensation("清凉", "清凉", "凉意", "沁凉", "薄荷凉", "辛凉", "发凉"),
            sensation("温热", "温热", "热气", "暖热", "热汁"),
            sensation("滚烫", "滚烫", "烫口", "灼烫"),
            sensation("麻凉", "麻凉", "凉麻", "发麻", "麻感", "麻意", "细密麻"),
            sensation("辛辣", "辛辣", "辣意", "辣味", "辛锐", "辛热"),
            sensation("灼热", "灼热", "灼烧", "火辣", "余烬般"),
            sensation("清爽", "清爽", "清亮", "利落", "轻快", "明快"),
            sensation("油润", "油润", "脂润", "油脂", "脂香", "油膜", "肥润"),
            sensation("收涩", "收涩", "涩感", "涩意", "收敛", "干涩"),
            sensation("醺热", "酒热", "微醺", "酒精感", "醺暖"),
            sensation("刺鼻", "刺鼻", "冲鼻", "氨辛", "呛鼻"),
            sensation("贴齿", "贴齿", "黏附", "黏着", "挂舌", "包住舌面"),
            sensation("轻盈", "轻盈", "轻飘", "轻柔", "轻薄"),
            sensation("厚重", "厚重", "丰厚", "厚实", "沉厚"),
            fallback("风味鲜明", Category.TASTE),
            fallback("质感鲜明", Category.TEXTURE),
            fallback("香气鲜明", Category.AROMA)
    );

    /**
     * Label to definition, used by matches, isKnown and categoryOf.
     */
    private static final Map<String, Definition> BY_LABEL;
    /**
     * Tags in DEFINITIONS order, returned as is by tags().
     */
    private static final List<Tag> PUBLIC_TAGS;

    static {
        Map<String, Definition> map = new LinkedHashMap<>();
        List<Tag> tags = new ArrayList<>();
        for (Definition definition : DEFINITIONS) {
            map.put(definition.label(), definition);
            tags.add(new Tag(definition.label(), definition.category()));
        }
        // Map.copyOf does not keep insertion order, which is harmless because BY_LABEL is only
        // used for lookups.
        BY_LABEL = Map.copyOf(map);
        PUBLIC_TAGS = List.copyOf(tags);
    }

    private FlavorTagCatalog() { }

    /**
     * Always returns exactly three distinct labels. Two labels can cover at most two of taste,
     * texture and aroma, so the fallback loop can always fill the last slot, and with no matches
     * it adds all three fallbacks.
     */
    public static List<String> assign(String text, Collection<String> proposedTraits) {
        String prose = normalize(text);
        // Blank and null traits are dropped before normalizing; a null collection behaves like an
        // empty one.
        List<String> traits = proposedTraits == null ? List.of() : proposedTraits.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(FlavorTagCatalog::normalize)
                .toList();
        List<Scored> scored = new ArrayList<>();
        for (int index = 0; index < DEFINITIONS.size(); index++) {
            Definition definition = DEFINITIONS.get(index);
            int score = score(definition, prose, traits);
            // Entries with no hits are left out, so an input with no cues yields only fallback
            // labels. The index is kept to make the sort stable by declaration order.
            if (score > 0) scored.add(new Scored(definition, score, index));
        }
        // Highest score first; equal scores keep DEFINITIONS order, so among taste entries with
        // the same score the earlier-declared one is chosen.
        scored.sort(Comparator.comparingInt(Scored::score).reversed()
                .thenComparingInt(Scored::order));

        // A LinkedHashSet keeps the pick order in the result and ignores a label that is added
        // twice.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        // Taste and texture are filled first, one each, if any entry of that category scored; this
        // can already use two of the three slots.
        addBestOfCategory(selected, scored, Category.TASTE);
        addBestOfCategory(selected, scored, Category.TEXTURE);
        // The third slot goes first to the best candidate from a category not yet chosen, which in
        // practice means aroma or sensation.
        for (Scored candidate : scored) {
            if (selected.size() >= 3) break;
            if (!hasCategory(selected, candidate.definition().category())) {
                selected.add(candidate.definition().label());
            }
        }
        // If no new category was available, the remaining slots are filled by score regardless of
        // category.
        for (Scored candidate : scored) {
            if (selected.size() >= 3) break;
            selected.add(candidate.definition().label());
        }
        // Each fallback is added only if its category is still missing, so a fallback never
        // duplicates a category that a scored label already covers.
        for (String fallback : List.of("风味鲜明", "质感鲜明", "香气鲜明")) {
            if (selected.size() >= 3) break;
            Category category = categoryOf(fallback);
            if (!hasCategory(selected, category)) selected.add(fallback);
        }
        return List.copyOf(selected);
    }

    /**
     * Selected labels are grouped by category; the entry must hold at least one label from every
     * group. For example, a selection of 甘甜, 清甜 and 酥脆 needs (甘甜 or 清甜) and 酥脆.
     */
    public static boolean matches(Collection<String> entryTags, Collection<String> selectedTags) {
        // An empty or null selection applies no filter.
        if (selectedTags == null || selectedTags.isEmpty()) return true;
        // A null entry tag collection counts as empty, so it fails any selection that has a known
        // label.
        Set<String> actual = entryTags == null ? Set.of() : Set.copyOf(entryTags);
        Map<Category, Set<String>> grouped = new EnumMap<>(Category.class);
        for (String label : selectedTags) {
            Definition definition = BY_LABEL.get(label);
            // Unknown selected labels are skipped; if none are known, no group exists and the
            // entry matches.
            if (definition != null) {
                grouped.computeIfAbsent(definition.category(), ignored -> new LinkedHashSet<>()).add(label);
            }
        }
        for (Set<String> alternatives : grouped.values()) {
            if (alternatives.stream().noneMatch(actual::contains)) return false;
        }
        return true;
    }

    public static boolean isKnown(String label) {
        return BY_LABEL.containsKey(label);
    }

    /**
     * Unknown labels default to TASTE rather than null, so callers always get a category.
     */
    public static Category categoryOf(String label) {
        Definition definition = BY_LABEL.get(label);
        return definition == null ? Category.TASTE : definition.category();
    }

    public static List<Tag> tags() {
        return PUBLIC_TAGS;
    }

    /**
     * Linear search over the parallel arrays; a label that is not found is returned unchanged.
     */
    public static String englishLabel(String canonicalLabel) {
        for (int index = 0; index < LABELS_ZH.length; index++) {
            if (LABELS_ZH[index].equals(canonicalLabel)) return LABELS_EN[index];
        }
        return canonicalLabel;
    }

    /**
     * Relies on scored already being sorted, so the first match of the category is its best one.
     */
    private static void addBestOfCategory(
            Set<String> selected, List<Scored> scored, Category category) {
        scored.stream()
                .filter(candidate -> candidate.definition().category() == category)
                .findFirst()
                .ifPresent(candidate -> selected.add(candidate.definition().label()));
    }

    /**
     * Goes through categoryOf, so any unknown label in the set would count as TASTE.
     */
    private static boolean hasCategory(Set<String> selected, Category category) {
        return selected.stream()
                .map(FlavorTagCatalog::categoryOf)
                .anyMatch(category::equals);
    }

    /**
     * Sums weighted substring hits. An exact trait match counts most, an English label in a trait
     * counts next, and cues count least, with prose hits weighted below trait hits. For example,
     * the trait 清甜 gives 清甜 240 for the exact label plus 28 + 2 = 30 for its cue 清甜, which makes
     * 270.
     */
    private static int score(
            Definition definition, String prose, List<String> proposedTraits) {
        int score = 0;
        // The English label is normalized the same way as the inputs, so Lightly sweet becomes
        // lightlysweet and still matches prose where spaces were removed.
        String englishLabel = normalize(englishLabel(definition.label()));
        for (String trait : proposedTraits) {
            // An exact match and a containment are exclusive, so a trait earns either 240 or 70
            // for the label, never both.
            if (trait.equals(definition.label())) {
                score += 240;
            } else if (trait.contains(definition.label())) {
                score += 70;
            }
            // Longer English labels earn more, capped at 32 characters; sweet adds 120 + 5 = 125.
            // Matching is by substring, so sweet also hits inside bittersweet.
            if (!englishLabel.isEmpty() && trait.contains(englishLabel)) {
                score += 120 + Math.min(32, englishLabel.length());
            }
        }
        // Prose earns a smaller version of the same English-label bonus: sweet adds 36 + 5 = 41.
        if (!englishLabel.isEmpty() && prose.contains(englishLabel)) {
            score += 36 + Math.min(32, englishLabel.length());
        }
        // Every cue is checked against every trait and the prose, so one cue can add points
        // several times, once per trait that contains it.
        for (String cue : definition.cues()) {
            // Cues are normalized the same way as the inputs so that case and whitespace do not
            // prevent a match.
            String normalized = normalize(cue);
            for (String trait : proposedTraits) {
                if (trait.contains(normalized)) score += 28 + Math.min(8, normalized.length());
            }
            if (prose.contains(normalized)) score += 10 + Math.min(8, normalized.length());
        }
        return score;
    }

    /**
     * Lowercases with the root locale and removes all whitespace, including inner spaces, so
     * multi-word phrases compare as joined strings; null becomes an empty string.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("\\s+", "").strip();
    }

    /**
     * taste, aroma, texture and sensation differ only in the category they give the new
     * definition.
     */
    private static Definition taste(String label, String... cues) {
        return new Definition(label, Category.TASTE, List.of(cues));
    }

    private static Definition aroma(String label, String... cues) {
        return new Definition(label, Category.AROMA, List.of(cues));
    }

    private static Definition texture(String label, String... cues) {
        return new Definition(label, Category.TEXTURE, List.of(cues));
    }

    private static Definition sensation(String label, String... cues) {
        return new Definition(label, Category.SENSATION, List.of(cues));
    }

    /**
     * Builds an entry with no cues, which scores only through its label or English label.
     */
    private static Definition fallback(String label, Category category) {
        return new Definition(label, category, List.of());
    }

    private record Definition(String label, Category category, List<String> cues) { }
    /**
     * order is the entry's index in DEFINITIONS and serves as the secondary sort key in assign.
     */
    private record Scored(Definition definition, int score, int order) { }
}
