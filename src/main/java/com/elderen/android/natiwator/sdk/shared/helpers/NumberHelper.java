/*
 * Formats numbers for screen and printer and spells rouble amounts in Russian words. The display
 * formats all go through decimal(), which turns OrmNumber, BigDecimal and other Number types into
 * one BigDecimal. They then go through format(), which rounds half up with a DecimalFormat
 * pattern; values of other types are printed with toString. russianRubles splits the whole roubles
 * into groups of three digits, spells each group from the word tables and picks each group's noun
 * form with plural().
 */
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Numbers as the user and the printer read them.
 */
public final class NumberHelper {
    private NumberHelper() {
    }

    /**
     * Other Number types go through their string form, so a Double 0.1 becomes exactly 0.1 instead
     * of the binary expansion that new BigDecimal(double) would give.
     */
    private static BigDecimal decimal(Object value) {
        if (value instanceof OrmNumber)
            return ((OrmNumber<?>) value).toBigDecimal();
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Number)
            return new BigDecimal(value.toString());
        return null;
    }

    private static String format(Object value, String pattern) {
        BigDecimal decimal = decimal(value);
        // A non-number is shown through its toString, and null gives an empty string.
        if (decimal == null)
            return value != null ? value.toString() : "";
        // Built per call with the default locale's symbols.
        DecimalFormat format = new DecimalFormat(pattern);
        // Half up instead of DecimalFormat's default half-even: 2.345 gives 2.35 in the locale's
        // notation, where half-even would give 2.34.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(decimal);
    }

    /** Grouped thousands and two decimals: 1 234,50 (separators of the default locale). */
    public static String standartFormat(Object value) {
        return format(value, "#,##0.00");
    }

    /** Grouped thousands and up to three decimals, no trailing zeros: 1 234,5. */
    public static String roundFormat(Object value) {
        return format(value, "#,##0.###");
    }

    /**
     * standartFormat followed by the currency's display name (else its name): 1 234,50 руб.;
     * the number alone without a currency.
     */
    public static String currencyFormat(Object value, OrmCatalog currency) {
        String number = standartFormat(value);
        if (currency == null)
            return number;
        // An empty display name counts as missing, so the name is used instead; when both are
        // empty the number stands alone with no trailing space.
        String symbol = currency.getDisplayName() != null && !currency.getDisplayName().isEmpty() ? currency.getDisplayName() : currency.getName();
        return symbol != null && !symbol.isEmpty() ? number + " " + symbol : number;
    }

    /** Two decimals after a point, no grouping, as cash registers print: 1234.50. */
    public static String printerFormat(double value) {
        // Locale.US keeps the decimal point even on devices whose locale uses a comma.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Row 0 holds the masculine forms used for roubles, millions and billions; row 1 holds the
     * feminine forms that thousands need (одна, две тысячи).
     */
    private static final String[][] UNITS = {
            {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"},
            {"", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"}};
    private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
            "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    /**
     * Indexes 0 and 1 are empty because numbers below twenty come from TEENS or UNITS.
     */
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят",
            "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
            "семьсот", "восемьсот", "девятьсот"};
    /** Forms for 1, 2-4 and 5-0 of each group: units (roubles), thousands, millions, billions. */
    private static final String[][] GROUPS = {
            {"рубль", "рубля", "рублей"}, {"тысяча", "тысячи", "тысяч"},
            {"миллион", "миллиона", "миллионов"}, {"миллиард", "миллиарда", "миллиардов"}};

    /**
     * Picks the Russian noun form for a count: a last-two-digit value of 11 to 19 takes the third
     * form, otherwise the last digit decides. 1 and 21 give the first form, 22 the second, and 12,
     * 25 and 0 the third.
     */
    private static String plural(long n, String[] forms) {
        long n100 = n % 100, n10 = n % 10;
        if (n100 >= 11 && n100 <= 19)
            return forms[2];
        if (n10 == 1)
            return forms[0];
        return n10 >= 2 && n10 <= 4 ? forms[1] : forms[2];
    }

    /**
     * The amount in Russian words with kopecks in figures, the first letter capital:
     * 1 231,05 gives "Одна тысяча двести тридцать один рубль 05 копеек".
     */
    public static String russianRubles(OrmNumber<?> amount) {
        // Rounded to kopecks on the absolute value; the sign is added back in words at the end.
        BigDecimal value = amount.toBigDecimal().abs().setScale(2, RoundingMode.HALF_UP);
        // Whole roubles, with the fraction dropped.
        long rubles = value.longValue();
        // The two kopeck digits: 1231.05 leaves 0.05, which becomes 5.
        int kopecks = value.remainder(BigDecimal.ONE).movePointRight(2).intValue();

        StringBuilder sb = new StringBuilder();
        if (rubles == 0)
            sb.append("ноль ");
        // Runs from billions down to units, each pass handling one group of three digits.
        for (int group = GROUPS.length - 1; group >= 0; group--) {
            // The three digits of this group: for 12 000 000 and group 2, 12 000 000 / 1 000 000 %
            // 1000 = 12.
            long part = (rubles / (long) Math.pow(1000, group)) % 1000;
            // Zero groups are skipped entirely, so 12 000 000 reads двенадцать миллионов with no
            // thousands or units words.
            if (part == 0)
                continue;
            // Thousands take the feminine row of UNITS.
            int gender = group == 1 ? 1 : 0;
            // An empty table entry still appends a space; the whitespace collapse below removes
            // the doubles.
            sb.append(HUNDREDS[(int) (part / 100)]).append(' ');
            int rest = (int) (part % 100);
            // 10 to 19 are single words, and no units word follows them.
            if (rest >= 10 && rest <= 19) {
                sb.append(TEENS[rest - 10]).append(' ');
            } else {
                sb.append(TENS[rest / 10]).append(' ');
                sb.append(UNITS[gender][rest % 10]).append(' ');
            }
            // Units get no group noun here, because the rouble word is chosen once after the loop.
            if (group > 0)
                sb.append(plural(part, GROUPS[group])).append(' ');
        }
        // The rouble form follows the whole amount: 12 000 000 ends in рублей and 1 231 in рубль.
        sb.append(plural(rubles, GROUPS[0]));
        sb.append(String.format(Locale.US, " %02d %s", kopecks, plural(kopecks, new String[]{"копейка", "копейки", "копеек"})));
        // Collapses the extra spaces left by empty table entries and trims the ends.
        String text = sb.toString().replaceAll("\\s+", " ").trim();
        // The sign is read from the original amount, and the prefix is added before
        // capitalization, so a negative amount starts with Минус.
        if (amount.toBigDecimal().signum() < 0)
            text = "минус " + text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
