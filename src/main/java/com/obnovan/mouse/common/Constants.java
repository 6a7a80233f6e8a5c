/*
 * Shared mutable flags; defaultState copies stateTwo once, at class load.
 */
package com.obnovan.mouse.common;

public class Constants {
    public static int stateOne = 0x00000001;
    public static int stateTwo = 0x00000002;
    public static boolean debugMode = false;
    public static int defaultState = Constants.stateTwo;
}
