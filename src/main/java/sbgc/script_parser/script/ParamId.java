package sbgc.script_parser.script;

/**
 * Класс-обертка для идентификаторов названных параметров
 * 
 */
public enum ParamId {

    /**
     * Order sets the numeric ids through toInteger: NUMERIC is 65, RA is 66, and so on up to TIME
     * at 80. Reordering changes the encoding.
     */
    NUMERIC,          //параметр просто числовое значение
    RA,
    PA,
    YA,
    RESERVED2,
    TIMEOUT,
    RS,
    PS,
    YS,
    ACC_LIMIT_R,
    ACC_LIMIT_P,
    ACC_LIMIT_Y,
    SPEED_R,
    SPEED_P,
    SPEED_Y,
    TIME;

    /**
     * @return Объект ParamId по текстовому имени параметра. Null если неизвестное
     * имя.
     */
    public static ParamId fromString(String name)
    {

        for (ParamId paramId : ParamId.values()) {
            // This is an exact, case-sensitive match, unlike CommandId.fromString.
            if (paramId.name().equals(name)) {
                return paramId;
            }
        }
        return null;
    }

    /**
     *
     * @return Номер ID параметра (nameId). Для {@link #NUMERIC} это
     * NAMED_PARAMETERS_OFFSET - 1, далее по порядку.
     */
    public int toInteger()
    {
        return this.ordinal() + Config.NAMED_PARAMETERS_OFFSET - 1;
    }

    /**
     * @return Объект ParamId по nameId(ID).
     * null если неизвестный ID
     */
    public static ParamId fromId(int id)
    {
        // Inverse of toInteger: 66 becomes index 1 (RA). Ids below 65 or above 80 give null.
        id -= Config.NAMED_PARAMETERS_OFFSET - 1;
        if (id >= 0 && id < ParamId.values().length) {
            return ParamId.values()[id];
        }
        return null;
    }
}
