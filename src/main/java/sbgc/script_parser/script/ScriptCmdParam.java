package sbgc.script_parser.script;

import java.io.IOException;
import java.io.Serializable;

import sbgc.script_parser.manager.BinaryReadException;
import sbgc.service.DataInputStreamLE;
import sbgc.service.DataOutputStreamLE;

import callalin.CallaLinApp;

/**
 * Представляет один параметр, передаваемый в команду. Может иметь числовой
 * ID (не именованный) или именованный ID (>= Config.NAMED_PARAMETERS_OFFSET),
 * который соответствует значению {@link ParamId}. Числовой параметр - это
 * просто числовое значение, передаваемое в команду (например, для TRIGGER
 * или SERVO).
 *
 */
public class ScriptCmdParam implements Serializable {

    public static final float ANGLE_SCALE = 45.511112F;

    private int id;
    private float value;


    public ScriptCmdParam()
    {        
    }

    public ScriptCmdParam(int id, float value)
    {
        this.id = id;
        this.value = value;
    }

    /**
     * @return ID параметра.
     */
    public int getId()
    {
        return id;
    }

    /**
     * Задает ID параметра.
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return Значение параметра.
     */
    public float getValue()
    {
        return value;
    }

    /**
     * Задает значение параметра.
     */
    public void setValue(float value)
    {
        this.value = value;
    }

    /**
     * @return возвращает true, если два параметра равны, иначе - false.
     */
    public boolean equals(ScriptCmdParam scriptCmdParam)
    {

        if (scriptCmdParam.getId() != id || scriptCmdParam.getValue() != value) {
            return false;
        }
        return true;
    }

    /**
     * @return Является ли параметр ID именованным (>= Config.NAMED_PARAMETERS_OFFSET).
     */
    public boolean isNamed()
    {
        // Ids up to 65 (the id of NUMERIC) count as numeric, so the NUMERIC constant itself is
        // never treated as named.
        return (id >= Config.NAMED_PARAMETERS_OFFSET);
    }

    public ParamId getNamedId()
    {
        // The assert only runs with -ea. The result is null for an id past the last ParamId.
        assert (isNamed());
        return ParamId.fromId(id);
    }

    /**
     * @return Является ли параметр ID числовым (id < Config.NAMED_PARAMETERS_OFFSET).
     */
    public boolean isNumeric()
    {
        return !isNamed();
    }

    /**
     * @return Является ли параметр углом (RA, PA или YA).
     */
    public boolean isAngleParam()
    {
        ParamId p = ParamId.fromId(id);
        return p != null && (p == ParamId.PA || p == ParamId.RA || p == ParamId.YA);
    }

    /**
     * @return Параметр без значения. Сейчас таких параметров нет.
     */
    public boolean isNoValueParam()
    {
        // Always false, so every named parameter carries a 4-byte float in both read and write.
        return false;
    }

    /**
     * Приведение параметра к текстовому виду вида "Параметр(значение)". Где
     * Параметр - текстовое имя из ParamId для именованного параметра
     * или просто числовой id для числового параметра.
     *
     */
    @Override
    public String toString()
    {
        if (isNamed()) {
            ParamId p = getNamedId();
            // An id that passes isNamed may still map to no ParamId, hence the placeholder.
            return (p != null ? p.toString() : "<unknown param>") + "(" + Float.toString(value) + ")";
        } else {
            return Integer.toString(id) + "(" + Float.toString(value) + ")";
        }
    }

    /**
     * Преобразование параметр в текст для лога.
     */
    public String toStringDump()
    {
        return Integer.toString(id) + "(" + Float.toString(value) + ")";
    }

    /**
     * Верификация параметра (проверка его корректности).
     *
     * @throws BadProgramException если при нерпавильном значении хотя бы
     * одного поля.
     */
    public void verify() throws BadProgramException
    {
        if (id < Config.NAMED_PARAMETERS_OFFSET) {
            return; //Numeric parameter valid
        }
        // Accepts ids 66..81 as named. ScriptCmd.verify separately rejects an id that maps to no
        // ParamId.
        if (id > 0 && (id - Config.NAMED_PARAMETERS_OFFSET) < ParamId.values().length) {
            return; //Named parameter valid
        }
        throw new BadProgramException(CallaLinApp.getResourceMap()
                .getString("error.ScriptParser.invalidParameterId"));
    }

   
    public static ScriptCmdParam read(DataInputStreamLE ds, CommandId commandId)
            throws IOException, BinaryReadException
    {
        ScriptCmdParam scriptCmdParam = new ScriptCmdParam();
        // The id byte decides the layout of the value that follows. At end of stream readByte
        // gives -1, which counts as numeric.
        scriptCmdParam.setId(ds.readByte());        //  Is numeric?
        float paramValue;
        if (scriptCmdParam.isNumeric()) {
            // For numeric values, TRIGGER reads one byte (0..255) and SERVO a signed 16-bit value.
            // Any other command has no numeric parameter in the binary form.
            if (commandId == CommandId.TRIGGER) {
                paramValue = ds.readByte();
            } else
            if (commandId == CommandId.SERVO) {
                paramValue = ds.readShort();
            } else {
                throw new BinaryReadException("Command ID=" + commandId + " has wrong parameter " + scriptCmdParam.toStringDump());
            }
        } else
        if (scriptCmdParam.isNoValueParam()) {
            paramValue = 0;
        } else {
            // Named values are a 4-byte little-endian float, so a named parameter takes 5 bytes in
            // total.
            paramValue = ds.readFloat();
        }
        scriptCmdParam.setValue(paramValue);
        return scriptCmdParam;
    }


    public void write(DataOutputStreamLE out, CommandId commandId) throws IOException
    {
        // Must mirror read byte for byte, or a written program will not read back.
        out.writeByte(id);
        if (isNumeric()) {
            if (commandId == CommandId.TRIGGER) {
                // The cast truncates toward zero, e.g. 1500.7 becomes 1500. writeByte and
                // writeShort then keep only the low 8 and 16 bits respectively.
                out.writeByte((int) value);
            } else
            if (commandId == CommandId.SERVO) {
                out.writeShort((int) value);
            } else {
                throw new IOException("Command " + commandId + " has wrong parameter " + toStringDump());
            }
        } else if (!isNoValueParam()) {
            out.writeFloat(value);
        }
    }


}
