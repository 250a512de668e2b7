/*
 * Holds one parsed XML element as a string, an attribute map, a text value, a map of child
 * elements and two boolean flags. The child map is sorted so that tags come out in a fixed rank.
 */
package com.mivivia.epg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class XMLElement {
    private String q;
    private LinkedHashMap<String, String> a;
    private String t;
    private TreeMap<String, ArrayList<XMLElement>> s;
    private boolean n = false;
    private boolean l = false;

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    /**
     * Created on first call, so callers never get null; the linked map keeps attributes in the
     * order they were put.
     */
    public LinkedHashMap<String, String> getA() {
        if (a == null) {
            a = new LinkedHashMap<>();
        }
        return a;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    // children keyed by tag name, kept in XMLTV output order
    public TreeMap<String, ArrayList<XMLElement>> getS() {
        if (s == null) {
            // Keys are compared only by getOrder rank, so display-name comes first and length
            // last; tags that share a rank, which includes display-name and every unlisted tag,
            // count as the same key.
            s = new TreeMap<>(Comparator.comparingInt(this::getOrder));
        }
        return s;
    }

    /**
     * The listed tags rank from 0 to 14 in the order shown, and any other tag ranks 0.
     */
    private int getOrder(String tag) {
        return switch (tag) {
            case ("display-name") -> 0;
            case ("title") -> 1;
            case ("sub-title") -> 2;
            case ("desc") -> 3;
            case ("credits") -> 4;
            case ("date") -> 5;
            case ("category") -> 6;
            case ("language") -> 7;
            case ("icon") -> 8;
            case ("episode-num") -> 9;
            case ("audio") -> 10;
            case ("previously-shown") -> 11;
            case ("subtitles") -> 12;
            case ("rating") -> 13;
            case ("length") -> 14;
            default -> 0;
        };
    }

    public boolean isN() {
        return n;
    }

    public void setN(boolean n) {
        this.n = n;
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean l) {
        this.l = l;
    }
}
