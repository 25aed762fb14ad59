/*
 * Serializable so that a list of these can travel as an Intent extra; the fields are public and
 * set directly.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * One entry of the download list that LiveDownloadService broadcasts.
 */
public class VodDownEntity implements Serializable {
    public String getDownloadId;
    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public long getnLength;
}
