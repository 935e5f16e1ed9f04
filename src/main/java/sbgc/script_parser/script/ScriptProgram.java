package sbgc.script_parser.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import sbgc.service.DataOutputStreamLE;

/**
 * Класс полной программы методом массива элементов класса ScriptCmd.
 * 
 */
public class ScriptProgram implements Serializable {

    private int cmdNum;
    private ScriptCmd[] cmd = new ScriptCmd[Config.CMD_NUM_MAX];

    public ScriptProgram(int cmdNum, ScriptCmd[] cmd)
    {
        this.cmdNum = cmdNum;
        this.cmd = cmd;
    }

    /**
     * @return Количество кманд в программе.
     */
    public int getCmdNum()
    {
        return cmdNum;
    }

    /**
     * @return Список комманд для программы.
     */
    public ScriptCmd[] getCmd()
    {
        return cmd;
    }

    /**
     * Сравнивает две программы покомандно
     *
     * @param scriptProgram - программа для сравнивания
     */
    public boolean equals(ScriptProgram scriptProgram)
    {
        // This overloads, not overrides, Object.equals. It compares the first cmdNum commands in
        // order.
        if (cmdNum != scriptProgram.getCmdNum()) {
            return false;
        }
        for (int i = 0; i < cmdNum; i++) {
            if (!cmd[i].equals(scriptProgram.getCmd()[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Конвертация программы в текстовый вид: по одной команде в строке
     * в виде ScriptCmd.toScriptString.
     *
     */
    public String toScriptString()
    {
        StringBuffer stringBuffer = new StringBuffer(cmdNum);
        for (int i = 0; i < cmdNum; i++) {
            stringBuffer.append(cmd[i].toScriptString());
            stringBuffer.append("\n");
        }
        return stringBuffer.toString();
    }

    /**
     * Записывает программу в поток: количество команд, затем сами команды.
     *
     * @param out - поток для вывода
     */
    public void write(DataOutputStreamLE out) throws IOException
    {
        // The count goes out as a 16-bit little-endian value, which is wide enough for CMD_NUM_MAX
        // (10000).
        out.writeShort(cmdNum);
        for (int i = 0; i < cmdNum; ++i) {
            cmd[i].write(out);
        }
    }

    /**
     * Преобразует программу WorkScript в массив байт.
     */
    public byte[] getBytes() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStreamLE out = new DataOutputStreamLE(bos);
        write(out);
        return bos.toByteArray();
    }

    /**
     * Верификация программы - проверка корректности всех команд.
     *
     * @throw BadProgramException - при некорректности команды
     */
    public void verify() throws BadProgramException
    {
        // Stops at the first failing command and lets its exception propagate unchanged.
        for (int i = 0; i < cmdNum; i++) {
            cmd[i].verify();
        }
    }

    /**
     * Возвращает ID файла скрипта на борту.
     *
     * @param slot - номер слота (с 1).
     */
    public static int getFileId(int slot)
    {
        // Slot 1 maps to 256, slot 3 to 258.
        return 256 + (slot - 1);
    }

    public int cmdIdxToLineNumber(int cmdIdx)
    {
        // Out-of-range indices are clamped to the first or last command. Requires cmdNum of at
        // least 1.
        if (cmdIdx < 0) {
            cmdIdx = 0;
        }
        if (cmdIdx >= cmdNum) {
            cmdIdx = cmdNum - 1;
        }
        // Falls back to the 1-based index when no positive line number was set (the default is
        // -1), e.g. index 5 gives 6.
        return (cmd[cmdIdx].getLineNum() > 0 ? cmd[cmdIdx].getLineNum() : cmdIdx + 1);
    }
}
