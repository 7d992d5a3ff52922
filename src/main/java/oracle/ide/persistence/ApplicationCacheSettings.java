package oracle.ide.persistence;

import java.net.URL;

import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;
import oracle.javatools.data.PropertyStorage;

/**
 * The folder of an application's (workspace's) storages: the folder of the workspace file, unless
 * the workspace's properties name another under "application-storage-directory".
 */
public final class ApplicationCacheSettings
{
    /**
     * Name of the workspace property that holds the override, as a URL in external form.
     */
    private static final String KEY = "application-storage-directory";

    private final PropertyStorage properties;
    private final URL workspaceURL;

    private ApplicationCacheSettings(PropertyStorage properties, URL workspaceURL)
    {
        this.properties = properties;
        this.workspaceURL = workspaceURL;
    }

    public static ApplicationCacheSettings getInstance(Workspace workspace)
    {
        return getInstance(workspace, workspace.getURL());
    }

    public static ApplicationCacheSettings getInstance(PropertyStorage properties,
                                                       URL workspaceURL)
    {
        return new ApplicationCacheSettings(properties, workspaceURL);
    }

    /**
     * @return the folder of the workspace file.
     */
    public URL getDefaultApplicationStorageURL()
    {
        // "." resolved against the workspace file gives its folder: file:/w/app.jws gives
        // file:/w/.
        return URLFactory.newURL(workspaceURL, ".");
    }

    /**
     * @return the folder set for the storages, or null if none is set.
     */
    public URL getOverrideApplicationStorageURL()
    {
        String override = properties.getProperty(KEY);
        // Parses back the external form that setStorageURL stores.
        return override == null ? null : URLFactory.newURL(override);
    }

    public URL getStorageURL()
    {
        URL override = getOverrideApplicationStorageURL();
        // A set override always wins over the workspace folder.
        return override != null ? override : getDefaultApplicationStorageURL();
    }

    /**
     * Sets the folder for the storages; null removes the override.
     */
    public void setStorageURL(URL url)
    {
        // Stored as text, so getOverrideApplicationStorageURL parses it back into a URL.
        properties.setProperty(KEY, url == null ? null : url.toExternalForm());
    }
}
