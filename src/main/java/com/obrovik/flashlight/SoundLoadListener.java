/*
 * Records a sound under its resource id once it has loaded with status 0, which makes it playable;
 * failed loads are never recorded.
 */
package com.obrovik.flashlight;

import android.media.SoundPool;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    final SoundPlayer player;

    SoundLoadListener(SoundPlayer player) {
        this.player = player;
    }

    @Override
    public void onLoadComplete(SoundPool pool, int loadSoundId, int status) {
        if (status == 0) {
            player.resourceToSoundId.put(player.loadIdToResource.get(loadSoundId), loadSoundId);
        }
    }
}
