/*
 * Player kinds; the enum has a single value, STREAM.
 */
package com.mivorio.dev27966.app202103;

public enum PlayerType
{
    STREAM
}
