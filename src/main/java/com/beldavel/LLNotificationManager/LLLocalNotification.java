/*
 * Holds one local notification's external id, icon name, title, text and date, plus an int id
 * derived from the external id.
 */
package com.beldavel.LLNotificationManager;

import java.util.Date;

public class LLLocalNotification {
    private String _externalId;
    private String _title;
    private String _text;
    private Date _date;
    private int _id;
    private String _iconName;

    /**
     * Package-private; externalId must be non-null since its hashCode is taken.
     */
    LLLocalNotification(String externalId, String iconName, String title, String text, Date date) {
        _externalId = externalId;
        _iconName   = iconName;
        _title      = title;
        _text       = text;
        _date       = date;

        // The id is the string hash, e.g. "ab" gives 97*31+98 = 3105; distinct external ids can
        // share an id.
        _id = _externalId.hashCode();
    }

    public Date getDate() {
        return _date;
    }

    public String getExternalId() {
        return _externalId;
    }

    public String getIconName() {
        return _iconName;
    }

    public int getId() {
        return _id;
    }

    public String getText() {
        return _text;
    }

    public String getTitle() {
        return _title;
    }

    public void setDate(Date date) {
        this._date = date;
    }

    public void setExternalId(String externalId) {
        this._externalId = externalId;
        // Recomputed so the id keeps matching the external id; the id has no setter of its own.
        this._id = this._externalId.hashCode();
    }

    public void setIconName(String iconName) {
        _iconName = iconName;
    }

    public void setText(String text) {
        this._text = text;
    }

    public void setTitle(String title) {
        this._title = title;
    }
}
