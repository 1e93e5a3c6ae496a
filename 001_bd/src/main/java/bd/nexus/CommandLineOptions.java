/*
 * Parses the command line with jopt-simple for the single "nolog" flag. divertIO returns true
 * unless that flag was given.
 */
package bd.nexus;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class CommandLineOptions {

  private static final String NO_LOG = "nolog";

  private OptionSet optionSet;
  
  public CommandLineOptions(String[] options){
    OptionParser op = new OptionParser();
    op.accepts(NO_LOG, "sends output messages to stdout instead of log file");
    optionSet = op.parse(options);
  }
  
  public boolean divertIO() {
    return ! optionSet.wasDetected(NO_LOG);
  }
}
