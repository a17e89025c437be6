/*
 * Binds to the in-app billing service and runs queued BillingServiceProcessor callbacks against it
 * on one background thread. workWith queues a callback and drains the queue at once if a service
 * is already bound; otherwise initialise binds, and onServiceConnected stores the service and
 * drains the queue. Because the executor has a single thread, connection updates and draining
 * never overlap, and callbacks run one at a time in queue order. If no service matches the bind
 * intent, the callback is given null.
 */
package jp.co.veltalor.poppoloco.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BillingServiceManager {

	/**
	 * A single thread serialises the mService assignment, the unbinding and the callback draining.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private Context context;

	private volatile IInAppBillingService mService;
	private volatile ServiceConnection mServiceConn;
	/**
	 * Callbacks waiting for a bound service, drained in FIFO order.
	 */
	private final ConcurrentLinkedQueue<BillingServiceProcessor> callbacks = new ConcurrentLinkedQueue<BillingServiceProcessor>();
	
	public BillingServiceManager(Context context) {
		this.context = context;
	}

	void initialise(final BillingServiceProcessor callback) {
		callbacks.add(callback);
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// The unbind and the clearing of mService run after any drain already queued;
				// later workWith calls then see null and bind again.
				executor.execute(new Runnable() {
					public void run() {
						context.unbindService(mServiceConn);
						mService = null;
					}
				});
			}

			@Override
			public void onServiceConnected(ComponentName name,
					final IBinder service) {
				logDebug("Billing service connected.");
				executor.execute(new Runnable() {
					public void run() {
						mService = IInAppBillingService.Stub.asInterface(service);
						pumpCallbacks();
					}
				});
			}
		};

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Checks that some service answers the package-restricted intent before binding.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				serviceIntent, 0);

		if (!services.isEmpty()) {
			context.bindService(serviceIntent, mServiceConn,
					Context.BIND_AUTO_CREATE);
		} else {
			try {
				// With no billing service available, the callback runs at once on the calling
				// thread with null, so processors must cope with a null service.
				callback.workWith(null);
			} catch (IabException e) {
				e.printStackTrace();
			}
		}
	}

	public void workWith(BillingServiceProcessor callback) {
		
		if (mService != null) {
			callbacks.add(callback);
			pumpCallbacks();
		} else {
			initialise(callback);
		}
		
	}

	public void dispose() {
		context.unbindService(mServiceConn);
	}

	private void pumpCallbacks() {
		executor.execute(new Runnable() {
			public void run() {
				while (callbacks.size() > 0) {
					logDebug("invoking callback");
					try {
						// An exception from one processor is printed, and the loop moves on to the
						// next callback.
						callbacks.remove().workWith(mService);
					} catch (IabException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void logDebug(String msg) {
		Log.i("In App Purchase", msg);
	}
	
	/**
	 * Implementations receive the bound service, or null when no service could be found.
	 */
	public static interface BillingServiceProcessor {
		public void workWith(IInAppBillingService billingService) throws IabException;
	}
}
