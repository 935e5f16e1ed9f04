package sbgc.script_parser.script;

/**
 * Класс для хранения конфигурации WorkScript
 * 
 */
public class Config {

    /*
     * Максимальная длина параметров для команд = 16
     */
    public static final int CMD_PARAM_NUM_MAX = 16;
    /*
     * Максимальная длина программы = 10000 команд
     */
    public static final int CMD_NUM_MAX = 10000;
    /*
     * Начальное смещение для идентификаторов NamedParam
     */
    public static final int NAMED_PARAMETERS_OFFSET = 66; // 'B'
}
