package bd.nexus.upload.batch;

import lombok.Value;

/**
 * The command-line arguments of the batch uploader, as checked by BatchCmdLineParser.
 */
@Value
class ParsedArguments {
    String server;
    int port;
    String user;
    String password;
    String filePath;
    boolean overwriteSamples;
    boolean http;
    boolean nolog;
    boolean uploadOnly;
    boolean helpOrVersion;
}
