package lorsanix.com.readupandroid.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import timber.log.Timber;

/**
 * Loads properties from an android asset and filters by specified prefix
 */
public class PropertiesLoaderUtils {

    /**
     * Loads the specified properties asset and filter based on the provided prefix.
     *
     * @param context The context used to access the resources config properties
     * @param configPropertiesFilePath The file path of the asset to load.
     * @param prefix A prefix used to filter property keys.  Applied to all property keys and the
     * prefix is removed.
     *
     * @return A properties object built from the config properties.
     */
    public static Properties getProperties(Context context, String configPropertiesFilePath, String prefix) {
        // Returned even on failure, so a missing or unreadable asset gives empty Properties, never
        // null.
        Properties filteredProperties = new Properties();

        InputStream propertiesFileInputStream = null;
        try {
            propertiesFileInputStream = context.getResources().getAssets().open(configPropertiesFilePath);

            Properties properties = new Properties();
            properties.load(propertiesFileInputStream);

            // Only keys starting with the prefix are kept, with the prefix stripped. For example,
            // prefix "api." maps "api.url" to "url". An empty prefix keeps every key unchanged.
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = (String)entry.getKey();
                if (key.startsWith(prefix)) {
                    filteredProperties.put(key.substring(prefix.length()), entry.getValue());
                }
            }
        } catch (Exception e) {
            Timber.e(e.toString());
        } finally {
            // Close errors are ignored because the values have already been copied.
            try {
                if (propertiesFileInputStream != null)
                    propertiesFileInputStream.close();
            } catch (IOException ignored) {
                // ignore
            }
        }
        return (filteredProperties);
    }
}
