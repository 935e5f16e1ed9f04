package sbgc.script_parser.script;

import java.util.Arrays;
import java.util.List;

/**
 * Класс-обертка для идентификаторов команд
 * 
 */
public enum CommandId {
    /**
     * Declaration order is the wire numbering: fromId maps 1 to ANGLE and 9 to SERVO, so
     * reordering or inserting renumbers every command.
     */
    ANGLE("A", ParamId.RA, ParamId.PA, ParamId.YA, ParamId.RS, ParamId.PS, ParamId.YS),
    INC("I", ParamId.RA, ParamId.PA, ParamId.YA, ParamId.RS, ParamId.PS, ParamId.YS),
    SPEED("S", ParamId.RS, ParamId.PS, ParamId.YS),
    RESET("R"),
    TRIGGER("T", ParamId.NUMERIC, ParamId.TIMEOUT),
    DELAY("D", ParamId.TIMEOUT),
    WAIT("W", ParamId.RA, ParamId.PA, ParamId.YA, ParamId.RS, ParamId.PS, ParamId.YS, ParamId.TIMEOUT),
    /**
     * CONFIG and SERVO have no short name and match only by their full name.
     */
    CONFIG(null, ParamId.ACC_LIMIT_R, ParamId.ACC_LIMIT_P, ParamId.ACC_LIMIT_Y, ParamId.SPEED_R, ParamId.SPEED_P, ParamId.SPEED_Y),
    SERVO(null, ParamId.NUMERIC, ParamId.TIMEOUT, ParamId.TIME);

    private final List<ParamId> params;
    private final String shortName;

    private CommandId(String shortName, ParamId... params)
    {
        this.params = Arrays.asList(params);
        this.shortName = shortName;
    }

    /**
     * @return Объект CommandId по текстовому имени команды (полному или
     * краткому). Null если неизвестное имя.
     */
    public static CommandId fromString(String name)
    {
        // Matching ignores case. The name must not be null, because the short-name check calls a
        // method on it.
        for (CommandId id : CommandId.values()) {
            if (id.name().equalsIgnoreCase(name) || (id.shortName != null && name.equalsIgnoreCase(id.shortName))) {
                return id;
            }
        }
        return null;
    }

    /**
     * @return Объект CommandId по ID (нумерация с 1).
     */
    public static CommandId fromId(int id)
    {
        // Ids start at 1. Both 0 and anything above 9 throw ArrayIndexOutOfBoundsException.
        return values()[id - 1];
    }

    /**
     * @return Допустимые параметры данной команды. Список объектов
     * {@link ParamId}
     */
    public List<ParamId> getParams()
    {
        return params;
    };
}
