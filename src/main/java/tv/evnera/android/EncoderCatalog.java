package tv.evnera.android;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.json.JSONArray;
import org.json.JSONObject;

final class EncoderCatalog {
	/**
	 * Returns a JSON array of the device's video encoders, each with "format" (the MIME type),
	 * "codec" (the codec name), "profiles" and the largest "width" and "height". A video
	 * configuration takes "format", "width", "height" and "profile" under the same keys.
	 */
	static String capabilities() throws Exception {
		JSONArray result = new JSONArray();
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!info.isEncoder()) continue;
			for (String type : info.getSupportedTypes()) {
				if (!type.startsWith("video/")) continue;
				MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
				JSONArray profiles = new JSONArray();
				for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
					profiles.put(level.profile);
				}
				MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
				result.put(new JSONObject().put("format", type).put("codec", info.getName())
						.put("profiles", profiles)
						.put("width", video.getSupportedWidths().getUpper())
						.put("height", video.getSupportedHeights().getUpper()));
			}
		}
		return result.toString();
	}
}
