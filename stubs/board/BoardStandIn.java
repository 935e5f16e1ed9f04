/*
 * STAND-IN for the gimbal controller board. This is not the board's firmware: it is a plain
 * program that answers the GUI's framed serial protocol from state it keeps (an EEPROM image with
 * the parameters of each profile, a simulated IMU orientation, motors, files, ...), so that the
 * GUI's own code can be run end to end without the device. It reuses the GUI's SerialCommand for
 * framing and BoardParams for the parameter layouts.
 *
 * Usage: java -cp target/callalin.jar:target/board BoardStandIn PORT [--old] [--firmware N] [--no-usb]
 * Standard input takes plain commands; "help" lists them.
 */

import static sbgc.object.RealtimeData.RC_DATA_UNDEF;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.service.SerialCommand;

public class BoardStandIn {
    static final int EEPROM_SIZE = 4096, PROFILE_REGION = 640, EXT_OFFSET = 320,
            ADJ_VARS_ADDR = 3328, NAMES_ADDR = 3584;
    static final String[] DEBUG_VARS = {"RMS_ERR_R", "FREQ_R", "RMS_ERR_P", "FREQ_P", "RMS_ERR_Y", "FREQ_Y", "CPU_LOAD"};

    final int boardVer, frwVer, connectionFlags, features;
    final byte[] eeprom = new byte[EEPROM_SIZE];
    final byte[] deviceId = new byte[9];
    final long startTime = System.currentTimeMillis();
    volatile boolean motorsOn = false;
    volatile int activeProfile = 0;
    /** The simulated IMU orientation in degrees: roll, pitch, yaw. */
    final float[] orientation = new float[3];
    /** RC inputs: ROLL, PITCH, YAW, CMD, FC_ROLL, FC_PITCH; RC_DATA_UNDEF means no signal. */
    final int[] rcInputs = {RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF};
    /** How the IMU sensor is mounted: the sensor axes (1..3, negative for -) pointing up and right. */
    volatile int mountTop = 3, mountRight = 1;
    /** Calibration state: done acc directions (bit axis*2, +1 for the negative side), progress. */
    volatile int accCalibrated = 0x3F, calibProgress = 0;
    volatile boolean tcGyroEnabled = false, tcAccEnabled = false;
    final int[] tcAccLimits = new int[6];
    volatile int tcGyroT0 = 0, tcGyroTEnd = 0, tcAccTMin = 0, tcAccTMax = 0;
    volatile boolean bootMode = false;
    /** The flash memory the bootloader writes: FLASH_SIZE bytes from FLASH_BASE. */
    static final long FLASH_BASE = 0x08000000L;
    static final int FLASH_SIZE = 256 * 1024;
    final byte[] flash = new byte[FLASH_SIZE];
    volatile Thread calibration = null, autoPid = null, script = null, bode = null;
    /** Files by id (scripts are 256 + slot); the capacity of each script slot. */
    final java.util.Map<Integer, byte[]> files = new java.util.concurrent.ConcurrentHashMap<Integer, byte[]>();
    static final int[] SCRIPT_SLOTS = {1024, 512, 512, 256, 256};
    int badFrames = 0;
    long rebootUntil = 0;

    private final InputStream in;
    private final OutputStream out;

    BoardStandIn(String port, boolean old, int frwVer, boolean usb) throws Exception {
        this.boardVer = old ? 22 : 30;
        this.frwVer = frwVer;
        this.connectionFlags = usb ? BoardInfo.CONNECTION_FLAG_USB : 0;
        this.features = old ? BoardInfo.BOARD_FEATURE_3AXIS | BoardInfo.BOARD_FEATURE_BAT_MONITORING
                : BoardInfo.BOARD_FEATURE_3AXIS | BoardInfo.BOARD_FEATURE_BAT_MONITORING | BoardInfo.BOARD_FEATURE_ENCODERS
                        | BoardInfo.BOARD_FEATURE_BODE_TEST | BoardInfo.BOARD_FEATURE_SCRIPTING;
        byte[] id = MessageDigest.getInstance("SHA-256").digest(port.getBytes("UTF-8"));
        System.arraycopy(id, 0, deviceId, 0, deviceId.length);
        // BoardParams picks its layout (short or long) from the current board info
        BoardInfo.parse(boardInfoCmd());
        for (int p = 0; p < BoardInfo.getNumProfiles(); p++)
            storeProfile(defaults(p), p);
        in = new FileInputStream(port);
        out = new FileOutputStream(port);
    }

    // ------------------------------------------------------------------ parameters in EEPROM

    /** Factory defaults of a profile; profiles differ a little so they can be told apart. */
    static BoardParams defaults(int profile) {
        BoardParams p = new BoardParams();
        p.curProfile = profile;
        p.axisTop = 3;
        p.axisRight = 1;
        p.frameAxisTop = 3;
        p.frameAxisRight = 1;
        p.profiles[profile].outputMap = new int[] {1, 2, 3};
        for (int axis = 0; axis < 3; axis++) {
            p.profiles[profile].P[axis] = 10 + profile;
            p.profiles[profile].I[axis] = 20 + profile;
            p.profiles[profile].D[axis] = 30 + profile;
            p.profiles[profile].power[axis] = 120;
            p.profiles[profile].poles[axis] = 14;
        }
        return p;
    }

    boolean extended() {
        return BoardInfo.hasExtendedParams();
    }

    void storeProfile(BoardParams params, int profile) throws IOException {
        storeRaw(params, profile);
        shareBoardFields(profile);
    }

    void storeRaw(BoardParams params, int profile) throws IOException {
        store(params.formatWriteCommand(profile, false), profile * PROFILE_REGION);
        if (extended())
            store(params.formatWriteCommand(profile, true), profile * PROFILE_REGION + EXT_OFFSET);
    }

