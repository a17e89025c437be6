/*
 * Checks BillingServiceManager's queue of processors against a Play Store billing service that
 * Robolectric resolves and binds to a plain Binder. installPlayStore registers the bind intent's
 * resolution and the binder. connect then idles the main looper so the binding is delivered, and
 * waits on the manager's own executor, read by reflection, for the queued work to finish. The
 * recorder appends the handed service's binder and the running thread to runs, so each pair shows
 * what a processor saw and where.
 */
package jp.co.veltalor.poppoloco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The Play Store's billing service is the host's: Robolectric resolves and binds a plain Binder. */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	/**
	 * Has no local interface attached, so the tests expect every handed service's asBinder to give
	 * back this same object.
	 */
	private final Binder binder = new Binder();
	private final ComponentName billing = new ComponentName("com.android.vending", "InAppBillingService");
	private final BillingServiceManager manager = new BillingServiceManager(app);
	/** Each processor's run: the binder of the service it was handed, and its thread. */
	private final List<Object> runs = new ArrayList<>();
	/**
	 * Adds two entries per run: null for a null service, then the current thread.
	 */
	private final BillingServiceManager.BillingServiceProcessor recorder = service -> runs.addAll(
			Arrays.asList(service == null ? null : service.asBinder(), Thread.currentThread()));

	private void installPlayStore() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = billing.getPackageName();
		info.serviceInfo.name = billing.getClassName();
		// The resolve info lets the manager find the service; the next line makes bindService
		// deliver binder to its connection.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		host.setComponentNameAndServiceForBindServiceForIntent(bind, billing, binder);
		// As on a device, unbinding does not call onServiceDisconnected.
		host.setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Delivers what is bound and waits for the manager's thread to run what that queued. */
	private void connect() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ExecutorService executor = ReflectionHelpers.getField(manager, "executor");
		// A connection queues its pump from the manager's thread: the second wait outlasts it.
		for (int i = 0; i < 2; i++) {
			executor.submit(() -> {}).get();
		}
	}

	@Test
	public void processorsRunInTurnOnTheBoundServiceAndAFailureStopsNoOther() throws Exception {
		installPlayStore();
		// Records, then throws; the following processor must still run.
		manager.workWith(service -> {
			recorder.workWith(service);
			throw new IabException();
		});
		manager.workWith(recorder);
		// Work waits while the binding is undelivered.
		assertEquals(0, runs.size());
		connect();
		// Kept to show the later workWith reuses the existing binding.
		int bindings = host.getBoundServiceConnections().size();

		manager.workWith(recorder);
		connect();

		Thread worker = (Thread) runs.get(1);
		assertNotEquals(Thread.currentThread(), worker);
		// Three runs of two entries, all on the same binder and one worker thread other than the
		// test's.
		assertEquals(Arrays.asList(binder, worker, binder, worker, binder, worker), runs);
		assertEquals(bindings, host.getBoundServiceConnections().size());
	}

	@Test
	public void withoutThePlayStoreTheProcessorIsHandedNullAtOnce() {
		manager.workWith(recorder);

		// With nothing to bind, the recorder runs at once on the calling thread with null.
		assertEquals(Arrays.asList(null, Thread.currentThread()), runs);
		assertEquals(0, host.getBoundServiceConnections().size());
	}

	@Test
	public void aDisconnectUnbindsAndTheNextWorkBindsAgainUntilDisposed() throws Exception {
		installPlayStore();
		manager.workWith(recorder);
		connect();
		ServiceConnection first = host.getBoundServiceConnections().get(0);

		first.onServiceDisconnected(billing);
		connect();
		// A disconnect makes the manager unbind that connection.
		assertEquals(Arrays.asList(first), host.getUnboundServiceConnections());

		manager.workWith(recorder);
		// The first connection is already unbound, so index 0 is the new binding made by this
		// workWith.
		ServiceConnection second = host.getBoundServiceConnections().get(0);
		assertNotEquals(first, second);
		connect();
		// Four entries are two runs; index 2 is the second run's binder.
		assertEquals(4, runs.size());
		assertSame(binder, runs.get(2));

		manager.dispose();
		// Dispose unbinds the second connection after the first.
		assertEquals(Arrays.asList(first, second), host.getUnboundServiceConnections());
	}
}
