/*
 * Holds one channel read from an XMLTV source, with its id, display names and logo, and sorts
 * channels by id.
 */
package com.mivivia.epg;

import java.io.Serializable;
import java.util.ArrayList;

public class XMLChannel implements Serializable, Comparable<XMLChannel> {

    private String id;
    private ArrayList<String> names;
    private String logo;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String value) {
        logo = value;
    }

    public String getId() { return id; }

    public ArrayList<String> getNames() { return names; }

    @Override
    public int compareTo(XMLChannel o) {
        // Plain string order of ids, so sorting requires every id to be non-null.
        return this.getId().compareTo(o.getId());
    }

    public void setId(String value) {
        id = value;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    /**
     * Joins the names with colons: A, B and C give A:B:C, a single name gives just that name, and
     * an empty list gives an empty string.
     */
    public String getStringNames() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < this.names.size(); i++) {
            if (i == 0) {
                names = new StringBuilder(this.names.get(i));
            } else {
                names.append(":").append(this.names.get(i));
            }
        }
        return names.toString();
    }

}
