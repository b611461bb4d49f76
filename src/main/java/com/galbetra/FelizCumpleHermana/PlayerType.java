/*
 * Lists the player kinds a stored preference can name; only STREAM exists.
 */
package com.galbetra.FelizCumpleHermana;

public enum PlayerType {
    STREAM
}
