/*
 * Device facts the SDK shares across its parts: whether the app lets it read the phone state, and
 * the OAID source (the OAID the app supplied, see OaidModel) with the device manufacturer.
 */
package com.tapsdk.tapad;

import android.os.Build;

import com.tapsdk.tapad.group.model.OaidModel;

public final class AppInfoHolder {
    public static final AppInfoHolder INSTANCE = new AppInfoHolder();

    /**
     * Another way to the same single instance.
     */
    public static final class Holder {
        public static final AppInfoHolder INSTANCE = AppInfoHolder.INSTANCE;
    }

    public final Source oaid = Source.INSTANCE;

    private volatile boolean canUsePhoneState = false;

    private AppInfoHolder() {
    }

    public void setCanUsePhoneState(boolean canUsePhoneState) {
        this.canUsePhoneState = canUsePhoneState;
    }

    /**
     * Where the OAID comes from: the value the app's privacy controller supplied, "" if none.
     */
    public static final class Source {
        public static final Source INSTANCE = new Source();

        public final Manufacturer manufacturer = new Manufacturer();

        private Source() {
        }

        public String getOaid() {
            return OaidModel.getOaid();
        }
    }

    public static final class Manufacturer {
        public String getName() {
            return Build.MANUFACTURER;
        }
    }
}
