// The start: does the hosting IDE's part and no more. Makes a workspace with one project in the
// folder given on the command line, uses both storages, then shows the settings page.

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;
import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.ideimpl.persistence.ApplicationCacheSettingsPanel;
import oracle.ideimpl.persistence.res.Bundle;

public final class StorageExample
{
  public static void main(String[] args) throws Exception
  {
    // The first argument names the folder, otherwise "example-workspace" in the working directory.
    File folder = new File(args.length > 0 ? args[0] : "example-workspace").getAbsoluteFile();
    File projectFile = new File(folder, "example.jpr");
    File workspaceFile = new File(folder, "example.jws");
    // Must come before the writes, since Files.writeString fails when the parent folder is
    // missing; files that already exist are overwritten.
    folder.mkdirs();
    Files.writeString(projectFile.toPath(), "project\n");
    Files.writeString(workspaceFile.toPath(), "workspace: " + projectFile.getName() + "\n");
    Project project = new Project(projectFile.toURI().toURL());
    Workspace workspace = new Workspace(workspaceFile.toURI().toURL(), project);
    Ide.setActiveWorkspace(workspace);

    // Application storage first, then project storage; each call writes, closes, reopens and reads
    // back.
    useStorage("application", Storages.getApplicationStorage(workspace));
    useStorage("project", Storages.getProjectStorage(workspace, project));

    // invokeAndWait builds the dialog on the event thread, and since the dialog is modal, main
    // waits here until it is closed.
    SwingUtilities.invokeAndWait(() -> showSettings(workspace));
    // Looked up again after the dialog because OK may have moved the workspace's storage folder;
    // the same workspace gives back the same storage.
    Storage storage = Storages.getApplicationStorage(workspace);
    storage.runWhileOpen(() -> System.out.println("The application storage is now in " + storage));
  }

  /** Puts a record, closes the storage, opens it again and reads the record back. */
  private static void useStorage(String which, Storage storage)
  {
    storage.runWhileOpen(() -> {
      NameSpace nameSpace = storage.getNameSpace("example");
      nameSpace.putRecord("greeting", ("Hello from the " + which + " storage")
                                        .getBytes(StandardCharsets.UTF_8));
      // Gives the namespace reference back before runWhileOpen closes the storage.
      nameSpace.close();
    });
    // A separate open shows that the record survived closing the storage.
    storage.runWhileOpen(() -> {
      NameSpace nameSpace = storage.getNameSpace("example");
      System.out.println(new String(nameSpace.getRecord("greeting"), StandardCharsets.UTF_8)
                         + ", read back from " + storage);
      nameSpace.close();
    });
  }

  /** The settings dialog: OK leaves the page, which may refuse. */
  private static void showSettings(Workspace workspace)
  {
    ApplicationCacheSettingsPanel panel = new ApplicationCacheSettingsPanel();
    // The panel finds the workspace it edits under its own data key.
    TraversableContext tc = new TraversableContext(Map.of(panel.getDataKey(), workspace));
    // Fills the fields from the workspace's settings, so it must come before the dialog is shown.
    panel.onProjectPanelEntry(tc);
    String title = ResourceBundle.getBundle(Bundle.class.getName())
                                 .getString(Bundle.APPLICATION_CACHE_SETTINGS);
    JDialog dialog = new JDialog((Frame) null, title, true);
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> {
      try
      {
        // Checks and stores the override; if it refuses, dispose is skipped and the dialog stays
        // open.
        panel.onExit(tc);
        dialog.dispose();
      }
      catch (TraversalException ex)
      {
        JOptionPane.showMessageDialog(dialog, ex.getMessage(), ex.getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
      }
    });
    // The content pane's default BorderLayout puts this in the center, with OK below it.
    dialog.add(panel);
    dialog.add(ok, BorderLayout.SOUTH);
    dialog.pack();
    // Blocks until OK disposes the dialog.
    dialog.setVisible(true);
  }
}
