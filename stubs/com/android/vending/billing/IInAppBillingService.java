/*
 * Stand-in for the interface of the Play Store's in-app billing service, which is not rebuilt
 * here. It holds only what a bound service's interface needs: Stub.asInterface hands back the
 * service's own local interface when the binder holds one, else a proxy on the binder.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Declares no billing calls, unlike the Play Store's interface with isBillingSupported and
 * getBuyIntent, and its Stub lacks onTransact.
 */
public interface IInAppBillingService extends IInterface {

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}
		}
	}
}
