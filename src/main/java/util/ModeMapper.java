/*
 * Returns each setting unchanged as its mode, so setting 3 selects mode 3 and values outside the
 * range pass straight through.
 */
package util;

/**
 * Maps a setting to the effect and filter-pass mode it selects. The modes are the settings
 * themselves: 1 grayscale, 2 tint, 3 contrast, 4 soft contrast, 5 high contrast; any other value
 * matches no mode.
 */
public final class ModeMapper {
    public static int toMode(int setting) {
        return setting;
    }
}
