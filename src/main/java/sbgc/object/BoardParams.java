/*
 * Holds one board's configuration and converts it to and from serial command payloads. It keeps
 * general settings shared by all profiles, NUM_PROFILES_MAX per-profile BoardProfile blocks, and
 * the trigger and analog adjustable-variable configs. parse fills fields from a read command for
 * one profile, choosing the extended layout or the profile layout by command id.
 * formatWriteCommand builds the matching write command, so the two must visit fields in the same
 * order and with the same encoding; the adj-vars read and write pair works the same way. A static
 * current instance is shared through getCurParams and setCurParams, and static helpers convert
 * axis codes, encoder types and flag bits.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;

/**
 * XStream stores this class under the element name board-params. Fields marked XStreamOmitField
 * (the profiles and the current profile and IMU selection) are left out of that serialized form.
 */
@XStreamAlias("board-params")
public class BoardParams implements Cloneable {

    /**
     * A single logger shared by all instances, used for progress messages in parse and format and
     * for errors.
     */
    static final Logger logger = Logger.getLogger(BoardParams.class.getName());

    /**
     * These values index every three-element per-axis array in this class and in BoardProfile, and
     * also index axisName.
     */
    public static final int ROLL = 0, PITCH = 1, YAW = 2;
    public static final String[] axisName = {"ROLL", "PITCH", "YAW"};

    /**
     * Sets the size of profiles and the valid range checked in parse, so only profile ids 0 to 4
     * are accepted.
     */
    public static final int NUM_PROFILES_MAX = 5;


    // Control commands: param rcCmd
    public static final int
            CMD_NO              = 0,
            CMD_PROFILE1        = 1,
            CMD_PROFILE2        = 2,
            CMD_PROFILE3        = 3,
            CMD_SWAP_PITCH_ROLL = 4,
            CMD_SWAP_YAW_ROLL   = 5,
            CMD_CALIB_ACC       = 6,
            CMD_RESET           = 7,
            CMD_SET_ANGLE       = 8,
            CMD_CALIB_GYRO      = 9,
            CMD_MOTOR_TOGGLE    = 10,
            CMD_MOTOR_ON        = 11,
            CMD_MOTOR_OFF       = 12,
            CMD_FRAME_UPSIDE_DOWN  = 13,
            CMD_PROFILE4        = 14,
            CMD_PROFILE5        = 15,
            CMD_AUTO_PID        = 16,
            CMD_LOOK_DOWN       = 17,
            CMD_HOME_POSITION   = 18,
            CMD_RC_BIND         = 19,
            CMD_CALIB_GYRO_TEMP = 20,
            CMD_CALIB_ACC_TEMP  = 21,
            CMD_BUTTON_PRESS    = 22,
            CMD_RUN_SCRIPT1     = 23, // Run scripts 1,2,3,...,10
            CMD_RUN_SCRIPT10    = 32,
            CMD_CALIB_MAG       = 33;

    // pprofile->rc_virt_mode:
    public static final int
        RC_VIRT_MODE_NORMAL  = 0,
        RC_VIRT_MODE_CPPM    = 1,
        RC_VIRT_MODE_SBUS    = 2,
            RC_VIRT_MODE_SPEKTRUM = 3,
        RC_VIRT_MODE_API     = 10;

    // pprofile->rc_map_XXX values
    // general:
    public static final int RC_INPUT_ANALOG_BIT = 32, RC_INPUT_VIRT_BIT = 64, RC_INPUT_API_VIRT_BIT = 128;
    /**
     * Analog inputs carry RC_INPUT_ANALOG_BIT in bit 5. For example, RC_INPUT_ADC1 is 32 | 1 = 33,
     * so masking with 32 separates analog sources from the plain numbered inputs.
     */
    public static final int
        INPUT_NO        = 0,

        RC_INPUT_ROLL   = 1,
        RC_INPUT_PITCH  = 2,
        EXT_FC_INPUT_ROLL = 3,
        EXT_FC_INPUT_PITCH = 4,
        RC_INPUT_YAW    = 5,

        RC_INPUT_ADC1   = RC_INPUT_ANALOG_BIT | 1,
        RC_INPUT_ADC2   = RC_INPUT_ANALOG_BIT | 2,
        RC_INPUT_ADC3   = RC_INPUT_ANALOG_BIT | 3;

    // Board general_flags1 bits
    public static final int FLAG1_REMEBER_LAST_USED_PROFILE = 1;
    /**
     * These are single bits inside general_flags1 and can be set or cleared without touching the
     * other bits through updateBit, for example updateBit(general_flags1, FLAG1_UPSIDE_DOWN_AUTO,
     * true).
     */
    public static final int FLAG1_UPSIDE_DOWN_AUTO          = 1 << 1;
    public static final int FLAG1_SWAP_FRAME_MAIN_IMU       = 1 << 2;

