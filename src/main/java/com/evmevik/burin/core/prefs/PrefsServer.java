package com.evmevik.burin.core.prefs;

import java.util.Map;

/**
 * The account's preferences server as the sync speaks to it.
 */
public interface PrefsServer {

    /**
     * The account the pulled values belong to, or null when there is none.
     */
    public String prefsAccountID();

    /**
     * Pull the values changed since {@code since}; null asks for everything.
     */
    public RemotePrefs prefsPull(Long since);

    /**
     * Push pending values from {@code deviceID}; the reply carries what the
     * server now holds.
     */
    public RemotePrefs prefsPush(Map<String, String> prefs, Long since, String deviceID);
}
