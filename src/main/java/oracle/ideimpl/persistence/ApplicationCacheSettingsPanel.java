/*
 * Shows a read-only default storage directory and an editable override directory with a browse
 * button, then validates and saves the override. On entry, onProjectPanelEntry reads both URLs
 * from the ApplicationCacheSettings found through the traversal context. On exit, onExit throws
 * TraversalException for an override that cannot be parsed, is invalid, or equals the default, and
 * otherwise writes it back. Both methods get the settings from getApplicationCacheSettings, which
 * needs the context to hold an object under the "Application" key.
 */
package oracle.ideimpl.persistence;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;

import oracle.ide.model.Workspace;
import oracle.ide.model.panels.ProjectSettingsTraversablePanel;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLTextField;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;
import oracle.ide.persistence.ApplicationCacheSettings;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.data.PropertyStorage;
import oracle.javatools.ui.RichHintLabel;

/**
 * Property panel for {@link oracle.ide.persistence.ApplicationCacheSettings}.
 */
public final class ApplicationCacheSettingsPanel
  extends ProjectSettingsTraversablePanel
{
  public ApplicationCacheSettingsPanel()
  {

    RichHintLabel hintText = new RichHintLabel();
    hintText.setText(ApplicationCacheSettingsArb.getString(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_PROMPT));

    // Each label is paired with the field it names, using the &-marked label strings from the
    // bundle.
    ResourceUtils.resLabel(_lblDefaultStorageDirectory, _tfDefaultStorageDirectory,
                           ApplicationCacheSettingsArb.getString(ApplicationCacheSettingsArb.APPLICATION_DEFAULT_STORAGE_DIR_LABEL));
    ResourceUtils.resLabel(_lblOverrideStorageDirectory, _tfOverrideStorageDirectory,
                           ApplicationCacheSettingsArb.getString(ApplicationCacheSettingsArb.APPLICATION_OVERRIDE_STORAGE_DIR_LABEL));
    ResourceUtils.resButton(_browseStorageDirectory,
                            ApplicationCacheSettingsArb.getString(ApplicationCacheSettingsArb.BROWSE_APPLICATION_STORAGE_DIR_BUTTON));


    _tfDefaultStorageDirectory.setEditable(false);
    _tfOverrideStorageDirectory.setDirectoryOnly(true);

    // Rows run 3 through 7, with a filler at row 10. The hint and labels span both columns, while
    // each text field sits in column 0 with horizontal weight 1 so it stretches, leaving the
    // browse button at a fixed width in column 1.
    setLayout(new GridBagLayout());
    add(hintText,
        new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(10, 0, 10, 0), 0, 0));

    add(_lblDefaultStorageDirectory,
        new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 2, 0), 0, 0));
    add(_tfDefaultStorageDirectory,
        new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 0, 5), 0, 0));

    add(_lblOverrideStorageDirectory,
        new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 2, 0), 0, 0));
    add(_tfOverrideStorageDirectory,
        new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 0, 5), 0, 0));
    add(_browseStorageDirectory,
        new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 0, 0), 0, 0));

    // An empty label with vertical weight 1 absorbs extra height, keeping the controls pinned to
    // the top of the panel.
    add(new JLabel(""),
        new GridBagConstraints(0, 10, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                               GridBagConstraints.BOTH,
                               new Insets(0, 0, 0, 0), 0, 0));

    // The override field itself is the button's listener, so browse actions are handled by the
    // field rather than by this panel.
    _browseStorageDirectory.addActionListener(_tfOverrideStorageDirectory);
  }

  public void onProjectPanelEntry(TraversableContext tc)
  {
    // Refills both fields from the stored settings every time the panel is entered.
    setHelpID("f1_appcachesettings_html");

    ApplicationCacheSettings content = getApplicationCacheSettings(tc);
    _tfDefaultStorageDirectory.setURL(content.getDefaultApplicationStorageURL());
    _tfOverrideStorageDirectory.setURL(content.getOverrideApplicationStorageURL());
  }

  public void onExit(TraversableContext tc) throws TraversalException
  {
    ApplicationCacheSettings content = getApplicationCacheSettings(tc);
    URL defaultStorageDirectoryURL = _tfDefaultStorageDirectory.getURL();
    
    URL overrideStorageDirectoryURL = _tfOverrideStorageDirectory.getURL();
    // Determine whether there was user-entry in the URL field.
    String overrideStorageDirectoryText = _tfOverrideStorageDirectory.getText();

    boolean valid = true;
    // A null URL with non-empty text means the typed text could not be turned into a URL, so it is
    // rejected. A null URL from an empty field is accepted and later stored as null.
    if (overrideStorageDirectoryURL == null)
    {
      if (overrideStorageDirectoryText != null &&
          overrideStorageDirectoryText.length() > 0)
      {
        valid = false;
      }
    }
    else
    {
      // A non-empty path must name a valid location.
      if (overrideStorageDirectoryURL.getPath().length() > 0 &&
          !URLFileSystem.isValid(overrideStorageDirectoryURL))
      {
        // A URL with an empty path skips the URLFileSystem check and is accepted; any other path
        // must pass URLFileSystem.isValid.
        valid = false;
      }
    }
    if (!valid)
    {
      // The trimmed field text, not the URL, fills the {0} slot in the message, and focus returns
      // to the field so the user can correct it before the exception stops the traversal.
      String directory = _tfOverrideStorageDirectory.getText().trim();
      _tfOverrideStorageDirectory.requestFocus();
      throw new TraversalException(ApplicationCacheSettingsArb.format(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_INVALID_ERROR_MSG, directory),
                                   ApplicationCacheSettingsArb.getString(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_ERROR_TITLE));
    }
    
    
    if (overrideStorageDirectoryURL != null)
    {
      // Compares with URL.equals against the value currently shown in the default field; an
      // override matching it is refused instead of being stored.
      if (overrideStorageDirectoryURL.equals(defaultStorageDirectoryURL))
      {
        String directory = _tfOverrideStorageDirectory.getText().trim();
        _tfOverrideStorageDirectory.requestFocus();
        throw new TraversalException(ApplicationCacheSettingsArb.format(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_MATCHES_DEFAULT_ERROR_MSG, directory),
                                     ApplicationCacheSettingsArb.getString(ApplicationCacheSettingsArb.APPLICATION_STORAGE_DIR_ERROR_TITLE));
      }
    }
     
    // Reached only after both checks pass; a null override from an empty field is passed through
    // unchanged.
    content.setStorageURL(overrideStorageDirectoryURL);
  }

  
  /**
   * Returns the ApplicationCacheSettings from the traversal context. The content must
   * be inserted into the context by the caller.
   *
   * @param tc The traversal context
   */
  public ApplicationCacheSettings getApplicationCacheSettings(TraversableContext tc)
  {
    // The workspace is looked up under the same "Application" key that getDataKey returns, and its
    // URL together with this panel's property storage selects the settings instance.
    Workspace workspace = (Workspace) tc.find("Application");
    PropertyStorage propertyStorage = getPropertyData(tc);
    return ApplicationCacheSettings.getInstance(propertyStorage,
                                                workspace.getURL());
  }

  @Override
  public String getDataKey()
  {
      // Names the context data this panel edits; it must match the key used in
      // getApplicationCacheSettings.
      return "Application";
  }

  @Override
  public String[] getPropertyKeys()
  {
      return PROPERTY_KEYS;
  }

  private JLabel _lblDefaultStorageDirectory = new JLabel();
  private JLabel _lblOverrideStorageDirectory = new JLabel();

  private URLTextField _tfDefaultStorageDirectory = 
    new URLTextField(null, true,false);
  private URLTextField _tfOverrideStorageDirectory = 
    new URLTextField(null, true,false);

  private JButton _browseStorageDirectory = new JButton();
  
  /**
   * The single persisted property this panel declares through getPropertyKeys.
   */
  private final static String[] PROPERTY_KEYS = {"application-storage-directory"};
}
