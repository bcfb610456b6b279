/*
 * A Binder that answers the identifier service's transactions using a random id made once per
 * object. Code 1 gets that id, and any other code gets 0, each after a no-exception header.
 */
package app.gateway;

import android.os.Binder;
import android.os.Parcel;

import java.util.UUID;

/**
 * Stand-in for the Play services identifier service: a Binder answering the advertising ID (1) and
 * limit-ad-tracking (2) calls.
 */
class AdIdServiceStandIn extends Binder {
    final String id = UUID.randomUUID().toString();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Rejects a parcel that lacks this interface token before any reply is written.
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            reply.writeInt(0);
        }
        return true;
    }
}
