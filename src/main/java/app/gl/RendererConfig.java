/*
 * Lets the renderer reach the application context, which it hands to TextureLoader, without
 * depending on the service type.
 */
package app.gl;

import android.content.Context;

/** What a renderer needs from the wallpaper that hosts it; a WallpaperService already has it. */
public interface RendererConfig {
    Context getApplicationContext();
}
