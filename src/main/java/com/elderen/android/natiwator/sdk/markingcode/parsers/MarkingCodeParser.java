package com.elderen.android.natiwator.sdk.markingcode.parsers;

import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Разбор кода маркировки из строки DataMatrix (GS1): идентификаторы применения 01 (GTIN),
 * 21 (серийный номер), 91, 92, 93 (код проверки) и другие, с разделителями групп GS или без них
 * (когда сканер их потерял, границы находятся по длинам элементов кода проверки), а также
 * короткий код пачки из 29 символов без идентификаторов применения
 */
public class MarkingCodeParser {

    private static final MarkingCodeParser INSTANCE = new MarkingCodeParser();

    /** Идентификаторы применения фиксированной длины (только цифры) */
    private static final String[][] FIXED = {
            {"01", "14"}, {"11", "6"}, {"17", "6"}, {"3103", "6"}, {"7003", "10"}, {"8005", "6"}};

    /** Идентификаторы применения переменной длины и их наибольшая длина */
    private static final String[][] VARIABLE = {
            {"21", "20"}, {"10", "20"}, {"240", "30"}, {"91", "4"}, {"92", "88"}, {"93", "4"}};

    /** Длины элементов кода проверки, по которым находятся потерянные разделители */
    private static final String[][] EXPECTED = {{"91", "4"}, {"92", "44", "88"}, {"93", "4"}};

    /** Префиксы идентификатора символики, которые добавляют сканеры */
    private static final String[] SYMBOLOGY_PREFIXES = {"]d2", "]C1", "]Q3"};

    /** Короткий код пачки: GTIN, серийный номер (7), МРЦ (4), код проверки (4) */
    private static final Pattern SHORT_FORM = Pattern.compile("^\\d{14}[\\x21-\\x7E]{15}$");

    public static MarkingCodeParser instance() {
        return INSTANCE;
    }

    /**
     * Разбор кода маркировки
     *
     * @param code Строка кода
     * @return Код маркировки или null, если строка не является кодом маркировки
     */
    public MarkingCode parse(String code) {
        if (code == null)
            return null;
        String s = normalize(code);
        if (SHORT_FORM.matcher(s).matches()) {
            if (!isGtinValid(s.substring(0, 14)))
                return null;
            List<MarkingCode.Element> list = new ArrayList<>();
            list.add(new MarkingCode.Element("01", s.substring(0, 14), false));
            list.add(new MarkingCode.Element("21", s.substring(14, 21), false));
            list.add(new MarkingCode.Element("8005", s.substring(21, 25), false));
            list.add(new MarkingCode.Element("93", s.substring(25, 29), false));
            return new MarkingCode(list, true);
        }
        List<MarkingCode.Element> list = elements(s, 0, false);
        if (list == null)
            return null;
        MarkingCode markingCode = new MarkingCode(list, false);
        if (markingCode.getGtin() == null || !isGtinValid(markingCode.getGtin()) || markingCode.getSerial() == null)
            return null;
        return markingCode;
    }

    /**
     * Разбор кода маркировки, считанного из DataMatrix
     *
     * @param code Строка кода
     * @return Код маркировки
     * @throws IllegalArgumentException если строка не является кодом маркировки
     */
    public MarkingCode fromDataMatrixString(String code) {
        MarkingCode markingCode = parse(code);
        if (markingCode == null)
            throw new IllegalArgumentException(String.format("Неверный код маркировки: %s", code));
        return markingCode;
    }

    /**
     * Строка без префикса символики, начального FNC1 и пробельных символов по краям
     */
    private static String normalize(String code) {
        String s = code.trim();
        for (String prefix : SYMBOLOGY_PREFIXES) {
            if (s.startsWith(prefix)) {
                s = s.substring(prefix.length());
                break;
            }
        }
        while (!s.isEmpty() && s.charAt(0) == MarkingCode.GS)
            s = s.substring(1);
        return s;
    }

    /**
     * Элементы кода с позиции start до конца строки
     *
     * @param s      Строка
     * @param start  Позиция
     * @param strict Только элементы известной длины (проверка хвоста без разделителей)
     * @return Элементы или null, если строка не разбирается
     */
    private static List<MarkingCode.Element> elements(String s, int start, boolean strict) {
        List<MarkingCode.Element> list = new ArrayList<>();
        int position = start;
        while (position < s.length()) {
            if (s.charAt(position) == MarkingCode.GS) {
                if (strict)
                    return null;
                ++position;
                continue;
            }
            String[] fixed = match(FIXED, s, position);
            if (fixed != null) {
                int begin = position + fixed[0].length();
                int end = begin + Integer.parseInt(fixed[1]);
                if (end > s.length() || !s.substring(begin, end).matches("\\d+"))
                    return null;
                list.add(new MarkingCode.Element(fixed[0], s.substring(begin, end), false));
                position = end;
                continue;
            }
            String[] variable = match(VARIABLE, s, position);
            if (variable == null)
                return null;
            int begin = position + variable[0].length();
            int end = strict ? expectedEnd(s, begin, variable[0]) : end(s, begin, variable[0]);
            if (end < 0 || end == begin || end - begin > Integer.parseInt(variable[1]))
                return null;
            list.add(new MarkingCode.Element(variable[0], s.substring(begin, end), true));
            position = end;
        }
        return list;
    }

    /**
     * Конец значения переменной длины: до разделителя, а если его нет - по длине элементов
     * кода проверки
     */
    private static int end(String s, int begin, String ai) {
        int gs = s.indexOf(MarkingCode.GS, begin);
        if (gs >= 0)
            return gs;
        if (ai.equals("21")) {
            // Самый длинный хвост, который целиком разбирается на элементы кода проверки и
            // элементы фиксированной длины
            for (int end = begin + 1; end < s.length() && end - begin <= 20; ++end) {
                if (elements(s, end, true) != null)
                    return end;
            }
            return s.length();
        }
        int end = expectedEnd(s, begin, ai);
        return end >= 0 ? end : s.length();
    }

    /**
     * Конец значения по известной длине элемента, если за ним хвост разбирается целиком
     *
     * @return Позиция конца или -1
     */
    private static int expectedEnd(String s, int begin, String ai) {
        for (String[] expected : EXPECTED) {
            if (!expected[0].equals(ai))
                continue;
            for (int index = 1; index < expected.length; ++index) {
                int end = begin + Integer.parseInt(expected[index]);
                if (end == s.length() || (end < s.length() && elements(s, end, true) != null))
                    return end;
            }
        }
        return -1;
    }

    private static String[] match(String[][] table, String s, int position) {
        for (String[] row : table)
            if (s.startsWith(row[0], position))
                return row;
        return null;
    }

    /**
     * Контрольная цифра GTIN-14
     */
    private static boolean isGtinValid(String gtin) {
        int sum = 0;
        for (int index = 0; index < 13; ++index)
            sum += (gtin.charAt(index) - '0') * (index % 2 == 0 ? 3 : 1);
        return (10 - sum % 10) % 10 == gtin.charAt(13) - '0';
    }
}
