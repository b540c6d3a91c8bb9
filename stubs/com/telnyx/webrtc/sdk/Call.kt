// Stand-in for the calling SDK: one call. Mute and loudspeaker are the device's AudioManager
// settings, read back as soon as they are flipped.
package com.telnyx.webrtc.sdk

import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Only two states exist in this stub; the SDK's call state has more, such as RINGING and ACTIVE.
 */
enum class CallState { CONNECTING, DONE }

class Call(context: Context, val callId: UUID) {
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  internal val state = MutableStateFlow(CallState.CONNECTING)
  val callStateFlow: StateFlow<CallState> = state
  private val muteStatus = MutableLiveData<Boolean>()
  val isMuteStatus: LiveData<Boolean> = muteStatus
  private val loudSpeakerStatus = MutableLiveData<Boolean>()
  val isOnLoudSpeakerStatus: LiveData<Boolean> = loudSpeakerStatus

  fun onMuteUnmutePressed() {
    audioManager.isMicrophoneMute = !audioManager.isMicrophoneMute
    muteStatus.value = audioManager.isMicrophoneMute
  }

  fun onLoudSpeakerPressed() {
    audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
    loudSpeakerStatus.value = audioManager.isSpeakerphoneOn
  }
}
