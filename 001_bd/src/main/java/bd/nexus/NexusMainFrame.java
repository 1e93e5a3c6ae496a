/*
 * Builds the application's main window, which shows a login pane until a login succeeds and then
 * fills itself with a tab view holding the home panel, admin or platform panels, a profiles tab
 * and one tab per opened sample. The login worker checks an untrusted HTTPS certificate when
 * needed, settles the admin lock, enforces client and server version limits, and preloads sample
 * types, region lists, event constants, link labels and HPO data; only then does finishUp build
 * the tabs. Privilege flags live in static fields that other classes read through static getters.
 * Window geometry and server settings come from JSON preferences and are saved at logout and on
 * quit. Logout and window closing both go through the home panel's performLogout, which checks
 * open samples and uploads, resets shared caches and puts the login pane back. main and showFrame
 * prepare the class path and UI defaults, create the frame and may log in at once from stored
 * credentials.
 */
package bd.nexus;

import bd.common.BdRemoteLogManager;
import bd.common.util.BdExecutorUtils;
import bd.common.util.ClassJarUtil;
import bd.common.util.Fun;
import bd.dataaccess.http.SharedConfig;
import bd.dbentities.EventConstants$;
import bd.dbentities.SeqVarConstants$;
import bd.dbentities.io.FailedHttpConnection;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.UserPreferences;
import bd.domainentities.newregions.RegionList;
import bd.nexus.action.ManualRegionUpdateAction;
import bd.nexus.admin.AdminProfilesPane;
import bd.nexus.admin.AdminTabbedPane;
import bd.nexus.admin.ArrayPlatformsPanel;
import bd.nexus.admin.LicenseInfo;
import bd.nexus.admin.MainPlatformsPanel;
import bd.nexus.admin.PlatformModel;
import bd.nexus.admin.SNVPlatformsPanel;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.SampleTypePanel;
import bd.nexus.admin.UsersPanel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.admin.linkedsamples.LinkLabelsAccessor;
import bd.nexus.admin.linkedsamples.LinkLabelsAdminForm;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.PanelUpdateValidateDialog;
import bd.nexus.admin.region.AWSRegionsUpdateStore;
import bd.nexus.admin.region.RegionsTree;
import bd.nexus.admin.region.ResourceDownloadWorker;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.HpoUiHelper;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.SNVProcessingTypes;
import bd.nexus.settings.ServerSettingsPanel;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.ui.config.preferences.ServerConnectivityPreferences;
import bd.nexus.ui.config.preferences.persist.file.FilePersistenceConfig;
import bd.nexus.ui.config.preferences.persist.json.JsonPersist;
import bd.nexus.upload.SampleReferenceFiles;
import bd.nexus.upload.batch.BatchSampleUploadDialog;
import bd.nexus.view.cn.aggview.AggViewTabPanel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.profileview.ProfileLink;
import bd.nexus.view.profileview.ProfileView;
import bd.support.AppDiagnoseUI;
import bd.support.updater.ClientUpdater;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18nMainFrameLabels;
import bd.uiutil.ProgressIndicator;
import bd.uiutil.SimpleExceptionHandler;
import bd.uiutil.UIResources;
import bd.uiutil.UIShapes;
import bd.uiutil.components.Tabview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.IconUIResource;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.UsageTracker;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.SystemUtil;

import org.apache.http.conn.HttpHostConnectException;
import org.jdesktop.swingx.JXStatusBar;

import scala.collection.JavaConversions;

public class NexusMainFrame extends JFrame {

    //-- Constants

    static final int MIN_SERVER_VERSION = 21;

    /**
     * Client cache folder under the default cache location, shared by all frames since it is
     * static.
     */
    private static final Path CACHE_DIR = Paths.get(FilePersistenceConfig.defaultCacheFolder(), "client");
    /**
     * One SharedConfig serves the certificate check in checkSsl, every NexusUser.login call at
     * login and each relogin, so a certificate trusted in checkSsl is stored in the configuration
     * those logins use.
     */
    private static final SharedConfig clientConfig = new SharedConfig(CACHE_DIR);


    //-- Fields

    private JMenu helpMenu;
    /**
     * Set when initComponentsClinical adds the Home tab and null until the first login completes,
     * so callbacks that can fire earlier check it for null first.
     */
    private MyNewHomePanel newHomePanel;

    //NxClinical icons
    public static final String ICON_URL = UIResources.getResourceUrl("via_icon_circle_32.png").toString();
    /**
     * ICON is the window icon. ICON_BIG replaces the information icon of option panes and is also
     * passed to the client updater in showFrame.
     */
    public static final ImageIcon ICON = UIResources.loadIcon("via_icon_circle_32.png");
    public static final ImageIcon ICON_BIG = UIResources.loadIcon("via_icon_circle_64.png");

    /**
     * Login pane whose login callback forwards to doLogin. clearUI puts this same instance back
     * into the content pane after every logout or failed login.
     */
    private LoginLogoutPane loginScreen;
    /**
     * Auto-logon credentials copied from preferences by showFrame. The empty defaults make the
     * check in showFrame skip the automatic login.
     */
    private String userName = "";
    private char[] password = new char[0];

    /**
     * Loaded in the constructor and then replaced in showFrame by an instance loaded there before
     * the frame was built; the menu actions, login and window-closing code all read this field.
     */
    private NexusPreferences nexusPreferences = null;

    /**
     * Logger named after this class's package, used by postUIWorker to report a skipped resource
     * check.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    private static final String trackUpdatesReleaseNotesURL = "https://downloads.example/NxClinical%20Annotation%20and%20Track%20Updates%20Release%20Notes.pdf";
    private static final String tracksUpdatesReleaseNotesZipName = "NxClinical Annotation and Track Updates Release Notes.pdf";

    /**
     * Window geometry restored from preferences. A location is dropped in the constructor when it
     * lies off screen. updatePreferences refreshes both values at logout, and setSizeAndLocation
     * applies them when the main UI is built.
     */
    private Point savedLocation;
    private Dimension savedSize;

    // Admin Boolean Variabels
    protected static boolean isAdmin;
    /**
     * Privilege flags stored statically so any class can query them through the static getters
     * without a frame reference. isAdmin is set by the login worker's compute, and finishUp sets
     * the rest. updateUserPrivs recomputes everything except isAdmin.
     */
    protected static boolean canEditSettings;
    protected static boolean canProcessSamples;
    protected static boolean canUploadSamples;
    protected static boolean canDeleteSamples;

    protected static boolean canLockSamples;

    /**
     * Created and loaded synchronously inside the login worker, then shared by the admin
     * link-label form and the home panel.
     */
    LinkLabelsAccessor linkLabelsAccessor;

    /**
     * Rebuilt on each login with one loadBuild call for every organism/build pair in the resource
     * map, and passed to the home panel.
     */
    private RegionSymbolTracksByBuild regionSymbolTracksByBuild;

    /**
     * Created by initComponentsClinical and set to null at logout; performLogout returns false at
     * once while it is null.
     */
    private Tabview tabview;


    //-- Constructors

    public NexusMainFrame() {
        // Title shown before login. finishUp appends the user name and server URI, and logout
        // resets it.
        super("VIA");
        setBackground(Color.WHITE);

        // Turn off implicit exits for JavaFX scene presentation
        Platform.setImplicitExit(false);

        // The agent string NexusUser reports is the fixed prefix plus the numeric build version.
        NexusUser.setBDAgent("VIA/" + NxClinicalAppInfo.getInstance().buildVersion());

        // Static hook that gives the exception handler this frame as its parent; each newly
        // constructed frame replaces the previous one.
        SimpleExceptionHandler.frame = this;

        //This is used as a window icon
        this.setIconImage(this.ICON.getImage());

        // Monkey patch dialogue option panel information icon
        UIManager.put("OptionPane.informationIcon", new IconUIResource(ICON_BIG));

        //Avoid the functionality of close button on top right corner
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        ///////////////////////////////////////////////////////////////////
        // Menu bar
        ///////////////////////////////////////////////////////////////////

        JMenuBar mb = new JMenuBar();
        // The Repository menu exists before login, so the server address can be changed from the
        // login screen.
        JMenu menu = new JMenu(I18nMainFrameLabels.translate("Repository"));
        mb.add(menu);
        // Opens the settings dialog preloaded with the current server and access values. New
        // values take effect at the next login, because doLogin reads host, port and protocol from
        // preferences each time.
        menu.add(new JMenuItem(new AbstractAction(I18nMainFrameLabels.translate("Settings")) {
            public void actionPerformed(ActionEvent evt) {
                ServerConnectivityPreferences serverPrefs = nexusPreferences.getServerConnectivityPreferences();
                AccessConnectivityPreferences accessPrefs = nexusPreferences.getAccessConnectivityPreferences();
                ServerSettingsPanel serverSettingsPanel = new ServerSettingsPanel(serverPrefs.getHost(), serverPrefs.getPort(), serverPrefs.isUseHttps(),
                        accessPrefs.getHost(), accessPrefs.getPort(), accessPrefs.isUseHttps(), accessPrefs.isAccessSupport());

                // Only on confirmation are all seven values copied back and saved. Cancelling
                // leaves the preferences untouched.
                boolean ok = serverSettingsPanel.showDialog();
                if (ok) {
                    serverPrefs.setHost(serverSettingsPanel.getServerHost());
                    serverPrefs.setPort(serverSettingsPanel.getServerPort());
                    serverPrefs.setUseHttps(serverSettingsPanel.getServerUseHttps());
                    accessPrefs.setHost(serverSettingsPanel.getAccessHost());
                    accessPrefs.setPort(serverSettingsPanel.getAccessPort());
                    accessPrefs.setUseHttps(serverSettingsPanel.getAccessUseHttps());
                    accessPrefs.setAccessSupport(serverSettingsPanel.getAccessSupport());
                    // A failure to save is swallowed, so the changed values still apply for this
                    // run but may be lost on restart.
                    saveNexusPreferences();
                }
            }
        }));

        //Help Menu related codes

        helpMenu = new JMenu(I18nMainFrameLabels.translate("Help"));
        mb.add(helpMenu);
        // Before login the Help menu holds only About (except on macOS) and any user-manual
        // entries; the admin entries are added by populateHelpMenu(true) after login.
        populateHelpMenu(false);

        setJMenuBar(mb);

        ///////////////////////////////////////////////////////////////////
        // Login screen
        ///////////////////////////////////////////////////////////////////
        loginScreen = new LoginLogoutPane(this) {
            // The login pane supplies the typed name, password and admin choice. All logins,
            // manual or automatic, go through doLogin.
            protected void login(String u, char[] p, boolean autoLoginAsAdmin) {
                doLogin(u, p, autoLoginAsAdmin);
            }
        };

        // Must run before the geometry checks below, which read the main-window preferences from
        // this object.
        loadNexusPreferences();

        // Default main-window preferences mean no stored geometry, so both saved fields stay null
        // and setSizeAndLocation falls back to a centred 1024x600 window.
        if (!nexusPreferences.getMainWindowPreferences().isDefault()) {
            savedLocation = nexusPreferences.getMainWindowPreferences().getLocation();
            savedSize = nexusPreferences.getMainWindowPreferences().getDimension();
        }

        // Only the top-left point is tested against the primary screen. For example, a saved
        // location of (2500, 100) on a 1920x1080 screen is outside the rectangle, so it is dropped
        // and the window is centred, while a window that only partly overhangs the edge keeps its
        // place.
        if (savedLocation != null) {
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle rect = new Rectangle(0, 0, size.width, size.height);

            if (!rect.contains(savedLocation)) {
                savedLocation = null;
            }
        }
        System.out.println("Version: 7.0");
        System.out.println("Build: " + NxClinicalAppInfo.getInstance().buildVersion());
    }

