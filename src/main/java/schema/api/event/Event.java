/*
 * Cache record for one analytics event, holding eight wire fields as plain get/set pairs. The
 * setters store values exactly as given: they don't check, encode or compress anything, and any
 * other cache behaviour comes from CacheEntry.
 */
package schema.api.event;

import app.cache.CacheEntry;

/**
 * One analytics event: id (EN), SDK name (MN), time (ET), network type (NT), build number (VC),
 * brand (VN), SDK name of the app (CI) and the deflated, Base64 parameter JSON (EV).
 */
public class Event extends CacheEntry {
    /**
     * Fixed so that records serialized into a cache stay readable after recompiling, as long as
     * the fields still match.
     */
    private static final long serialVersionUID = 1L;

    private int EN;
    private String MN;
    private long ET;
    private int NT;
    private int VC;
    private String VN;
    private String CI;
    /**
     * Already compressed and Base64 text when set; this class never encodes it itself.
     */
    private String EV;

    public int getEN() {
        return EN;
    }

    public void setEN(int EN) {
        this.EN = EN;
    }

    public String getMN() {
        return MN;
    }

    public void setMN(String MN) {
        this.MN = MN;
    }

    public long getET() {
        return ET;
    }

    public void setET(long ET) {
        this.ET = ET;
    }

    public int getNT() {
        return NT;
    }

    public void setNT(int NT) {
        this.NT = NT;
    }

    public int getVC() {
        return VC;
    }

    public void setVC(int VC) {
        this.VC = VC;
    }

    public String getVN() {
        return VN;
    }

    public void setVN(String VN) {
        this.VN = VN;
    }

    public String getCI() {
        return CI;
    }

    public void setCI(String CI) {
        this.CI = CI;
    }

    public String getEV() {
        return EV;
    }

    public void setEV(String EV) {
        this.EV = EV;
    }
}