    /**
     * The layouts carry board-wide fields (sensor axes, encoders, menu commands, ...) beside the
     * profile's own; the board keeps them once, so a profile's copy is given to the others.
     */
    void shareBoardFields(int fromProfile) throws IOException {
        BoardParams src = loadProfile(fromProfile);
        for (int q = 0; q < BoardInfo.getNumProfiles(); q++) {
            if (q == fromProfile) continue;
            BoardParams dst = loadProfile(q);
            try {
                for (Field f : BoardParams.class.getFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("profiles") && !f.getName().equals("curProfile"))
                        f.set(dst, f.get(src));
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            }
            storeRaw(dst, q);
        }
    }

    /** Keeps a write command's payload (after its profile byte) at addr. */
    void store(SerialCommand cmd, int addr) {
        System.arraycopy(cmd.data, 1, eeprom, addr, cmd.len - 1);
    }

    int mainLen() throws IOException {
        return new BoardParams().formatWriteCommand(0, false).len - 1;
    }

    int extLen() throws IOException {
        return new BoardParams().formatWriteCommand(0, true).len - 1;
    }

    /** The read answer for a profile, from the EEPROM image. */
    SerialCommand readCmd(int id, int profile, boolean ext) throws IOException {
        SerialCommand cmd = new SerialCommand(id);
        cmd.writeByte(profile);
        cmd.write(eeprom, profile * PROFILE_REGION + (ext ? EXT_OFFSET : 0), ext ? extLen() : mainLen());
        // the main layout ends with the board's active profile
        if (!ext) cmd.data[cmd.len - 1] = (byte)activeProfile;
        return cmd;
    }

    BoardParams loadProfile(int profile) throws IOException {
        BoardParams p = new BoardParams();
        SerialCommand cmd = readCmd(boardVer >= 30 ? 21 : 82, profile, false);
        cmd.startReading();
        p.parse(cmd, cmd.readByte());
        if (extended()) {
            cmd = readCmd(33, profile, true);
            cmd.startReading();
            p.parse(cmd, cmd.readByte());
        }
        p.curProfile = profile;
        return p;
    }

    // ------------------------------------------------------------------ protocol

    synchronized void send(SerialCommand cmd) throws IOException {
        out.write(cmd.getBytes());
        out.flush();
    }

    void confirm(int id, long... extra) throws IOException {
        SerialCommand cmd = new SerialCommand(SerialCommand.CMD_CONFIRM);
        cmd.writeByte(id);
        for (long e : extra)
            cmd.writeDWord(e);
        send(cmd);
    }

    SerialCommand boardInfoCmd() throws IOException {
        SerialCommand cmd = new SerialCommand(SerialCommand.CMD_BOARD_INFO);
        cmd.writeByte(boardVer);
        cmd.writeWord(frwVer);
        cmd.writeByte(0);
        cmd.writeWord(features);
        cmd.writeByte(connectionFlags);
        cmd.writeEmptyArr(11);
        return cmd;
    }

    void run() throws Exception {
        while (true) {
            if (bootMode) bootloader();
            int c = in.read();
            if (c < 0) return;
            if (c != '>') continue;
            int id = in.read(), len = in.read(), hcs = in.read();
            if (((id + len) & 0xFF) != hcs) {
                badFrames++;
                continue;
            }
            SerialCommand cmd = new SerialCommand(id, len);
            for (int i = 0; i < len; i++)
                cmd.writeByte(in.read());
            if (cmd.getChecksum() != in.read()) {
                badFrames++;
                continue;
            }
            if (System.currentTimeMillis() < rebootUntil)
                continue;
            cmd.startReading();
            try {
                handle(cmd);
            } catch (Exception e) {
                System.err.println("Command " + id + ": " + e);
            }
        }
    }

