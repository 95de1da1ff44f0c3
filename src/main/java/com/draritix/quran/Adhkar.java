/*
 * Holds seven short adhkar in TEXT with their sources at the same index in SRC. pick turns today's
 * day of year, and whether the prayer is index 0, into an index that is valid for both arrays.
 */
package com.draritix.quran;

import java.util.Calendar;

/**
 * Short adhkar, each with its source, shown one at a time. The pick rotates through the year
 * by day of year.
 */
final class Adhkar {
    static final String[] TEXT = {
        "سبحان الله وبحمده، سبحان الله العظيم",
        "أستغفر الله وأتوب إليه",
        "\u0631\u0636\u064a\u062a \u0628\u0627\u0644\u0644\u0647 \u0631\u0628\u064b\u0651\u0627\u060c \u0648\u0628\u0627\u0644\u0625\u0633\u0644\u0627\u0645 \u062f\u064a\u0646\u064b\u0627\u060c \u0648\u0628\u0645\u062d\u0645\u062f \ufdfa \u0646\u0628\u064a\u064b\u0651\u0627",
        "حسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم",
        "أعوذ بكلمات الله التامات من شر ما خلق",
        "اللهم عافني في بدني، اللهم عافني في سمعي، اللهم عافني في بصري",
        "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير"
    };
    /** Where each is from, so the reader can trust — or weigh — it. */
    static final String[] SRC = {
        "متفق عليه", "متفق عليه", "رواه مسلم",
        "رواه أبو داود والترمذي", "رواه مسلم", "رواه أبو داود", "متفق عليه"
    };

    private Adhkar() {}

    /** Index into {@link #TEXT} by day of year; prayer 0 and the other prayers get different entries. */
    static int pick(int prayer) {
        Calendar c = Calendar.getInstance();
        // Example: on day 100, prayer 0 gives n=200 and 200 % 7 = 4, while any other prayer gives
        // 201 % 7 = 5. The step of 2 per day moves both picks forward daily.
        int n = c.get(Calendar.DAY_OF_YEAR) * 2 + (prayer == 0 ? 0 : 1);
        return Math.abs(n % TEXT.length);
    }
}