    // Board beeper_modes values
    public static final int
        BEEPER_MODE_CALIBRATE = 1, // 0bit = BEEPER_CALIBRATE_DONE 
        BEEPER_MODE_CONFIRM   = 1 << 1, // 1bit = BEEPER_COMMand
        BEEPER_MODE_ERROR     = 1 << 2, // 2bit = BEEPER_SYSTEM_ERROR
        BEEPER_MODE_ALARM     = 1 << 3, // 3bit = BEEPER_ALARM_GENERAL
        BEEPER_MODE_MOTORS    = 1 << 7; // 7bit = BEEPER_MOTOR_BEEP

    // general_params.imu_order bits numbers
    public static final int IMU_TYPE_MAIN = 1, IMU_TYPE_FRAME = 1 << 1;

    //  Encoder types
    public static final int ENCODER_TYPE_MASK = 15, ENCODER_FORCE_BIT = 1 << 4;
        /**
         * An encoder config value keeps the type in the low four bits (ENCODER_TYPE_MASK) and a
         * force flag in bit 4. For example, 17 & 15 gives type 1 with ENCODER_FORCE_BIT set. The
         * type numbers match the indexes of ENC_TYPE_NAMES.
         */
        public static final int ENC_TYPE_AS5048A = 1, ENC_TYPE_AS5048B = 2, ENC_TYPE_AS5048_PWM = 3, ENC_TYPE_AMT203 = 4, ENC_TYPE_MA3_10BIT = 5, ENC_TYPE_MA3_12BIT = 6, ENC_TYPE_ANALOG = 7, ENC_TYPE_I2C_DRV1 = 8, ENC_TYPE_I2C_DRV2 = 9, ENC_TYPE_I2C_DRV3 = 10, ENC_TYPE_I2C_DRV4 = 11, ENC_TYPE_AS5600_PWM = 12, ENC_TYPE_AS5600_I2C = 13;

    /**
     * These are sent as signed bytes in axis-map form (see axisMapToIndex). The frame pair is
     * present only in the longer profile layouts.
     */
    public int axisTop, axisRight, frameAxisTop, frameAxisRight;
    public int gyroDeadband, gyroSens;
    public int frame_imu_pos, i2c_fast;
    public boolean skip_gyro_cal;

    /**
     * rcCmd holds three entries and menuCmd six. Both are read and written as byte arrays whose
     * length comes from the constructor.
     */
    public int[] rcCmd, menuCmd;
    @XStreamAlias("outputMap")
    public int[] outputMap_general; // deprecated
    /**
     * Stored here rather than in BoardProfile, so reading any profile overwrites this single
     * shared copy.
     */
    public int[] followOffset;
    public int bat_threshold_alarm, bat_threshold_motors, bat_comp_ref, beeper_modes;
    public int beeper_volume;
        /**
         * This field and the others on its line are exchanged only in the longer profile layouts,
         * not with CMD_READ_PARAMS or CMD_WRITE_PARAMS.
         */
        public int[] rcMemory;
    public int general_flags1;
    /**
     * These arrays come from the extended layout only. Most of them are replaced as whole arrays
     * when parse reads them.
     */
    public int[] encoder_types, encoder_offset, encoder_fld_offset, manual_set_time, motor_heating_factor, motor_cooling_factor, encoder_cfgs;
        public int encoder_lpf;
        public int[] encoder_mag_link;
        public int[] motor_gear, encoder_limit_min, encoder_limit_max, encoder_gear_ratio;

    /**
     * Every slot is filled by the constructor and again by clone, so code can index any profile
     * without a null check.
     */
    @XStreamOmitField
    public BoardProfile[] profiles;

    /**
     * The array lengths fixed in the constructor decide how many configs the adj-vars read and
     * write walk through.
     */
    public AdjVarTriggerCfg[] adj_vars_trigger;
    public AdjVarAnalogCfg[] adj_vars_analog;

    @XStreamOmitField
    public int curProfile=0;
    @XStreamOmitField
    public int curIMU=1; // TODO: is it needed in BoardParams???

    /**
     * Created eagerly with default values, so getCurParams returns an instance even before any
     * board data has been parsed.
     */
    private static BoardParams curParams= new BoardParams();

    /**
     * Clamps val into the range [min, max]. For example, constrain(7, 0, 4) gives 4 and
     * constrain(-2, 0, 4) gives 0.
     */
    public static int constrain(int val, int min, int max)
        { return (val<min? min : (val>max? max : val)); }


    /**
     * Indexes axisName directly, so an axis outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public static final String getAxisName(int axis)
        { return axisName[axis]; }

    /**
     * Indexed by encoder type after masking with ENCODER_TYPE_MASK. Index 0 is the disabled state
     * and indexes 1 to 13 follow the ENC_TYPE constants in order.
     */
    public static final String[] ENC_TYPE_NAMES={ "DISABLED", "AS5048A (SPI)", "AS5048B (I2C)", "AS5048A,B (PWM)", "AMT203 (SPI)", "MA3 (10bit PWM)", "MA3 (12bit PWM)", "Analog", "SBGC32_I2C_drv#1", "SBGC32_I2C_drv#2", "SBGC32_I2C_drv#3", "SBGC32_I2C_drv#4", "AS5600 (PWM)", "AS5600 (I2C)" };


