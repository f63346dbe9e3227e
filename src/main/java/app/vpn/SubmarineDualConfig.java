/*
 * Immutable value describing an upload endpoint and a download endpoint. It also holds a path, a
 * minimum spacing between posts in ms and a downlink resume switch. equals and hashCode cover all
 * six fields, so instances built from the same values work interchangeably as map keys.
 */
package app.vpn;

public final class SubmarineDualConfig {
    public final int version;
    public final SubmarineEndpoint upload;
    public final SubmarineEndpoint download;
    public final String path;
    public final int minPostIntervalMs;
    public final boolean downlinkResume;

    public SubmarineDualConfig(int i, SubmarineEndpoint submarineEndpoint, SubmarineEndpoint submarineEndpoint2, String str, int i2, boolean z) {
        this.version = i;
        this.upload = submarineEndpoint;
        this.download = submarineEndpoint2;
        this.path = str;
        this.minPostIntervalMs = i2;
        this.downlinkResume = z;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SubmarineDualConfig)) {
            return false;
        }
        SubmarineDualConfig submarineDualConfig = (SubmarineDualConfig) obj;
        // A null upload, download or path on this instance makes equals throw
        // NullPointerException.
        return this.version == submarineDualConfig.version && this.upload.equals(submarineDualConfig.upload) && this.download.equals(submarineDualConfig.download) && this.path.equals(submarineDualConfig.path) && this.minPostIntervalMs == submarineDualConfig.minPostIntervalMs && this.downlinkResume == submarineDualConfig.downlinkResume;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds the fields in declaration order with the usual multiplier 31.
        int hash = (Integer.hashCode(this.minPostIntervalMs) + ((this.path.hashCode() + ((this.download.hashCode() + ((this.upload.hashCode() + (Integer.hashCode(this.version) * 31)) * 31)) * 31)) * 31)) * 31;
        // uplinkPad is always false
        int hash2 = (Boolean.hashCode(false) + hash) * 31;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        return (this.downlinkResume ? 1231 : 1237) + hash2;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "SubmarineDualConfig(version=" + this.version + ", upload=" + this.upload + ", download=" + this.download + ", path=" + this.path + ", minPostIntervalMs=" + this.minPostIntervalMs + ", uplinkPad=false, downlinkResume=" + this.downlinkResume + ')';
    }
}
