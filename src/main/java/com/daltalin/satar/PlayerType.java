/*
 * Kinds of player; STREAM is the only kind defined here.
 */
package com.daltalin.satar;

public enum PlayerType {
    STREAM
}