    /**
     * Returns the shared static instance itself, so changes made through it are seen by every
     * caller until setCurParams swaps it.
     */
    public static BoardParams getCurParams()
        { return curParams; }
    public static void setCurParams(BoardParams params)
        { curParams= params; }


    /**
     * Sets the defaults that a fresh instance carries until parse overwrites them. It also sizes
     * every array, which decides how many elements the byte-array reads and writes handle.
     */
    public BoardParams()
    {
        // The chained assignment sets all eight fields to 0.
        axisTop= axisRight= frameAxisTop= frameAxisRight= gyroDeadband= gyroSens= frame_imu_pos= i2c_fast= 0;
        skip_gyro_cal= false;

        // Each three-element array has one slot per axis (ROLL, PITCH, YAW).
        rcCmd= new int[3];
        menuCmd= new int[6];
        outputMap_general= new int[3];
        followOffset= new int[3];
        bat_threshold_alarm= bat_threshold_motors= bat_comp_ref= 0;
        // beeper_volume is the only general field given a non-zero default.
        beeper_volume= 50; beeper_modes= 0;
            rcMemory= new int[3];
        general_flags1= 0;
        encoder_types= new int[3];
        encoder_offset= new int[3];
            reserved_encoder_type= reserved_encoder_cfg= 0;
        encoder_fld_offset= new int[3];
        manual_set_time= new int[3]; motor_heating_factor= new int[3]; motor_cooling_factor= new int[3];
        encoder_cfgs= new int[3];
            encoder_lpf= 0;
            encoder_mag_link= new int[3];
            motor_gear= new int[3]; encoder_limit_min= new int[3]; encoder_limit_max= new int[3]; encoder_gear_ratio= new int[3];

        // Every profile slot gets its own BoardProfile, so no two slots share an instance.
        profiles= new BoardProfile[NUM_PROFILES_MAX];
        for (int k=0; k<NUM_PROFILES_MAX; k++)
            profiles[k]= new BoardProfile();

        // Ten trigger configs and fifteen analog configs. These counts set how many entries
        // parseAdjVarsReadCmd and formatAdjVarsWriteCmd process.
        adj_vars_trigger= new AdjVarTriggerCfg[10];
        for (int k=0; k<adj_vars_trigger.length; k++)
            adj_vars_trigger[k]= new AdjVarTriggerCfg();
        adj_vars_analog= new AdjVarAnalogCfg[15];
        for (int k=0; k<adj_vars_analog.length; k++)
            adj_vars_analog[k]= new AdjVarAnalogCfg();
    }

    
    /*** Note! You may change variables of results of the following functions
         - they're pointers to params/profiles structures
     ***/

    public BoardProfile getCurProfile()
        { return profiles[curProfile]; }


