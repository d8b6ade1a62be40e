package com.caltaza.common.db.sqlbundle;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads SQL bundles from properties files on the classpath: &lt;bundleName&gt;_&lt;type&gt;.properties
 * for the database, with the keys it lacks taken from &lt;bundleName&gt;.properties.
 */
public class SQLResourceBundle {
    private static final ResourceBundle.Control CONTROL =
	ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    public static ResourceBundle getSQLBundle(DBType type, String bundleName) {
	// The type stands in the place of a locale, so ResourceBundle finds the per-type file and
	// chains it to the base one; the no-fallback control keeps the default locale out of it.
	return ResourceBundle.getBundle(bundleName, new Locale(type.getName()), CONTROL);
    }
}
