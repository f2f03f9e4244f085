/*
 * Holds five static long values that PrjApplication passes to Adjust as app-secret parts.
 */
package ir.fennolin.psp.mana.application;

public class AppSecret {
    public AppSecret() {}
    static long secretPartOne = 0L;
    static long secretPartTwo = 0L;
    static long secretPartThree = 0L;
    static long secretPartFour = 0L;
    static long secretPartFive = 0L;
}
