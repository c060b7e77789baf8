package app.system;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the binder call that carries startService to the system: Android parcels the
 * intent at the call, so the service gets a copy of its extras as they were then (a Message
 * passed along is copied before its looper recycles it); Robolectric only records the intent.
 * Installed for every run through robolectric.properties (shadows=).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceCallStandIn extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Parcel parcel = Parcel.obtain();
        try {
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Robolectric records this copy, so later changes to the caller's intent do not show
            // in what the test sees.
            return super.startService(Intent.CREATOR.createFromParcel(parcel));
        } finally {
            parcel.recycle();
        }
    }
}
