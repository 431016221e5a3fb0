/*
 * Supplies the binder plumbing for a remote interface that declares no methods of its own. Stub
 * registers itself under a descriptor string, and asInterface turns an IBinder back into the
 * interface. In the same process the Stub that queryLocalInterface finds is returned as is. From
 * another process a Proxy wraps the raw binder and hands it back from asBinder.
 */
package com.pellelix.bbm.rootcompanion;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The interface of the separate root companion app, which serves Android's battery stats to this
 * app. It is passed along and may be null; nothing here calls a method on it yet.
 */
public interface IBatteryStatsService extends IInterface {

    public static abstract class Stub extends Binder implements IBatteryStatsService {
        /**
         * Both sides must use this exact string; queryLocalInterface only finds an object
         * registered under it.
         */
        private static final String DESCRIPTOR = "com.pellelix.bbm.rootcompanion.IBatteryStatsService";

        public Stub() {
            // Registers this object as the local implementation, so asInterface on its own binder
            // returns it without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when one is registered, and otherwise a
         * new Proxy on every call.
         */
        public static IBatteryStatsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBatteryStatsService) {
                return (IBatteryStatsService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBatteryStatsService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
