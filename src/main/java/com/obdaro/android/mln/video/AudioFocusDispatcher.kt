package com.obdaro.android.mln.video

import android.content.Context
import android.media.AudioManager
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player

/**
 * Plays only with the audio focus: a play request asks for it first and is refused when it is
 * denied; a pause gives it back. Losing the focus to another app pauses the player.
 */
class AudioFocusDispatcher(context: Context) : ControlDispatcher {

    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * This is the player last allowed to play, and the one a focus loss pauses.
     */
    private var player: Player? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Other changes, including a loss that allows ducking and a regain, leave the player
            // as it is.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> player?.playWhenReady = false
        }
    }

    override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
        if (playWhenReady) {
            @Suppress("DEPRECATION")
            val result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            // On a refusal playWhenReady is left as it was, and false tells the caller the request
            // did not go through.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false
            this.player = player
        } else {
            // Pausing gives the focus back even if this dispatcher never held it.
            clear()
        }
        // This is reached only after a granted request or a pause.
        player.playWhenReady = playWhenReady
        return true
    }

    /**
     * Gives the focus back and forgets the player.
     */
    fun clear() {
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(focusListener)
        player = null
    }
}
