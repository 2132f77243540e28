// Stand-in for the Alibaba NUI speech SDK's KwsResult (native library and recognition service, not rebuilt here).
package com.alibaba.idst.nui;

public class KwsResult {
    public String kws;
}
