package com.obberia.gudanglaguqosidah;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    /** Played by the app's own AudioService as they arrive */
    STREAM
}
