package com.mivivia.utils;

/**
 * One row of the PREFIXES table: text removed from channel names when sources sync.
 */
public class Prefix {

    private final int id;
    private String prefix;

    public Prefix(int id, String prefix) {
        this.id = id;
        this.prefix = prefix;
    }

    public int getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