    /**
     * Reads one command payload into this object. General fields are overwritten whatever the
     * profile, and profile-specific fields go into profiles[profile]. A profile outside
     * 0..NUM_PROFILES_MAX-1 is rejected before anything is read, so the object is left unchanged
     * in that case.
     */
    public void parse(SerialCommand cmd, int profile) throws IOException
    {
        logger.info("Parsing cmd "+cmd.id+" for profile "+profile+"..");

        // Checking here stops profiles[profile] from throwing an unchecked index exception and
        // reports it as an IOException instead.
        if ((profile<0)||(profile>=NUM_PROFILES_MAX))
             throw new IOException("Wrong profile "+profile);
        BoardProfile p= profiles[profile];

        // Extended layout: filter settings, encoder and motor settings, and the outer PI gains.
        if (cmd.id==SerialCommand.CMD_READ_PARAMS_EXT) {
            // These values are read before the flag loop below, which doubles the notch
            // frequencies in place. The order must stay like this.
            p.notchFreq1= cmd.readByte3(); p.notchWidth1= cmd.readByte3();
            p.notchFreq2= cmd.readByte3(); p.notchWidth2= cmd.readByte3();
            p.notchFreq3= cmd.readByte3(); p.notchWidth3= cmd.readByte3();
            p.lpfFreq= cmd.readWord3();
            for (int axis=0; axis<3; axis++) {
                int f= cmd.readByte();
                // Each axis has one flag byte: bit 0 enables notch 1, bit 1 notch 2, bit 2 notch 3
                // and bit 3 the low-pass filter. For example, f = 5 enables notch 1 and notch 3
                // only.
                p.notchEnabled1[axis]= (f&1)>0; p.notchEnabled2[axis]= (f&2)>0; p.notchEnabled3[axis]= (f&4)>0; p.lpfEnabled[axis]= (f&8)>0;
                // The frequencies travel as half their value. A byte of 100 is stored as 200, and
                // formatWriteCommand halves it again when sending.
                p.notchFreq1[axis]*= 2; p.notchFreq2[axis]*= 2; p.notchFreq3[axis]*= 2;
            }
            // These assignments replace the field arrays with whatever the read methods return,
            // instead of filling the arrays the constructor made.
            encoder_offset= cmd.readWord3();
            encoder_fld_offset= cmd.readWord3();
            manual_set_time= cmd.readByte3();
            motor_heating_factor= cmd.readByte3();
            motor_cooling_factor= cmd.readByte3();
            reserved_encoder_type= cmd.readByte();
            reserved_encoder_cfg= cmd.readByte();
                encoder_lpf= cmd.readByte();
                encoder_mag_link= cmd.readByte3();
                motor_gear= cmd.readWordUnsigned3();
                // The limits are read as signed bytes, unlike the unsigned bytes around them.
                encoder_limit_min= cmd.readByteSignedArr(3); encoder_limit_max= cmd.readByteSignedArr(3);
            p.notchGain1= cmd.readByte3(); p.notchGain2= cmd.readByte3(); p.notchGain3= cmd.readByte3();
            beeper_volume= cmd.readByte();
            // Unlike its neighbours, this array is filled element by element, so the constructor's
            // three-element array is kept and reused.
            for (int axis=0; axis<3; axis++)
                encoder_gear_ratio[axis]= cmd.readWordUnsigned();
            encoder_types= cmd.readByte3();
            encoder_cfgs= cmd.readByte3();
            p.outerP= cmd.readByte3(); p.outerI= cmd.readByte3();
            // reserved_ext is passed in as the destination array, which ends the extended block.
            cmd.readByteArr(p.reserved_ext);

        } else {  // BoardProfile params        

            // Profile layout: six values per axis in the order P, I, D, power, invert, poles, read
            // axis by axis rather than field by field.
            for (int axis=0; axis<3; axis++) {
                p.P[axis]= cmd.readByte(); p.I[axis]= cmd.readByte(); p.D[axis]= cmd.readByte();
                p.power[axis]= cmd.readByte(); p.invert[axis]= cmd.readBoolean(); p.poles[axis]= cmd.readByte();
            }
            p.angleAccLimit= cmd.readByte();

            for (int i=0; i<2; i++)
                p.extFCGain[i]= cmd.readByteSigned();

            for (int axis=0; axis<3; axis++) {
                p.rcMinAngle[axis]= cmd.readWord(); p.rcMaxAngle[axis]= cmd.readWord();
                p.rcMode[axis]= cmd.readByte(); p.rcLPF[axis]= cmd.readByte(); p.rcSpeed[axis]= cmd.readByte();
                p.rcFollow[axis]= cmd.readByteSigned();
            }
            // These four values are read in a fixed order that formatWriteCommand matches exactly.
            p.gyroTrust= cmd.readByte(); p.useModel= cmd.readBoolean(); p.pwmFreq= cmd.readByte(); p.serialSpeed= cmd.readByte();
            for (int i=0; i<p.rcTrim.length; i++)
                p.rcTrim[i]= cmd.readByteSigned();
            p.rcDeadband= cmd.readByte(); p.rcExpoRate= cmd.readByte();

            p.rcVirtMode= cmd.readByte();
            cmd.readByteArr(p.rcMap);
            cmd.readByteArr(p.rcMix);

            p.followMode= cmd.readByte(); p.followDeadband= cmd.readByte(); p.followExpoRate= cmd.readByte();
            for (int axis=0; axis<3; axis++)
                followOffset[axis]= cmd.readByteSigned();

            // The same two orientation fields are read for every profile id and overwrite the
            // shared values.
            axisTop= cmd.readByteSigned(); axisRight= cmd.readByteSigned();
            // CMD_READ_PARAMS carries the shorter layout without the frame IMU axes and position.
            // It pairs with CMD_WRITE_PARAMS, which skips the same fields, so both checks must
            // change together.
            if (cmd.id!=SerialCommand.CMD_READ_PARAMS) {
                frameAxisTop= cmd.readByteSigned(); frameAxisRight= cmd.readByteSigned();
                frame_imu_pos= cmd.readByte();
            }
            // These four are read after the optional frame-IMU fields, so they land at a different
            // payload offset in the short layout.
            gyroDeadband= cmd.readByte(); gyroSens= cmd.readByte(); i2c_fast= cmd.readByte();
            skip_gyro_cal= cmd.readBoolean();

            // The destination arrays are passed in, so their constructor lengths (3 and 6) decide
            // how many entries are read.
            cmd.readByteArr(rcCmd); cmd.readByteArr(menuCmd);
            cmd.readByteArr(p.outputMap);
            bat_threshold_alarm= cmd.readWord(); bat_threshold_motors= cmd.readWord(); bat_comp_ref= cmd.readWord();
            beeper_modes= cmd.readByte();

            p.follow_roll_mix_start= cmd.readByte(); p.follow_roll_mix_range= cmd.readByte();
            cmd.readByteArr(p.boosterPower);

            cmd.readByteArr(p.followSpeed);
            p.frameAngleFromMotors= cmd.readBoolean();

            // The tail block from rcMemory to curIMU exists only in the longer layout. It is
            // skipped for CMD_READ_PARAMS here and for CMD_WRITE_PARAMS in formatWriteCommand, and
            // the field order must stay identical in both methods.
            if (cmd.id!=SerialCommand.CMD_READ_PARAMS) {
                    cmd.readWordArr(rcMemory);
                // The servo rate travels in units of ten. A byte of 25 is stored as 250, and the
                // write side divides by 10, so 255 would be sent back as 25.
                cmd.readByteArr(p.servoOut); p.servoRate= cmd.readByte()*10;
                p.adaptivePIDEnabled= cmd.readByte(); p.adaptivePIDThreshold= cmd.readByte(); p.adaptivePIDRate= cmd.readByte(); p.adaptivePIDRecoveryFactor= cmd.readByte();
                cmd.readByteArr(p.followLPF);
                // Read as unsigned 16-bit values so that high flag bits are not turned into
                // negative numbers.
                general_flags1= cmd.readWordUnsigned();
                p.profile_flags1= cmd.readWordUnsigned();
                p.spektrumMode= cmd.readByte();
                cmd.readByteArr(p.reserved);
                curIMU= cmd.readByte();
            }
            // The last byte of every profile layout. Out-of-range values are clamped, so a 7
            // becomes 4 and getCurProfile can still index profiles.
            curProfile= constrain(cmd.readByte(), 0, 4);
        }

        // Runs after either branch as the final step, once every field of the chosen layout has
        // been consumed.
        cmd.checkFinished();
    }


