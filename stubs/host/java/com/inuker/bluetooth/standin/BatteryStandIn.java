// Battery stand-in (a device, a plain stand-in for tests and the start): the packs that advertise and answer.
package com.inuker.bluetooth.standin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BatteryStandIn {
    private static final Map<String, BatteryPack> PACKS = new LinkedHashMap<>();

    public static synchronized void reset() {
        PACKS.clear();
    }

    public static synchronized BatteryPack add(BatteryPack pack) {
        PACKS.put(pack.address.toUpperCase(), pack);
        return pack;
    }

    public static synchronized BatteryPack get(String address) {
        return address == null ? null : PACKS.get(address.toUpperCase());
    }

    static synchronized Collection<BatteryPack> all() {
        return new java.util.ArrayList<>(PACKS.values());
    }
}
