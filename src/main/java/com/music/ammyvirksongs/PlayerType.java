package com.music.ammyvirksongs;

/**
 * How remote audio is played.
 */
enum PlayerType {
    STREAM
}
