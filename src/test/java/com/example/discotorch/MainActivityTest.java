/*
 * Drives the app's launcher activity under Robolectric and checks what its disco and torch buttons
 * do to the camera, media player, icon, button labels and window flags. DeviceCamera replaces
 * Robolectric's camera: every camera call passes through one static lock, and each flash mode set
 * is recorded. A test holds that lock so the background light thread is parked in a camera call
 * while the test turns the light off, then waits for that thread to end. reset and stopLight clear
 * the static state that MainActivity and the shadow share, so each test starts with the light off
 * and no camera open.
 */
package com.example.discotorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.eldalia.discotorch.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceCamera.class)
public class MainActivityTest {

	/**
	 * The camera as a device has it, where Robolectric's is looser: one open at a time, use after
	 * release throws, and calls take turns on one lock, which a test holds to act while a light
	 * thread waits on it.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Fair lock is not requested; tests only rely on hasQueuedThreads to see that a light
		 * thread is blocked here.
		 */
		static final ReentrantLock LOCK = new ReentrantLock();
		/**
		 * Filled by call with every non-main thread that touched the camera, so the test can join
		 * those threads later.
		 */
		static final Set<Thread> LIGHTS = new CopyOnWriteArraySet<>();
		/**
		 * One entry per setParameters call, duplicates kept, so its size counts the light thread's
		 * passes.
		 */
		static final List<String> FLASH_MODES = new ArrayList<>();
		/**
		 * The single camera currently open; a second open fails until release clears this.
		 */
		static DeviceCamera open;

