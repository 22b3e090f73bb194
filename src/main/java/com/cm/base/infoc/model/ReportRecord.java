/*
 * One event: its type, country code and extra key/value pairs that become JSON fields.
 */
package com.cm.base.infoc.model;

import android.content.ContentValues;

public final class ReportRecord {

    public int type;
    public ContentValues values;
    public String countryCode;
}
