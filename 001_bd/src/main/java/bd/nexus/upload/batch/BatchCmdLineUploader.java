/*
 * Command-line entry point for uploading the samples listed in a descriptor file. main parses the
 * arguments and exits at once for help or version. It then redirects output to log.txt by default,
 * logs in, loads sample types and descriptors, runs the upload and reports the rows that failed.
 * Every RuntimeException ends in outputException, which prints a message and picks the exit
 * status: 0 for full success, 1 for reported failures and known error types, -1 for anything
 * unexpected.
 */
package bd.nexus.upload.batch;

import bd.common.io.UserMessageException;
import bd.nexus.platform.NgsDataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.CompletionException;

/**
 * Provides the main for uploading samples in VIA by using a descriptor file.
 */

public class BatchCmdLineUploader {

    public static void main(String[] args) {

        try {
            // Set before anything touches AWT or Swing, because the upload code builds Swing table
            // models.
            System.setProperty("java.awt.headless", "true");

            ParsedArguments parsedArgs = new BatchCmdLineParser().parseArguments(args);

            // The parser has already printed the help or version text.
            if (parsedArgs.isHelpOrVersion()) {
                System.exit(0);
            }

            // The log switch comes after parsing, so argument errors still reach the console.
            if (!parsedArgs.isNolog()) {
                switchToLogFile();
            }

            BatchCmdLineLoginValidator loginValidator = new BatchCmdLineLoginValidator(parsedArgs);
            loginValidator.login();

            BatchCmdLineDescriptorLoader dl = new BatchCmdLineDescriptorLoader(parsedArgs.getFilePath());
            dl.loadSampleTypes();

            NgsDataProvider ngsDataProvider = dl.getNgsDataProvider();

            SampleLoadingBatchModel descriptors = dl.loadDescriptors();

            // Starts with the problems found while loading descriptor rows, so they are reported
            // together with the upload errors.
            ArrayList<String> failedRows = new ArrayList<>(dl.getDescriptorRowProblems());

            BatchCmdLineSampleUploadController controller = new BatchCmdLineSampleUploadController(descriptors,
                    !parsedArgs.isOverwriteSamples(), ngsDataProvider, dl.getParentDirectory(), parsedArgs.isUploadOnly());

            boolean samplesUploaded = controller.uploadFromCmdLine();
            

            failedRows.addAll(controller.getErrorMessages());

            // Three outcomes: no sample uploaded, some uploaded with failures, or all uploaded;
            // the first two exit with status 1 and list every failed row.
            if (!samplesUploaded) {

                throw new BatchCmdLineException("No samples were uploaded successfully", failedRows);

            }
            else if (!failedRows.isEmpty()) {

                throw new BatchCmdLineException("Some samples were uploaded successfully", failedRows);

            }
            else {
                // Goes to standard error, which is log.txt unless nolog was given.
                System.err.println("All samples in the descriptor file were successfully uploaded");
            }

        }
        catch (RuntimeException e) {
            int exitCode = outputException(e);
            System.exit(exitCode);
        }

        System.exit(0);
    }

    private static void switchToLogFile() {
        String logTxt = "log.txt"; //$NON-NLS-1$
        File logFile = new File(logTxt);
        // An existing log is deleted first so each run starts empty; a file that cannot be deleted
        // stops the run.
        if (logFile.exists() && !logFile.delete()) {
            throw new CompletionException("Please check if some application such as Notepad is editing/viewing the file\n" //$NON-NLS-1$
                    + logFile.getAbsolutePath() + "\nor folder permissions may not be permitting access to the log file."); //$NON-NLS-1$
        }
        try {
            if (logFile.createNewFile()) {
                PrintStream log = new PrintStream(new FileOutputStream(logFile));

                // Printed before the streams are redirected, so the console shows where the output
                // went.
                System.err.println("Switching to log: " + logFile); //$NON-NLS-1$
                // Both streams share one PrintStream on the log file.
                System.setOut(log);
                System.setErr(log);
            }
            else {
                throw new CompletionException("Unable to create file " + logTxt);
            }
        }
        catch (IOException ioe) {
            throw new CompletionException("Switching to " + logTxt + "failed: " + ioe.getMessage());
        }
    }

    private static int outputException(Throwable e) {
        int exitCode = 1;

        // This check must come before the CompletionException branch, because
        // BatchCmdLineException is a subclass and would otherwise lose its list of failed rows.
        if (e instanceof BatchCmdLineException) {

            BatchCmdLineException bce = (BatchCmdLineException) e;

            System.err.println(bce.getMessage());
            System.err.println("Failed Samples:");

            for (String errorMessage : bce.getFailedRows()) {
                System.err.println(errorMessage);
            }
        }
        else if (e instanceof CompletionException || e instanceof UserMessageException) {
            System.err.println(e.getMessage());
        }
        else {
            // Unknown errors get a stack trace and status -1, which keeps them apart from expected
            // failures.
            System.err.println("Unexpected exception");
            e.printStackTrace();
            exitCode = -1;
        }

        return exitCode;
    }

    /**
     * Carries the failed-row messages, along with the summary message, to outputException.
     */
    private static class BatchCmdLineException extends CompletionException {
        List<String> failedRows;

        private BatchCmdLineException(String message, List<String> failedRows) {
            super(message);
            this.failedRows = failedRows;
        }

        private List<String> getFailedRows() {
            return failedRows;
        }
    }
}
