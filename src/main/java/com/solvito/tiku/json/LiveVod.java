/*
 * Plain holder for one lesson row; on a fresh object both fields are empty strings, not null.
 */
package com.solvito.tiku.json;

/**
 * A recorded lesson's row in the app's database.
 */
public class LiveVod {
    public String status = "";
    public String localPath = "";
}