    /**
     * Called from the settings dialog, from logout and from window closing. A new JsonPersist is
     * created for each save.
     */
    private void saveNexusPreferences() {
        try {
            JsonPersist persist = new JsonPersist();
            persist.save(nexusPreferences);

        } catch (Exception ex) {
            // Saving preferences is best effort; failures are ignored.
        }
    }


    /**
     * Runs at logout so that both the stored preferences and the in-memory fields carry the
     * current geometry, and the next login reopens the main window with the same place and size.
     */
    private void updatePreferences() {
        nexusPreferences.getMainWindowPreferences().setLocation(this.getLocation());
        nexusPreferences.getMainWindowPreferences().setDimension(this.getSize());
        savedLocation = getLocation();
        savedSize = getSize();
    }

    /**
     * Replaces the whole preferences object, so any unsaved in-memory changes are lost.
     */
    public void loadNexusPreferences() {
        JsonPersist persist = new JsonPersist();
        nexusPreferences = persist.load(true);
    }

    /**
     * Turns the login-sized frame into the main window. It removes the login pane, applies the
     * saved or default geometry and paints the empty white pane, then installs the global AppInfo.
     * finishUp calls initialize right afterwards to add the tabs.
     */
    private JComponent populateUI() {
        getContentPane().removeAll();
        this.setSizeAndLocation();

        getContentPane().setBackground(Color.white);
        this.validate();  //This statement is needed to calculate the main panel size.
        JComponent comp = (JComponent) getContentPane();
        // Paints the cleared pane immediately instead of queueing a repaint, so the login pane
        // disappears before the tab construction that follows in the same event.
        comp.paintImmediately(0, 0, comp.getWidth(), comp.getHeight());

        // Installs the global AppInfo instance before any tab components that might read it are
        // built.
        AppInfo.setInstance(new NexusAppInfo());

        // clearUI makes the frame non-resizable while the login pane is shown; this restores
        // resizing for the main UI.
        setResizable(true);
        return comp;
    }

    /**
     * Size and location are chosen independently. A saved size with a dropped location gives the
     * saved size centred on screen.
     */
    private void setSizeAndLocation() {
        // Use the saved size, or a default one
        if (savedSize != null) {
            setSize(savedSize);
        } else {
            setSize(1024, 600);
        }

        if (savedLocation != null) {
            setLocation(savedLocation);
        } else {
            setLocation(DialogUtil.getCenteredDialogLocation(this));
        }
    }

    /**
     * Needs the admin pane that initComponentsClinical creates, so touchSampleType runs only
     * afterwards. The pane exists only for sessions with admin rights or the isBiodiscovery flag.
     */
    private void initialize(HPOAccessor hpoAccessor) {
        this.initComponentsClinical(hpoAccessor);

        if (adminPane != null)
            adminPane.touchSampleType();
    }


    public static boolean isAdmin() {
        return isAdmin;
    }


    /**
     * Is the current user the 'admin' user (who is also a system administrator)
     *
     * @return True if 'admin'
     */
    private boolean isRootAdmin() {
        // True only when admin rights were granted for this session and the user name equals
        // "admin" exactly. The comparison is case-sensitive, so "Admin" returns false.
        return isAdmin && "admin".equals(NexusUser.user().name());
    }

    /**
     * @return True for process_samples privilege
     */
    public static boolean canProcessSamples() {
        return canProcessSamples;
    }

    /**
     * @return True for upload_samples privilege
     */
    public static boolean canUploadSamples() {
        return canUploadSamples;
    }

    /**
     * @return True for delete_samples privilege (always true for Biodiscovery users)
     */
    public static boolean canDeleteSamples() {
        return canDeleteSamples;
    }

    /**
     * @return True for lock_samples privilege
     */
    public static boolean canLockSamples() {
        return canLockSamples;
    }


    /**
     * Called when the users panel reports an admin change. The privileges are fetched on a worker,
     * and use updates the static flags and then tells the home panel. isAdmin itself is not
     * re-evaluated here.
     */
    void updateUserPrivs() {
        new BdProgresslessWorker<List<Privilege>>() {
            @Override
            protected List<Privilege> build() {
                return NexusUser.user().retrievePrivileges();
            }

            @Override
            protected void use(List<Privilege> privs) {
                // canEditSettings is taken from isAdmin alone here.
                canEditSettings = NexusMainFrame.isAdmin;
                canProcessSamples = privs.contains(Privilege.process_samples());
                canUploadSamples = privs.contains(Privilege.upload_samples());
                // Biodiscovery users may always delete samples
                canDeleteSamples = NexusUser.user().isBiodiscovery() || privs.contains(Privilege.delete_samples());
                canLockSamples = privs.contains(Privilege.lock_samples());
                if (newHomePanel != null) {
                    newHomePanel.onAdminChange();
                }
            }
        }.start();
    }

