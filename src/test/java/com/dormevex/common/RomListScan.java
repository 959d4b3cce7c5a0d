package com.dormevex.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

/** Waits out the ROM list's scan, so no scan thread outlives the test that started it. */
final class RomListScan {
	private RomListScan() {
	}

	/**
	 * Runs the main looper until the activity has handled its scan's end message, which the scan
	 * thread sends last, and so cleared its mThread. A cancelled scan's dialog is gone before that.
	 */
	static void await(RomListActivity a) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ReflectionHelpers.getField(a, "mThread") == null)
				return;
			if (System.currentTimeMillis() > deadline)
				fail("ROM scan did not end");
			Thread.sleep(10);
		}
	}
}
