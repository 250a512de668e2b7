/*
 * Entry point that only forwards its command-line arguments to IPTVBoss.main.
 */
package com.mivivia;

public class FXLauncher {
    public static void main(String[] args) {
        IPTVBoss.main(args);
    }

}
