package eu.torveren.client4jira.lib;

import java.util.Map;

/**
 * A server object that has avatar images, keyed by size (e.g. "48x48").
 */
public interface AvatarSource {

	/**
	 * Maps each size key to the image URL of that avatar.
	 */
	Map<String, String> getAvatarUrls();
}
