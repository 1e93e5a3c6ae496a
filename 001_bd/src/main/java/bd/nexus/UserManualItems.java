/*
 * Builds a "User Guides" menu with one item for each PDF found in the help docs folder, which is
 * resolved against the working directory. Items are sorted by a display name taken from the file
 * name, and clicking an item opens that PDF through BrowserControl. If the folder is missing, the
 * menu has no items.
 */
package bd.nexus;

import bd.uiutil.I18nMainFrameLabels;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.ResourceLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

class UserManualItems {
    private static final String USER_GUIDES = I18nMainFrameLabels.translate("User Guides");
    private static final String VIA_PREFIX = "VIA_";
    private static final String NXC_PREFIX = "NxClinical_";
    private static final String HELP_DOCS_PATH = "docs/Help Menu/";

    private final ImageIcon pdfIcon = ResourceLoader.loadIcon("pdf.png");

    JMenu getDocItems(){
        JMenu guidesMenu = new JMenu(USER_GUIDES);
        Map<String, String> itemNameToFileName = createItemToFileNameMap();
        for (Map.Entry<String, String> entry : itemNameToFileName.entrySet()){
            JMenuItem item = createMenuItem(entry.getKey(), entry.getValue());
            guidesMenu.add(item);
        }
        return guidesMenu;
    }

    private Map<String, String> createItemToFileNameMap(){
        TreeMap<String, String> result = new TreeMap<>();
        File helpDocsDirectory = new File(HELP_DOCS_PATH);
        if (helpDocsDirectory.isDirectory()){
            // With a null directory filter, only files directly in the folder are listed and
            // subfolders are not searched.
            Collection<File> helpGuides = FileUtils.listFiles(
                    helpDocsDirectory,
                    new WildcardFileFilter("*.pdf"),
                    null
            );
            for (File guideFile : helpGuides){
                String docName = guideFile.getName();
                int startIndNxc = docName.startsWith(NXC_PREFIX) ? NXC_PREFIX.length() : 0;
                int startIndVia = docName.startsWith(VIA_PREFIX) ? VIA_PREFIX.length() : 0;
                // At most one of the two prefixes can match, so the larger index skips whichever
                // one is present. For example, "NxClinical_User_Guide.pdf" gives startInd 11, and
                // the substring up to the last dot is "User_Guide", shown as "User Guide".
                int startInd = Math.max(startIndNxc, startIndVia);
                int endInd = docName.lastIndexOf(".");
                String itemName = docName.substring(startInd, endInd).replaceAll("_", " ");
                // File names that reduce to the same display name, such as "VIA_Guide.pdf" and
                // "NxClinical_Guide.pdf", collide here, and only the one listed last is kept.
                result.put(itemName, docName);
            }
        }
        return result;
    }


    private JMenuItem createMenuItem(String itemName, String fileName){
        Action openAction = new AbstractAction(itemName){
            @Override
            public void actionPerformed(ActionEvent e) {
                // The item passes a plain relative file path, not a URI, so it relies on the same
                // working directory that was used when the menu was built.
                BrowserControl.displayURL(new File(HELP_DOCS_PATH + fileName).toString());
            }
        };
        JMenuItem result = new JMenuItem(openAction);
        result.setIcon(pdfIcon);
        return result;
    }
}
