package com.rendalin.shoply.models;

/**
 * One stored scan: the decoded code, the time it was scanned and its type ("barcode", "website" or
 * "text").
 */
public class Scan {

    String code, date, type;

    public Scan(String code, String date, String type) {
        this.code = code;
        this.date = date;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }
}
