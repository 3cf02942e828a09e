package com.obberia.gudanglaguqosidah;

/**
 * Largest bitmap sizes the hardware can draw, as recorded by MaxTextureSizeLinearLayout.
 * Until a hardware canvas reports its own, 2048, which every device supports, is assumed.
 */
public final class TextureLimits {
    /**
     * Static and mutable: a value written at runtime applies across the whole process.
     */
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
