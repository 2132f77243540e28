// Stand-in for the MSA OAID SDK (com.bun.miitmdid, a vendor AAR): the result listener of MdidSdkHelper.InitSdk.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier idSupplier);
}
