/*
 * Reads the batch uploader's command line with jopt-simple and turns it into a ParsedArguments
 * value. parseArguments declares the options, parses them and hands the result to
 * validateOptionSet. When asked, validateOptionSet prints the version and/or help text; otherwise
 * it insists on every connection and descriptor value and converts the port and the override flag.
 * Parse and validation failures both surface as CompletionException, so the caller sees one
 * exception type for bad input.
 */
package bd.nexus.upload.batch;

import bd.nexus.NxClinicalAppInfo;

import java.io.IOException;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import legacy.bd.util.CompletionException;

class BatchCmdLineParser {

    /**
     * Option names; the same constant both declares an option and reads it back, so declaration
     * and lookup cannot drift apart.
     */
    private static final String SERVER = "server"; //$NON-NLS-1$
    private static final String PORT = "port"; //$NON-NLS-1$
    private static final String USER = "user"; //$NON-NLS-1$
    private static final String PASSWORD = "password"; //$NON-NLS-1$
    private static final String DESCRIPTOR_FILE = "descriptorFile"; //$NON-NLS-1$
    private static final String OVERRIDE_EXISTING = "overrideExisting"; //$NON-NLS-1$
    private static final String HTTP = "http"; //$NON-NLS-1$
    private static final String UPLOAD_ONLY = "uploadOnly"; //$NON-NLS-1$
    private static final String HELP = "help"; //$NON-NLS-1$
    private static final String VERSION = "version"; //$NON-NLS-1$
    private static final String NOLOG = "nolog"; //$NON-NLS-1$

    @SuppressWarnings("resource")
    ParsedArguments parseArguments(String[] cmdLineArgs) {
        final OptionParser optionParser = new OptionParser();

        // These six options take a mandatory value, and giving one without a value makes parse
        // throw; whether the option appears at all is checked later in validateOptionSet.
        optionParser.accepts(SERVER, "specifies database server host").withRequiredArg();
        optionParser.accepts(PORT, "specifies database server port").withRequiredArg();
        optionParser.accepts(USER, "username").withRequiredArg();
        optionParser.accepts(PASSWORD, "password").withRequiredArg();
        optionParser.accepts(DESCRIPTOR_FILE, "descriptor file with the samples that should be uploaded/processed").withRequiredArg();
        optionParser.accepts(OVERRIDE_EXISTING, "override existing samples").withRequiredArg();
        // Flags without a value; only their presence is tested.
        optionParser.accepts(HTTP, "indicate if server is http(default is https)");
        optionParser.accepts(NOLOG, "sends output messages to stdout instead of log file");
        optionParser.accepts(UPLOAD_ONLY, "indicate if samples should be processed");
        optionParser.accepts(HELP, "Display more information regarding the needed arguments");
        optionParser.accepts(VERSION, "Display VIA version");

        try {
            // Unknown options or a missing value throw an OptionException subclass, which is
            // rewrapped below.
            final OptionSet optionSet = optionParser.parse(cmdLineArgs);
            return validateOptionSet(optionParser, optionSet);
        }
        catch (OptionException optionException) {
            throw new CompletionException(optionException);
        }
    }

    private ParsedArguments validateOptionSet(OptionParser optionParser, OptionSet optionSet) {
        int port = 0;
        boolean overwrite = false;
        boolean helpOrVersion = false;

        // argumentOf yields null for an option that was not given, which the missing-argument
        // check below relies on.
        String overwriteString = optionSet.argumentOf(OVERRIDE_EXISTING);
        String portString = optionSet.argumentOf(PORT);
        String server = optionSet.argumentOf(SERVER);
        String user = optionSet.argumentOf(USER);
        String password = optionSet.argumentOf(PASSWORD);
        String filePath = optionSet.argumentOf(DESCRIPTOR_FILE);
        boolean isHttp = optionSet.has(HTTP);
        boolean uploadOnly = optionSet.has(UPLOAD_ONLY);
        boolean nolog = optionSet.has(NOLOG);

        // Version and help are not exclusive: with both, the version line is printed and then the
        // help text, and either one sets helpOrVersion.
        if (optionSet.has(VERSION)) {
            System.out.println("VIA version 7.0 Build: " + NxClinicalAppInfo.getInstance().buildVersion());
            helpOrVersion = true;
        }
        if (optionSet.has(HELP)) {
            try {
                optionParser.printHelpOn(System.out);
                helpOrVersion = true;
            }
            catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }

        // When help or version was requested the remaining checks are skipped, so the result
        // carries port 0, overwrite false and possibly null strings; the uploader exits before
        // using them.
        if (!helpOrVersion) {

            boolean argUndefined = (server == null || portString == null || user == null || password == null
                    || filePath == null || overwriteString == null);

            if (argUndefined) {
                throw new CompletionException("Error: Missing arguments");
            }

            // Only true or false in any letter case pass; for example TRUE gives true, while yes
            // or 1 is rejected rather than read as false, as parseBoolean alone would do.
            if (overwriteString.equalsIgnoreCase("true") || overwriteString.equalsIgnoreCase("false")) {
                overwrite = Boolean.parseBoolean(overwriteString);
            }
            else {
                throw new CompletionException("Error: Overwrite argument must be true or false");
            }

            try {
                // For example 8443 parses to 8443, while 84a3 or an empty string raises the port
                // error.
                port = Integer.parseInt(portString);
            }
            catch (NumberFormatException e) {
                throw new CompletionException("Error: port argument must be a number");
            }
        }

        return new ParsedArguments(server, port, user, password, filePath, overwrite, isHttp, nolog, uploadOnly, helpOrVersion);
    }
}
