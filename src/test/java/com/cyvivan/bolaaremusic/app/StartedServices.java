package com.cyvivan.bolaaremusic.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric only records the services the app starts: this delivers each started intent to one
 * instance of its service class, as Android would, and runs main-thread work meanwhile.
 */
final class StartedServices {
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<Intent.FilterComparison> binds = new ArrayList<>();
	private int startId;

	/** Makes controller's service the one that receives the starts of its class. */
	<T extends Service> ServiceController<T> put(ServiceController<T> controller) {
		running.put(controller.get().getClass().getName(), controller);
		return controller;
	}

	/**
	 * Also makes bindService(intent) connect to controller's service. Robolectric records each bind
	 * as a start too; those are not delivered.
	 */
	<T extends Service> ServiceController<T> bind(ServiceController<T> controller, Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), controller.get().onBind(intent));
		binds.add(new Intent.FilterComparison(intent));
		return put(controller);
	}

	/** Delivers started services and idles the main looper until done holds (10 s at most). */
	void runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				if (binds.contains(new Intent.FilterComparison(i))) {
					continue;
				}
				String name = i.getComponent().getClassName();
				ServiceController<? extends Service> c = running.get(name);
				if (c == null) {
					c = put(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
				}
				c.withIntent(i).startCommand(0, ++startId);
			}
			Thread.sleep(5);
		}
	}

	void destroyAll() {
		for (ServiceController<? extends Service> c : running.values()) {
			c.destroy();
		}
		running.clear();
	}
}
