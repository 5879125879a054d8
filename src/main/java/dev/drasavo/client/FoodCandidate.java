/*
 * Immutable description of a food item used to build writing guidance: its identity, nutrition,
 * preparation state, suggested complexity, fact cards and evidence status. writingPlan turns the
 * item id and a variant number into a repeatable choice of style id plus opening, development and
 * ending instructions, in English or Chinese according to the client language preference.
 * requiredFactRefs says how many fact cards a piece of writing should cite, scaled by complexity
 * and capped by the cards available.
 */
package dev.drasavo.client;

import dev.drasavo.data.TasteEntry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record FoodCandidate(ResourceLocation itemId, String displayName, String modName, int nutrition, float saturationModifier, boolean meat, State state, TasteEntry.Complexity suggestedComplexity, List<String> factCards, String evidenceStatus) {
   /**
    * The non-cooking pool is the full pool minus its second entry, so that style can only be
    * chosen for PREPARED items.
    */
   private static final String[] ALL_STYLES = {"benwei-bianzhen", "huohou-chengwei", "pengren-jingtou", "weijue-jincheng", "jingzhun-canping", "duoganguan-jinxie"};
   private static final String[] NON_COOKING_STYLES = {"benwei-bianzhen", "pengren-jingtou", "weijue-jincheng", "jingzhun-canping", "duoganguan-jinxie"};
   private static final String[] OPENINGS = {"从最能辨认成品的味道或气味起笔", "从真实的断裂、流动、回弹或颗粒变化起笔", "从核心组件与辅料之间最鲜明的味道关系起笔", "从成品已经形成的表里质地或湿润度差异起笔", "从有事实支撑的温度、气泡、挂汁或表面状态起笔", "从异常材料独有的破裂、黏附、麻凉或辛灼事件起笔"};
   private static final String[] DEVELOPMENTS = {"围绕主味与辅味的衬托、收束或转换展开", "围绕壳馅、汤料、面酱或颗粒之间的质地对照展开", "让味道随一次真实的破裂、挤出、融化或回弹自然释放", "把加工写成已经发生的焦边、含汁、软化或凝固结果", "只保留确实不同的品尝阶段，不补齐固定时间线", "用两三项相互作用的具体证据组织全文，不逐项汇报感官"};
   private static final String[] ENDINGS = {"在最后一项尚未写过的具体质地变化处自然停笔", "以核心食材和辅料最后一次明确的味道关系结束", "壳馅、汤料或颗粒的真实结构差写清后直接结束", "以有依据的香气或温度证据结束；依据不足时改用质地", "让破裂、流动、回弹或附着动作在完成处自然停止", "把最有辨识度但尚未写过的成品事实放在末句"};
   /**
    * Each English array is parallel to the Chinese array above it. The index is computed from the
    * Chinese array's length and then used on either one, so paired arrays must keep the same
    * length and order.
    */
   private static final String[] OPENINGS_EN = {"Open with the finished food's most recognizable taste or aroma", "Open with a real fracture, flow, bounce, or granular change", "Open with the clearest flavor relationship between the main component and its accompaniments", "Open with the finished food's contrast between surface and interior texture or moisture", "Open with an evidence-backed temperature, carbonation, coating, or surface state", "Open with a rupture, adhesion, cooling numbness, or burning event unique to the unusual ingredient"};
   private static final String[] DEVELOPMENTS_EN = {"Develop the way the main and supporting tastes frame, tighten, or transform one another", "Develop the texture contrast between shell and filling, broth and solids, noodles and sauce, or particles", "Let flavor emerge through a real rupture, squeeze, melt, or rebound", "Describe processing only through finished results such as charred edges, retained juice, softening, or setting", "Keep only genuinely distinct tasting stages; do not force a fixed timeline", "Organize the prose around two or three interacting facts instead of reporting senses one by one"};
   private static final String[] ENDINGS_EN = {"Stop naturally at the final specific texture change not yet described", "End with the last clear flavor relationship between the core ingredient and an accompaniment", "End immediately after clarifying the real structural contrast between shell and filling, broth and solids, or particles", "End on supported aroma or temperature evidence; use texture when that evidence is absent", "Let the prose stop when the rupture, flow, rebound, or adhesion finishes", "Put the most distinctive unused fact about the finished food in the final sentence"};

   /**
    * List.copyOf stores an unmodifiable copy and throws on a null list or null elements. A null
    * evidence status becomes "name_only".
    */
   public FoodCandidate {
      factCards = List.copyOf(factCards);
      evidenceStatus = evidenceStatus == null ? "name_only" : evidenceStatus;
   }

   public WritingPlan writingPlan(int variant) {
      // Deterministic per item and variant; rotated copies pick the independent strategy indices
      int seed = this.itemId.toString().hashCode() + variant * 73244475;
      String[] styles = this.state == State.PREPARED ? ALL_STYLES : NON_COOKING_STYLES;
      // floorMod keeps the index non-negative even when the hash is negative. For example, a seed
      // of -7 over five styles gives index 3.
      String style = styles[Math.floorMod(seed, styles.length)];
      // Rotating the same seed by 7, 15 and 23 bits feeds different bits into each modulus, so the
      // three strategy indices do not move in lockstep with the style.
      int openingIndex = Math.floorMod(Integer.rotateLeft(seed, 7), OPENINGS.length);
      int developmentIndex = Math.floorMod(Integer.rotateLeft(seed, 15), DEVELOPMENTS.length);
      int endingIndex = Math.floorMod(Integer.rotateLeft(seed, 23), ENDINGS.length);
      // The language preference is read on every call, so the same seed can yield the same plan in
      // either language.
      String opening = ClientLanguage.prefersEnglish() ? OPENINGS_EN[openingIndex] : OPENINGS[openingIndex];
      String development = ClientLanguage.prefersEnglish() ? DEVELOPMENTS_EN[developmentIndex] : DEVELOPMENTS[developmentIndex];
      String ending = ClientLanguage.prefersEnglish() ? ENDINGS_EN[endingIndex] : ENDINGS[endingIndex];
      return new WritingPlan(style, opening, development, ending);
   }

   public int requiredFactRefs() {
      if (this.factCards.isEmpty()) {
         return 0;
      } else {
         // The switch covers every constant. A null complexity would throw here, but only when
         // fact cards exist.
         int desired = switch (this.suggestedComplexity) {
            case SIMPLE -> 1;
            case STANDARD -> 2;
            case REFINED -> 3;
         };
         // For example, REFINED with two cards gives 2, and SIMPLE with five cards gives 1.
         return Math.min(desired, this.factCards.size());
      }
   }

   /**
    * Only PREPARED widens the style pool. RAW and UNKNOWN share the non-cooking styles.
    */
   public enum State {
      PREPARED,
      RAW,
      UNKNOWN;
   }

   public record WritingPlan(String styleId, String openingStrategy, String developmentStrategy, String endingStrategy) {
   }
}