    void handle(SerialCommand cmd) throws Exception {
        switch (cmd.id) {
        case SerialCommand.CMD_BOARD_INFO:
            send(boardInfoCmd());
            break;
        case SerialCommand.CMD_BOARD_INFO_3: {
            SerialCommand r = new SerialCommand(SerialCommand.CMD_BOARD_INFO_3);
            r.write(deviceId);
            r.writeEmptyArr(12);
            r.writeDWord(EEPROM_SIZE);
            r.writeWordArr(SCRIPT_SLOTS);
            r.writeEmptyArr(34);
            send(r);
            break;
        }
        case SerialCommand.CMD_READ_PROFILE_NAMES: {
            SerialCommand r = new SerialCommand(SerialCommand.CMD_READ_PROFILE_NAMES);
            r.write(eeprom, NAMES_ADDR, BoardInfo.getNumProfiles() * BoardInfo.PROFILE_NAME_SIZE);
            send(r);
            break;
        }
        case SerialCommand.CMD_WRITE_PROFILE_NAMES:
            System.arraycopy(cmd.data, 0, eeprom, NAMES_ADDR, Math.min(cmd.len, BoardInfo.getNumProfiles() * BoardInfo.PROFILE_NAME_SIZE));
            confirm(cmd.id);
            break;
        case SerialCommand.CMD_READ_PARAMS: { // v3 boards answer with the long layout, CMD_READ_PARAMS_3
            int profile = cmd.readByte();
            send(readCmd(boardVer >= 30 ? SerialCommand.CMD_READ_PARAMS_3 : SerialCommand.CMD_READ_PARAMS, profile, false));
            break;
        }
        case SerialCommand.CMD_READ_PARAMS_3:
            send(readCmd(SerialCommand.CMD_READ_PARAMS_3, cmd.readByte(), false));
            break;
        case SerialCommand.CMD_READ_PARAMS_EXT:
            send(readCmd(SerialCommand.CMD_READ_PARAMS_EXT, cmd.readByte(), true));
            break;
        case SerialCommand.CMD_WRITE_PARAMS:
        case SerialCommand.CMD_WRITE_PARAMS_3:
        case SerialCommand.CMD_WRITE_PARAMS_EXT: {
            int profile = cmd.readByte();
            boolean ext = cmd.id == SerialCommand.CMD_WRITE_PARAMS_EXT;
            if (cmd.len - 1 != (ext ? extLen() : mainLen()) || profile >= BoardInfo.getNumProfiles())
                throw new IOException("wrong params size " + cmd.len);
            System.arraycopy(cmd.data, 1, eeprom, profile * PROFILE_REGION + (ext ? EXT_OFFSET : 0), cmd.len - 1);
            if (!ext) activeProfile = cmd.data[cmd.len - 1];
            shareBoardFields(profile);
            confirm(cmd.id);
            break;
        }
        case SerialCommand.CMD_READ_ADJ_VARS_CFG: {
            SerialCommand r = new SerialCommand(SerialCommand.CMD_READ_ADJ_VARS_CFG);
            r.write(eeprom, ADJ_VARS_ADDR, 120);
            send(r);
            break;
        }
        case SerialCommand.CMD_WRITE_ADJ_VARS_CFG:
            System.arraycopy(cmd.data, 0, eeprom, ADJ_VARS_ADDR, Math.min(cmd.len, 128));
            confirm(cmd.id);
            break;
        case SerialCommand.CMD_REALTIME_DATA:
        case SerialCommand.CMD_REALTIME_DATA_3:
        case SerialCommand.CMD_REALTIME_DATA_4:
            send(realtime(cmd.id));
            break;
        case SerialCommand.CMD_MOTORS_ON:
        case SerialCommand.CMD_MOTORS_OFF:
            motorsOn = cmd.id == SerialCommand.CMD_MOTORS_ON;
            confirm(cmd.id);
            break;
        case SerialCommand.CMD_RESET:
            // with a payload asking for it (first byte 1), a USB board restarts into its bootloader
            if (cmd.len > 0 && cmd.data[0] == 1) bootMode = true;
            else reset();
            break;
        case SerialCommand.CMD_BOOT_MODE:
            bootMode = true;
            break;
        case SerialCommand.CMD_USE_DEFAULTS: {
            int profile = cmd.getBytesAvailable() > 0 ? cmd.readByte() : activeProfile;
            confirm(cmd.id);
            storeProfile(defaults(profile), profile);
            reset();
            break;
        }
        case SerialCommand.CMD_CALIB_POLES:
            calibrate(p -> p.getCurProfile().poles = new int[] {14, 14, 14}, cmd.id);
            break;
        case SerialCommand.CMD_CALIB_EXT_GAIN:
            calibrate(p -> p.getCurProfile().extFCGain = new int[] {Math.round(orientation[0]), Math.round(orientation[1])}, cmd.id);
            break;
        case SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4:
            calibrate(p -> { for (int i = 0; i < 3; i++) p.encoder_offset[i] = angle14(orientation[i]); }, cmd.id);
            break;
        case SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4:
            calibrate(p -> { for (int i = 0; i < 3; i++) p.encoder_fld_offset[i] = angle14(orientation[i]) / 2; }, cmd.id);
            break;
        case SerialCommand.CMD_CALIB_INFO:
            send(calibInfo(cmd.readByte()));
            break;
        case SerialCommand.CMD_CALIB_ACC:
        case SerialCommand.CMD_CALIB_GYRO:
            confirm(cmd.id);
            calibrate(cmd.id == SerialCommand.CMD_CALIB_ACC, cmd.len >= 2 ? cmd.data[1] : SerialCommand.CALIB_ACTION_CALIBRATE);
            break;
        case SerialCommand.CMD_AUTO_PID:
            autoPid(cmd);
            break;
        case SerialCommand.CMD_WRITE_FILE: {
            int id = cmd.readWordUnsigned(), size = cmd.readWordUnsigned(), page = cmd.readWordUnsigned();
            SerialCommand r = new SerialCommand(SerialCommand.CMD_WRITE_FILE);
            int slot = id - 256;
            if (slot < 0 || slot >= SCRIPT_SLOTS.length) r.writeByte(2);         // file is not found
            else if (size > SCRIPT_SLOTS[slot]) r.writeByte(4);                  // no free space left
            else if (size == 0) {
                files.remove(id);
                r.writeByte(0);
            } else {
                byte[] file = page == 0 || !files.containsKey(id) ? new byte[size] : files.get(id);
                if (file.length != size || page * 64 + cmd.getBytesAvailable() > size) r.writeByte(6);  // size is invalid
                else {
                    cmd.read(file, page * 64, cmd.getBytesAvailable());
                    files.put(id, file);
                    r.writeByte(0);
                }
            }
            send(r);
            break;
        }
        case SerialCommand.CMD_READ_FILE: {
            int id = cmd.readWordUnsigned(), page = cmd.readWordUnsigned(), size = cmd.readWordUnsigned();
            byte[] file = files.get(id);
            SerialCommand r = new SerialCommand(SerialCommand.CMD_READ_FILE);
            if (file == null) r.writeByte(2);
            else {
                r.writeWord(file.length);
                r.writeWord(page);
                r.write(file, page * 64, Math.max(0, Math.min(size, file.length - page * 64)));
            }
            send(r);
            break;
        }
        case SerialCommand.CMD_FS_CLEAR_ALL:
            files.clear();
            confirm(cmd.id);
            break;
        case SerialCommand.CMD_RUN_SCRIPT: {
            int start = cmd.readByte(), slot = cmd.readByte();
            if (script != null) script.interrupt();
            byte[] program = files.get(256 + slot);
            confirm(cmd.id);
            if (start == 1 && program != null) runScript(program);
            break;
        }
        case SerialCommand.CMD_BODE_TEST_START_STOP: {
            int axis = cmd.readByte(), stimulus = cmd.readByte(), gain = cmd.readWordUnsigned(),
                    cutoff = cmd.readWordUnsigned(), system = cmd.readByte();
            long duration = cmd.readDWordUnsigned();
            if (bode != null) bode.interrupt();
            if (stimulus != 0) bodeTest(stimulus, gain / 10f, cutoff, duration);
            break;
        }
        case SerialCommand.CMD_EEPROM_READ: {
            int addr = (int)cmd.readDWordUnsigned(), size = cmd.readWordUnsigned();
            SerialCommand r = new SerialCommand(SerialCommand.CMD_EEPROM_READ);
            r.writeDWord(addr);
            r.write(eeprom, addr, Math.max(0, Math.min(size, EEPROM_SIZE - addr)));
            send(r);
            break;
        }
        case SerialCommand.CMD_EEPROM_WRITE: {
            int addr = (int)cmd.readDWordUnsigned();
            cmd.read(eeprom, addr, cmd.getBytesAvailable());
            confirm(cmd.id, addr);
            break;
        }
        case SerialCommand.CMD_SYSTEM_STATE:
            send(systemState());
            break;
        case SerialCommand.CMD_DEBUG_VARS_INFO_3: {
            SerialCommand r = new SerialCommand(SerialCommand.CMD_DEBUG_VARS_INFO_3);
            r.writeByte(DEBUG_VARS.length);
            for (int i = 0; i < DEBUG_VARS.length; i++) {
                r.writeByte(DEBUG_VARS[i].length());
                r.write(DEBUG_VARS[i].getBytes("ISO-8859-1"));
                r.writeByte(i < 6 ? (4 | ((i / 2 + 1) << 4)) : 3); // int16 per axis, or uint16
                r.writeWord(0);
            }
            send(r);
            break;
        }
        case SerialCommand.CMD_DEBUG_VARS_3: {
            SerialCommand r = new SerialCommand(SerialCommand.CMD_DEBUG_VARS_3);
            for (int v : debugVarValues())
                r.writeWord(v);
            send(r);
            break;
        }
        case SerialCommand.CMD_ADJ_VARS_STATE:
            send(adjVarsState(cmd.readByte(), cmd.readByte()));
            break;
        case SerialCommand.CMD_SIGN_MESSAGE: {
            int type = cmd.readByte();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(deviceId);
            md.update(cmd.readBytes(cmd.getBytesAvailable()));
            SerialCommand r = new SerialCommand(SerialCommand.CMD_SIGN_MESSAGE);
            r.writeByte(type);
            r.write(md.digest());
            send(r);
            break;
        }
        default:
            // unknown or empty commands (the GUI sends id 0 while it scans baud rates)
            break;
        }
    }

