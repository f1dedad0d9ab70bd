/*
 * Tests the start screen from enabling Bluetooth to opening the control screen. One test checks
 * which advertisement records count as the car, and others check the search dialog, its timeout
 * and the number of control screens a single connection starts. It also checks that the History
 * and Help boxes open their screens and that the help pages stop at both ends. Each test creates
 * its own CarRun because the Bluetooth state differs between tests, and close releases the run
 * afterwards.
 */
package com.lanvabex.carcontrol;

import static com.lanvabex.carcontrol.CarRun.NAME_AD;
import static com.lanvabex.carcontrol.CarRun.SERVICE_AD;
import static com.lanvabex.carcontrol.CarRun.ad;
import static com.lanvabex.carcontrol.CarRun.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
	private CarRun run;

	@After
	public void close() {
		run.close();
	}

	@Test
	public void bluetoothOffAsksToEnableAndLeavesOnRefusal() {
		run = new CarRun(false);
		ShadowActivity start = shadowOf(run.start.get());
		// With Bluetooth off, setting up the start screen already asks for it to be turned on,
		// with request code 2.
		ShadowActivity.IntentForResult request = start.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(2, request.requestCode);

		start.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(run.start.get().getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(run.start.get().isFinishing());
	}

	@Test
	public void startFindsTheCarAndOpensTheControlScreen() {
		run = new CarRun(true);
		run.tapStart();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Searching the car", shadowOf((android.app.ProgressDialog) dialog).getMessage());

		run.car.advertise(record(NAME_AD));
		CarRun.idle();
		// A record with only the name must not start a connection, so the car has no gatt yet.
		assertNull("a name alone is not the car", run.car.gatt());

		run.car.advertise(record(SERVICE_AD, NAME_AD));
		CarRun.idle();
		run.car.connect();
		CarRun.idle();
		Intent control = shadowOf(run.start.get()).getNextStartedActivity();
		assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
		// Besides the address, the start screen passes car id 3 to the control screen.
		assertEquals(3, control.getIntExtra(BleConstants.CAR_ID_KEY, -1));
		assertEquals(CarRun.ADDRESS, control.getStringExtra(BleConstants.BT_ADDR_KEY));
		CarRun.await(() -> !dialog.isShowing());
	}

	@Test
	public void backOnTheStartScreenTheCarOpensOneControlScreen() {
		run = new CarRun(true);
		// A stop and restart before the search must still lead to exactly one control screen for
		// one connection.
		run.start.pause().stop().restart().start().resume();
		run.tapStart();
		run.car.advertise(record(SERVICE_AD, NAME_AD));
		CarRun.idle();
		run.car.connect();
		CarRun.idle();
		ShadowActivity start = shadowOf(run.start.get());
		assertEquals(ControlActivity.class.getName(), start.getNextStartedActivity().getComponent().getClassName());
		assertNull("opened once", start.getNextStartedActivity());
	}

	@Test
	public void noCarInTenSecondsStopsTheSearch() {
		run = new CarRun(true);
		run.tapStart();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The search is expected to give up after ten seconds, within the 15 s limit of await.
		CarRun.await(() -> "Car Not Found!!!!".equals(ShadowToast.getTextOfLatestToast()));
		CarRun.await(() -> !dialog.isShowing());
		assertFalse(run.start.get().scanning);
		// The stopped search must leave no LE scan callback registered with the adapter.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/** Taps a box of the start screen and opens the screen it starts. */
	private Activity openFromStart(float x, float y, Class<? extends Activity> expected) {
		run = new CarRun(true);
		CarRun.tap(run.start.get(), x, y);
		Intent started = shadowOf(run.start.get()).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		// The started intent is used to build the real screen, so the test checks what was
		// actually launched.
		return Robolectric.buildActivity(expected, started).setup().get();
	}

	@Test
	public void historyOpensTheInfoScreen() {
		// (170, 367) is the History box and (617, 367) the Help box.
		Activity screen = openFromStart(170, 367, InfoActivity.class);
		ViewGroup content = screen.findViewById(android.R.id.content);
		assertEquals(screen.getString(R.string.info_text), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void helpPagesGoForwardAndBackAndStopAtTheirEnds() {
		Activity screen = openFromStart(617, 367, HelpActivity.class);
		View page = screen.getWindow().getDecorView();
		// The pixel at (400, 100) identifies the page; (40, 460) steps back and (780, 460) steps
		// forward.
		int page1 = CarRun.pixel(page, 400, 100);
		CarRun.tap(screen, 40, 460);
		assertEquals("back on the first page", page1, CarRun.pixel(page, 400, 100));
		CarRun.tap(screen, 780, 460);
		int page2 = CarRun.pixel(page, 400, 100);
		CarRun.tap(screen, 780, 460);
		int page3 = CarRun.pixel(page, 400, 100);
		CarRun.tap(screen, 780, 460);
		assertEquals("next on the last page", page3, CarRun.pixel(page, 400, 100));
		CarRun.tap(screen, 40, 460);
		assertEquals(page2, CarRun.pixel(page, 400, 100));
		// The three pages must differ at that pixel, or the equal checks above would prove
		// nothing.
		assertTrue(page1 != page2 && page2 != page3 && page1 != page3);
	}

	@Test
	public void carAdvertisementNeedsServiceAndName() {
		run = new CarRun(true);
		StartAnimActivity start = run.start.get();
		assertTrue(start.matchesCarAdvertisement(record(SERVICE_AD, NAME_AD)));
		// The structures may come in any order, with other structures between them.
		assertTrue(start.matchesCarAdvertisement(record(NAME_AD, ad(0x01, (byte) 6), SERVICE_AD)));
		assertTrue("zero padding", start.matchesCarAdvertisement(record(new byte[3], SERVICE_AD, NAME_AD, new byte[9])));
		// The expected value may sit among other entries in a longer list.
		assertTrue("service among others",
			start.matchesCarAdvertisement(record(ad(0x02, (byte) 0x0f, (byte) 0x18, (byte) 0xc0, (byte) 0xac), NAME_AD)));
		assertFalse(start.matchesCarAdvertisement(record(SERVICE_AD)));
		assertFalse(start.matchesCarAdvertisement(record(NAME_AD)));
		// The same structure type with a different name is rejected.
		assertFalse(start.matchesCarAdvertisement(record(SERVICE_AD, ad(0x09, "BRC200".getBytes()))));
		byte[] cut = record(SERVICE_AD, NAME_AD);
		// SERVICE_AD takes 4 bytes, so index 4 is the length byte of the name structure; it was 7,
		// and only 7 bytes follow it in the 12-byte record, so 20 runs past the end.
		cut[SERVICE_AD.length] = 20;
		assertFalse("record longer than what remains", start.matchesCarAdvertisement(cut));
	}
}