    /**
     * Reads the ten trigger configs and then the fifteen analog configs in array order. Each
     * config reads its own bytes, and the order matches formatAdjVarsWriteCmd. Unlike parse, it
     * does not call checkFinished at the end.
     */
    public void parseAdjVarsReadCmd(SerialCommand cmd) throws IOException
    {
        logger.info("Parsing adj.vars configuration..");

        for (int i=0; i<adj_vars_trigger.length; i++)
             adj_vars_trigger[i].readCfgCmd(cmd);
        for (int i=0; i<adj_vars_analog.length; i++)
             adj_vars_analog[i].readCfgCmd(cmd);
    }


    /**
     * Builds the write command for one profile. The payload starts with the profile byte and is
     * followed by the same fields parse reads, in the same order. Any failure inside, including a
     * profile id outside the profiles array, is logged and rethrown as an IOException that keeps
     * the original exception as its cause.
     */
    public SerialCommand formatWriteCommand(int profile, boolean extended) throws IOException {

        try {
            // Boards with boardVer 30 or above get CMD_WRITE_PARAMS_EXT for extended parameters or
            // CMD_WRITE_PARAMS_3 for the profile block. Older boards, or no known board info, get
            // CMD_WRITE_PARAMS and the short layout, and the extended flag is then ignored.
            int cmd_id= (BoardInfo.getBoardInfo()!=null&&BoardInfo.getBoardInfo().boardVer>=30) ? (extended?SerialCommand.CMD_WRITE_PARAMS_EXT:SerialCommand.CMD_WRITE_PARAMS_3) : SerialCommand.CMD_WRITE_PARAMS;
            // The command is created with SerialCommand.MAX_SIZE capacity, and its id then decides
            // which layout the branches below write.
            SerialCommand cmd= new SerialCommand(cmd_id, SerialCommand.MAX_SIZE);
            // The profile number comes first in every write layout, ahead of the parameter fields.
            cmd.writeByte(profile);
            // Any exception raised by an invalid profile here is turned into an IOException by the
            // catch block below.
            BoardProfile p= profiles[profile];

            if (cmd.id==SerialCommand.CMD_WRITE_PARAMS_EXT) {

                // The halves go into temporary arrays so the stored frequencies are left
                // unchanged. For example, 200 is sent as 100, and an odd 201 also becomes 100
                // because integer division drops the remainder.
                int[] freq1= new int[3], freq2= new int[3], freq3= new int[3];
                for (int axis=0; axis<3; axis++) {
                    freq1[axis]= p.notchFreq1[axis]/2; freq2[axis]= p.notchFreq2[axis]/2; freq3[axis]= p.notchFreq3[axis]/2;
                }
                cmd.writeByteArr(freq1); cmd.writeByteArr(p.notchWidth1); cmd.writeByteArr(freq2); cmd.writeByteArr(p.notchWidth2); cmd.writeByteArr(freq3); cmd.writeByteArr(p.notchWidth3);
                cmd.writeWordArr(p.lpfFreq);
                for (int axis=0; axis<3; axis++) {
                    // Packs the four enable flags into the bit positions parse decodes: notch 1 in
                    // bit 0, notch 2 in bit 1, notch 3 in bit 2 and the low-pass filter in bit 3.
                    int f=0; if (p.notchEnabled1[axis]) f|=1; if (p.notchEnabled2[axis]) f|=2; if (p.notchEnabled3[axis]) f|=4; if (p.lpfEnabled[axis]) f|=8;
                    cmd.writeByte(f);
                }
                cmd.writeWordArr(encoder_offset);
                cmd.writeWordArr(encoder_fld_offset);
                cmd.writeByteArr(manual_set_time);
                cmd.writeByteArr(motor_heating_factor);
                cmd.writeByteArr(motor_cooling_factor);
                cmd.writeByte(reserved_encoder_type);
                cmd.writeByte(reserved_encoder_cfg);
                    cmd.writeByte(encoder_lpf);
                    cmd.writeByteArr(encoder_mag_link);
                    cmd.writeWordArr(motor_gear);
                    cmd.writeByteArr(encoder_limit_min); cmd.writeByteArr(encoder_limit_max);
                cmd.writeByteArr(p.notchGain1); cmd.writeByteArr(p.notchGain2); cmd.writeByteArr(p.notchGain3);
                cmd.writeByte(beeper_volume);
                // Written one word per axis, matching the element-by-element read in parse.
                for (int axis=0; axis<3; axis++)
                    cmd.writeWord(encoder_gear_ratio[axis]);
                cmd.writeByteArr(encoder_types);
                cmd.writeByteArr(encoder_cfgs);
                cmd.writeByteArr(p.outerP); cmd.writeByteArr(p.outerI);
                cmd.writeByteArr(p.reserved_ext);

            } else {  // BoardProfile params

                // This branch serves both CMD_WRITE_PARAMS_3 and CMD_WRITE_PARAMS. Only the two
                // conditional blocks below differ between them.
                for (int axis=0; axis<3; axis++) {
                    cmd.writeByte(p.P[axis]); cmd.writeByte(p.I[axis]); cmd.writeByte(p.D[axis]);
                    cmd.writeByte(p.power[axis]); cmd.writeBoolean(p.invert[axis]); cmd.writeByte(p.poles[axis]);
                }
                cmd.writeByte(p.angleAccLimit);

            for (int i=0; i<2; i++)
                cmd.writeByteSigned(p.extFCGain[i]);

                for (int axis=0; axis<3; axis++) {
                    cmd.writeWord(p.rcMinAngle[axis]); cmd.writeWord(p.rcMaxAngle[axis]);
                    cmd.writeByte(p.rcMode[axis]); cmd.writeByte(p.rcLPF[axis]); cmd.writeByte(p.rcSpeed[axis]);
                    cmd.writeByteSigned(p.rcFollow[axis]);
                }
                cmd.writeByte(p.gyroTrust); cmd.writeBoolean(p.useModel); cmd.writeByte(p.pwmFreq); cmd.writeByte(p.serialSpeed);
                for (int i=0; i<p.rcTrim.length; i++)
                     cmd.writeByteSigned(p.rcTrim[i]);
                cmd.writeByte(p.rcDeadband); cmd.writeByte(p.rcExpoRate);

                cmd.writeByte(p.rcVirtMode);
                for (int i=0; i<p.rcMap.length; i++)
                     cmd.writeByte(p.rcMap[i]);
                for (int i=0; i<p.rcMix.length; i++)
                    cmd.writeByte(p.rcMix[i]);

                cmd.writeByte(p.followMode); cmd.writeByte(p.followDeadband); cmd.writeByte(p.followExpoRate);
                for (int axis=0; axis<3; axis++)
                    cmd.writeByteSigned(followOffset[axis]);

                cmd.writeByteSigned(axisTop); cmd.writeByteSigned(axisRight);
                // For CMD_WRITE_PARAMS_3 the frame-IMU fields are included. This mirrors the
                // CMD_READ_PARAMS check in parse.
                if (cmd.id!=SerialCommand.CMD_WRITE_PARAMS) {
                    cmd.writeByteSigned(frameAxisTop); cmd.writeByteSigned(frameAxisRight);
                    cmd.writeByte(frame_imu_pos);
                }
                cmd.writeByte(gyroDeadband); cmd.writeByte(gyroSens); cmd.writeByte(i2c_fast);
                cmd.writeBoolean(skip_gyro_cal);

                cmd.writeByteArr(rcCmd); cmd.writeByteArr(menuCmd);
                cmd.writeByteArr(p.outputMap);
                cmd.writeWord(bat_threshold_alarm); cmd.writeWord(bat_threshold_motors); cmd.writeWord(bat_comp_ref);
                cmd.writeByte(beeper_modes);

                cmd.writeByte(p.follow_roll_mix_start); cmd.writeByte(p.follow_roll_mix_range);
                cmd.writeByteArr(p.boosterPower);

                cmd.writeByteArr(p.followSpeed);
                cmd.writeBoolean(p.frameAngleFromMotors);

                // This tail must mirror the conditional tail in parse field for field, or every
                // later byte, including curProfile, is misplaced.
                if (cmd.id!=SerialCommand.CMD_WRITE_PARAMS) {
                        cmd.writeWordArr(rcMemory);
                    // Divided by 10 to undo the factor applied when parsing.
                    cmd.writeByteArr(p.servoOut); cmd.writeByte(p.servoRate/10);
                    cmd.writeByte(p.adaptivePIDEnabled); cmd.writeByte(p.adaptivePIDThreshold); cmd.writeByte(p.adaptivePIDRate); cmd.writeByte(p.adaptivePIDRecoveryFactor);
                    cmd.writeByteArr(p.followLPF);
                    cmd.writeWord(general_flags1);
                    cmd.writeWord(p.profile_flags1);
                    cmd.writeByte(p.spektrumMode);
                    cmd.writeByteArr(p.reserved);
                    cmd.writeByte(curIMU);
                }
                // Sent last in both profile layouts, after the optional tail.
                cmd.writeByte(curProfile);
            }

            return cmd;

        } catch (Exception e) {
            // The message and the cause are kept, so callers see a single IOException type
            // whatever failed.
            logger.error("Failed to format command from params: "+e.toString());
            throw new IOException("Failed to format command from params", e);
        }
    }


