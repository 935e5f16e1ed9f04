/*
 * Builds the option lists that fill the parameter editor's drop-downs, each as a new list pairing
 * a numeric id with a label, or as a plain array of labels. Most builders take a board version,
 * either passed in or read from a BoardInfo, and add extra entries once it reaches BOARD_VER_3, so
 * older boards see only the base set. Labels come either from the application's resource map, for
 * localized text, or from fixed strings in the code. Nothing is cached: each call builds a fresh
 * list, which a caller can hand straight to a model such as SpravComboBoxModel.
 */
package sbgc.ui;

import java.util.ArrayList;

import org.jdesktop.application.ResourceMap;

import sbgc.object.BatInfo;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.Sprav;

import callalin.CallaLinApp;
import callalin.CallaLinView;

public class ParamsUIFactory
{

	/**
	 * Board-version threshold; every builder here that checks a version adds its extended entries
	 * when the version is at least this value, and treats anything below it, including 0, as the
	 * older board.
	 */
	public final static int BOARD_VER_3 = 30;

	// ----------------------------------------
    static public ArrayList<Sprav> getCmdList( int boardVer)
    {
    	// Builds the commands a button or input can trigger, each keeping its BoardParams id, so
    	// the display order here need not follow id order.
    	ResourceMap resourceMap = CallaLinApp.getResourceMap();
        ArrayList<Sprav> cmd_list= new ArrayList<Sprav>();

        cmd_list.add(new Sprav( BoardParams.CMD_NO,resourceMap.getString("cmd.no_action") ));
        // Profile labels are formatted from a resource pattern with the profile's current name;
        // getProfileName takes a zero-based index, so CMD_PROFILE1 pairs with index 0.
        cmd_list.add(new Sprav( BoardParams.CMD_PROFILE1,resourceMap.getString("cmd.use_profile",CallaLinView.getProfileName(0)) ));
        cmd_list.add(new Sprav( BoardParams.CMD_PROFILE2,resourceMap.getString("cmd.use_profile",CallaLinView.getProfileName(1)) ));
        cmd_list.add(new Sprav( BoardParams.CMD_PROFILE3,resourceMap.getString("cmd.use_profile",CallaLinView.getProfileName(2)) ));

        // Profiles 4 and 5 appear only from BOARD_VER_3 on, so a board reporting version 29 gets
        // three profile entries.
        if ( boardVer >= BOARD_VER_3 )
        {
            cmd_list.add(new Sprav( BoardParams.CMD_PROFILE4,resourceMap.getString("cmd.use_profile",CallaLinView.getProfileName(3)) ));
            cmd_list.add(new Sprav( BoardParams.CMD_PROFILE5,resourceMap.getString("cmd.use_profile",CallaLinView.getProfileName(4)) ));
        }
        cmd_list.add(new Sprav(BoardParams.CMD_CALIB_ACC,resourceMap.getString("cmd.calibrate_acc")));
        cmd_list.add(new Sprav(BoardParams.CMD_CALIB_GYRO,resourceMap.getString("cmd.calibrate_gyro")));
        cmd_list.add(new Sprav(BoardParams.CMD_SWAP_PITCH_ROLL,resourceMap.getString("cmd.swap_roll_pitch")));
        cmd_list.add(new Sprav(BoardParams.CMD_SWAP_YAW_ROLL,resourceMap.getString("cmd.swap_yaw_roll")));
        cmd_list.add(new Sprav(BoardParams.CMD_SET_ANGLE,resourceMap.getString("cmd.set_tilt_by_hands")));
        cmd_list.add(new Sprav(BoardParams.CMD_RESET,resourceMap.getString("cmd.reset")));
        cmd_list.add(new Sprav(BoardParams.CMD_MOTOR_TOGGLE,resourceMap.getString("cmd.motor_toggle")));
        cmd_list.add(new Sprav(BoardParams.CMD_MOTOR_ON,resourceMap.getString("cmd.motor_on")));
        cmd_list.add(new Sprav(BoardParams.CMD_MOTOR_OFF,resourceMap.getString("cmd.motor_off")));
        // Second version-gated block, appended after the common commands, so on newer boards these
        // always follow the motor commands.
        if ( boardVer >= BOARD_VER_3 )
        {
            cmd_list.add(new Sprav(BoardParams.CMD_FRAME_UPSIDE_DOWN,resourceMap.getString("cmd.frame_upside_down")));
            cmd_list.add(new Sprav(BoardParams.CMD_AUTO_PID,resourceMap.getString("cmd.auto_pid")));
            cmd_list.add(new Sprav(BoardParams.CMD_LOOK_DOWN,resourceMap.getString("cmd.look_down")));
            cmd_list.add(new Sprav(BoardParams.CMD_HOME_POSITION,resourceMap.getString("cmd.home_position")));
            cmd_list.add(new Sprav(BoardParams.CMD_RC_BIND,resourceMap.getString("cmd.rc_bind")));
            cmd_list.add(new Sprav(BoardParams.CMD_CALIB_GYRO_TEMP,resourceMap.getString("cmd.calibrate_gyro_temperature")));
            cmd_list.add(new Sprav(BoardParams.CMD_CALIB_ACC_TEMP,resourceMap.getString("cmd.calibrate_acc_temperature")));
            cmd_list.add(new Sprav(BoardParams.CMD_BUTTON_PRESS,resourceMap.getString("cmd.menu_button_press")));

            // Script slots 1..5 map to ids CMD_RUN_SCRIPT1 (23) to 27, for example i=0 gives id 23
            // with label slot 1. The next entry uses 33, so 28..32 do not appear here.
            for (int i = 0; i < 5; i++ )
                cmd_list.add(new Sprav(BoardParams.CMD_RUN_SCRIPT1+i,resourceMap.getString("cmd.run_script_slot",i+1)));

            cmd_list.add(new Sprav(BoardParams.CMD_CALIB_MAG,resourceMap.getString("cmd.menu_calibrate_mag")));
        }

        return cmd_list;
    }

