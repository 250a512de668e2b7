/*
 * Immutable pair that links an EPG channel id to a logo value.
 */
package com.mivivia.epg;

public class EpgLogo {

    private String epgId, logo;

    public EpgLogo(String id, String logo) {
        this.epgId = id;
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public String getEpgId() {
        return epgId;
    }
}