    /**
     * Writes the trigger configs and then the analog configs in the same order that
     * parseAdjVarsReadCmd reads them, then pads the payload.
     */
    public SerialCommand formatAdjVarsWriteCmd() throws IOException
    {
        logger.info("Formatting adj.vars configuration..");

        SerialCommand cmd= new SerialCommand(SerialCommand.CMD_WRITE_ADJ_VARS_CFG, SerialCommand.MAX_SIZE);
        for (int i=0; i<adj_vars_trigger.length; i++)
             adj_vars_trigger[i].writeCfgCmd(cmd);
        for (int i=0; i<adj_vars_analog.length; i++)
             adj_vars_analog[i].writeCfgCmd(cmd);
        // The padding depends on how many bytes the configs wrote. For example, after 120 bytes it
        // adds 8 more.
        cmd.writeEmptyArr(128-cmd.len);  // pad the adj.vars block to 128 bytes

        return cmd;
    }


    /**
     * Starts from a shallow copy and then replaces each profile and most array fields with its own
     * copy. Any array field not reassigned here stays shared with the original, so a new array
     * field needs its own copy line.
     */
    @Override
    public BoardParams clone() throws CloneNotSupportedException
    {
        // Scalars and the XStream-omitted selection fields are copied by value in this step.
        BoardParams copy= (BoardParams)super.clone();
        // A new profiles array filled with per-profile clones, so editing a profile in the copy
        // leaves the original unchanged.
        copy.profiles= new BoardProfile[profiles.length];
        copy.followOffset= Arrays.copyOf(followOffset, followOffset.length);
        for (int i=0; i<profiles.length; i++)
            copy.profiles[i]= profiles[i].clone();
        copy.rcCmd= Arrays.copyOf(rcCmd, rcCmd.length);
        copy.menuCmd= Arrays.copyOf(menuCmd, menuCmd.length);
        copy.manual_set_time= Arrays.copyOf(manual_set_time, manual_set_time.length);
        copy.motor_heating_factor= Arrays.copyOf(motor_heating_factor, motor_heating_factor.length);
        copy.motor_cooling_factor= Arrays.copyOf(motor_cooling_factor, motor_cooling_factor.length);
        copy.encoder_offset= Arrays.copyOf(encoder_offset, encoder_offset.length);
        copy.encoder_fld_offset= Arrays.copyOf(encoder_fld_offset, encoder_fld_offset.length);
            copy.rcMemory= Arrays.copyOf(rcMemory, rcMemory.length);
            copy.encoder_mag_link= Arrays.copyOf(encoder_mag_link, encoder_mag_link.length);
            copy.motor_gear= Arrays.copyOf(motor_gear, motor_gear.length);
            copy.encoder_limit_min= Arrays.copyOf(encoder_limit_min, encoder_limit_min.length);
            copy.encoder_limit_max= Arrays.copyOf(encoder_limit_max, encoder_limit_max.length);
            copy.encoder_gear_ratio= Arrays.copyOf(encoder_gear_ratio, encoder_gear_ratio.length);
        // The adjustable-variable arrays are copied through their own classes' copyOf helpers
        // rather than Arrays.copyOf.
        copy.adj_vars_trigger= AdjVarTriggerCfg.copyOf(adj_vars_trigger);
        copy.adj_vars_analog= AdjVarAnalogCfg.copyOf(adj_vars_analog);
        copy.encoder_types= Arrays.copyOf(encoder_types, encoder_types.length);
        copy.encoder_cfgs= Arrays.copyOf(encoder_cfgs, encoder_cfgs.length);
        return copy;
    }


