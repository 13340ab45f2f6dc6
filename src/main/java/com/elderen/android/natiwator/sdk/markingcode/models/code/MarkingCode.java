package com.elderen.android.natiwator.sdk.markingcode.models.code;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Код маркировки: идентификаторы применения GS1 и их значения в порядке кода
 * (01 - GTIN, 21 - серийный номер, 91, 92, 93 - код проверки и другие) или короткий код пачки
 * без идентификаторов применения (GTIN, серийный номер, МРЦ и код проверки подряд)
 */
public class MarkingCode {

    /** Разделитель групп (GS, FNC1) */
    public static final char GS = '\u001D';

    /** Элемент кода: идентификатор применения и значение */
    public static class Element {

        private final String ai;
        private final String value;
        private final boolean variableLength;

        public Element(String ai, String value, boolean variableLength) {
            this.ai = ai;
            this.value = value;
            this.variableLength = variableLength;
        }

        public String getAi() {
            return ai;
        }

        public String getValue() {
            return value;
        }
    }

    private final List<Element> elementList;
    private final boolean shortForm;

    /**
     * Конструктор
     *
     * @param elementList Элементы кода в порядке кода
     * @param shortForm   Короткий код пачки без идентификаторов применения
     */
    public MarkingCode(List<Element> elementList, boolean shortForm) {
        this.elementList = Collections.unmodifiableList(new ArrayList<>(elementList));
        this.shortForm = shortForm;
    }

    /**
     * Значение идентификатора применения
     *
     * @param ai Идентификатор применения
     * @return Значение или null
     */
    public String getValue(String ai) {
        for (Element element : elementList)
            if (element.getAi().equals(ai))
                return element.getValue();
        return null;
    }

    /** GTIN (01) */
    public String getGtin() {
        return getValue("01");
    }

    /** Серийный номер (21) */
    public String getSerial() {
        return getValue("21");
    }

    /**
     * Вариант учета товара, к которому относится код. Строка кода восстанавливается по его
     * структуре одинаково для любого варианта учета.
     *
     * @param accountingOption Вариант учета товара
     * @return Код маркировки
     */
    public MarkingCode withAccountingOption(Object accountingOption) {
        return this;
    }

    /**
     * Строка кода с разделителями групп: после каждого элемента переменной длины, кроме
     * последнего, стоит GS; короткий код пачки - без разделителей
     *
     * @return Строка кода
     */
    public String restoreStringCode() {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < elementList.size(); ++index) {
            Element element = elementList.get(index);
            if (!shortForm)
                builder.append(element.ai);
            builder.append(element.value);
            if (!shortForm && element.variableLength && index < elementList.size() - 1)
                builder.append(GS);
        }
        return builder.toString();
    }
}
