/*
 * Tests RuInputGamepad against Robolectric input devices: each test connects fake pads through the
 * connect helper, refreshes the tracked set, then checks counting, assignment, axis data, device
 * details, rumble and keyboard detection. Rumble results are read back from ShadowGamepadMotors,
 * which records what each motor was last told to do. Tests that read device data call
 * UpdateGamepadsAvailable or updateBySource first.
 */
package melratec.rusdk.ruinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.MotionEvent;

import melratec.rusdk.stubs.ShadowGamepadMotors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
public class RuInputGamepadTest {

	private static final int PAD = 5;		// two motors, joystick axes X and Y
	private static final int PLAIN = 6;	// no motors, no axes

	private InputManager m_inputManager;
	private ShadowGamepadMotors m_motors;
	private RuInputGamepad m_gamepads;

	@Before
	public void setUp() {
		m_inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
		// Shadow.extract returns whichever shadow is registered for InputManagerGlobal, so this
		// cast only holds while ShadowGamepadMotors is that shadow.
		m_motors = Shadow.extract(InputManagerGlobal.getInstance());
		m_gamepads = new RuInputGamepad();
	}

	private void connect(int id, boolean bAxes, int... motors) {
		// The motor ids given here are what ShadowGamepadMotors.getVibratorIds later reports for
		// this id; setHasVibrator follows the same count, so a call with no ids gives a device
		// that reports no vibrator.
		m_motors.setMotors(id, motors);
		InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName("Pad " + id)
				.setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD).setHasVibrator(motors.length > 0);
		if (bAxes) {
			// The two axes get different ranges, -1..1 and -2..3, so the min and max arrays
			// checked later prove which value belongs to which axis.
			builder.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
			builder.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -2, 3, 0, 0, 0);
		}
		shadowOf(m_inputManager).addInputDevice(builder.build());
	}

	private void connectBoth() {
		connect(PLAIN, false);
		// PAD is connected after PLAIN, so assignsDevicesWithAnAxisFirstThenMinusOne shows the
		// order comes from having axes, not from connection order.
		connect(PAD, true, 1, 2);
	}

	@Test
	public void countsConnectedAndDropsDisconnected() {
		connectBoth();
		assertEquals(2, m_gamepads.UpdateGamepadsAvailable());

		shadowOf(m_inputManager).removeInputDevice(PLAIN);
		assertEquals(1, m_gamepads.UpdateGamepadsAvailable());
		assertFalse(m_gamepads.GetDeviceExists(PLAIN));
	}

	@Test
	public void countsNothingWithoutTheInputInterface() {
		connectBoth();
		// The flag is set directly; with it false, the count is expected to be 0 even though two
		// devices are connected.
		m_gamepads.m_bInterfaceAvailable = false;
		assertEquals(0, m_gamepads.UpdateGamepadsAvailable());
	}

	@Test
	public void assignsDevicesWithAnAxisFirstThenMinusOne() {
		connectBoth();
		m_gamepads.UpdateGamepadsAvailable();

		assertEquals(PAD, m_gamepads.AssignUnusedDevice(0));
		assertEquals(PLAIN, m_gamepads.AssignUnusedDevice(1));
		assertEquals(-1, m_gamepads.AssignUnusedDevice(2));
		// Both devices are assigned by now, and the expected 0 shows assigned devices are no
		// longer counted as available.
		assertEquals(0, m_gamepads.UpdateGamepadsAvailable());
	}

	@Test
	public void readsAxesInOneOrder() {
		connectBoth();
		m_gamepads.UpdateGamepadsAvailable();

		assertArrayEquals(new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y}, m_gamepads.GetAxisIndices(PAD));
		assertArrayEquals(new float[] {-1, -2}, m_gamepads.GetAxisMins(PAD), 0);
		assertArrayEquals(new float[] {1, 3}, m_gamepads.GetAxisMaxes(PAD), 0);
		// Id 99 was never connected: axis queries give null here, while GetDeviceName gives an
		// empty string in describesDevices.
		assertNull(m_gamepads.GetAxisIndices(99));
		assertNull(m_gamepads.GetAxisMins(99));
		assertNull(m_gamepads.GetAxisMaxes(99));
	}

	@Test
	public void tracksAnotherSourceWithoutThrowing() {
		connectBoth();
		// The motion ranges were added under SOURCE_JOYSTICK only, so tracking by SOURCE_GAMEPAD
		// finds PAD but none of its axes.
		m_gamepads.updateBySource(InputDevice.SOURCE_GAMEPAD);

		assertTrue(m_gamepads.GetDeviceExists(PAD));
		assertEquals(0, m_gamepads.GetAxisIndices(PAD).length);
	}

	@Test
	public void describesDevices() {
		connectBoth();
		m_gamepads.UpdateGamepadsAvailable();

		assertEquals("Pad 5", m_gamepads.GetDeviceName(PAD));
		assertTrue(m_gamepads.GetDeviceExists(PAD));
		assertTrue(m_gamepads.GetDeviceCanVibrate(PAD));
		assertFalse(m_gamepads.GetDeviceCanVibrate(PLAIN));
		assertEquals("", m_gamepads.GetDeviceName(99));
		assertFalse(m_gamepads.GetDeviceExists(99));
		assertFalse(m_gamepads.GetDeviceCanVibrate(99));
	}

	@Test
	public void rumblesLeftOnFirstMotorAndRightOnSecond() {
		connectBoth();
		m_gamepads.UpdateGamepadsAvailable();

		assertTrue(m_gamepads.UpdateGamepadVibration(PAD, 0, 0.5f, 0, 0.2f));
		// The left value 0.5 gives 127 and the right value 0.2 gives 51, matching 0.5 × 255 =
		// 127.5 and 0.2 × 255 = 51 with the fraction dropped.
		assertEquals(127, m_motors.getMotor(PAD, 1).m_amplitude);
		assertEquals(100, m_motors.getMotor(PAD, 1).m_duration);
		assertEquals(51, m_motors.getMotor(PAD, 2).m_amplitude);
	}

	@Test
	public void rumbleFloorsCapsAndStops() {
		connectBoth();
		m_gamepads.UpdateGamepadsAvailable();

		m_gamepads.UpdateGamepadVibration(PAD, 0, 0.001f, 0, 2f);
		// 0.001 × 255 is below 1, yet 1 is expected, so a small nonzero request is raised to the
		// lowest amplitude; 2 is above full scale and comes out at the 255 cap.
		assertEquals(1, m_motors.getMotor(PAD, 1).m_amplitude);
		assertEquals(255, m_motors.getMotor(PAD, 2).m_amplitude);

		m_gamepads.UpdateGamepadVibration(PAD, 0, 0, 0, 0.5f);
		// A left value of 0 is expected to cancel that motor rather than send amplitude 0, while
		// the right motor keeps running.
		assertTrue(m_motors.getMotor(PAD, 1).m_bStopped);
		assertFalse(m_motors.getMotor(PAD, 2).m_bStopped);
	}

	@Test
	public void noRumbleWithFewerThanTwoMotorsOrAnUnknownId() {
		connect(7, true, 1);
		m_gamepads.UpdateGamepadsAvailable();

		// Device 7 has one motor, and setHasVibrator is true for it, yet rumble is refused: two
		// motors are needed.
		assertFalse(m_gamepads.GetDeviceCanVibrate(7));
		assertFalse(m_gamepads.UpdateGamepadVibration(7, 0, 0.5f, 0, 0.5f));
		assertFalse(m_gamepads.UpdateGamepadVibration(99, 0, 0.5f, 0, 0.5f));
	}

	@Test
	public void tellsWhetherAKeyboardIsConnected() {
		// A null context is expected to give false rather than throw.
		assertFalse(m_gamepads.GetKeyboardConnected(null));
		RuntimeEnvironment.setQualifiers("+qwerty");
		assertTrue(m_gamepads.GetKeyboardConnected(RuntimeEnvironment.getApplication()));
	}
}
