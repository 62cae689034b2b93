package kd.bos.web.qing.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts, each project reading its own resource bundle in the default locale.
 */
public class Messages {

	public enum ProjectName {
		QING_MODELER_WEBACTIONS("kd.bos.web.qing.i18n.qing_modeler_webactions");

		private final String bundleName;

		ProjectName(String bundleName) {
			this.bundleName = bundleName;
		}
	}

	/**
	 * The text for key from the project's bundle, or defaultText where the bundle or the key is
	 * missing.
	 */
	public static String getMLS(String key, String defaultText, ProjectName projectName) {
		try {
			return ResourceBundle.getBundle(projectName.bundleName).getString(key);
		} catch (MissingResourceException e) {
			return defaultText;
		}
	}
}
