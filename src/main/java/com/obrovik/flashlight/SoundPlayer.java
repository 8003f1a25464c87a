/*
 * Wraps a SoundPool holding three effects that start loading at construction. Loading finishes
 * asynchronously, so play looks a sound up by resource id and stays silent until SoundLoadListener
 * has mapped that resource to its sample id.
 */
package com.obrovik.flashlight;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

class SoundPlayer {
    private SoundPool pool;
    /**
     * Maps each load id back to its resource, so the completion callback can tell which sound
     * finished.
     */
    final HashMap loadIdToResource;
    final HashMap resourceToSoundId;

    SoundPlayer(Context context, int poolSize) {
        loadIdToResource = new HashMap();
        resourceToSoundId = new HashMap();

        pool = new SoundPool(poolSize, AudioManager.STREAM_MUSIC, 0);
        pool.setOnLoadCompleteListener(new SoundLoadListener(this));

        loadIdToResource.put(pool.load(context, R.raw.switch_sound, 1), R.raw.switch_sound);
        loadIdToResource.put(pool.load(context, R.raw.strobe, 1), R.raw.strobe);
        loadIdToResource.put(pool.load(context, R.raw.strobe_end, 1), R.raw.strobe_end);
    }

    void release() {
        if (pool != null) {
            // Only sounds that finished loading are unloaded one by one; the pool release after
            // this frees the rest.
            for (Object soundId : resourceToSoundId.values()) {
                pool.unload((int)soundId);
            }
            pool.release();
            pool = null;
        }
    }

    // Plays a sound only once it has finished loading.
    void play(int resource, float volume) {
        Integer soundId = (Integer)resourceToSoundId.get(resource);
        if (soundId != null) {
            pool.play(soundId, volume, volume, 0, 0, 1);
        }
    }
}
