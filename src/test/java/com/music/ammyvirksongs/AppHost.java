package com.music.ammyvirksongs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Audio477996 the way Android does, with the real services bound to it.
 */
final class AppHost {

    static AudioService audioService;

    static ActivityController<Audio477996> launch() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.music.ammyvirksongs.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        return Robolectric.buildActivity(Audio477996.class).setup();
    }
}
