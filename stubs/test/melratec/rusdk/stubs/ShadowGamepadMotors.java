/*
 * Stand-in for a gamepad's rumble motors, which Robolectric lacks: a shadow of InputManagerGlobal,
 * registered in robolectric.properties. A device has the motors that a test gives it (none unless
 * given); each motor keeps what vibrate and cancelVibrate last did to it, for tests to read.
 */
package melratec.rusdk.stubs;

import android.hardware.input.InputManagerGlobal;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.vibrator.StepSegment;
import android.view.InputDevice;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowGamepadMotors extends ShadowInputManagerGlobal {

	public static class Motor {
		public int m_amplitude = 0;	// 1..255, as given to createOneShot
		public long m_duration = 0;
		public boolean m_bStopped = false;
	}

	private final HashMap<Integer, int[]> m_motorIds = new HashMap<Integer, int[]>();
	private final HashMap<IBinder, Motor> m_motors = new HashMap<IBinder, Motor>();

	public void setMotors(int deviceId, int... vibratorIds) {
		m_motorIds.put(deviceId, vibratorIds);
	}

	// Each motor of a device sends its own token; this finds the one of vibratorId.
	public Motor getMotor(int deviceId, int vibratorId) {
		Object token = ReflectionHelpers.getField(InputDevice.getDevice(deviceId).getVibratorManager().getVibrator(vibratorId), "mToken");
		return motor((IBinder) token);
	}

	private Motor motor(IBinder token) {
		if (!m_motors.containsKey(token)) {
			m_motors.put(token, new Motor());
		}
		return m_motors.get(token);
	}

	@Implementation
	protected int[] getVibratorIds(int deviceId) {
		int[] ids = m_motorIds.get(deviceId);
		return ids != null ? ids : new int[0];
	}

	@Implementation
	protected void vibrate(int deviceId, VibrationEffect effect, IBinder token) {
		StepSegment step = (StepSegment) ((VibrationEffect.Composed) effect).getSegments().get(0);
		Motor m = motor(token);
		m.m_amplitude = Math.round(step.getAmplitude() * VibrationEffect.MAX_AMPLITUDE);
		m.m_duration = step.getDuration();
		m.m_bStopped = false;
	}

	@Implementation
	protected void cancelVibrate(int deviceId, IBinder token) {
		motor(token).m_bStopped = true;
	}

}
