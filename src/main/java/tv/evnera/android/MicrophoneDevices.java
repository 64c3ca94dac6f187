/*
 * Lists audio input devices as a JSON array of {id, label}, with each id as the device id in
 * decimal text, and finds a device again from that same text.
 */
package tv.evnera.android;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.json.JSONArray;
import org.json.JSONObject;

final class MicrophoneDevices {
	static String list(Context context) throws Exception {
		JSONArray result = new JSONArray();
		AudioManager audio = context.getSystemService(AudioManager.class);
		for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
			result.put(new JSONObject().put("id", Integer.toString(device.getId()))
					.put("label", device.getProductName().toString()));
		}
		return result.toString();
	}

	static AudioDeviceInfo selected(Context context, String id) {
		// An empty id returns null without asking for devices.
		if (id.isEmpty()) return null;
		AudioManager audio = context.getSystemService(AudioManager.class);
		for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
			if (Integer.toString(device.getId()).equals(id)) return device;
		}
		// Thrown when no current input has the id, for example a device removed after the list was
		// built.
		throw new IllegalArgumentException("The selected microphone is unavailable");
	}
}
