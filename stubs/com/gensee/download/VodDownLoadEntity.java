/*
 * Stand-in for the Gensee VOD SDK (not served by any registry): one entry of VodDownLoader's
 * download list, kept on disk with it.
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
    final String downLoadId;
    String address;
    int status;
    int percent;
    long length;

    VodDownLoadEntity(String downLoadId) {
        this.downLoadId = downLoadId;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    public int getnStatus() {
        return status;
    }

    /** The recording's name: its id at the address. */
    public String getVodSubject() {
        return downLoadId;
    }

    /** Where the recording comes from: the address that the setting gave when it was last queued. */
    public String getNickName() {
        return address;
    }

    public int getnPercent() {
        return percent;
    }

    /** The recording's length in bytes, as the address reported it (-1 when unknown). */
    public long getnLength() {
        return length;
    }
}
