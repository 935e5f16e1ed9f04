package sbgc.script_parser.script;

import java.io.IOException;
import java.io.Serializable;

import sbgc.service.DataOutputStreamLE;

import callalin.CallaLinApp;

/**
 * Класс одной команды WorkScript
 * 
 */
public class ScriptCmd implements Serializable {

    /**
     * id is the 1-based CommandId number. Only the first paramNum entries of params are used.
     */
    private int id;
    private int paramNum;
    private ScriptCmdParam[] params = new ScriptCmdParam[Config.CMD_PARAM_NUM_MAX];
    private int lineNum = -1;


    public ScriptCmd(int id, int paramNum, ScriptCmdParam[] params)
    {
        this.id = id;
        this.paramNum = paramNum;
        this.params = params;
    }

    /**
     * @return Номер ID команды
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return Количество параметров, передаваемых в команду
     */
    public int getParamNum()
    {
        return paramNum;
    }

    /**
     * @return Полный список параметров, передаваемых в команду
     */
    public ScriptCmdParam[] getParams()
    {
        return params;
    }

    /**
     * @return номер строки.
     */
    public int getLineNum()
    {
        return lineNum;
    }

    /**
     * Установка номера строки для команды в WorKScript.
     */
    public void setLineNum(int lineNum)
    {
        this.lineNum = lineNum;
    }

    /**
     * Сравнение двух команд
     *
     * @param scriptCmd - команда с которой происходит сравнение
     * @return true - если обе комманды совпадают, иначе false
     */
    public boolean equals(ScriptCmd scriptCmd)
    {
        // This overloads rather than overrides Object.equals, so collections and equals(Object)
        // still compare identity. Parameters beyond paramNum are ignored.
        if (scriptCmd.getId() != id || scriptCmd.getParamNum() != paramNum) {
            return false;
        }
        for (int i = 0; i < paramNum; i++) {
            if (!params[i].equals(scriptCmd.getParams()[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Преобразование команды в текст для лога. Использует
     * ScriptCmdParam.toStringDump.
     */
    public String toStringDump()
    {
        String stringDump = Integer.toString(id) + " ";
        for (int i = 0; i < paramNum; i++) {
            stringDump += params[i].toStringDump() + " ";
        }
        return stringDump;
    }

    /**
     * Преобразование команды в текстовую строку вида "id
     * idПараметра1(значение) idПараметра2(значение) ..", где все
     * идентификаторы числовые.
     */
    @Override
    public String toString()
    {
        String cmdString = Integer.toString(id) + " ";
        for (int i = 0; i < paramNum; i++) {
            ScriptCmdParam scriptCmdParam = params[i];
            cmdString += Integer.toString(scriptCmdParam.getId()) + "(" + Float.toString(scriptCmdParam.getValue()) + ") ";
        }
        return cmdString;
    }

    /**
     * Преобразование команды в текстовую строку вида "ИМЯ_КОМАНДЫ
     * параметр1 параметр2 ..", где имя команды - имя из CommandId, а
     * параметры в виде ScriptCmdParam.toString.
     */
    public String toScriptString()
    {
        StringBuffer stringBuffer = new StringBuffer(paramNum);
        // Writes the enum name, e.g. ANGLE, never the short form. fromId throws for an id outside
        // 1..9.
        stringBuffer.append(CommandId.fromId(id).toString());
        for (int i = 0; i < paramNum; i++) {
            stringBuffer.append(" ");
            stringBuffer.append(params[i].toString());
        }
        return stringBuffer.toString();
    }

    /**
     * Преобразование команды в массив байт
     *
     * @param out - поток для вывода
     */
    public void write(DataOutputStreamLE out) throws IOException
    {
        // Id and count take one byte each, so only their low 8 bits are written.
        out.writeByte(id);
        out.writeByte(paramNum);
        for (int i = 0; i < paramNum; ++i) {            
            // Each parameter needs the command, because the width of a numeric value depends on
            // it.
            params[i].write(out, CommandId.fromId(id));
        }
    }

    /**
     * Верификация команды - проверка корректности команды
     *
     * @throw BadProgramException - при некорректности команды
     */
    public void verify() throws BadProgramException
    {
        // Checked before fromId, so an id below 1 or past the last command raises
        // BadProgramException instead of an index error.
        if (id < 1 || (id - 1) >= CommandId.values().length) {
            throw new BadProgramException(CallaLinApp.getResourceMap().
                    getString("error.ScriptParser.invalidCommandId"));
        }

        CommandId commandId = CommandId.fromId(id);
        for (int i = 0; i < paramNum; i++) {
            // The parameter id range is checked first. After that, a named parameter must resolve
            // to a ParamId listed for this command. Numeric parameters are not matched against the
            // command here.
            params[i].verify();
            if (params[i].isNamed()) {
                ParamId paramId = params[i].getNamedId();
                if (paramId == null || !commandId.getParams().contains(paramId)) {
                    throw new BadProgramException(CallaLinApp.getResourceMap().
                            getString("error.ScriptParser.invalidParameterForCommand"));
                }
            }
        }
    }
}
