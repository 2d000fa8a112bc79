/*
 * Walks the device file system in a list. The path "/" lists the file-system roots; any other path
 * lists that folder. Picking a name ending in "/" descends into it. Picking a file reads its lines
 * and, when importing is set, adds each line to store. The next path is the current path plus the
 * picked name, so path has to end in "/".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.*;

import jimm.Jimm;

final class FileBrowser implements CommandListener {
    TemplateStore store;
    boolean importing;
    private String path;

    void browse(String path) throws Exception {
        this.path = path;
        Enumeration names = FileSystemRegistry.listRoots();
        FileConnection folder = null;
        // "/" has no folder to open; its names come from the registry's roots.
        if (!path.equals("/")) {
            folder = (FileConnection) Connector.open("file://" + path, Connector.READ);
            names = folder.list();
        }
        Vector items = new Vector();
        while (names.hasMoreElements()) items.addElement(names.nextElement());
        // Closed only after every name has been copied out of the enumeration.
        if (folder != null) folder.close();
        String[] list = new String[items.size()];
        items.copyInto(list);
        UiUtil.showList(list, this, 0, false);
    }

    public void commandAction(Command c, Displayable d) {
        try {
            if (c == List.SELECT_COMMAND) {
                String name = path + UiUtil.picked(d);
                if (name.endsWith("/")) {
                    browse(name);
                    return;
                }
                FileConnection file = (FileConnection) Connector.open("file://" + name, Connector.READ);
                String[] lines = TextParser.readLines(file.openInputStream());
                file.close();
                // importing is checked on every pass, and store must be set whenever it is true.
                for (int i = 0; importing && i < lines.length; i++) {
                    store.add(lines[i]);
                }
            }
        } catch (Exception e) {
        }
        // Reached after a file pick, a failure or any other command; a descent returns early so it
        // stays in the browser.
        Jimm.back();
    }
}