    /**
     * Compares profiles[profile] of both objects plus the general fields listed below. The result
     * is true only if every listed comparison holds. An invalid profile index throws instead of
     * returning false.
     */
    public boolean compare(BoardParams p, int profile)
    {
        // Relies on BoardProfile.equals for the per-profile fields.
        boolean res= profiles[profile].equals(p.profiles[profile]);

        // The &= operator does not short-circuit, so every comparison runs even after a mismatch.
        res&= axisTop==p.axisTop; res&= axisRight==p.axisRight; res&= frameAxisTop==p.frameAxisTop; res&= frameAxisRight==p.frameAxisRight; 
        res&= gyroDeadband==p.gyroDeadband; res&= gyroSens==p.gyroSens; res&= i2c_fast==p.i2c_fast; res&= skip_gyro_cal==p.skip_gyro_cal;
        res&= frame_imu_pos==p.frame_imu_pos;
        res&= Arrays.equals(rcCmd, p.rcCmd); res&= Arrays.equals(menuCmd, p.menuCmd);
        res&= Arrays.equals(followOffset, p.followOffset); 
        res&= bat_threshold_alarm==p.bat_threshold_alarm; res&= bat_threshold_motors==p.bat_threshold_motors; res&= bat_comp_ref==p.bat_comp_ref; res&= beeper_modes==p.beeper_modes;
        res&= Arrays.equals(manual_set_time, p.manual_set_time); res&= Arrays.equals(motor_heating_factor, p.motor_heating_factor); res&= Arrays.equals(motor_cooling_factor, p.motor_cooling_factor);
        res&= Arrays.equals(encoder_offset, p.encoder_offset); res&= Arrays.equals(encoder_fld_offset, p.encoder_fld_offset); res&= Arrays.equals(encoder_types, p.encoder_types); res&= Arrays.equals(encoder_cfgs, p.encoder_cfgs);
            res&= Arrays.equals(rcMemory, p.rcMemory);
            // Arrays.equals compares the config objects element by element with their equals
            // methods.
            res&= encoder_lpf==p.encoder_lpf; res&= Arrays.equals(encoder_mag_link, p.encoder_mag_link); res&= Arrays.equals(adj_vars_trigger, p.adj_vars_trigger); res&= Arrays.equals(adj_vars_analog, p.adj_vars_analog);
            res&= Arrays.equals(motor_gear, p.motor_gear); res&= Arrays.equals(encoder_limit_min, p.encoder_limit_min); res&= Arrays.equals(encoder_limit_max, p.encoder_limit_max);
            res&= general_flags1==p.general_flags1; res&= Arrays.equals(encoder_gear_ratio, p.encoder_gear_ratio);
        res&= beeper_volume==p.beeper_volume;

        return res;
    }


