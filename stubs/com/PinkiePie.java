// Stand-in for the SafeDK ad instrumentation's marker class: it marks where an ad load was and does nothing.
package com;

public class PinkiePie {
    public static void DianePie() {
    }
}