	// ------------------------------------------------------------------------
    static public ArrayList<Sprav> getRCMapList( BoardInfo bi )
    {
    	// A null BoardInfo leaves both versions at 0, which selects the older-board branch below
    	// and skips the API channels.
    	int boardVer = 0;
    	int fwVer = 0;
    	if( bi != null ) {
    		boardVer = bi.getBoardVersion();
    		fwVer = bi.getFirmwareVersion();
    	}
        ResourceMap resourceMap = CallaLinApp.getResourceMap();
        ArrayList<Sprav> rcmap_list = new ArrayList<Sprav>();

        rcmap_list.add(new Sprav( BoardParams.INPUT_NO,resourceMap.getString("option.noInput")));

        // Both branches list the roll and pitch PWM inputs, but the analog entries differ: newer
        // boards use the ADC ids, older boards use literal ids 33 to 36.
        if ( boardVer >= BOARD_VER_3 )
        {
            //3.0
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_ROLL,"RC_ROLL - PWM" ));
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_PITCH,"RC_PITCH - PWM" ));
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_YAW,"RC_YAW - PWM" ));

            rcmap_list.add(new Sprav( BoardParams.EXT_FC_INPUT_ROLL,"FC_ROLL - PWM" ));
            rcmap_list.add(new Sprav( BoardParams.EXT_FC_INPUT_PITCH,"FC_PITCH - PWM" ));

            //analog - v3
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_ADC1,"ADC1 - analog" ));
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_ADC2,"ADC2 - analog" ));
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_ADC3,"ADC3 - analog" ));
        }
        else
        {
            // b2.x
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_ROLL,"RC_ROLL - PWM" ));
            rcmap_list.add(new Sprav( BoardParams.RC_INPUT_PITCH,"RC_PITCH - PWM" ));
            rcmap_list.add(new Sprav( BoardParams.EXT_FC_INPUT_ROLL,"EXT_ROLL - PWM" ));
            rcmap_list.add(new Sprav( BoardParams.EXT_FC_INPUT_PITCH,"EXT_PITCH - PWM" ));
            //analog
            rcmap_list.add(new Sprav( 33,"RC_ROLL - analog" ));
            rcmap_list.add(new Sprav( 34,"RC_PITCH - analog" ));
            rcmap_list.add(new Sprav( 35,"EXT_ROLL - analog" ));
            rcmap_list.add(new Sprav( 36,"EXT_PITCH - analog" ));
        }

        // Virtual channel ids set bit 0x40 and carry the channel number in the low bits: channel 1
        // becomes 0x41 (65) and channel 32 becomes 0x60 (96); numbers stay below 0x40, so the OR
        // acts like addition.
        final int RC_CONTROL_VIRT_CH = 0x40;

        // Older boards expose 8 virtual channels, newer ones 32.
        int cnt = 8;
        if ( boardVer >= BOARD_VER_3 )
            cnt = 8*4;

        // virtual channels from 1 to 8 or 1 to 32
        for (int i=1; i<=cnt; i++)
        {
            rcmap_list.add(new Sprav(RC_CONTROL_VIRT_CH|i, "RC_VIRT_CH_"+(i)));
        }

        // API virtual channels need both a newer board and firmware at least 2430; they use bit
        // 0x80, so channel 1 is 129 and channel 32 is 160, apart from the 0x40 range.
        if ( boardVer >= BOARD_VER_3 && fwVer >= 2430 )
        {
            final int API_CONTROL_VIRT_CH = 0x80;
            for (int i=1; i<=32; i++)
            {
                rcmap_list.add(new Sprav(API_CONTROL_VIRT_CH|i, "API_VIRT_CH_"+i));
            }
        }

        return rcmap_list;
    }

	// -------------------------------------------------
    static public ArrayList<Sprav> getRCVirtModeList( int boardVer)
    {
        // RC_VIRT_MODE_API (10) is not contiguous with 0..3, so callers must select by id, not
        // position.
        ArrayList<Sprav> rcmode_list= new ArrayList<Sprav>();

        // Normal and Sum-PPM are offered on every board; the other three modes only from
        // BOARD_VER_3.
        rcmode_list.add(new Sprav( BoardParams.RC_VIRT_MODE_NORMAL,"Normal (PWM or Analog)"));
        rcmode_list.add(new Sprav( BoardParams.RC_VIRT_MODE_CPPM,"Sum-PPM" ));
        if ( boardVer >= BOARD_VER_3 )
        {
            rcmode_list.add(new Sprav( BoardParams.RC_VIRT_MODE_SBUS,"Futaba s-bus" ));
            rcmode_list.add(new Sprav( BoardParams.RC_VIRT_MODE_SPEKTRUM,"Spektrum DSM2/DSMX" ));
            rcmode_list.add(new Sprav(BoardParams.RC_VIRT_MODE_API,"SBGC Serial API 2nd UART"));
        }

        return rcmode_list;
    }

	// -------------------------------------------------
    static public Object[] getOutputList()
    {
        // Returns labels without ids, so a selection here is identified by its position; the
        // disabled choice is always at index 0.
        ResourceMap resourceMap = CallaLinApp.getResourceMap();

        ArrayList<String> list= new ArrayList<String>();

        list.add(resourceMap.getString("option.disabled"));
        list.add("ROLL "+resourceMap.getString("option.out"));
        list.add("PITCH "+resourceMap.getString("option.out"));
        // The yaw label depends on the static BoardInfo.checkMinBoardVer rather than a passed-in
        // version, choosing the out label or the extBoard label.
        list.add("YAW "+ (BoardInfo.checkMinBoardVer(BOARD_VER_3)?resourceMap.getString("option.out"):resourceMap.getString("option.extBoard")));

        // When has_i2c_drv reports true, four driver outputs follow at positions 4 to 7, labelled
        // 1 to 4.
        if ( BoardInfo.has_i2c_drv() )
        {
            for (int i=1; i<=4; i++)
                list.add("SBGC32_I2C_drv#"+i);
        }
        return list.toArray();
    }

	// -------------------------------------------------
    static public ArrayList<BatInfo> getBatInfoList()
    {
        // Fixed list of seven BatInfo entries built in the same order on every call, so a stored
        // index always maps to the same entry.
        ArrayList<BatInfo> batInfoList= new ArrayList<BatInfo>();

        batInfoList.add(new BatInfo(1,2));
        batInfoList.add(new BatInfo(1,3));
        batInfoList.add(new BatInfo(1,4));
        batInfoList.add(new BatInfo(2,2));

        batInfoList.add(new BatInfo(2,3));
        batInfoList.add(new BatInfo(2,4));
        batInfoList.add(new BatInfo(2,5));
        return batInfoList;
    }

	// -------------------------------------------------
    static public ArrayList<Sprav> getRCOutList(int boardVer)
    {
        ResourceMap resourceMap = CallaLinApp.getResourceMap();

        ArrayList<Sprav> rcOut_list= new ArrayList<Sprav>();

        // Id 0 is the disabled choice on every board; older boards get only this entry.
        rcOut_list.add(new Sprav(0,resourceMap.getString("option.disabled") ));

        if ( boardVer >= BOARD_VER_3 )
        {
            // Ids equal the channel number, 1 to 32, unlike getRCMapList where virtual channels
            // carry bit 0x40.
            for (int i=1; i<=32; i++)
                rcOut_list.add(new Sprav(i,"VIRT_CH_"+i));
        }
        return rcOut_list;
    }

	// -------------------------------------------------
    static public ArrayList<Sprav> getAdjVarsList( BoardInfo info )
    {
        // Ids run 0 to 36 in insertion order, so each entry's id equals its list index; adding a
        // new one at the end with id 37 keeps that match.
        ArrayList<Sprav> adjVars_list= new ArrayList<Sprav>();

        adjVars_list.add(new Sprav( 0,"P_ROLL"));
        adjVars_list.add(new Sprav( 1,"P_PITCH"));
        adjVars_list.add(new Sprav( 2,"P_YAW"));
        adjVars_list.add(new Sprav( 3,"I_ROLL"));
        adjVars_list.add(new Sprav( 4,"I_PITCH"));
        adjVars_list.add(new Sprav( 5,"I_YAW"));
        adjVars_list.add(new Sprav( 6,"D_ROLL"));
        adjVars_list.add(new Sprav( 7,"D_PITCH"));
        adjVars_list.add(new Sprav( 8,"D_YAW"));
        adjVars_list.add(new Sprav( 9,"POWER_ROLL") );
        adjVars_list.add(new Sprav( 10,"POWER_PITCH"));
        adjVars_list.add(new Sprav( 11,"POWER_YAW"));
        adjVars_list.add(new Sprav( 12,"ACC_LIMITER"));
        adjVars_list.add(new Sprav( 13 ,"FOLLOW_SPEED_ROLL"));
        adjVars_list.add(new Sprav( 14,"FOLLOW_SPEED_PITCH"));
        adjVars_list.add(new Sprav( 15,"FOLLOW_SPEED_YAW"));
        adjVars_list.add(new Sprav( 16,"FOLLOW_LPF_ROLL"));
        adjVars_list.add(new Sprav( 17,"FOLLOW_LPF_PITCH"));
        adjVars_list.add(new Sprav( 18,"FOLLOW_LPF_YAW"));
        adjVars_list.add(new Sprav( 19,"RC_SPEED_ROLL"));
        adjVars_list.add(new Sprav( 20,"RC_SPEED_PITCH"));
        adjVars_list.add(new Sprav( 21,"RC_SPEED_YAW"));
        adjVars_list.add(new Sprav( 22,"RC_LPF_ROLL"));
        adjVars_list.add(new Sprav( 23,"RC_LPF_PITCH"));
        adjVars_list.add(new Sprav( 24,"RC_LPF_YAW"));
        adjVars_list.add(new Sprav( 25,"RC_TRIM_ROLL"));
        adjVars_list.add(new Sprav( 26,"RC_TRIM_PITCH"));
        adjVars_list.add(new Sprav( 27,"RC_TRIM_YAW"));
        adjVars_list.add(new Sprav( 28,"RC_DEADBAND"));
        adjVars_list.add(new Sprav( 29,"RC_EXPO_RATE"));
        adjVars_list.add(new Sprav( 30,"FOLLOW_MODE"));
        adjVars_list.add(new Sprav( 31,"RC_FOLLOW_YAW"));
        adjVars_list.add(new Sprav( 32,"FOLLOW_DEADBAND"));
        adjVars_list.add(new Sprav( 33,"FOLLOW_EXPO_RATE"));
        adjVars_list.add(new Sprav( 34,"FOLLOW_ROLL_MIX_START"));
        adjVars_list.add(new Sprav( 35,"FOLLOW_ROLL_MIX_RANGE"));
        adjVars_list.add(new Sprav( 36,"GYRO_TRUST"));

        return adjVars_list;
    }

    // -------------------------------------------------
    // encoders
	// -------------------------------------------------
    static public Object[] getEncoderList()
    {
        // Position 0 gets the localized disabled label in place of ENC_TYPE_NAMES[0]; the loop
        // copies the rest from index 1, so result index i lines up with encoder-type index i.
        ResourceMap resourceMap = CallaLinApp.getResourceMap();
        ArrayList<String> result= new ArrayList<String>();

        result.add( resourceMap.getString("option.disabled") );

        for (int i=1; i<BoardParams.ENC_TYPE_NAMES.length; i++)
        {
            result.add(BoardParams.ENC_TYPE_NAMES[i]);
        }

        return result.toArray();
    }

	// -------------------------------------------------
    static public Object[] getEncoderCfgList(int encType)
    {
        // SPI is tested first, so a type for which both checks hold gets the speed list; each
        // branch returns a new array.
        if ( BoardParams.is_encoder_SPI(encType) )
        {
            return new String[]{ "SPI speed 1MHz (default)", "SPI speed 2MHz", "SPI speed 4MHz", "SPI speed 500kHz (debug only)" };
        }
        else
        if ( BoardParams.is_encoder_i2c_drv(encType) )
        {
            return new String[]{ "DISABLED", "AS5048A", "AS5048B", "AMT203", "MA3 (10bit)", "MA3 (12bit)", "Analog", "AS5600 (I2C)", "AS5050A (SPI)", "AS5055A (SPI)" };
        }
        // Any other encoder type gets an empty array, leaving no configuration choices.
        return new String[]{ };
    }

}