    interface ParamsChange {
        void apply(BoardParams p);
    }

    /** Changes the active profile's params as a calibration would, then confirms. */
    void calibrate(ParamsChange change, int cmdId) throws IOException {
        BoardParams p = loadProfile(activeProfile);
        change.apply(p);
        storeProfile(p, activeProfile);
        confirm(cmdId);
    }

    // ------------------------------------------------------------------ calibration and auto-PID

    float temperature() {
        return 25 + seconds() / 30;
    }

    /** The acc axis (0..2) nearest to gravity and its sign bit, as the done-mask bit index. */
    static int accDirection(int[] a) {
        int axis = 0;
        for (int i = 1; i < 3; i++)
            if (Math.abs(a[i]) > Math.abs(a[axis])) axis = i;
        return axis * 2 + (a[axis] < 0 ? 1 : 0);
    }

    SerialCommand calibInfo(int sensorType) throws IOException {
        int[] a = acc(seconds(), loadProfile(activeProfile));
        SerialCommand r = new SerialCommand(SerialCommand.CMD_CALIB_INFO);
        r.writeByte(calibProgress);
        r.writeByte(sensorType == 2 ? 2 : 1);
        r.writeWordArr(a);
        r.writeWord(1000 + Math.round(motorsOn ? 40 * (float)Math.random() : 4 * (float)Math.random()));
        r.writeByte(accDirection(a) / 2);
        r.writeByte(accCalibrated);
        r.writeByteSigned(Math.round(temperature()));
        r.writeBoolean(tcGyroEnabled);
        r.writeByteSigned(tcGyroT0);
        r.writeByteSigned(tcGyroTEnd);
        r.writeBoolean(tcAccEnabled);
        r.writeByteArr(tcAccLimits);
        r.writeByteSigned(tcAccTMin);
        r.writeByteSigned(tcAccTMax);
        return r;
    }

    /** Runs a calibration action with progress, as the board's sensor calibration does. */
    void calibrate(final boolean acc, int action) throws IOException {
        if (action == SerialCommand.CALIB_ACTION_TEMP_ENABLE || action == SerialCommand.CALIB_ACTION_TEMP_DISABLE) {
            if (acc) tcAccEnabled = action == SerialCommand.CALIB_ACTION_TEMP_ENABLE;
            else tcGyroEnabled = action == SerialCommand.CALIB_ACTION_TEMP_ENABLE;
            return;
        }
        if (action == SerialCommand.CALIB_ACTION_RESET) {
            if (acc) {
                accCalibrated = 0;
                Arrays.fill(tcAccLimits, 0);
            } else {
                tcGyroT0 = tcGyroTEnd = 0;
            }
            return;
        }
        final boolean temp = action == SerialCommand.CALIB_ACTION_TEMP_CALIBRATE;
        final int direction = accDirection(acc(seconds(), loadProfile(activeProfile)));
        final float t0 = temperature();
        calibration = new Thread(() -> {
            try {
                for (calibProgress = 1; calibProgress < 100; calibProgress += temp ? 2 : 10)
                    Thread.sleep(100);
                if (acc) {
                    accCalibrated |= 1 << direction;
                    if (temp) {
                        tcAccLimits[direction] = Math.min(3, tcAccLimits[direction] + 1);
                        tcAccTMin = Math.round(t0);
                        tcAccTMax = Math.round(temperature()) + 1;
                    }
                } else if (temp) {
                    tcGyroT0 = Math.round(t0);
                    tcGyroTEnd = Math.round(temperature()) + 1;
                }
            } catch (InterruptedException ignore) {
            }
            calibProgress = 0;
        });
        calibration.start();
    }

