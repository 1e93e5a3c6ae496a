/*
 * Turns exceptions from any thread into console traces and dialogs, split by kind. A per-thread
 * guard stops re-entry while a report is being shown. Errors end the process, except one known
 * file-chooser crash that only shows a notice. Exceptions first roll back the current
 * FileConsistency. Then they are shown as user messages or swallowed silently. A few known toolkit
 * failure patterns get their own dialog. Anything else is reported as a software bug with product
 * and build info. Dialogs are parented to the static frame.
 */
package bd.uiutil;

import bd.common.io.UserMessageException;

import java.awt.Color;
import java.awt.Window;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import legacy.bd.framework.FileConsistency;
import legacy.bd.framework.SwallowException;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.SystemUtil;

public class SimpleExceptionHandler
  implements Thread.UncaughtExceptionHandler
{
  /**
   * When set, completion messages print their full stack trace instead of a one-line "Completed:"
   * notice.
   */
  public static boolean debug;
  /**
   * Owner window for every dialog shown here; it may stay null.
   */
  public static Window frame = null;
  public String productInfo;
  private String buildInfo;
  
  /**
   * Lets callers write throw completion("...") to end an action with a message shown to the user.
   */
  public static CompletionException completion(String message)
  {
    return new CompletionException(message);
  }
  
  public SimpleExceptionHandler()
  {
    this("Unspec", "Unspec");
  }
  
  public SimpleExceptionHandler(String product, String build)
  {
    this.productInfo = product;
    this.buildInfo = build;
  }
  
  private void printStackTrace(Throwable t)
  {
    t.printStackTrace();
  }
  
  public void handle(Throwable t)
  {
    uncaughtException(Thread.currentThread(), t);
  }
  
  /**
   * Threads whose exception is being handled right now; a second exception on the same thread
   * during handling is only printed, which keeps a dialog that throws from recursing.
   */
  Set<Thread> active = new HashSet();
  static final int MAX_MESSAGE_WIDTH = 400;
  
  public void uncaughtException(Thread thr, Throwable t)
  {
    if (this.active.contains(thr))
    {
      System.err.println("because of active");
      t.printStackTrace();
      return;
    }
    this.active.add(thr);
    // The handler is detached while it runs and put back in the finally block. An exception thrown
    // during the report therefore goes to the thread's default handling rather than back here.
    thr.setUncaughtExceptionHandler(null);
    try
    {
      if ((t instanceof Error))
      {
        if ((t instanceof InternalError))
        {
          StackTraceElement[] es = t.getStackTrace();
          // At least three frames are required, and only the top two are compared with the given
          // class and method names.
          if ((es.length > 2) && (es[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4")) && (es[0].getMethodName().equals("call")) && (es[1].getClassName().equals("sun.awt.shell.Win32ShellFolder2$4")) && (es[1].getMethodName().equals("call")))
          {
            String msg = "Java file chooser causes a crash when selecting a shortcut from its combo box.\nThe file chooser is now unusable. Please close chooser with cancel and\nrefrain from selecting a shortcut from the combo box.";
            displayMessage(msg, "Internal Java Error", JOptionPane.INFORMATION_MESSAGE);
            // The return still runs the finally block, so the thread keeps this handler and the
            // application goes on.
            return;
          }
        }
        printStackTrace(t);
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // Exiting here skips the finally block; any Error other than the matched one ends the
        // process with status -1.
        System.exit(-1);
      }
      // Only non-Error throwables reach this cast.
      reportUncaughtException((Exception)t);
    }
    finally
    {
      this.active.remove(thr);
      thr.setUncaughtExceptionHandler(this);
    }
  }
  
  private void setStatusText(String txt) {}
  
  private void displayMessage(String message, String title, int type)
  {
    DialogUtil.displayMessage(frame, DialogUtil.getCustomTextComponent(message), title, type);
  }
  
  private void showSupportMessage(String message, String title, boolean bug)
  {
    String fname = System.getProperty("log.file.path");
    message = message + "\nPlease, send the file \n" + fname + "\nto support@vendor.example";
    JTextArea msg = new JTextArea(message);
    msg.setEditable(false);
    msg.setBackground(Color.GRAY.brighter().brighter());
    msg.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
    DialogUtil.displayMessage(frame, msg, title, bug ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
  }
  
  private void reportUncaughtException(Exception e)
  {
    // Any pending file change is rolled back before the user sees anything, whatever kind of
    // exception this is.
    if (FileConsistency.current() != null) {
      FileConsistency.current().rollback();
    }
    // The class names are compared, so only CompletionException itself matches. Subclasses fall
    // through to the later branches.
    if (e.getClass().getName().equals(CompletionException.class.getName()))
    {
      String fullMessage = ((CompletionException)e).getUserMessage();
      // A completion with an empty user message has nothing to tell the user, so it is reported as
      // a bug.
      if (fullMessage.length() == 0)
      {
        reportSoftwareBug(e);
        return;
      }
      Throwable cause = e.getCause();
      // An I/O cause is printed even when debug is off, so the underlying file error still appears
      // in the log.
      if ((cause != null) && ((cause instanceof IOException))) {
        printStackTrace(cause);
      }
      if (debug) {
        printStackTrace(e);
      } else {
        System.out.println("Completed: " + fullMessage);
      }
      setStatusText("Ready");
      displayMessage(fullMessage, UIUtil.getWindowTitle(frame), JOptionPane.INFORMATION_MESSAGE);
    }
    else if ((e instanceof UserMessageException))
    {
      setStatusText("Ready");
      displayMessage(e.getMessage(), UIUtil.getWindowTitle(frame), JOptionPane.INFORMATION_MESSAGE);
    }
    else if ((e instanceof SwallowException))
    {
      System.err.println("Swallowed " + e.getMessage());
      String msg = e.getMessage();
      if ((msg != null) && (msg.length() > 0)) {
        setStatusText(msg);
      } else {
        setStatusText("Ready");
      }
    }
    else if (!shouldSwallow(e))
    {
      reportSoftwareBug(e);
    }
  }
  
  private void reportSoftwareBug(Exception e)
  {
    System.err.println("* START BUG TRACE *");
    System.err.println(this.productInfo);
    System.err.println("Build " + this.buildInfo);
    printStackTrace(e);
    System.err.println("* END BUG TRACE *");
    System.err.flush();
    // The dialog carries no exception detail. The trace goes only to standard error, and the
    // dialog points the user to the log file.
    showSupportMessage("Unexpected exception was thrown.", "Software Problem Detected", true);
  }
  
  private void showBugTrace(Throwable e)
  {
    System.err.println("* START BUG TRACE *");
    printStackTrace(e);
    System.err.println("* END BUG TRACE *");
    System.err.flush();
  }
  
  private boolean shouldSwallow(Throwable t)
  {
    // The checks short-circuit, so at most one pattern matches and at most one of them shows a
    // dialog.
    return (isFileChooserBug(t)) || (isTextFieldBug(t)) || (isFileChooserVistaIcon(t)) || (isWindowsSharingLookAndFeel(t));
  }
  
  private boolean isFileChooserBug(Throwable t)
  {
    if (!(t instanceof NullPointerException)) {
      return false;
    }
    StackTraceElement[] es = t.getStackTrace();
    // Matches a NullPointerException thrown from JComponent.repaint inside the file pane's
    // list-selection repaint.
    return (es.length > 2) && (es[0].getClassName().equals("javax.swing.JComponent")) && (es[0].getMethodName().equals("repaint")) && (es[1].getClassName().equals("sun.swing.FilePane$2")) && (es[1].getMethodName().equals("repaintListSelection"));
  }
  
  private boolean isTextFieldBug(Throwable t)
  {
    if (!(t instanceof IndexOutOfBoundsException)) {
      return false;
    }
    StackTraceElement[] es = t.getStackTrace();
    // Matches an IndexOutOfBoundsException from font width measuring, called by tab-aware text
    // offset code.
    return (es.length > 2) && (es[0].getClassName().equals("sun.font.FontDesignMetrics")) && (es[0].getMethodName().equals("charsWidth")) && (es[1].getClassName().equals("javax.swing.text.Utilities")) && (es[1].getMethodName().equals("getTabbedTextOffset"));
  }
  
  private boolean isFileChooserVistaIcon(Throwable t)
  {
    if (!(t instanceof IndexOutOfBoundsException)) {
      return false;
    }
    StackTraceElement[] es = t.getStackTrace();
    // Unlike the other two, this match has a side effect: it shows a dialog before returning true.
    if ((es.length > 2) && (es[0].getClassName().equals("sun.awt.shell.Win32ShellFolder2")) && (es[0].getMethodName().equals("getFileChooserIcon")) && (es[1].getClassName().equals("sun.awt.shell.Win32ShellFolderManager2")) && (es[1].getMethodName().equals("get")))
    {
      String msg = "Contact support@vendor.example and ask for\nVista file chooser icon problem - bug 4680";
      displayMessage(msg, "Ask Support", JOptionPane.INFORMATION_MESSAGE);
      return true;
    }
    return false;
  }
  
  private boolean isWindowsSharingLookAndFeel(Throwable throwable)
  {
    boolean match = false;
    if ((throwable instanceof NullPointerException))
    {
      StackTraceElement[] traceElements = throwable.getStackTrace();
      if (traceElements.length > 2)
      {
        boolean match1 = (traceElements[0].getClassName().equals("com.sun.java.swing.plaf.windows.WindowsTableHeaderUI$XPDefaultRenderer")) && (traceElements[0].getMethodName().equals("paint")) && (traceElements[1].getClassName().equals("javax.swing.CellRendererPane")) && (traceElements[1].getMethodName().equals("paintComponent"));
        // Either pattern counts as a match: a NullPointerException in the Windows table header
        // renderer's paint, or one in the basic header mouse handler reached through
        // MultisortingTable's listener proxy.
        match = (match1) || ((traceElements[0].getClassName().equals("javax.swing.plaf.basic.BasicTableHeaderUI$MouseInputHandler")) && (traceElements[0].getMethodName().equals("mouseEntered")) && (traceElements[1].getClassName().equals("bd.nexus.view.cn.drilldown.table.MultisortingTable$MouseListenerProxy")) && (traceElements[1].getMethodName().equals("mouseEntered")));
      }
    }
    if (match)
    {
      String message = "There appears to be a compatibility issue with your computer's look and feel.\nPlease make sure you are not using a screen sharing application";
      if (SystemUtil.isWindowsPlatform()) {
        // The theme advice is added only on Windows; on other platforms the message ends after the
        // screen-sharing hint.
        message = message + " or change the Windows Theme to the Classic or Light";
      }
      // ERROR_MESSAGE is used here, the same type showSupportMessage uses for bugs.
      displayMessage(message + ".", "Look and Feel Compatibility", JOptionPane.ERROR_MESSAGE);
    }
    return match;
  }
}
