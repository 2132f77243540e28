// Stand-in for the MSA OAID SDK (com.bun.miitmdid, a vendor AAR): the device's identifier supplier.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