    /**
     * Turns an axis code into an index for axisMapNames. Codes 1, 2 and 3 give indexes 0, 1 and 2,
     * and codes -1, -2 and -3 give 3, 4 and 5. Larger codes are capped, so 7 gives index 2 and -9
     * gives 5. A code of 0 gives index 2, which is why axisMapToString handles 0 separately.
     */
    public static int axisMapToIndex(int val)
        { return (val>0? Math.min(val-1, 2) : Math.min(2-val, 5)); }

    /**
     * The inverse of axisMapToIndex for indexes 0 to 5. Indexes 0..2 give codes 1..3, and index 4
     * gives code 2 - 4 = -2.
     */
    public static int axisIndexToMap(int index)
        { return (index>2? 2-index : index+1); }

    public static final String[] axisMapNames={ "X", "Y", "Z", "-X", "-Y", "-Z" };
    
    /**
     * A code of 0 is shown as ?, and any other code goes through axisMapToIndex. For example, -3
     * is shown as -Z.
     */
    public static String axisMapToString(int val)
        { return (val!=0 ? axisMapNames[axisMapToIndex(val)] : "?"); }


    /**
     * Present only in the extended layout, and set to 0 by the constructor.
     */
    public int reserved_encoder_type, reserved_encoder_cfg;


    /**
     * Only the two types listed here count as SPI.
     */
    public static boolean is_encoder_SPI(int type)
        { return type==ENC_TYPE_AS5048A||type==ENC_TYPE_AMT203; }

    /**
     * Covers the four consecutive driver types 8 to 11 inclusive.
     */
    public static boolean is_encoder_i2c_drv(int type)
        { return type>=ENC_TYPE_I2C_DRV1&&type<=ENC_TYPE_I2C_DRV4; }


    /**
     * Writes the name straight into the stored profile. Ids at or above the profile count are
     * ignored without an error.
     */
    public void setProfileName(int profileId, String name)
    {
        if (profileId<profiles.length)
             profiles[profileId].profileName= name;
    }


    /**
     * Clears the masked bits and then sets them again only when state is true. For example,
     * updateBit(6, 2, false) gives 4, and updateBit(4, 1, true) gives 5.
     */
    public static int updateBit(int var, int bitMask, boolean state)
        { return (var& ~bitMask) | (state? bitMask : 0); }


    // Correcting old profiles..

    public void onFirmwareVersionChange(int old_ver, int cur_ver)
    {
        logger.info("Loaded profile is for old firmware ver="+ old_ver);
    }

    /**
     * Only profiles saved by older application versions are changed. The migration copies the
     * deprecated general output map into each profile.
     */
    public void onAppVersionChange(int old_ver, int cur_ver)
    {
        logger.info("Loaded profile is for old GUI ver="+ old_ver);

        // Arrays.copyOf gives each profile its own array, so later edits to one profile's map
        // leave the others and outputMap_general unchanged. For old_ver 2449 or later nothing is
        // modified.
        if (old_ver<2449) // old profiles: copy the general output map into every profile
            for (BoardProfile p: profiles)
                p.outputMap= Arrays.copyOf(outputMap_general, outputMap_general.length);
    }
}
