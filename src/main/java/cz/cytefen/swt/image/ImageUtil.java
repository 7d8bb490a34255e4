/*
 * Stores and fetches images in the JFace image registry under string keys, loading each image from
 * a classpath resource.
 */
package cz.cytefen.swt.image;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

public final class ImageUtil {
	private ImageUtil() {
	}

	/** Registers the classpath image under the key, replacing an earlier one. */
	public static void put(String key, String path) {
		ImageRegistry registry = JFaceResources.getImageRegistry();
		// The old entry is removed first so the key can be reused, since ImageRegistry.put throws
		// for a key that is already present.
		registry.remove(key);
		registry.put(key, ImageDescriptor.createFromURL(ImageUtil.class.getResource(path)));
	}

	public static Image get(String key) {
		return JFaceResources.getImageRegistry().get(key);
	}
}
