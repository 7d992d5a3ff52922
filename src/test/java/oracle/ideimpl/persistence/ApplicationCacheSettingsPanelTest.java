/*
 * Tests ApplicationCacheSettingsPanel against a workspace file in a temporary folder, and checks
 * its translated strings. The first test sets an override and enters the panel. It takes the
 * panel's two URLTextField children in order, default then override, edits the override and calls
 * onExit. It expects a refusal for a relative path or the default folder, and storage for a valid
 * or empty entry. The second test compares lookups in the root, English and Japanese bundles,
 * including the title from Bundle.
 */
package oracle.ideimpl.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.ide.model.Workspace;
import oracle.ide.net.URLTextField;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;
import oracle.ide.persistence.ApplicationCacheSettings;
import oracle.ideimpl.persistence.res.Bundle;
import oracle.javatools.util.TranslationControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationCacheSettingsPanelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void leavingThePageChecksAndStoresTheOverride() throws Exception
    {
        File dir = tmp.newFolder();
        File other = tmp.newFolder();
        Workspace workspace = new Workspace(new File(dir, "app.jws").toURI().toURL());
        ApplicationCacheSettings settings = ApplicationCacheSettings.getInstance(workspace);
        settings.setStorageURL(other.toURI().toURL());
        ApplicationCacheSettingsPanel panel = new ApplicationCacheSettingsPanel();
        // The key "Application" must be the one the panel reads, or the fields would stay empty.
        TraversableContext tc = new TraversableContext(Map.of("Application", workspace));
        panel.onProjectPanelEntry(tc);
        List<URLTextField> fields = new ArrayList<URLTextField>();
        for (Component component : panel.getComponents())
            if (component instanceof URLTextField)
                fields.add((URLTextField) component);
        // Relies on the panel adding the default field before the override field.
        URLTextField defaultField = fields.get(0);
        URLTextField override = fields.get(1);
        // The default is shown as the workspace folder's platform path and cannot be edited.
        assertEquals(dir.getPath(), defaultField.getText());
        assertFalse(defaultField.isEditable());
        assertEquals(other.getPath(), override.getText());

        // A relative path is refused with the invalid-directory message, formatted with the text
        // as typed.
        override.setText("relative/dir");
        assertRefused(panel, tc, ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_INVALID_ERROR_MSG,
                      "relative/dir");
        // The trailing space is trimmed before the check, so the entry matches the default folder
        // and the message shows the path without the space.
        override.setText(dir.getPath() + " ");
        assertRefused(panel, tc, ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_MATCHES_DEFAULT_ERROR_MSG,
                      dir.getPath());
        // A refused exit leaves the stored override unchanged.
        assertEquals(other.toURI().toURL(), settings.getOverrideApplicationStorageURL());

        // The folder does not exist, so toURI gives no trailing slash, and the stored URL is
        // expected to end with "/"; the space appears as "%20" in both.
        File chosen = new File(tmp.getRoot(), "new cache");
        override.setText(chosen.getPath());
        panel.onExit(tc);
        assertEquals(chosen.toURI().toURL() + "/", settings.getStorageURL().toString());
        // Empty text removes the override, so getStorageURL falls back to the workspace folder.
        override.setText("");
        panel.onExit(tc);
        assertNull(settings.getOverrideApplicationStorageURL());
        assertEquals(dir.toURI().toURL(), settings.getStorageURL());
    }

    private static void assertRefused(ApplicationCacheSettingsPanel panel, TraversableContext tc,
                                      int message, String directory)
    {
        // The panel refuses by throwing TraversalException, which carries both a message and a
        // title.
        TraversalException e = assertThrows(TraversalException.class, () -> panel.onExit(tc));
        assertEquals(ApplicationCacheSettingsArb.format(message, directory), e.getMessage());
        assertEquals(ApplicationCacheSettingsArb.getString(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_ERROR_TITLE),
                     e.getTitle());
    }

    @Test
    public void stringsInEachLocale()
    {
        ApplicationCacheSettingsArb base = (ApplicationCacheSettingsArb) arb(Locale.ROOT);
        ApplicationCacheSettingsArb_en en = (ApplicationCacheSettingsArb_en) arb(Locale.ENGLISH);
        ApplicationCacheSettingsArb_ja ja = (ApplicationCacheSettingsArb_ja) arb(Locale.JAPANESE);
        // Walks every key from 0 up to APPLICATION_STORAGE_DIR_ERROR_TITLE; each English string
        // must equal the root string.
        for (int key = 0; key <= ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_ERROR_TITLE; key++)
            assertEquals(base.getStringImpl(key), en.getStringImpl(key));
        // "&" marks the mnemonic letter; the Japanese label puts it in "(&D)" at the end.
        assertEquals("&Default Location", en.getStringImpl(ApplicationCacheSettingsArb.APPLICATION_DEFAULT_STORAGE_DIR_LABEL));
        assertEquals("デフォルトの場所(&D)", ja.getStringImpl(ApplicationCacheSettingsArb.APPLICATION_DEFAULT_STORAGE_DIR_LABEL));
        assertEquals("The directory \"x\" is not a valid directory.",
                     en.formatImpl(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_INVALID_ERROR_MSG, "x"));
        assertEquals("ディレクトリ\"x\"は有効なディレクトリではありません。",
                     ja.formatImpl(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_INVALID_ERROR_MSG, "x"));

        assertEquals("IDE Performance Cache",
                     ResourceBundle.getBundle(Bundle.class.getName(), Locale.ROOT)
                                   .getString(Bundle.APPLICATION_CACHE_SETTINGS));
        // The Japanese title is found by the same Bundle class name and key as the root one.
        assertEquals("IDEパフォーマンス・キャッシュ",
                     ResourceBundle.getBundle(Bundle.class.getName(), Locale.JAPANESE)
                                   .getString(Bundle.APPLICATION_CACHE_SETTINGS));
    }

    private static ResourceBundle arb(Locale locale)
    {
        // Loads the Arb classes as class-format bundles through TranslationControl, so the casts
        // above get the concrete classes.
        return ResourceBundle.getBundle(ApplicationCacheSettingsArb.class.getName(), locale,
                                        TranslationControl.getClassFormatTranslationControl());
    }
}