		@Implementation
		protected static Camera open() {
			// Passes null because there is no camera yet, so the use-after-release check is
			// skipped for open.
			return call(null, () -> {
				if (open != null) {
					throw new RuntimeException("Fail to connect to camera service");
				}
				Camera camera = ShadowCamera.open();
				open = Shadow.extract(camera);
				return camera;
			});
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			return call(this, super::getParameters);
		}

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			call(this, () -> {
				super.setParameters(params);
				// Returns the result of add (always true) only because Supplier needs a value; the
				// list itself is the point.
				return FLASH_MODES.add(params.getFlashMode());
			});
		}

		@Implementation
		protected void startPreview() {
			call(this, () -> {
				super.startPreview();
				return null;
			});
		}

		@Implementation
		protected void release() { // takes no turn: the finalizer releases a test's old cameras
			super.release();
			// Clears open only for the current camera, so releasing an older, already replaced
			// camera does not free the slot.
			if (open == this) {
				open = null;
			}
		}

		private static <T> T call(DeviceCamera camera, Supplier<T> body) {
			// The lock is taken before the thread is recorded, so a light thread is only listed
			// once it actually reaches the camera.
			LOCK.lock();
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				LIGHTS.add(Thread.currentThread());
			}
			try {
				// The release check runs inside try so the lock is freed even when it throws.
				if (camera != null && camera.isReleased()) {
					throw new RuntimeException("Camera is being used after Camera.release() was called");
				}
				return body.get();
			} finally {
				LOCK.unlock();
			}
		}
	}

	/**
	 * Kept so a test can drive pause, stop, restart and resume on the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ImageView icon;
	private Button disco, torch;

	@Before
	public void reset() {
		// These statics outlive an activity, so a light left on by one test would otherwise show
		// up in the next.
		MainActivity.isLightOn = false;
		MainActivity._stop = false;
		DeviceCamera.open = null;
		DeviceCamera.FLASH_MODES.clear();
		// Gives the shadow player a 1000 ms duration and no preparation delay for the app's sound
		// resource, so the player can be prepared and started.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://com.eldalia.discotorch/" + R.raw.dhikchik),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the app from its package's launch intent. */
	@SuppressWarnings("unchecked")
	private void launch(boolean withCamera, boolean withFlash) throws ClassNotFoundException {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The features must be set before the activity is built, because launch reads them while
		// the activity is created.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, withCamera);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, withFlash);
		// The class comes from the launch intent, so the test also confirms that MainActivity is
		// the package's launcher entry.
		Intent intent = pm.getLaunchIntentForPackage("com.eldalia.discotorch");
		Class<MainActivity> main = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, resume and makes the activity visible.
		controller = Robolectric.buildActivity(main, intent).setup();
		activity = controller.get();
		icon = activity.findViewById(R.id.flash_icon);
		disco = activity.findViewById(R.id.flashonButton);
		torch = activity.findViewById(R.id.torchonButton);
	}

	@After
	public void stopLight() throws InterruptedException {
		MainActivity._stop = true; // ends the light of a test that failed with it on
		for (Thread thread : DeviceCamera.LIGHTS) {
			// Each join is bounded at 5 s so a stuck thread cannot hang the suite.
			thread.join(5000);
		}
		DeviceCamera.LIGHTS.clear();
	}

	/**
	 * Once the light thread has made a few passes, runs the action, which turns the light off,
	 * while that thread waits on the camera; then lets it go and checks that it ends.
	 */
	private static void whileLightWaits(Runnable action) throws InterruptedException {
		// After 10 s with no light thread found, the assert below fails instead of looping
		// forever.
		long deadline = System.currentTimeMillis() + 10000;
		DeviceCamera.LOCK.lock();
		try {
			// Waits until a light thread is blocked on the lock and at least three flash modes
			// have been set, e.g. a torch pass that has called setParameters three times.
			while (!DeviceCamera.LOCK.hasQueuedThreads() || DeviceCamera.FLASH_MODES.size() < 3) {
				assertTrue("no light is running", System.currentTimeMillis() < deadline);
				// Drops the lock for about 1 ms each round so the light thread can make its next
				// camera call.
				DeviceCamera.LOCK.unlock();
				Thread.sleep(1);
				DeviceCamera.LOCK.lock();
			}
			// Runs with the lock held, so the light thread is still waiting when the light is
			// switched off.
			action.run();
		} finally {
			DeviceCamera.LOCK.unlock();
		}
		// Once the lock is released, every light thread must finish within 5 s.
		for (Thread thread : DeviceCamera.LIGHTS) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	private static int iconId(ImageView view) {
		// Assumes the icon is a BitmapDrawable; the shadow bitmap reports which resource it was
		// decoded from.
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private boolean keepsScreenOn() {
		return (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private static void assertButton(String text, int color, Button button) {
		assertEquals(text, button.getText().toString());
		assertEquals(color, button.getCurrentTextColor());
	}

	private void assertLightOff() {
		assertFalse(MainActivity.isLightOn);
		assertEquals(R.drawable.stop, iconId(icon));
		assertButton("DISCO-ON", Color.GRAY, disco);
		assertButton("TORCH-ON", Color.GRAY, torch);
	}

	@Test
	public void launchShowsLightOffAndStartsAds() throws Exception {
		launch(true, true);
		assertLightOff();
		List<String> ads = ShadowLog.getLogsForTag(com.renvizo.android.utils.Config.ADQTAG).stream()
				.map(log -> log.msg).collect(Collectors.toList());
		// Expects the stub's messages in call order: init, then refresh time, then start.
		assertEquals(List.of("init YOUR_RENVIZO_SITE_ID unit 1", "refresh every 15 s", "startAds"), ads);
	}

	@Test
	public void cameraBusyAtLaunchLightsOnceFree() throws Exception {
		// Taking the only camera slot first makes the app's open fail at launch.
		Camera other = Camera.open(); // held by another app
		launch(true, true);
		// This click cannot get the camera, so the light must stay off.
		torch.performClick();
		assertLightOff();
		other.release();
		// With the camera free, this click turns the torch on, and the click inside
		// whileLightWaits turns it off.
		torch.performClick();
		whileLightWaits(torch::performClick);
		assertLightOff();
	}

	@Test
	public void torchButtonTurnsSteadyTorchOnAndOff() throws Exception {
		launch(true, true);
		torch.performClick();
		whileLightWaits(() -> {
			assertTrue(MainActivity.isLightOn);
			// A steady torch only ever sets "torch", never "off".
			assertEquals(List.of("torch"), DeviceCamera.FLASH_MODES.stream().distinct().collect(Collectors.toList()));
			assertTrue(shadowOf(activity.camera).isPreviewing());
			assertEquals(R.drawable.flashon, iconId(icon));
			assertButton("TORCH-OFF", Color.CYAN, torch);
			assertTrue(keepsScreenOn());
			// Saved before the click because turning the light off clears activity.camera.
			Camera camera = activity.camera;
			torch.performClick();
			assertTrue(shadowOf(camera).isReleased());
		});
		assertLightOff();
		assertFalse(keepsScreenOn());
		assertNull(activity.camera);
	}

	@Test
	public void discoButtonLoopsSoundAndFlickersUntilClickedAgain() throws Exception {
		launch(true, true);
		disco.performClick();
		whileLightWaits(() -> {
			assertTrue(activity.mp.isPlaying());
			assertTrue(activity.mp.isLooping());
			// Flickering alternates the two modes, so both must appear among the recorded ones.
			assertTrue(DeviceCamera.FLASH_MODES.containsAll(List.of("torch", "off")));
			assertEquals(R.drawable.disco1, iconId(icon));
			assertButton("DISCO-OFF", Color.CYAN, disco);
			assertTrue(keepsScreenOn());
			disco.performClick();
		});
		assertFalse(activity.mp.isPlaying());
		assertLightOff();
		assertFalse(keepsScreenOn());
	}

	@Test
	public void eitherButtonTurnsOffTheOthersLight() throws Exception {
		launch(true, true);
		disco.performClick();
		whileLightWaits(torch::performClick);
		assertFalse(activity.mp.isPlaying());
		assertLightOff();

		// Cleared so the next whileLightWaits counts passes of the new light, not leftovers from
		// the disco run.
		DeviceCamera.FLASH_MODES.clear();
		torch.performClick();
		whileLightWaits(disco::performClick);
		assertLightOff();
		assertNull(activity.camera);
	}

	@Test
	public void withoutCameraOrFlashButtonsDoNothing() throws Exception {
		// Covers no camera at all, then a camera without a flash; each pass launches a new
		// activity.
		for (boolean withCamera : new boolean[] {false, true}) {
			launch(withCamera, false);
			disco.performClick();
			torch.performClick();
			assertLightOff();
			assertNull(activity.camera);
		}
		// Reads only the first message under the tag, the one logged when no camera was present.
		assertEquals("Device has no camera!", ShadowLog.getLogsForTag("flash").get(0).msg);
	}

	@Test
	public void leavingTurnsLightOffAndComingBackStartsAfresh() throws Exception {
		launch(true, true);
		disco.performClick();
		// Leaving the app happens while the disco thread waits on the camera, and that thread must
		// then end.
		whileLightWaits(() -> controller.pause().stop());
		assertTrue(shadowOf(activity.camera).isReleased());
		assertFalse(activity.mp.isPlaying());
		assertLightOff();

		// Restarts the same activity instance, which must show the light off and be able to light
		// the torch again.
		controller.restart().resume();
		assertLightOff();
		DeviceCamera.FLASH_MODES.clear();
		torch.performClick();
		whileLightWaits(() -> {
			assertTrue(MainActivity.isLightOn);
			assertEquals(R.drawable.flashon, iconId(icon));
			torch.performClick();
		});
		assertLightOff();
	}

	@Test
	public void setBackgroundPaintsWindowDarkGray() throws Exception {
		launch(true, true);
		activity.SetBackground();
		ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
		// Compares the exact ARGB value, with alpha 0xff.
		assertEquals(0xffaaaaaa, background.getColor());
	}
}
