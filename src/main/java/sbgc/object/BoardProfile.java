/*
 * Holds one tuning profile as public fields. Most are three-element arrays, with a few scalars and
 * longer arrays beside them. clone() gives a copy that shares no arrays with the original.
 * equals() compares the tuned values field by field. XStream serializes the class under the
 * "profile" tag and leaves out profileName.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Arrays;

@XStreamAlias("profile")
public class BoardProfile implements Cloneable {

	/**
	 * The two masks split one packed value: the low three bits hold a mode and bit 3 holds the
	 * inverse flag. For example 9 & RC_MODE_MASK = 1 (RC_MODE_SPEED) and 9 & RC_INVERSE_MASK = 8,
	 * so the flag is set.
	 */
	public static final int RC_MODE_MASK = 7;
	public static final int RC_INVERSE_MASK = 8;

	public static final int RC_MODE_ANGLE = 0;
	public static final int RC_MODE_SPEED = 1;
	public static final int PWM_FREQ_LOW = 0;
	public static final int PWM_FREQ_HIGH = 1;

	public static final int FOLLOW_MODE_DISABLED = 0;
	public static final int FOLLOW_MODE_FC = 1;
	public static final int FOLLOW_MODE_PITCH = 2;

	/**
	 * Each of these flags is a separate single bit, so they can be ORed together; for example ADC1
	 * | ADC3 = 1 | 4 = 5.
	 */
	public static final int FLAG1_ADC1_AUTO_DETECTION = 1;
	public static final int FLAG1_ADC2_AUTO_DETECTION = 2;
	public static final int FLAG1_ADC3_AUTO_DETECTION = 4;

	/**
	 * Excluded from XStream output and from equals(), so profiles that differ only in name compare
	 * equal.
	 */
	@XStreamOmitField
	public String profileName = null;

	public int[] P = new int[3];
	public int[] I = new int[3];
	public int[] D = new int[3];
	public int angleAccLimit = 0;
	public int[] power = new int[3];
	public int[] boosterPower = new int[3];
	public boolean[] invert = new boolean[3];
	public int[] poles = new int[3];
	public int[] extFCGain = new int[2];
	public int[] rcMinAngle = new int[3];
	public int[] rcMaxAngle = new int[3];
	public int[] rcMode = new int[3];
	public int[] rcLPF = new int[3];
	public int[] rcSpeed = new int[3];
	public int[] rcFollow = new int[3];
	public boolean[] rcInverse = new boolean[3];
	public int gyroTrust = 0;
	public boolean useModel = false;
	public int pwmFreq = 0;
	public int serialSpeed = 0;
	public int[] rcTrim = new int[3];
	/**
	 * Unlike most fields, these defaults are not zero (rcDeadband 10, followDeadband 50), so a new
	 * profile does not equal one whose fields are all zero.
	 */
	public int rcDeadband = 10;
	public int rcExpoRate = 0;
	public int spektrumMode = 0;
	public int rcVirtMode = 0;
	public int[] rcMap = new int[6];
	public int[] rcMix = new int[2];
	public int followMode = 0;
	public int followDeadband = 50;
	public int followExpoRate = 0;
	public int follow_roll_mix_start = 0;
	public int follow_roll_mix_range = 0;
	public int[] followSpeed = new int[3];
	public int[] followLPF = new int[3];
	public boolean frameAngleFromMotors = false;
	public int[] notchFreq1 = new int[3];
	public int[] notchFreq2 = new int[3];
	public int[] notchFreq3 = new int[3];
	public int[] notchWidth1 = new int[3];
	public int[] notchWidth2 = new int[3];
	public int[] notchWidth3 = new int[3];
	/**
	 * The notch gains default to 100 on each element, not to 0.
	 */
	public int[] notchGain1 = new int[]{100, 100, 100};
	public int[] notchGain2 = new int[]{100, 100, 100};
	public int[] notchGain3 = new int[]{100, 100, 100};
	public boolean[] notchEnabled1 = new boolean[3];
	public boolean[] notchEnabled2 = new boolean[3];
	public boolean[] notchEnabled3 = new boolean[3];
	public int[] lpfFreq = new int[3];
	public boolean[] lpfEnabled = new boolean[3];
	public int adaptivePIDEnabled = 0;
	public int adaptivePIDThreshold = 0;
	public int adaptivePIDRate = 0;
	public int adaptivePIDRecoveryFactor = 0;
	public int[] servoOut = new int[4];
	public int servoRate = 0;
	public int profile_flags1 = 0;
	/**
	 * The outer-loop gains also start at 100 per element.
	 */
	public int[] outerP = new int[] { 100, 100, 100 };
	public int[] outerI = new int[] { 100, 100, 100 };
	public int[] outputMap = new int[3];
	public int[] reserved = new int[2];
	public int[] reserved_ext = new int[9];

	/**
	 * super.clone() copies every primitive, but the copy would still share each array with this
	 * object. Each array field is therefore replaced with its own Arrays.copyOf, so that writing
	 * copy.P[0] leaves this.P[0] unchanged. A new array field must be added here as well, or the
	 * two objects will share it. Arrays.copyOf throws NullPointerException on a null array, so any
	 * array field set to null makes clone fail.
	 */
	@Override
	public BoardProfile clone() throws CloneNotSupportedException {
		BoardProfile copy = (BoardProfile) super.clone();
		copy.P = Arrays.copyOf(P, P.length);
		copy.I = Arrays.copyOf(I, I.length);
		copy.D = Arrays.copyOf(D, D.length);
		copy.power = Arrays.copyOf(power, power.length);
		copy.boosterPower = Arrays.copyOf(boosterPower, boosterPower.length);
		copy.invert = Arrays.copyOf(invert, invert.length);
		copy.poles = Arrays.copyOf(poles, poles.length);
		copy.extFCGain = Arrays.copyOf(extFCGain, extFCGain.length);
		copy.rcMinAngle = Arrays.copyOf(rcMinAngle, rcMinAngle.length);
		copy.rcMaxAngle = Arrays.copyOf(rcMaxAngle, rcMaxAngle.length);
		copy.rcMode = Arrays.copyOf(rcMode, rcMode.length);
		copy.rcLPF = Arrays.copyOf(rcLPF, rcLPF.length);
		copy.rcSpeed = Arrays.copyOf(rcSpeed, rcSpeed.length);
		copy.rcFollow = Arrays.copyOf(rcFollow, rcFollow.length);
		copy.rcTrim = Arrays.copyOf(rcTrim, rcTrim.length);
		copy.rcMap = Arrays.copyOf(rcMap, rcMap.length);
		copy.rcMix = Arrays.copyOf(rcMix, rcMix.length);
		copy.followSpeed = Arrays.copyOf(followSpeed, followSpeed.length);
		copy.notchFreq1 = Arrays.copyOf(notchFreq1, notchFreq1.length);
		copy.notchFreq2 = Arrays.copyOf(notchFreq2, notchFreq2.length);
		copy.notchFreq3 = Arrays.copyOf(notchFreq3, notchFreq3.length);
		copy.notchWidth1 = Arrays.copyOf(notchWidth1, notchWidth1.length);
		copy.notchWidth2 = Arrays.copyOf(notchWidth2, notchWidth2.length);
		copy.notchWidth3 = Arrays.copyOf(notchWidth3, notchWidth3.length);
		copy.notchGain1 = Arrays.copyOf(notchGain1, notchGain1.length);
		copy.notchGain2 = Arrays.copyOf(notchGain2, notchGain2.length);
		copy.notchGain3 = Arrays.copyOf(notchGain3, notchGain3.length);
		copy.notchEnabled1 = Arrays.copyOf(notchEnabled1, notchEnabled1.length);
		copy.notchEnabled2 = Arrays.copyOf(notchEnabled2, notchEnabled2.length);
		copy.notchEnabled3 = Arrays.copyOf(notchEnabled3, notchEnabled3.length);
		copy.lpfFreq = Arrays.copyOf(lpfFreq, lpfFreq.length);
		copy.lpfEnabled = Arrays.copyOf(lpfEnabled, lpfEnabled.length);
		copy.servoOut = Arrays.copyOf(servoOut, servoOut.length);
		copy.rcInverse = Arrays.copyOf(rcInverse, rcInverse.length);
		copy.followLPF = Arrays.copyOf(followLPF, followLPF.length);
		copy.outerP = Arrays.copyOf(outerP, outerP.length);
		copy.outerI = Arrays.copyOf(outerI, outerI.length);
		copy.outputMap = Arrays.copyOf(outputMap, outputMap.length);
		copy.reserved = Arrays.copyOf(reserved, reserved.length);
		copy.reserved_ext = Arrays.copyOf(reserved_ext, reserved_ext.length);
		return copy;
	}

	/**
	 * Object.equals is identity, so the same instance returns true at once. The null and
	 * instanceof test rejects everything that is not a BoardProfile.
	 */
	@Override
	public boolean equals(Object other) {
		if (super.equals(other))
			return true;
		if (other == null || !(other instanceof BoardProfile))
			return false;
		BoardProfile p = (BoardProfile) other;
		// Arrays.equals checks both length and each element. profileName, reserved and
		// reserved_ext are not compared, so two profiles can differ in those and still be equal.
		return Arrays.equals(P, p.P) && Arrays.equals(I, p.I)
				&& Arrays.equals(D, p.D) && angleAccLimit == p.angleAccLimit
				&& Arrays.equals(power, p.power)
				&& Arrays.equals(boosterPower, p.boosterPower)
				&& Arrays.equals(invert, p.invert)
				&& Arrays.equals(poles, p.poles)
				&& Arrays.equals(extFCGain, p.extFCGain)
				&& Arrays.equals(rcMinAngle, p.rcMinAngle)
				&& Arrays.equals(rcMaxAngle, p.rcMaxAngle)
				&& Arrays.equals(rcMode, p.rcMode)
				&& Arrays.equals(rcLPF, p.rcLPF)
				&& Arrays.equals(rcSpeed, p.rcSpeed)
				&& Arrays.equals(rcFollow, p.rcFollow)
				&& Arrays.equals(rcTrim, p.rcTrim)
				&& rcDeadband == p.rcDeadband && gyroTrust == p.gyroTrust
				&& useModel == p.useModel && pwmFreq == p.pwmFreq
				&& serialSpeed == p.serialSpeed && rcExpoRate == p.rcExpoRate
				&& rcVirtMode == p.rcVirtMode && Arrays.equals(rcMap, p.rcMap)
				&& Arrays.equals(rcMix, p.rcMix) && followMode == p.followMode
				&& followExpoRate == p.followExpoRate
				&& followDeadband == p.followDeadband
				&& follow_roll_mix_start == p.follow_roll_mix_start
				&& follow_roll_mix_range == p.follow_roll_mix_range
				&& Arrays.equals(followSpeed, p.followSpeed)
				&& frameAngleFromMotors == p.frameAngleFromMotors
				&& Arrays.equals(notchFreq1, p.notchFreq1)
				&& Arrays.equals(notchFreq2, p.notchFreq2)
				&& Arrays.equals(notchFreq3, p.notchFreq3)
				&& Arrays.equals(notchWidth1, p.notchWidth1)
				&& Arrays.equals(notchWidth2, p.notchWidth2)
				&& Arrays.equals(notchWidth3, p.notchWidth3)
				&& Arrays.equals(notchGain1, p.notchGain1)
				&& Arrays.equals(notchGain2, p.notchGain2)
				&& Arrays.equals(notchGain3, p.notchGain3)
				&& Arrays.equals(notchEnabled1, p.notchEnabled1)
				&& Arrays.equals(notchEnabled2, p.notchEnabled2)
				&& Arrays.equals(notchEnabled3, p.notchEnabled3)
				&& Arrays.equals(lpfFreq, p.lpfFreq)
				&& Arrays.equals(lpfEnabled, p.lpfEnabled)
				&& adaptivePIDEnabled == p.adaptivePIDEnabled
				&& adaptivePIDThreshold == p.adaptivePIDThreshold
				&& adaptivePIDRate == p.adaptivePIDRate
				&& adaptivePIDRecoveryFactor == p.adaptivePIDRecoveryFactor
				&& Arrays.equals(servoOut, p.servoOut)
				&& servoRate == p.servoRate
				&& Arrays.equals(rcInverse, p.rcInverse)
				&& Arrays.equals(followLPF, p.followLPF)
				&& Arrays.equals(outerP, p.outerP)
				&& Arrays.equals(outerI, p.outerI)
				&& Arrays.equals(outputMap, p.outputMap)
				&& profile_flags1 == p.profile_flags1
				&& spektrumMode == p.spektrumMode;
	}

}