    /**
     * Auto-PID: payload profile, cfg (bits 1, 2, 4 the axes, 8 send progress, 16 keep the current
     * values), gain. A cfg of 0 stops it. The P, I, D of each axis move to values found from the
     * gain; the result is stored in the profile.
     */
    void autoPid(SerialCommand cmd) throws Exception {
        final int profile = cmd.readByte(), cfg = cmd.readByte(), gain = cmd.readByte();
        if (autoPid != null) autoPid.interrupt();
        confirm(cmd.id);
        if ((cfg & 7) == 0) return;
        final BoardParams p = loadProfile(profile);
        final int[][] pid = {p.profiles[profile].P, p.profiles[profile].I, p.profiles[profile].D};
        if ((cfg & 16) == 0)
            for (int axis = 0; axis < 3; axis++)
                if ((cfg & (1 << axis)) != 0) pid[0][axis] = pid[1][axis] = pid[2][axis] = 0;
        autoPid = new Thread(() -> {
            try {
                for (int axis = 0; axis < 3; axis++) {
                    if ((cfg & (1 << axis)) == 0) continue;
                    int[] target = {5 + gain / 10 + axis, 10 + gain / 20, 2 + gain / 25};
                    for (int step = 1; step <= 10; step++) {
                        for (int k = 0; k < 3; k++)
                            pid[k][axis] += (target[k] - pid[k][axis]) * step / 10;
                        if ((cfg & 8) != 0) send(autoPidInfo(pid, axis, (axis * 10 + step) * 100 / 30));
                        Thread.sleep(100);
                    }
                }
                storeProfile(p, profile);
                if ((cfg & 8) != 0) send(autoPidInfo(pid, 3, 100));
            } catch (Exception ignore) {
            }
        });
        autoPid.start();
    }

    static SerialCommand autoPidInfo(int[][] pid, int axis, int progress) throws IOException {
        SerialCommand r = new SerialCommand(SerialCommand.CMD_AUTO_PID);
        for (int i = 0; i < 3; i++) {
            r.writeByte(pid[0][i]);
            r.writeByte(pid[1][i]);
            r.writeByte(pid[2][i]);
        }
        r.writeByte(axis);
        r.writeByte(progress);
        return r;
    }

    // ------------------------------------------------------------------ bootloader

    static final int ACK = 0x79, NACK = 0x1F;

