// Stand-in for the system's audio service where it registers the audio policy of a playback
// capture, which Robolectric lacks: a Robolectric shadow of AudioManager that registers the policy
// at once, so AudioRecord builds the capture's recorder. Everything else is Robolectric's own.
package tv.evnera.stub;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowPlaybackCapture extends ShadowAudioManager {
	@Implementation
	protected static int registerAudioPolicyStatic(AudioPolicy policy) {
		policy.setRegistration("playback-capture");
		return AudioManager.SUCCESS;
	}
}