    /**
     * Lets a user who logged in while the admin lock was held find out whether it is free now. It
     * tries to take the lock: an empty map means the lock was acquired, while a non-empty map
     * names the holder's user and host.
     */
    private JMenuItem createTestAdminFreeItem() {
        return new JMenuItem(new AbstractAction("Test Admin Lock") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new BdProgresslessWorker<Map<String, String>>() {
                    @Override
                    protected Map<String, String> build() {
                        Map<String, String> jMap = JavaConversions.
                                asJavaMap(NexusUser.user().adminStore().lockAdminFunctions(NexusUser.user().name()));
                        // The lock was taken only as a test, so it is released at once; the user
                        // must log out and in again to get admin rights.
                        if (jMap.isEmpty()) {
                            NexusUser.user().adminStore().unlockAdminFunctions(NexusUser.user().name());
                        }
                        return jMap;
                    }

                    // Runs after build, showing either the free message or the holder's user and
                    // host from the map.
                    @Override
                    public void use(Map<String, String> map) {
                        if (map.isEmpty()) {
                            JOptionPane.showMessageDialog(NexusMainFrame.this,
                                    "You can log out and in to work with admin privileges.",
                                    "Admin Lock is Free", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            String msg = "The user " + map.get("user") + " is still logged in as admin on " +
                                    map.get("host");
                            JOptionPane.showMessageDialog(NexusMainFrame.this, msg, "Admin Lock is Busy",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Asks whether to log in as admin again when the lock is already held by this user on this
     * host. The AtomicBoolean carries the answer out of the Runnable, since the anonymous class
     * cannot assign a local variable. Closing the dialog gives CLOSED_OPTION and so counts as No.
     */
    private boolean logInAgainAsAdmin() {
        AtomicBoolean result = new AtomicBoolean(false);
        BdExecutorUtils.safeInvokeAndWait(new Runnable() {
            @Override
            public void run() {
                String message = "You have already logged in with admin privileges at this host.\n" +
                        "Logging in again can cause data inconsistency issues\n" +
                        "Do you want to login anyway?";
                int toLogin = JOptionPane.showOptionDialog(NexusMainFrame.this, message, "Already Logged In",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                result.set(toLogin == JOptionPane.YES_OPTION);
            }
        });
        return result.get();
    }

    /**
     * Same pattern as logInAgainAsAdmin, for a lock held by another user or host. No or closing
     * the dialog makes the login worker log out and return false.
     */
    private boolean continueLogin(String user, String host) {
        AtomicBoolean result = new AtomicBoolean(false);
        BdExecutorUtils.safeInvokeAndWait(new Runnable() {
            @Override
            public void run() {
                String message = "The user " + user + " is logged-in as admin on host " + host + ".\n" +
                        "Do you want to continue without admin privileges?";
                int toLogin = JOptionPane.showOptionDialog(NexusMainFrame.this,
                        message,
                        "Admin Lock is Busy",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        null,
                        null);
                // YES continues the login without admin privileges
                result.set(toLogin == JOptionPane.YES_OPTION);
            }
        });
        return result.get();
    }

    /**
     * Purely informational: the login continues afterwards without admin rights.
     */
    private void showNotAdminMsg() {
        BdExecutorUtils.safeInvokeAndWait(new Runnable() {
            @Override
            public void run() {
                String notAdmin = "You do not have the privilege to login as an admin." +
                        "\n" +
                        "You will be logged in with the privileges assigned to you.";
                JOptionPane.showMessageDialog(NexusMainFrame.this, notAdmin, "Attention", JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /**
     * @param name The user name.
     * @param password The password entered by the user.
     * @param logAsAdmin True if the user wants to log in with administrator privileges
     */
    private void doLogin(String name, char[] password, boolean logAsAdmin) {
        // Host, port and protocol are read from preferences on every call, so changes made in the
        // Settings dialog apply to the next attempt.
        setCursor(Cursor.getDefaultCursor());
        System.err.println("Do login");
        String host = nexusPreferences.getServerConnectivityPreferences().getHost();
        int port = nexusPreferences.getServerConnectivityPreferences().getPort();
        boolean useHttps = nexusPreferences.getServerConnectivityPreferences().isUseHttps();
        login(useHttps, host, port, name, password, logAsAdmin);
    }

    /**
     * Probes the HTTPS endpoint with a certificate manager backed by clientConfig. When the chain
     * is not trusted, the first certificate in the chain is shown with its subject, issuer and
     * validity. Choosing Continue stores it under a fixed alias. Either way the method returns
     * normally, and the login goes on to NexusUser.login.
     */
    private void checkSsl(String host, int port) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        SslCertificateManager certManager = new SslCertificateManager(clientConfig);
        SslCertificateManager.SslCertificateResult result = certManager.testConnection("https://" + host + ":" + port);
        if (result.getTrustException() != null) {
            // The first chain entry is the server's own certificate, and that is the one added to
            // the trusted set.
            X509Certificate selfSignedCert = (X509Certificate) result.getCertChain()[0];
            String[] options = {"Continue", "Cancel"};
            int dialogOption = JOptionPane.showOptionDialog(this,
                    String.format("The server you are connecting to (%s) uses a certificate that is not currently trusted.\n" +
                            "To continue continue connecting, you must trust the new certificate.\n\n" +
                            "Issued to %s\n" +
                            "Issued by %s\n" +
                            "Valid from %s\n" +
                            "Valid until %s\n\n",
                            host, selfSignedCert.getSubjectDN(), selfSignedCert.getIssuerDN(), selfSignedCert.getNotBefore(), selfSignedCert.getNotAfter()),
                    "New SSL Certificate",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]
            );
            // Index 0 is "Continue" in the options array. "Cancel" gives 1 and closing the dialog
            // gives -1, and both leave the certificate untrusted.
            if (dialogOption == 0) {
                certManager.addTrustedCertificate(selfSignedCert, "nxclinical");
            }
        }
    }
    /**
     * Performs a Nexus login operation on the server side
     *
     * @param useHttps True to connect over HTTPS
     * @param host Login server host
     * @param port Login server port
     * @param username Username
     * @param password Password
     * @param logAsAdmin True if the user wants to log in with administrator privileges
     */
    private void login(boolean useHttps, String host, int port, final String username, final char[] password, boolean logAsAdmin) {

        // NexusUser.login takes the password as a String, so the char array is converted once here
        // for the worker.
        final String passwordString = new String(password);
        String protocol = useHttps ? "https" : "http";
        // compute does the whole server-side login and preloading. finishUp builds the UI from the
        // values collected in the fields below, and failed logs out and shows the login pane
        // again. The fields are the only channel from compute to finishUp.
        new BdSwingxWorker<Boolean, Object>(this, false) {
            Map<SampleType, SampleTypeModel.PreloadParameters> allStPreload = new HashMap<>();
            private Map<Pair<String, String>, RegionList[]> loadedSampleTypeRegions = new HashMap<>();
            List<Privilege> privs = null;
            Map<String, String> lockMap;
            HPOAccessor loadedAccessor = null;

            protected Boolean compute(ProgressDone progress) {
                if (useHttps) {
                    // The certificate check runs only for HTTPS. A refused connection becomes
                    // FailedHttpConnection, and any certificate, keystore or I/O error is wrapped
                    // in CompletionException, which ends the login.
                    try {
                        checkSsl(host, port);
                    } catch (HttpHostConnectException connectException) {
                        throw new FailedHttpConnection();
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException exc) {
                        throw new CompletionException(exc);
                    }
                }
                // loggedAsAdmin stays false unless the lock negotiation below grants admin rights,
                // so a user with admin rights who did not ask for them gets a normal session.
                try {
                    boolean loggedAsAdmin = false;
                    NexusUser.login(clientConfig, protocol, host, port, username, passwordString);
                    // A user without admin rights who asked for them only sees a notice; the login
                    // proceeds without admin rights.
                    boolean iAmAdmin = NexusUser.user().adminStore().isAdmin();
                    if (!iAmAdmin && logAsAdmin) {
                        showNotAdminMsg();
                    }

                    // Admin lock negotiation. An empty map means the lock was just acquired and
                    // admin is granted. A lock held by this same user on this host offers a repeat
                    // admin login. A lock held by anyone else offers a session without admin
                    // rights. Declining either offer logs out and returns false.
                    if (iAmAdmin && logAsAdmin) {
                        lockMap = JavaConversions.
                                asJavaMap(NexusUser.user().adminStore().lockAdminFunctions(NexusUser.user().name()));
                        // The same-user case needs both the user name and the host to match; the
                        // same user on another host takes the other branch.
                        if (!lockMap.isEmpty()) {
                            //Already logged with admin privileges at this host. Login again?
                            if (lockMap.get("user").equals(NexusUser.user().name()) && lockMap.get("host").equals(NexusUser.hostName())) {
                                if (!logInAgainAsAdmin()) {
                                    logOutHard();
                                    return false;
                                } else {
                                    loggedAsAdmin = true;
                                }
                                //The user is logged in with admin privileges on a different host *or* by a different user.
                            } else {
                                if (!continueLogin(lockMap.get("user"), lockMap.get("host"))) {
                                    logOutHard();
                                    return false;
                                } else {
                                    loggedAsAdmin = false;
                                }
                            }
                        } else {
                            loggedAsAdmin = true;
                        }
                    }
                    // The session's admin state is published statically and to the server-side
                    // user object before anything that depends on isRootAdmin runs.
                    isAdmin = loggedAsAdmin;
                    NexusUser.user().adminGranted_$eq(isAdmin);
                    // Only the root admin records the client's version and build with the software
                    // updater.
                    if (isRootAdmin()) {
                        String version_build = NxClinicalAppInfo.getInstance().versionBuildString();
                        NexusUser.user().softwareUpdater().initializeVersionBuild(version_build);
                    }
                    // If an update download is started, the login is abandoned; returning false
                    // makes finishUp log out.
                    if (NCSoftwareUpdateUI.willDownloadUpdate(NexusMainFrame.this, isRootAdmin())) {
                        return false;
                    }

                    // All four values are queried before any check, so a failing query ends the
                    // login before the version checks run.
                    double minClientVersion = NexusUser.user().queryClient().queryMinClientVersion();
                    Integer minClientBuild = NexusUser.user().queryClient().queryMinClientBuild();
                    Integer reqServerBuild = NexusUser.user().queryClient().queryRequiredServerBuild();
                    String serialNumber = NexusUser.user().queryClient().querySerialNumber();

                    // The client version is a fixed 7.0. For example, a server requiring 7.1 stops
                    // the login with both numbers shown.
                    if (7.0 < minClientVersion) {
                        throw new CompletionException("Current client version is 7.0" +
                                "\nMinimum client version required is " + minClientVersion);
                    }
                    // For example, a client build of 1200 against a required minimum of 1250 fails
                    // the login.
                    if (NxClinicalAppInfo.getInstance().buildVersion() < minClientBuild) {
                        throw new CompletionException("Current client build version is " + NxClinicalAppInfo.getInstance().buildVersion() +
                                "\nMinimum client build version required is " + minClientBuild);
                    }
                    // A reported required server build below MIN_SERVER_VERSION means the server
                    // is older than this client supports.
                    if (reqServerBuild < MIN_SERVER_VERSION) {
                        throw new CompletionException("You seem to be using a newer client against an older server.\n" +
                                "Please contact your administrator to upgrade your server version.");
                    }
                    // Kept in the worker field so finishUp can set the privilege flags on the UI
                    // thread.
                    privs = NexusUser.user().retrievePrivileges();

                    // Usage tracking starts only when the server returns a non-null, non-empty
                    // serial number.
                    if (serialNumber != null && !serialNumber.isEmpty()) {
                        String buildText = Integer.toString(NxClinicalAppInfo.getInstance().buildVersion());
                        UsageTracker.initialize(serialNumber, buildText, "NxC", NexusUser.user().name(), true);
                    }

                    // LicenseInfo is recreated for the newly logged-in user and given the
                    // remaining days reported by the server.
                    int daysTilExpired = NexusUser.user().queryClient().queryDaysUntilExpired();

                    LicenseInfo.createInstance(NexusUser.user());
                    LicenseInfo.instance().setDaysTilExpired(daysTilExpired);

                    // A fresh track holder per login, loaded for every build of every organism the
                    // resources list.
                    regionSymbolTracksByBuild = new RegionSymbolTracksByBuild();
                    for (Map.Entry<String, List<String>> orgEntry : NexusResources.getInstance().getOrganismBuildMap().entrySet()) {
                        String species = orgEntry.getKey();
                        for (String buildName : orgEntry.getValue()) {
                            regionSymbolTracksByBuild.loadBuild(species, buildName);
                        }
                    }

                    // Builds preload parameters for every sample type so SampleTypeModel.init in
                    // finishUp needs no further server calls on the UI thread.
                    String[] sts = SampleType.listNames(NexusUser.user().systemDataStore());
                    for (String t : sts) {
                        SampleType st = new SampleType(NexusUser.user().systemDataStore(), t);
                        List<String> allAvailableSettings = SampleTypeModel.getAllAvailableSettings(st);
                        String stOrganism = st.getOrganism();
                        String stBuild = st.getBuild();
                        Pair<String, String> orgBuild = Pair.create(stOrganism, stBuild);
                        // Region lists are cached in a map keyed by a Pair of organism and build,
                        // so sample types whose key is equal reuse the first fetched array instead
                        // of asking RegionManager again.
                        RegionList[] stRegions = loadedSampleTypeRegions.get(orgBuild);
                        if (stRegions == null) {
                            stRegions = RegionManager.getInstance().getRegionLists(stOrganism, stBuild);
                            loadedSampleTypeRegions.put(orgBuild, stRegions);
                        }
                        List<CustomVcfTypeField> customVcfFields = CustomVcfTypeTemplate.loadFieldParams(st.getSNVDataType(), NexusUser.user().systemDataStore());
                        allStPreload.put(st, new SampleTypeModel.PreloadParameters(st, allAvailableSettings, stRegions, customVcfFields));
                    }

                    // These could be reloaded in the main panel for cleaner behavior.
                    SampleReferenceFiles.getInstance().updateAgilentGenotypes(NexusResources.getInstance().getAgilentRefGenotypes());
                    SampleReferenceFiles.getInstance().updateCnReferences(NexusUser.user().systemDataStore());

                    // Reload event constants.
                    SeqVarConstants$.MODULE$.setSeqVarEvents(EventConstants$.MODULE$.getSeqVarEventTypes(NexusUser.user().resourceStore()));
                    SeqVarConstants$.MODULE$.setSeqVarConsequences(EventConstants$.MODULE$.getSeqVarConsequences(NexusUser.user().resourceStore()));
                    SeqVarConstants$.MODULE$.setSeqVarPredictions(EventConstants$.MODULE$.getSeqVarPredictions(NexusUser.user().resourceStore()));

                    // Synchronous load for LinkLabelsAccessor.
                    linkLabelsAccessor = new LinkLabelsAccessor(NexusUser.user().systemStore().systemData());
                    linkLabelsAccessor.loadMeaningsSync();

                    // The HPO data is fetched here, off the UI thread, and handed to the home
                    // panel through initialize.
                    loadedAccessor = HpoUiHelper.loadBlockingFromServer(NexusUser.user().resourceStore());

                    return true;
                } catch (IOException | URISyntaxException ioeSe) {
                    // Only I/O and URI errors get the "Login failed:" prefix; runtime exceptions
                    // thrown above propagate unchanged.
                    throw new CompletionException("Login failed: " + ioeSe.getMessage());
                }
            }

            // Runs after compute. bdGet returns compute's result, so a declined lock prompt, a
            // started update or a cancellation all lead to logOutHard.
            protected void finishUp(boolean cancelled) {
                boolean shouldProceed = bdGet();
                // The flags must be set before populateUI and initialize, because
                // initComponentsClinical passes isAdmin and canEditSettings into the panels it
                // creates.
                if (!cancelled && shouldProceed) {
                    // Admin privileges are required to change system settings
                    canEditSettings = isAdmin || NexusUser.user().isBiodiscovery();
                    canProcessSamples = privs.contains(Privilege.process_samples());
                    canUploadSamples = privs.contains(Privilege.upload_samples());
                    // Biodiscovery users may always delete samples
                    canDeleteSamples = NexusUser.user().isBiodiscovery() || privs.contains(Privilege.delete_samples());
                    canLockSamples = privs.contains(Privilege.lock_samples());
                    // Must precede the UI build so the panels find the preloaded sample types.
                    SampleTypeModel.init(allStPreload);

                    setTitle("VIA - " + NexusUser.user().name() + "@" + NexusUser.client().baseURI());

                    // Order matters: populateUI clears and sizes the frame, initialize adds the
                    // tabs and admin pane, and only then can the help menu gain its extra item and
                    // the post-login worker reach the admin region trees.
                    populateUI();
                    initialize(loadedAccessor); // initialization that is dependent on populated admin pane
                    // The admin lock was held by a session at login; offer a way to test whether it is free
                    if ( (lockMap != null) && !lockMap.isEmpty() ){
                        helpMenu.add(createTestAdminFreeItem());
                    }
                    // The resource check and panel validation start only once the UI is in place.
                    postUIWorker().start();
                } else {
                    logOutHard();
                }
            }

            // On a failed login the session is closed and the login pane is restored.
            public void failed() {
                logOutHard();
                clearUI();
            }

            // Does nothing when no session exists. On the event thread the logout runs in a worker
            // so the UI does not block, while calls from compute log out directly.
            private void logOutHard() {
                if (NexusUser.loggedIn()) {
                    if (SwingUtilities.isEventDispatchThread()) {
                        new BdProgresslessWorker<Void>() {
                            @Override
                            protected Void build() {
                                NexusUser.logout();
                                return null;
                            }
                        }.start();
                    } else {
                        NexusUser.logout();
                    }
                }
            }
        }.start(false);
    }

    /**
     * Check if any gene panels are out of sync with their regions
     */
    private void checkAndShowPanelUpdateValidation() {
        // Only admins are offered the sync dialog. The scan runs on the calling thread, and the
        // dialog is queued on the event thread.
        if (NexusMainFrame.isAdmin()) {
            final PanelUpdateValidateDialog.PanelUpdateData updatePanels = getPanelsToUpdate();
            if (!updatePanels.isEmpty()) {
               SwingUtilities.invokeLater(new Runnable() {
                   @Override
                   public void run() {
                       PanelUpdateValidateDialog.showDialog(NexusMainFrame.this, updatePanels);
                   }
               });
            }
        }
    }

    /**
     * Go through all loaded samplettypes and gene panels and find out-of-sync
     * instances
     */
    private PanelUpdateValidateDialog.PanelUpdateData getPanelsToUpdate() {
        // Adds one entry for each gene panel whose regions are out of sync, paired with its sample
        // type.
        PanelUpdateValidateDialog.PanelUpdateData result = new PanelUpdateValidateDialog.PanelUpdateData();
        SampleTypeModel[] allSTM = SampleTypeModel.loadedSamplTypesArray();
        for (SampleTypeModel stm : allSTM) {
            for (GenePanel gp : stm.getGenePanels()) {
                if (!gp.isRegionsSynced()) {
                    result.add(stm, gp);
                }
            }
        }
        return result;
    }

    /**
     * Prompt to update resources. The resource updates might change signal
     * tracks, disturbing existing samples, so validate changes in gene panels
     * (prompt user) once we've had a chance to download from the Internet
     */
    private BdProgresslessWorker postUIWorker() {
        // Update Tracks/Regions (if necessary)
        return new BdProgresslessWorker<Boolean>() {
            // Created in build only when a check is due, and reused in use by the download worker.
            AWSRegionsUpdateStore regionsUpdateStore;
            // Days between resource checks, read from user preferences in build.
            int checkUpdateFrequency = 7;

            @Override
            protected Boolean build() {
                // For example, a stored "3" gives 3. An empty or non-numeric value falls back to 0
                // for the root admin and 7 for everyone else.
                String daysString = UserPreferences.get(UserPreferences.CHECK_UPDATE_FREQUENCY(), "");
                try {
                    this.checkUpdateFrequency = Integer.parseInt(daysString);
                } catch (NumberFormatException exception) {
                    this.checkUpdateFrequency = isRootAdmin() ? 0 : 7;
                }
                // A check is attempted only when shouldCheckResources agrees for this frequency;
                // the result is then whether the update store can be reached.
                if (NexusUser.user().shouldCheckResources(this.checkUpdateFrequency)) {
                    regionsUpdateStore = new AWSRegionsUpdateStore("NxClinical-resources", true, trackUpdatesReleaseNotesURL);
                    return regionsUpdateStore.canConnect();
                } else {
                    logger.log(Level.WARNING, "Unable to establish a connection to update resources.");
                    return false;
                }
            }

            @Override
            protected void use(Boolean shouldCheckRegions) {
                // When the download runs, panel validation is registered as its continuation so it
                // sees the updated regions. Otherwise validation runs at once.
                if (shouldCheckRegions) {
                    //Nexus Region Update
                    Map<String, RegionsTree> regionsTreeMap = null;
                    Map<String, RegionsTree> varDetTreeMap = null;

                    if (adminPane != null) {
                        regionsTreeMap = adminPane.getRegionsPanel().regionsTreeMap;
                        varDetTreeMap = adminPane.getVariantDetailsRegionPanel().getRegionsTreeMap();
                    }
                    // The region trees come from the admin pane, so they stay null for sessions
                    // without one.
                    ResourceDownloadWorker downloadWorker = new ResourceDownloadWorker(NexusMainFrame.this, regionsTreeMap, varDetTreeMap, isRootAdmin(), this.checkUpdateFrequency, regionsUpdateStore);
                    downloadWorker.assignKont(new Runnable() {
                        @Override
                        public void run() {
                            checkAndShowPanelUpdateValidation();
                        }
                    });
                    downloadWorker.start(true);
                } else {
                    checkAndShowPanelUpdateValidation();
                }
            }
        };

    }

    /**
     * @return True if the login screen is being displayed
     */
    private boolean isLoginScreen() {
        // Checks whether the login pane is currently inside the content pane.
        return getContentPane().isAncestorOf(loginScreen);
    }

    /**
     * Size the frame for the login screen
     */
    void setLoginSize() {
        //Pre-designed splash screen
        setSize(435, 525);
    }

    /**
     * Rebuilds the login screen only when it is not already showing, so repeated calls do not
     * re-add the pane; the password field is cleared at the same time. The repaint runs in every
     * case.
     */
    private void clearUI() {
        if (!isLoginScreen()) {
            getContentPane().removeAll();
            getContentPane().setBackground(new Color(0.83f, 0.88f, 0.95f)); // Light blue background
            getContentPane().add(loginScreen);
            loginScreen.clearPasswordField();

            setLoginSize();
            setResizable(false);
            setLocation(DialogUtil.getCenteredDialogLocation(this));
        }
        this.repaint();
    }

    //-- UI Components

    private AdminTabbedPane adminPane = null;
    /**
     * The panels below are rebuilt on each login by initComponentsClinical. adminPane is null for
     * sessions without admin rights or the isBiodiscovery flag, and logout sets it back to null.
     */
    private AdminProfilesPane profilesPane = null;
    private SampleTypePanel sampleTypePanel;
    private ArrayPlatformsPanel arrayPlatformsPanel;
    private SNVPlatformsPanel snvPlatformsPanel;
    private MainPlatformsPanel mainPlatformsPanel;
    private JXStatusBar statusBar;


    /**
     * Initialize the GUI Clinical
     *
     * @param hpoAccessor HPO accessor loaded at login
     */
    private void initComponentsClinical(HPOAccessor hpoAccessor) {
        // Tab order: Home at index 0, then Admin (when there is an admin pane) or Platforms and
        // Sample Types, then Profiles. Sample, aggregate and profile tabs are appended after
        // these, and selectHomeTab relies on Home staying at index 0.
        getContentPane().removeAll();
        tabview = new Tabview();

        // Samples reset by a platform change have their tabs closed without switching to Home.
        arrayPlatformsPanel = new ArrayPlatformsPanel(this, isAdmin, canEditSettings) {
            @Override
            public void listOfResetSamples(List<String> samples) {
                if (newHomePanel != null) {
                    for (String sampleName : samples) {
                        newHomePanel.closeSampleTab(sampleName, false, true);
                    }
                }
            }
            // The home panel's processing types are refreshed only after the change has been
            // saved.
            @Override
            public void processingTypesChanged(boolean alreadySaved) {
                super.processingTypesChanged(alreadySaved);
                if (alreadySaved) {
                    newHomePanel.updateProcessingTypes();
                }
            }
        };
        // The sequence-variant platforms panel gets its processing types from the system data and
        // resource stores.
        snvPlatformsPanel = new SNVPlatformsPanel(this, isAdmin, canEditSettings, new SNVProcessingTypes(NexusUser.user().systemStore().systemData(), NexusUser.user().resourceStore())) {
            @Override
            public void listOfResetSamples(List<String> samples) {
                if (newHomePanel != null) {
                    for (String sampleName : samples)
                        newHomePanel.closeSampleTab(sampleName, false, true);
                }
            }
        };

        // Non-admin sessions show this wrapper as the Platforms tab; admin sessions hand it to the
        // admin pane.
        mainPlatformsPanel = new MainPlatformsPanel(arrayPlatformsPanel, snvPlatformsPanel);

        // Full sample-type access is given to admins and to isBiodiscovery users.
        // gotoArrayPlatform finds the tab holding the platforms through whichever container
        // exists, then opens the processing type of the panel's current sample type.
        sampleTypePanel = new SampleTypePanel(this, isAdmin || NexusUser.user().isBiodiscovery(), canEditSettings, arrayPlatformsPanel, snvPlatformsPanel) {
            protected void gotoArrayPlatform() {
                if (adminPane != null) {
                    for (int i = 0; i < tabview.getTabCount(); i++) {
                        if (tabview.getTabContent(i) == adminPane) {
                            tabview.selectTab(i);
                            break;
                        }
                    }
                    adminPane.showArrayPlatforms();
                } else if (mainPlatformsPanel != null) {
                    for (int i = 0; i < tabview.getTabCount(); i++) {
                        if (tabview.getTabContent(i) == mainPlatformsPanel) {
                            tabview.selectTab(i);
                            mainPlatformsPanel.selectArrayPlatformsPanel();
                            break;
                        }
                    }
                }
                // Runs in both branches, so the processing type is opened even when no matching
                // tab was found to select.
                NexusMainFrame.this.arrayPlatformsPanel.gotoProcessingType(getSampleType(), null);
            }

            protected void gotoSnvPlatform() {
                NexusMainFrame.this.showSeqVarPlatforms();
                NexusMainFrame.this.snvPlatformsPanel.gotoProcessingType(getSampleType(), null);
            }
        };
        // The form is registered as a listener so link-label changes reach it.
        LinkLabelsAdminForm linkLabelsAdminForm = new LinkLabelsAdminForm(linkLabelsAccessor);
        linkLabelsAccessor.addLinkLabelsListener(linkLabelsAdminForm);
        // The admin pane is created for admins and isBiodiscovery users and stays null otherwise.
        // Its updateHomePanel override refreshes the home panel's sample types.
        adminPane = (!isAdmin && !NexusUser.user().isBiodiscovery()) ? null : new AdminTabbedPane(NexusMainFrame.this, NexusUser.user(), sampleTypePanel, arrayPlatformsPanel, snvPlatformsPanel, mainPlatformsPanel, linkLabelsAdminForm) {
            public void updateHomePanel() {
                newHomePanel.updateSampleTypes();
            }
        };

        // Sample-type edits are forwarded to the home panel, and the task queue is filled, only
        // when an admin pane exists.
        if (adminPane != null && sampleTypePanel != null) {
            sampleTypePanel.addListener(new SampleTypePanel.Listener() {
                public void sampleTypesChanged() {
                    newHomePanel.sampleTypesChanged();
                }
            });
            adminPane.populateTaskQueuePanel();
        }

        if (adminPane != null) {
            // Changes in the users panel refresh the privilege flags, and its relogin requests
            // re-run NexusUser.login with the given credentials.
            adminPane.getUsersPanel().addAdminListener(new UsersPanel.AdminListener() {

                @Override
                public void adminChanged() {
                    updateUserPrivs();
                }

                @Override
                public void relogin(String user, String pwd) {
                    NexusMainFrame.this.relogin(user, pwd);
                }
            });
        }

        // The instance initializer below runs while the home panel is constructed, so its tab
        // listener is registered before any sample tab can be added.
        tabview.addTab(0, I18nMainFrameLabels.translate("Home"), newHomePanel = new MyNewHomePanel(linkLabelsAccessor, regionSymbolTracksByBuild, hpoAccessor) {

            {
                tabview.addTabListener(new Tabview.TabListener() {
                    public void tabAdded(int index) {
                    }

                    // After a sample tab is removed, isSampleTab checks the tab now at that index.
                    // For example, with Home, Admin, Profiles and S1, removing S1 at 3 leaves
                    // index 3 out of range, so Home is selected; with S1 and S2 at 3 and 4, S2
                    // moves to 3 and stays selected.
                    public void tabRemoved(int index, String label, Component content) {
                        if (content instanceof SampleTabContent && !isSampleTab(index)) {
                            selectHomeTab();
                        }
                    }
                });
            }

            // Returns the index of the first sample tab whose sample has this name, or -1 when
            // none does.
            private int sampleTabIndex(String sampleName) {
                int index = -1;
                for (int i = 0; i < tabview.getTabCount(); i++) {
                    if (isSampleTab(i)) {
                        SampleTabContent content = (SampleTabContent) tabview.getTabContent(i);
                        if (content.sample.name().equals(sampleName)) {
                            index = i;
                            break;
                        }
                    }
                }
                return index;
            }

            protected void selectSampleTab(Sample sample) {
                int x = sampleTabIndex(sample.name());
                if (x >= 0) {
                    tabview.selectTab(x);
                }
            }

            protected boolean isSampleTabOpen(String sampleName) {
                return sampleTabIndex(sampleName) >= 0;
            }

            // Besides returning the drill-down window, it selects the matching tab; it returns
            // null when the sample has no tab.
            protected SampleDrillDownWindow getSampleReviewWindow(Sample sample) {
                for (int i = 0; i < tabview.getTabCount(); i++) {
                    if (isSampleTab(i)) {
                        SampleTabContent content = (SampleTabContent) tabview.getTabContent(i);
                        if (content.sample.name().equals(sample.name())) {
                            tabview.selectTab(i);
                            return content.getSampleWin();
                        }
                    }
                }
                return null;
            }

            // Unlike the lookups above, it tolerates tab content with a null sample.
            protected Sample getOpenSample(String sampleName) {
                for (int i = 0; i < tabview.getTabCount(); i++) {
                    if (isSampleTab(i)) {
                        SampleTabContent content = (SampleTabContent) tabview.getTabContent(i);
                        if ((content.sample != null) && (content.sample.name().equals(sampleName))) {
                            return content.sample;
                        }
                    }
                }
                return null;
            }


            // The organism is fixed here regardless of the sample types loaded.
            protected String getSelectedOrganism() {
                return "Human";
            }

            // Uses the admin pane when there is one; otherwise it selects the Platforms tab and
            // its array sub-panel.
            void showArrayPlatforms() {
                if (adminPane != null) {
                    NexusMainFrame.this.selectAdminTab();
                    adminPane.showArrayPlatforms();
                } else if (arrayPlatformsPanel != null) {
                    NexusMainFrame.this.selectNonAdminMainPlatformsTab();
                    mainPlatformsPanel.selectArrayPlatformsPanel();
                }
            }

            // Selects the tab holding the sample-type editor, either the admin pane or the
            // standalone panel, and then opens the given type in it.
            void showSampleType(SampleTypeModel st) {
                if (adminPane != null) {
                    for (int i = 0; i < tabview.getTabCount(); i++) {
                        if (tabview.getTabContent(i) == adminPane) {
                            tabview.selectTab(i);
                            break;
                        }
                    }
                    adminPane.go(st);
                } else if (sampleTypePanel != null) {
                    for (int i = 0; i < tabview.getTabCount(); i++) {
                        if (tabview.getTabContent(i) == sampleTypePanel) {
                            tabview.selectTab(i);
                            break;
                        }
                    }
                    sampleTypePanel.go(st);
                }
            }

            void gotoSampleType(SampleTypeModel st) {
                showSampleType(st);
            }

            // The decision tree is opened in sampleTypePanel in both cases, after the right tab
            // has been selected.
            void gotoDecisionTree(SampleTypeModel st, String ruleName) {
                showSampleType(st);
                sampleTypePanel.gotoDecisionTree(st, ruleName);
            }

            void gotoProcessingType(SampleTypeModel st, String setting) {
                showArrayPlatforms();
                arrayPlatformsPanel.gotoProcessingType(st, setting);
            }

            // The platform path is built from the sample type's organism, build, manufacturer and
            // platform. An empty array is returned when no platform model matches that path.
            String[] getAvailableSettings(SampleTypeModel st) {
                String platformPath = NexusResources.pathToPlatform(st.getOrganism(), st.getBuild(), st.getManufacturer(), st.getPlatform());
                PlatformModel pm = arrayPlatformsPanel.getPlatformModelFromPath(platformPath);
                String[] result = new String[0];
                if (pm != null) {
                    result = pm.getAvailableSettings(st.getDataType(), st.getSettingsOptions());
                }
                return result;
            }

            void gotoSeqVarProcessingType(SampleTypeModel st, String setting) {
                NexusMainFrame.this.showSeqVarPlatforms();
                snvPlatformsPanel.gotoProcessingType(st, setting);
            }
        });

        if (adminPane != null) {
            // The Admin tab is added through addNotAutoselectableTab, and its action fills the
            // admin pane's content.
            this.tabview.addNotAutoselectableTab(new AbstractAction("Admin") {
                public void actionPerformed(ActionEvent event) {
                    adminPane.populateUI();
                }
            }, adminPane);

        } else if (sampleTypePanel != null) {
            // Sessions without an admin pane get the platforms and sample types as two separate
            // top-level tabs.
            this.tabview.addTab(I18nMainFrameLabels.translate("Platforms"), mainPlatformsPanel);
            this.tabview.addTab(I18nMainFrameLabels.translate("Sample Types"), sampleTypePanel);
            // Selecting Platforms refreshes the sample-type panel and the home panel's sample
            // types, so platform edits show up there.
            mainPlatformsPanel.onSelect(new Fun<Void, Void>() {
                public Void eval(Void nothing) {
                    sampleTypePanel.onSelect();
                    newHomePanel.updateSampleTypes();
                    return null;
                }
            });
        }

        // Sample links clicked in a profile are routed to the home panel, and loading starts at
        // once in the background of the Profiles tab.
        profilesPane = new AdminProfilesPane(newHomePanel::onSampleLinkClicked);
        profilesPane.startLoading(NexusUser.user(), NexusUser.user().resourceStore());
        tabview.addTab("Profiles", profilesPane);

        // Keeps the previously selected content so a sample tab gets onDeselect before the new tab
        // gets onSelect; the Home tab also gets onSelect.
        tabview.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            JComponent lastSelected = tabview.getSelectedTabContent();

            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                if (lastSelected != null && lastSelected instanceof SampleTabContent) {
                    ((SampleTabContent) lastSelected).onDeselect();
                }
                lastSelected = tabview.getSelectedTabContent();
                if (lastSelected != null && lastSelected instanceof SampleTabContent) {
                    ((SampleTabContent) lastSelected).onSelect();
                } else if (lastSelected == newHomePanel) {
                    newHomePanel.onSelect();
                }
            }
        });

        // Home is selected explicitly after all tabs exist. The Help menu is then rebuilt for the
        // logged-in state, and the hidden status bar is added last at the bottom.
        getContentPane().add(tabview, BorderLayout.CENTER);
        this.tabview.selectTab(0);
        populateHelpMenu(true);
        addStatusBar();
    }

    /**
     * Compares tab content by identity and does nothing when the pane is null or not among the
     * tabs.
     */
    private void selectTabWithPane(JComponent pane) {
        if (pane != null) {
            for (int i = 0; i < tabview.getTabCount(); i++) {
                if (tabview.getTabContent(i) == pane) {
                    tabview.selectTab(i);
                    break;
                }
            }
        }
    }

    private void selectAdminTab() {
        selectTabWithPane(adminPane);
    }

    private void selectNonAdminMainPlatformsTab() {
        selectTabWithPane(mainPlatformsPanel);
    }

    /**
     * Selects the admin pane or the Platforms tab, whichever this session has, and shows the
     * sequence-variant platforms in it.
     */
    private void showSeqVarPlatforms() {
        if (adminPane != null) {
            selectAdminTab();
            adminPane.showSeqVarPlatforms();
        } else {
            selectNonAdminMainPlatformsTab();
            mainPlatformsPanel.selectSeqVarPlatformsPanel();
        }
    }

    /**
     * Shows the profile, selects the Profiles tab and brings the frame to the front, since the
     * link may come from another window.
     */
    private void selectProfilesTab(ProfileLink profileLink) {
        this.profilesPane.showProfile(profileLink);
        selectTabWithPane(profilesPane);
        this.toFront();
    }

    private ProgressIndicator progressIndicator;

    /**
     * The glue takes all free width so the 20x20 progress indicator sits at the right. The bar
     * stays hidden until showStatusBar is called.
     */
    private void addStatusBar() {
        statusBar = new JXStatusBar();
        JXStatusBar.Constraint c = new JXStatusBar.Constraint(JXStatusBar.Constraint.ResizeBehavior.FILL);
        statusBar.add(Box.createHorizontalGlue(), c);

        progressIndicator = new ProgressIndicator();
        progressIndicator.setPreferredSize(new Dimension(20, 20));
        statusBar.add(progressIndicator);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        statusBar.setVisible(false);
    }

    /**
     * The message appears only as the indicator's tooltip, not as visible text.
     */
    public void showStatusBar(String text) {
        progressIndicator.startProgress();
        progressIndicator.setToolTipText(text);
        progressIndicator.setVisible(true);
        statusBar.setVisible(true);
    }

    /**
     * Clears the tooltip and stops and hides the indicator and the bar.
     */
    public void hideStatusBar() {
        progressIndicator.setToolTipText(null);
        progressIndicator.stop();
        progressIndicator.setVisible(false);
        statusBar.setVisible(false);
    }


    /**
     * Populate the help menu with menu items.
     */
    private void populateHelpMenu(boolean loggedIn) {
        // Clearing first lets the menu be rebuilt at login and logout without duplicate entries.
        // The "Test Admin Lock" item that finishUp adds after this rebuild stays until the next
        // call, which comes at logout.
        helpMenu.removeAll();

        // The Mac already has an about menu item elsewhere.
        if (!SystemUtil.isMacPlatform()) {
            helpMenu.add(new JMenuItem(new AbstractAction(I18nMainFrameLabels.translate("About")) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    showAboutInfo();
                }
            }));
        }
        // The root-admin entries dereference adminPane freely: isRootAdmin requires isAdmin, and
        // an admin session always gets an admin pane.
        if (loggedIn && isRootAdmin()) {
            helpMenu.add(new JMenuItem(new AbstractAction(I18nMainFrameLabels.translate("Check for Client Updates") + "...") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    NCSoftwareUpdateUI.testAndShow(NexusMainFrame.this);
                }
            }));

            final JMenuItem resourceUpdateItem = new JMenuItem();
            // A manual check uses a frequency of 0 and passes false to the update store where the
            // automatic check passes true. The build override tests the connection first and fails
            // with a CompletionException when the store cannot be reached.
            Action resourceUpdateAction = new AbstractAction(I18nMainFrameLabels.translate("Check for Resource Updates") + "...") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    AWSRegionsUpdateStore store = new AWSRegionsUpdateStore("NxClinical-resources", false, trackUpdatesReleaseNotesURL);
                    ResourceDownloadWorker downloadWorker = new ResourceDownloadWorker(NexusMainFrame.this, resourceUpdateItem
                            , adminPane.getRegionsPanel().regionsTreeMap
                            , adminPane.getVariantDetailsRegionPanel().getRegionsTreeMap()
                            , isAdmin, 0, store) {
                        protected ResourceDownloadWorker.ResourceDownloadResult build() {
                            boolean canConnect = store.canConnect();
                            if (canConnect) {
                                return super.build();
                            }
                            throw new CompletionException("Unable to establish a connection to update resources.");
                        }
                    };
                    // The menu item is disabled while the download worker runs; the same item is
                    // passed to that worker.
                    resourceUpdateItem.setEnabled(false);
                    downloadWorker.start(true);
                }
            };
            resourceUpdateItem.setAction(resourceUpdateAction);
            helpMenu.add(resourceUpdateItem);

            // The manual update action receives both region panels, this frame, its own menu item
            // and the release-notes file name.
            final JMenuItem manualRegionUpdateMenuItem = new JMenuItem();
            ManualRegionUpdateAction manualRegionUpdateAction = new ManualRegionUpdateAction(I18nMainFrameLabels.translate("Manually Update Regions") + "...",
                    adminPane.getRegionsPanel(), adminPane.getVariantDetailsRegionPanel(), this, manualRegionUpdateMenuItem, tracksUpdatesReleaseNotesZipName);
            manualRegionUpdateMenuItem.setAction(manualRegionUpdateAction);
            helpMenu.add(manualRegionUpdateMenuItem);
        }

        // The user-manual submenu is added only when it holds at least one item.
        JMenu guideItemMenu = new UserManualItems().getDocItems();
        if (guideItemMenu.getItemCount() > 0) {
            helpMenu.add(guideItemMenu);
        }
    }

    /**
     * Show the about information.
     */
    public void showAboutInfo() {
        // Shows the fixed version string and the numeric build in an HTML message.
        JOptionPane.showMessageDialog(
                this,
                new StringBuilder()
                        .append("<html>VIA 7.0<br>Build: ")
                        .append(NxClinicalAppInfo.getInstance().buildVersion()).append("<br>")
                        .append("&copy; 2023 Example Corp. All Rights Reserved.")
                        .append("</html>").toString(),
                "About", JOptionPane.INFORMATION_MESSAGE
        );
    }


    //-- Helper Methods

    /**
     * Used for re-logging in from within this app to re-establish the server's HTTP session
     *
     * @param n user name
     * @param p password
     */
    private void relogin(String n, String p) {
        // Runs synchronously on the calling thread, using the current server preferences and the
        // shared clientConfig. I/O and URI errors are rethrown as CompletionException with the
        // "Login failed:" prefix.
        try {
            boolean useHttps = nexusPreferences.getServerConnectivityPreferences().isUseHttps();
            String protocol = useHttps ? "https" : "http";

            NexusUser.login(clientConfig, protocol, nexusPreferences.getServerConnectivityPreferences().getHost(), nexusPreferences.getServerConnectivityPreferences().getPort(), n, p);
        } catch (IOException | URISyntaxException ioSe) {
            throw new CompletionException("Login failed: " + ioSe.getMessage());
        }
    }


    /**
     * Any build number other than 999999 counts as a production run, which needs a lib directory
     * and may get an extended class path. The rest of the startup is queued on the event thread.
     */
    public static void main(final String[] args) {
        // If this is being run as a production application (not from the IDE),
        // then ensure that a lib directory containing the jars is present, and
        // them reset java.class.path.
        if (999999 != NxClinicalAppInfo.getInstance().buildVersion()) {
            if (!Files.isDirectory(new File("lib").toPath())) {
                throw new RuntimeException("The lib directory was not found. In production, we expect a lib directory containing dependency jars.");
            }
            // The class-path property is overwritten only when ClassJarUtil returns a non-null
            // value.
            final String updatedCp = ClassJarUtil.getAppendedClassPath(NexusMainFrame.class);
            if (updatedCp != null) {
                System.err.println("java.class.path property is set to " + updatedCp);
                System.setProperty("java.class.path", updatedCp);
            }
        }

        // Reduce the scroll bar width
        UIManager.put("ScrollBar.width", (int) (((Integer) UIManager.get("ScrollBar.width")) * 0.75));


        // Appends the working directory to java.library.path.
        System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + "./");

        // Set before any UI work is queued.
        BdExecutorUtils.uiMode = true;

        // The probe cache is cleaned once at startup, before any sample can be opened.
        SamplePlotData.cleanupProbeCache();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Fix mouse wheel scrolling in popups on Windows.
                SystemUtil.fixMouseWheelInPopupsOnWindows();

                // Tooltips appear after 250 ms.
                ToolTipManager.sharedInstance().setInitialDelay(250);

                UIApplicationSetup.setupJavaFXUI();
                String version = System.getProperty("java.version");
                System.err.println("java.version=" + version);

                // Every thread without its own handler reports uncaught exceptions with the app
                // tag and build number.
                Thread.setDefaultUncaughtExceptionHandler(
                    new SimpleExceptionHandler("NxC 7.0",
                                               Integer.toString(NxClinicalAppInfo.getInstance().buildVersion())));

                // Explicit arguments win. Without them, a set "nolog" system property becomes
                // {"-nolog"}; otherwise the array is empty. For example, a launch with -Dnolog=1
                // and no arguments passes {"-nolog"}.
                showFrame(args.length > 0 ? args : (System.getProperty("nolog") == null ? new String[0] : new String[]{"-nolog"}));
                // The console logger starts after the frame is queued, with its level set to
                // warning.
                BdRemoteLogManager.startConsoleLogger();
                BdRemoteLogManager.setLevel("warning");
            }
        });
    }

    //-- Inner Classes

    /**
     * Confirms quitting and logs out before the application exits.
     */
    private static class NexusMainFrameClosingWindowListener extends WindowAdapter {
        /**
         * The frame being closed and an optional listener from the caller, which is told about the
         * close after the preferences are saved.
         */
        protected final NexusMainFrame mf;
        private WindowListener externalListener;

        public NexusMainFrameClosingWindowListener(NexusMainFrame mf, WindowListener external) {
            this.mf = mf;
            this.externalListener = external;
        }

        @Override
        public void windowLostFocus(WindowEvent e) {
            super.windowLostFocus(e);
        }

        @Override
        public void windowGainedFocus(WindowEvent e) {
            super.windowGainedFocus(e);
        }

        @Override
        public void windowActivated(WindowEvent e) {
            super.windowActivated(e);
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            super.windowDeactivated(e);
        }

        /**
         * Quit is option 0, so Cancel or closing the dialog aborts. A logged-in session stores the
         * geometry and then goes through performLogout with a quit callback; a false result
         * aborts. When a home panel exists, the logout worker exits later through that callback,
         * so exitNow becomes false. Without a session or home panel the process exits right after
         * saving.
         */
        public void windowClosing(final WindowEvent we) {
            String[] options = {"Quit", "Cancel"};
            int result = JOptionPane.showOptionDialog(mf, "<html>Quit VIA?</html>", "Confirm Quit", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (result != 0) {
                return;
            }
            boolean exitNow = true;

            if (NexusUser.loggedIn()) {
                final Fun<Void, Void> closeAppFun = new Fun<Void, Void>() {
                    public Void eval(Void val) {
                        mf.saveNexusPreferences();
                        Thread.currentThread().setUncaughtExceptionHandler(null);
                        System.exit(0);
                        return null;
                    }
                };
                mf.nexusPreferences.getMainWindowPreferences().setLocation(mf.getLocation());
                mf.nexusPreferences.getMainWindowPreferences().setDimension(mf.getSize());
                // Prompt and cleanup
                if (mf.newHomePanel != null) {
                    // A false result means the user kept the session, for example because of
                    // samples in edit or uploads in progress.
                    if (!mf.newHomePanel.performLogout(closeAppFun)) {
                        return; // cancelled
                    }
                }
                // True only when there is no home panel, since then no logout worker will call
                // closeAppFun.
                exitNow = mf.newHomePanel == null;
            }

            // Saved here in every path, and saved again by closeAppFun when the logout worker
            // finishes.
            mf.saveNexusPreferences();

            if (externalListener != null) {
                externalListener.windowClosing(we);
            }

            // The handler is cleared on this thread before a possible System.exit; the deferred
            // path does the same inside closeAppFun.
            Thread.currentThread().setUncaughtExceptionHandler(null);
            if (exitNow) {
                System.exit(0);
            }
        }
    }


    /**
     * When the updater does not exit, the frame is shown with a no-op window listener.
     */
    public static void showFrame(String[] args) {
        // Notice that the ClientUpdater may exit.
        ClientUpdater.updateAndExit("VIA", ICON_BIG);

        showFrame(new WindowAdapter() {
        }, args);
    }


    /**
     * The arguments are echoed, I/O diversion is configured from them, and the preferences are
     * loaded on the calling thread. The frame itself is built on the event thread.
     */
    public static void showFrame(final WindowListener windowListener, String[] args) {
        for (String arg : args) {
            System.out.println(arg);
        }
        bd.nexus.CommandLineOptions options = new bd.nexus.CommandLineOptions(args);
        UIApplicationSetup.execute(options.divertIO(), "VIA");

        final NexusPreferences nexusPreferences = new JsonPersist().load(true);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final NexusMainFrame mf = new NexusMainFrame();
                // Dialogs opened with a null parent are centred on this frame.
                JOptionPane.setRootFrame(mf);
                mf.addWindowListener(new NexusMainFrameClosingWindowListener(mf, windowListener));
                // Attach diagnostics capture to the content pane
                AppDiagnoseUI.attachToComponent((JComponent) mf.getContentPane());

                // Replaces the preferences the constructor loaded with the instance loaded above.
                mf.nexusPreferences = nexusPreferences;

                // A stored user name and a stored password are each optional; the automatic login
                // below needs both.
                if (nexusPreferences.getAutomaticLogonPreferences().containsUserName()) {
                    mf.userName = nexusPreferences.getAutomaticLogonPreferences().getUserName();
                }
                if (nexusPreferences.getAutomaticLogonPreferences().containsPassword()) {
                    mf.password = nexusPreferences.getAutomaticLogonPreferences().getPassword().toCharArray();
                }
                boolean autoLoginAsAdmin = nexusPreferences.getAutomaticLogonPreferences().isAsAdmin();

                mf.setVisible(true);

                if (SystemUtil.isMacPlatform()) {
                    UIApplicationSetup.finalizeOSX(mf);
                }

                // The new frame's content pane is empty, so clearUI installs and sizes the login
                // pane before any automatic login starts.
                mf.clearUI();

                // Logs in automatically only when both a non-empty name and a non-empty password
                // were stored.
                if (!mf.userName.isEmpty() && (mf.password.length > 0)) {
                    mf.doLogin(mf.userName, mf.password, autoLoginAsAdmin);
                }
            }
        });
    }


    /**
     * Connects the home panel to the frame's tab view and logout flow. The anonymous subclass in
     * initComponentsClinical supplies the sample-tab lookups and navigation.
     */
    private abstract class MyNewHomePanel extends NewHomePanel {

        MyNewHomePanel(LinkLabelsAccessor linkLabelsAccessor, RegionSymbolTracksByBuild regionSymbolTracksByBuild, HPOAccessor hpoAccessor) {
            super(linkLabelsAccessor, regionSymbolTracksByBuild, hpoAccessor);
        }

        /**
         * Delegates to the frame's relogin.
         */
        protected void relogin(String n, String p) {
            NexusMainFrame.this.relogin(n, p);
        }

        /**
         * The plain logout from the home panel passes no quit callback, so the session ends and
         * the login pane returns without exiting.
         */
        @Override
        protected boolean performLogout() {
            return performLogout(null);
        }

        /**
         * Returns false without logging out while a batch upload window is showing or when no tab
         * view exists. It then checks samples in edit and unsaved sample preferences, closes the
         * sample tabs, confirms pending uploads and asks the admin pane to release. The actual
         * logout runs in a worker, so true means the logout has started, not finished.
         */
        boolean performLogout(Fun<Void, Void> closeAppFunction) {
            //Ask the user to close batch upload windows
            if (BatchSampleUploadDialog.showInstance() || tabview == null) {
                return false;
            } else {
                // The validator inspects the open sample tabs in the tab view.
                SampleTabsLogoutValidator logoutValidator = new SampleTabsLogoutValidator(NexusMainFrame.this, tabview);
                if (!logoutValidator.testAndDisplaySamplesInEdit() || !logoutValidator.testAndConfirmSamplePrefChanges()) {
                    return false;
                }
                // The sample tabs are already closed when the upload and admin checks below run,
                // so declining at those steps keeps the session but not the tabs.
                logoutValidator.closeSampleTabs();
                // Asks the user when uploads are still running; any answer other than Yes cancels
                // the logout.
                if (uploadManager.uploadsInProgress.size() > 0) {
                    int ret = JOptionPane.showConfirmDialog(this, "You have uploads in progress. Log out anyway?", "Confirm log out", JOptionPane.YES_NO_OPTION);
                    if (ret != JOptionPane.YES_OPTION) {
                        return false;
                    }
                }
                // Wrapped in a Fun so the admin-pane check can run first and the logout starts
                // only after it passes.
                final Fun<Void, Void> userLogoutFunction = new Fun<Void, Void>() {
                    public Void eval(Void val) {
                        new BdProgresslessWorker<Boolean>() {
                            UserInputException exc = null;

                            // Runs off the UI thread. Usage tracking stops only after a successful
                            // server logout.
                            protected Boolean build() {
                                try {
                                    NexusUser.logout();
                                    UsageTracker.stop();
                                } catch (UserInputException exc) {
                                    // A plain logout rethrows the error to the worker. When
                                    // quitting, the error is kept so use can ask whether to quit
                                    // anyway.
                                    if (closeAppFunction == null) {
                                        throw exc;
                                    } else {
                                        this.exc = exc;
                                    }
                                }
                                return true;
                            }

                            protected void use(Boolean success) {
                                if (exc != null) {
                                    // With OK_CANCEL_OPTION, OK returns the same value as
                                    // YES_OPTION, so OK quits and Cancel keeps the app open with
                                    // the session state unchanged.
                                    int result = JOptionPane.showConfirmDialog(NexusMainFrame.this,
                                            new StringBuilder()
                                                    .append("<html><div width='400'>")
                                                    .append(exc.getMessage())
                                                    .append("<p>Quit ")
                                                    .append("VIA").append(" anyway?</div></html>").toString(),
                                            "Confirm Quit",
                                            JOptionPane.OK_CANCEL_OPTION
                                    );
                                    if (result == JOptionPane.YES_OPTION) {
                                        closeAppFunction.eval(null);
                                    }
                                } else {
                                    // Shared static caches are reset so the next login on this
                                    // frame starts clean, and dropping adminPane and tabview makes
                                    // the next login rebuild them.
                                    SampleTypeModel.reset();
                                    SampleInfoImpl.clearCache(); // so that samples don't carry over from a previous session
                                    RegionManager.reset();
                                    adminPane = null;
                                    tabview = null;
                                    // The geometry is recorded while the main window still has its
                                    // full size, before clearUI shrinks it to the login size.
                                    updatePreferences();
                                    populateHelpMenu(false);
                                    clearUI();
                                    setTitle("VIA");
                                    saveNexusPreferences();
                                    // The quit callback is queued so the UI reset above is
                                    // processed before the preferences are saved and the process
                                    // exits.
                                    if (closeAppFunction != null) {
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                closeAppFunction.eval(null);
                                            }
                                        });
                                    }
                                }
                            }
                        }.start();
                        return null;
                    }
                };
                // The admin pane can refuse to be left, for example with unsaved edits, and that
                // cancels the logout.
                if (adminPane != null && !adminPane.checkDeselect()) {
                    return false;
                }
                userLogoutFunction.eval(null);
                return true;
            }
        }

        /**
         * Accepts any index, returning false for -1 or one past the end, so callers can pass
         * selection indices or indices right after a removal.
         */
        boolean isSampleTab(int i) {
            return i >= 0 && i < tabview.getTabCount() && tabview.getTabContent(i) instanceof SampleTabContent;
        }

        /**
         * Home is always at index 0.
         */
        protected void selectHomeTab() {
            tabview.selectTab(0);
        }

        protected void selectProfilesTab(ProfileLink profileLink) {
            NexusMainFrame.this.selectProfilesTab(profileLink);
        }

        public void closeSampleTab(Sample sample) {
            closeSampleTab(sample.name(), true, true);
        }

        /**
         * Closes the first sample tab with this name, then removes any profile view of the same
         * sample. goHome switches to Home only when the newly selected tab is not a sample tab.
         */
        public void closeSampleTab(String sampleName, boolean goHome, boolean sampleExists) {
            for (int i = 0; i < tabview.getTabCount(); i++) {
                if (isSampleTab(i)) {
                    SampleTabContent content = (SampleTabContent) tabview.getTabContent(i);
                    if (content.getSample() != null && content.getSample().name().equals(sampleName)) {
                        if (!sampleExists) {
                            // Do not check with user before discarding
                            content.closeAction = null;
                        }
                        // dispose runs before the tab is removed.
                        content.dispose();
                        tabview.forceRemoveTab(i, sampleName);
                        int selected = tabview.getSelectedTab();
                        if (!isSampleTab(selected) && goHome) {
                            selectHomeTab();
                        }
                        break;
                    }
                }
            }
            // Close profile view tab for this sample
            for (int i = 0; i < tabview.getTabCount(); i++) {
                // Profile views are matched by sample name.
                if (tabview.getTabContent(i) instanceof ProfileView) {
                    ProfileView content = (ProfileView) tabview.getTabContent(i);
                    if (content.getSampleName().equals(sampleName)) {
                        tabview.forceRemoveTab(i, sampleName);
                    }
                }
            }
        }

        /**
         * The tab is appended at the end. Its close button calls content.onClose instead of
         * removing the tab, so the content decides how and whether to close.
         */
        public void addSampleTab(final SampleTabContent content, boolean selectTab) {
            int i = tabview.getTabCount();
            tabview.addTab(i, content.titleAction, content);
            tabview.setTabClosable(i, true);
            tabview.setCloseAction(i, new AbstractAction("close") {
                public void actionPerformed(ActionEvent e) {
                    content.onClose();
                }

            });
            if (selectTab) {
                tabview.selectTab(i);
            }
        }

        /**
         * An already open sample is brought forward and jumps to the event. Otherwise a sample
         * still pending processing raises an error, and one that passes checkSampleProcessed is
         * opened by the superclass.
         */
        public void showSampleDetails(final Sample sample, CallDetails.CallType callType, final ChromosomeRegion event, boolean selectTab) {
            for (int i = 0; i < tabview.getTabCount(); i++) {
                if (isSampleTab(i)) {
                    SampleTabContent c = (SampleTabContent) tabview.getTabContent(i);
                    if (c.getSample() != null && c.getSample().name().equals(sample.name())) {
                        SampleDrillDownWindow ddwin = c.getSampleWin();
                        if (ddwin != null) {
                            ddwin.gotoEvent(event, callType);
                        }
                        tabview.selectTab(i);
                        return;
                    }
                }
            }
            // A pending sample fails with a message asking for a refresh instead of opening a tab.
            if (sample.dnaData().isPending()) {
                throw new CompletionException("The sample " + sample.name() + " has been submitted for processing.\nRefresh your page to update the status of sample.");
            }
            if (checkSampleProcessed(sample)) {
                super.showSampleDetails(sample, callType, event, selectTab);
            }
        }

        /**
         * Appends the aggregate view as a closable tab and uses the caller's close action.
         */
        @Override
        protected void addAggregateViewTab(AggViewTabPanel avPanel, final Action onCloseAction, boolean selectTab) {
            int i = tabview.getTabCount();
            tabview.addTab(i, avPanel.getPanelTitle(), avPanel);
            tabview.setTabClosable(i, true);
            tabview.setCloseAction(i, onCloseAction);
            if (selectTab) {
                tabview.selectTab(i);
            }
        }

        @Override
        protected void addOncProfileViewTab(Sample sample) {

            // At most one profile tab per sample name: an existing one is selected, otherwise a
            // new one is added.
            int existingInd = searchExistingProfileView(sample.name());
            //If there is an existing profileview for the genrated sample already, user is redirected to the existing tab
            if (existingInd >= 0) {
                tabview.selectTab(existingInd);
                // Otherwise add a new tab for the respective sample
            } else {
                insertNewProfileView(sample);
            }
        }

        /**
         * The tab is created and selected before beginLoad, so loading starts with the view
         * visible. The close action calls tabClosing and then selects Home.
         */
        private void insertNewProfileView(Sample sample) {
            final ProfileView viewTab = new ProfileView(sample, newHomePanel::onSampleLinkClicked, NexusUser.user().systemDataStore(), NexusUser.user().userDataStore(), NexusUser.user().remoteKb(), NexusUser.user().resourceStore());

            Icon ico = UIShapes.getIcon("aggregate_profile_small", true);
            final int i = tabview.getTabCount();
            tabview.addTab(i, sample.getDisplayName(), ico, viewTab);
            tabview.setTabClosable(i, true);
            tabview.setCloseAction(i, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    viewTab.tabClosing();
                    selectHomeTab();
                }
            });
            tabview.selectTab(i);
            viewTab.beginLoad();
        }

        /**
         * Returns the index of the first profile view for this sample, or -1.
         */
        private int searchExistingProfileView(String samplename) {

            for (int i = 0; i < tabview.getTabCount(); i++) {
                Component comp = tabview.getTabContent(i);

                if (comp instanceof ProfileView) {

                    ProfileView pv = (ProfileView) comp;

                    if (pv.getSampleName().equals(samplename)) {

                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Maps each running worker to its status message; the status bar shows while the map is
         * non-empty.
         */
        HashMap<BdProgresslessWorker<?>, String> pendingWorkers = new HashMap<BdProgresslessWorker<?>, String>();

        @Override
        protected void addPending(final BdProgresslessWorker<?> worker, final String message) {
            pendingWorkers.put(worker, message);
            NexusMainFrame.this.showStatusBar(message);
        }

        /**
         * HashMap order is not insertion order, so after a removal the shown message is whichever
         * entry comes first. For example, with "Loading" and "Saving" pending, removing the
         * "Saving" worker shows "Loading"; removing the last worker hides the bar.
         */
        @Override
        protected void removePending(BdProgresslessWorker<?> worker) {
            pendingWorkers.remove(worker);
            if (pendingWorkers.isEmpty()) {
                NexusMainFrame.this.hideStatusBar();
            } else {
                String message = pendingWorkers.values().iterator().next();
                NexusMainFrame.this.showStatusBar(message);
            }
        }

    }

}
