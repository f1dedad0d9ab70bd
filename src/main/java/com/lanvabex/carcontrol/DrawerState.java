/*
 * Four drawer states: fully closed, fully open, or animating between them.
 */
package com.lanvabex.carcontrol;

public enum DrawerState {
    CLOSED,
    OPEN,
    CLOSING,
    OPENING
}
