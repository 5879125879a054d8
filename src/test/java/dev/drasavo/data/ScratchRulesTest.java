package dev.drasavo.data;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScratchRulesTest {
    @Test
    void show() {
        p(null, null);
        p("", List.of("甘甜", "酥脆", "果香", "麦香", "奶香"));
        p("", List.of("果香", "麦香", "奶香", "烤香", "甘甜", "酥脆"));
        p("带着果香", List.of("清甜", "甘甜", "酥脆"));
        p("", List.of("清甜", "甘甜", "香甜"));
        p("", List.of("清甜"));
        p("", List.of("Lightly Sweet"));
        p("", Arrays.asList(null, "  ", "清甜"));
        p("", List.of("麦香", "菌香"));
        p("", List.of("松软", "绵软"));
    }
    static void p(String t, List<String> tr) { System.out.println("ASSIGN " + tr + " -> " + FlavorTagCatalog.assign(t, tr)); }
}