    int readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("port closed");
        return b;
    }

    void reply(int... bytes) throws IOException {
        synchronized (this) {
            for (int b : bytes) out.write(b);
            out.flush();
        }
    }

    /** Reads a 4-byte address and its XOR; returns -1 after a NACK for a bad or outside one. */
    long readAddress() throws IOException {
        int[] a = {readByte(), readByte(), readByte(), readByte()};
        long addr = ((long)a[0] << 24) | (a[1] << 16) | (a[2] << 8) | a[3];
        // Only addresses inside the simulated flash pass here. The STM32 bootloader of AN3155 also
        // accepts RAM, system memory and option-byte addresses, which this stub answers with a
        // NACK.
        if ((a[0] ^ a[1] ^ a[2] ^ a[3]) != readByte() || addr < FLASH_BASE || addr >= FLASH_BASE + FLASH_SIZE) {
            reply(NACK);
            return -1;
        }
        reply(ACK);
        return addr - FLASH_BASE;
    }

    /**
     * The serial bootloader of the board's STM32 (AN3155): after 0x7F it answers Get, Extended
     * Erase, Write Memory, Read Memory and Go, each command byte followed by its complement. Go
     * leaves it, and the board runs again.
     */
    void bootloader() throws IOException {
        System.out.println("Bootloader started");
        while (readByte() != 0x7F) { }
        reply(ACK);
        while (bootMode) {
            int c = readByte();
            if (c == 0x7F) { reply(NACK); continue; }
            if ((readByte() ^ c) != 0xFF) { reply(NACK); continue; }
            switch (c) {
            case 0x00:
                // Get lists only the version byte and Get, Read Memory, Go, Write Memory and
                // Extended Erase. The STM32 bootloader also offers Get Version, Get ID and the
                // protection commands, which fall to the NACK below here.
                reply(ACK, 5, 0x31, 0x00, 0x11, 0x21, 0x31, 0x44, ACK);
                break;
            case 0x44: {
                reply(ACK);
                int n = readByte() << 8 | readByte();
                int sum = (n >> 8) ^ (n & 0xFF);
                if (n != 0xFFFF) for (int i = 0; i <= n; i++) { int hi = readByte(), lo = readByte(); sum ^= hi ^ lo; }
                if (sum != readByte()) { reply(NACK); break; }
                // Whatever pages were named, the whole simulated flash is set to 0xFF. The STM32
                // bootloader erases only the listed pages, and the whole flash only for 0xFFFF.
                Arrays.fill(flash, (byte)0xFF);
                reply(ACK);
                break;
            }
            case 0x31: {
                reply(ACK);
                long addr = readAddress();
                if (addr < 0) break;
                int n = readByte() + 1, sum = n - 1;
                byte[] data = new byte[n];
                for (int i = 0; i < n; i++) { data[i] = (byte)readByte(); sum ^= data[i] & 0xFF; }
                if (sum != readByte() || addr + n > FLASH_SIZE) { reply(NACK); break; }
                System.arraycopy(data, 0, flash, (int)addr, n);
                reply(ACK);
                break;
            }
            case 0x11: {
                reply(ACK);
                long addr = readAddress();
                if (addr < 0) break;
                int n = readByte();
                if ((readByte() ^ n) != 0xFF || addr + n + 1 > FLASH_SIZE) { reply(NACK); break; }
                reply(ACK);
                synchronized (this) {
                    out.write(flash, (int)addr, n + 1);
                    out.flush();
                }
                break;
            }
            case 0x21: {
                reply(ACK);
                // The Go address is checked but not used: clearing bootMode just returns to the
                // command loop in run. The STM32 bootloader instead jumps to the given address.
                if (readAddress() < 0) break;
                int used = FLASH_SIZE;
                while (used > 0 && flash[used - 1] == (byte)0xFF) used--;
                System.out.println("Bootloader: running the flashed firmware (" + used + " bytes used)");
                bootMode = false;
                motorsOn = false;
                break;
            }
            default:
                reply(NACK);
            }
        }
    }

    // ------------------------------------------------------------------ Bode test

    /**
     * Streams the stimulus and the simulated plant's answer, 10 pairs a packet, then the end of
     * the test. The plant: gain 4, two poles at 15 and 60 Hz and 3 samples of delay, sampled at
     * 1250 Hz.
     */
    void bodeTest(final int stimulus, final float amplitude, final int cutoff, final long duration) {
        bode = new Thread(() -> {
            final float fs = 1250;
            float lp1 = 0, lp2 = 0, noise = 0, phase = 0;
            float a1 = (float)(1 - Math.exp(-2 * Math.PI * 15 / fs)), a2 = (float)(1 - Math.exp(-2 * Math.PI * 60 / fs));
            float an = (float)(1 - Math.exp(-2 * Math.PI * Math.min(cutoff, 600) / fs));
            float[] delay = new float[3];
            java.util.Random random = new java.util.Random(1);
            long n = 0;
            int error = 0;
            try {
                while (n < duration) {
                    SerialCommand data = new SerialCommand(SerialCommand.CMD_BODE_TEST_DATA);
                    data.writeByte((int)((n + 10) & 0xFF));
                    for (int k = 0; k < 10; k++, n++) {
                        float x;
                        if (stimulus == 1) {
                            noise += an * ((random.nextFloat() * 2 - 1) * amplitude * 3 - noise);
                            x = noise;
                        } else {
                            float progress = (float)n / duration;
                            float f = stimulus == 2 ? 0.5f + progress * Math.min(cutoff, 600)
                                    : (float)(0.5 * Math.pow(Math.min(cutoff, 600) / 0.5, progress));
                            phase += 2 * Math.PI * f / fs;
                            x = amplitude * (float)Math.sin(phase) * (stimulus == 3 ? 1 + 9 * progress : 1);
                        }
                        lp1 += a1 * (4 * x - lp1);
                        lp2 += a2 * (lp1 - lp2);
                        float y = delay[0];
                        delay[0] = delay[1];
                        delay[1] = delay[2];
                        delay[2] = lp2;
                        data.write(floatBytes(x));
                        data.write(floatBytes(y));
                    }
                    send(data);
                    if (n % 200 == 0) Thread.sleep(1);
                }
            } catch (InterruptedException stopped) {
                // stopped early: the end of the test is still reported
            } catch (IOException e) {
                error = 32;
            }
            try {
                SerialCommand end = new SerialCommand(SerialCommand.CMD_BODE_TEST_START_STOP);
                end.writeDWord(n);
                end.writeWord(error);
                send(end);
            } catch (IOException ignore) {
            }
        });
        bode.start();
    }

    static byte[] floatBytes(float f) {
        return java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(f).array();
    }

    // ------------------------------------------------------------------ scripts

    /** Where ANGLE commands send the camera, and the speeds (degrees/s) of the three axes. */
    final float[] target = new float[3], speed = {30, 30, 30};
    final boolean[] speedMode = new boolean[3];

    /** Moves the camera for ms milliseconds as the running commands ask. */
    void move(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            for (int i = 0; i < 3; i++) {
                float step = speed[i] * 0.02f;
                if (speedMode[i]) orientation[i] += step;
                else orientation[i] += Math.max(-step, Math.min(step, target[i] - orientation[i]));
            }
            Thread.sleep(20);
        }
    }

    boolean atTarget() {
        for (int i = 0; i < 3; i++)
            if (!speedMode[i] && Math.abs(target[i] - orientation[i]) > 0.01f) return false;
        return true;
    }

    /**
     * Runs a stored script: u16 command count, then per command its id (ANGLE=1, INC, SPEED, RESET,
     * TRIGGER, DELAY, WAIT, CONFIG, SERVO), its parameter count and the parameters (id; a float for
     * named ids from 66 on, a byte for TRIGGER's and a short for SERVO's numeric ones). The index
     * of each command is reported with CMD_SCRIPT_DEBUG as it starts.
     */
    void runScript(final byte[] program) {
        script = new Thread(() -> {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(program).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            try {
                int n = b.getShort() & 0xFFFF;
                for (int idx = 0; idx < n; idx++) {
                    int id = b.get(), count = b.get();
                    float[] named = new float[16];
                    java.util.Arrays.fill(named, Float.NaN);
                    float timeout = 0;
                    for (int k = 0; k < count; k++) {
                        int pid = b.get() & 0xFF;
                        if (pid >= 66) named[pid - 66] = b.getFloat();
                        else if (id == 5) b.get();
                        else b.getShort();
                    }
                    SerialCommand debug = new SerialCommand(SerialCommand.CMD_SCRIPT_DEBUG);
                    debug.writeWord(idx);
                    debug.writeByte(0);
                    send(debug);
                    if (!Float.isNaN(named[4])) timeout = named[4];      // TIMEOUT
                    for (int axis = 0; axis < 3; axis++) {
                        float angle = named[axis], rate = named[5 + axis];   // RA..YA, RS..YS
                        if ((id == 1 || id == 2) && !Float.isNaN(angle)) {
                            target[axis] = id == 1 ? angle : target[axis] + angle;
                            speedMode[axis] = false;
                        }
                        if (!Float.isNaN(rate)) speed[axis] = Math.abs(rate);
                        if (id == 3 && !Float.isNaN(rate)) {
                            speed[axis] = rate;
                            speedMode[axis] = true;
                        }
                        if (id == 4) {
                            target[axis] = 0;
                            speedMode[axis] = false;
                        }
                    }
                    if (id == 6) move(Math.round(timeout));
                    else if (id == 4 || id == 7)
                        for (int t = 0; !atTarget() && (id == 4 || timeout == 0 || t < timeout); t += 20) move(20);
                    else move(20);
                }
            } catch (Exception end) {
                // stopped, or the program ended
            }
            java.util.Arrays.fill(speedMode, false);
            System.arraycopy(orientation, 0, target, 0, 3);
        });
        script.start();
    }

    static int angle14(float degrees) {
        return Math.round(degrees / 0.021972656F);
    }

    /** The board restarts: it says so, then ignores commands for a second. */
    void reset() throws IOException {
        send(new SerialCommand(SerialCommand.CMD_RESET));
        motorsOn = false;
        rebootUntil = System.currentTimeMillis() + 1000;
    }

    // ------------------------------------------------------------------ simulation

    float seconds() {
        return (System.currentTimeMillis() - startTime) / 1000f;
    }

    /** Camera angle: the orientation plus a small wobble, which is smaller with motors on. */
    float angle(int axis, float t) {
        float amplitude = motorsOn ? 0.1f : 0.8f;
        return orientation[axis] + amplitude * (float)Math.sin(2 * Math.PI * 0.5 * t + axis);
    }

    /** Gravity in the gimbal's frame (512 = 1 G): rolling right moves it to +X. */
    int[] bodyAcc(float t) {
        double r = Math.toRadians(angle(0, t)), p = Math.toRadians(angle(1, t));
        return new int[] {(int)Math.round(512 * Math.sin(r) * Math.cos(p)), (int)Math.round(-512 * Math.sin(p)),
                (int)Math.round(512 * Math.cos(r) * Math.cos(p))};
    }

    /**
     * The acc data the board reports: the sensor, mounted as mountTop/mountRight, measures gravity
     * in its own axes, and the board maps them with the configured axisTop/axisRight.
     */
    int[] acc(float t, BoardParams p) {
        int[] sensor = new int[3], reported = new int[3];
        mapAxisBack(bodyAcc(t), sensor, axisMap(mountTop, mountRight));
        mapAxis(sensor, reported, axisMap(p.axisTop, p.axisRight));
        return reported;
    }

    /** Axis map of a sensor mounting, from the board's default map {-1, -2, 3}. */
    static int[] axisMap(int top, int right) {
        int[][] rot = new int[3][3];
        for (int i = 0; i < 3; i++) {
            rot[0][i] = right == i + 1 ? 1 : -right == i + 1 ? -1 : 0;
            rot[2][i] = top == i + 1 ? 1 : -top == i + 1 ? -1 : 0;
        }
        rot[1] = new int[] {rot[2][1] * rot[0][2] - rot[2][2] * rot[0][1], rot[2][2] * rot[0][0] - rot[2][0] * rot[0][2],
                rot[2][0] * rot[0][1] - rot[2][1] * rot[0][0]};
        int[] def = {-1, -2, 3}, map = new int[3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                map[i] += (j + 1) * rot[Math.abs(def[i]) - 1][j] * Integer.signum(def[i]);
        return map;
    }

    static void mapAxis(int[] from, int[] to, int[] map) {
        for (int i = 0; i < 3; i++) to[i] = map[i] > 0 ? from[map[i] - 1] : -from[-map[i] - 1];
    }

    static void mapAxisBack(int[] from, int[] to, int[] map) {
        for (int i = 0; i < 3; i++) to[Math.abs(map[i]) - 1] = map[i] > 0 ? from[i] : -from[i];
    }

    int gyro(int axis, float t) {
        return Math.round((angle(axis, t + 0.01f) - angle(axis, t)) / 0.01f / 0.06103f);
    }

    int[] debugVarValues() {
        float t = seconds();
        int[] v = new int[DEBUG_VARS.length];
        for (int axis = 0; axis < 3; axis++) {
            v[2 * axis] = Math.round(Math.abs(angle(axis, t) - orientation[axis]) * 100);
            v[2 * axis + 1] = motorsOn ? 40 + 5 * axis : 0;
        }
        v[6] = motorsOn ? 62 : 35;
        return v;
    }

    SerialCommand realtime(int id) throws IOException {
        float t = seconds();
        BoardParams p = loadProfile(activeProfile);
        SerialCommand cmd = new SerialCommand(id);
        int[] acc = acc(t, p);
        for (int i = 0; i < 3; i++) {
            cmd.writeWord(acc[i]);
            cmd.writeWord(gyro(i, t));
        }
        cmd.writeWord(badFrames);
        cmd.writeWord(0);
        cmd.writeEmptyArr(4);
        cmd.writeWordArr(rcInputs);
        for (int i = 0; i < 3; i++)
            cmd.writeWord(angle14(angle(i, t)));
        if (id != SerialCommand.CMD_REALTIME_DATA)
            for (int i = 0; i < 3; i++)
                cmd.writeWord(angle14(orientation[i]));
        for (int i = 0; i < 3; i++)
            cmd.writeWord(angle14(orientation[i]));
        cmd.writeWord(800 + Math.round(20 * (float)Math.sin(t)));
        cmd.writeWord(0);
        cmd.writeByte((accCalibrated & 1 << 4) == 0 ? 2 : 0); // level position not calibrated
        cmd.writeWord(1260 - Math.round(t / 60));
        cmd.writeByte(motorsOn ? 1 : 0);
        if (id != SerialCommand.CMD_REALTIME_DATA)
            cmd.writeByte(1);
        cmd.writeByte(activeProfile);
        for (int i = 0; i < 3; i++)
            cmd.writeByte(motorsOn ? p.getCurProfile().power[i] : 0);
        if (id == SerialCommand.CMD_REALTIME_DATA_4) {
            for (int i = 0; i < 3; i++)
                cmd.writeWord(angle14(orientation[i]));
            cmd.writeByte(0);
            for (int i = 0; i < 3; i++)
                cmd.writeWord(Math.round((angle(i, t) - orientation[i]) * 100));
            cmd.writeWord(motorsOn ? 450 : 80);
            cmd.writeWordArr(new int[] {200, 0, 400});
            cmd.writeEmptyArr(40);
        }
        return cmd;
    }

    /** RC level 0..4 of a channel value -500..500 (no signal counts as the middle). */
    static int level(int value) {
        return value == RC_DATA_UNDEF ? 2 : Math.max(0, Math.min(4, (value + 500) * 5 / 1001));
    }

    int rcValue(int srcCh) {
        return srcCh >= 1 && srcCh <= 6 ? rcInputs[srcCh - 1] : RC_DATA_UNDEF;
    }

    SerialCommand adjVarsState(int triggerSlot, int analogSlot) throws IOException {
        int t = ADJ_VARS_ADDR + 6 * Math.min(triggerSlot, 9);
        int signal = rcValue(eeprom[t] & 0xFF);
        int a = ADJ_VARS_ADDR + 60 + 4 * Math.min(analogSlot, 14);
        int analog = rcValue(eeprom[a] & 0xFF);
        int min = eeprom[a + 2] & 0xFF, max = eeprom[a + 3] & 0xFF;
        int value = analog == RC_DATA_UNDEF ? min : min + (max - min) * (analog + 500) / 1000;
        SerialCommand r = new SerialCommand(SerialCommand.CMD_ADJ_VARS_STATE);
        r.writeWord(signal == RC_DATA_UNDEF ? 0 : signal);
        r.writeByte(eeprom[t + 1 + level(signal)] & 0xFF);
        r.writeWord(analog == RC_DATA_UNDEF ? 0 : analog);
        r.writeDWord(value);
        return r;
    }

    SerialCommand systemState() throws IOException {
        BoardParams p = loadProfile(activeProfile);
        SerialCommand r = new SerialCommand(SerialCommand.CMD_SYSTEM_STATE);
        r.writeWord(0);
        r.writeWord(0);
        r.writeEmptyArr(32);
        r.writeWord(badFrames);
        for (int axis = 0; axis < 3; axis++) {
            int type = p.encoder_types[axis] & BoardParams.ENCODER_TYPE_MASK;
            r.writeByte(type);
            if (type == 4) r.writeByteArr(new int[] {p.encoder_offset[axis] >> 8 & 0xFF, p.encoder_offset[axis] & 0xFF, 0, 0});
            else r.writeByteArr(new int[] {type == 0 ? 0 : 100, 0, type == 0 ? 0 : 50, 0});
            r.writeWord(0);
        }
        r.writeByte(0);
        return r;
    }

    // ------------------------------------------------------------------ console

    void console() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = r.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                case "orient":
                    for (int i = 0; i < 3; i++) orientation[i] = Float.parseFloat(w[i + 1]);
                    break;
                case "mount":
                    mountTop = Integer.parseInt(w[1]);
                    mountRight = Integer.parseInt(w[2]);
                    break;
                case "rc":
                    rcInputs[Integer.parseInt(w[1]) - 1] = Integer.parseInt(w[2]);
                    break;
                case "state":
                    System.out.println("motors " + (motorsOn ? "on" : "off") + ", profile " + (activeProfile + 1)
                            + ", orientation " + Arrays.toString(orientation) + ", mount " + mountTop + "/" + mountRight + ", rc " + Arrays.toString(rcInputs)
                            + ", bad frames " + badFrames);
                    break;
                case "":
                    break;
                default:
                    System.out.println("orient ROLL PITCH YAW  set the IMU orientation in degrees\n"
                            + "mount TOP RIGHT         mount the IMU with sensor axes TOP up and RIGHT right (1..3, -1..-3)\n"
                            + "rc CHANNEL VALUE        set an RC input (1..6, -500..500, -8500 = no signal)\n"
                            + "state                   show the simulated state");
                }
            } catch (Exception e) {
                System.out.println("? " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("log4j.defaultInitOverride", "true");
        Logger.getRootLogger().addAppender(new NullAppender());
        boolean old = false, usb = true;
        int frw = 2605;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--old")) old = true;
            else if (args[i].equals("--no-usb")) usb = false;
            else if (args[i].equals("--firmware")) frw = Integer.parseInt(args[++i]);
        }
        final BoardStandIn board = new BoardStandIn(args[0], old, frw, usb);
        Thread console = new Thread(() -> {
            try { board.console(); } catch (IOException ignore) { }
        });
        console.setDaemon(true);
        console.start();
        System.out.println("Board stand-in (board " + board.boardVer + ", firmware " + frw + ") on " + args[0]);
        board.run();
    }
}
