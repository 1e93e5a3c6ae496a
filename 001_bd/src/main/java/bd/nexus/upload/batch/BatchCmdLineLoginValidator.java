/*
 * Logs into the server using the command-line arguments and checks that the user's privileges
 * match the requested batch options. login connects first and then checks privileges. Upload
 * privilege is always required, processing privilege unless the run is upload-only, and delete
 * privilege when overwriting outside upload-only mode. Every failure is raised as a
 * CompletionException subclass with a readable message.
 */
package bd.nexus.upload.batch;

import bd.dataaccess.http.SharedConfig;
import bd.dbentities.io.FailedHttpConnection;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;

import legacy.bd.util.CompletionException;

class BatchCmdLineLoginValidator {
    /**
     * A single client configuration with a null cache path is built once for the class and reused
     * by every login.
     */
    private static final Path CACHE_DIR = null;
    private static final SharedConfig clientConfig = new SharedConfig(CACHE_DIR);

    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    private final ParsedArguments parsedArgs;

    BatchCmdLineLoginValidator(ParsedArguments parsedArgs) {
        this.parsedArgs = parsedArgs;
    }

    /**
     * Order matters: checkPrivileges reads NexusUser.user(), which relies on the login having
     * succeeded.
     */
    void login() throws InvalidPrivilegeException, InvalidLoginException {
        loginNexusUser();
        checkPrivileges();
    }

    private void loginNexusUser() throws InvalidLoginException {
        try {
            String protocol = parsedArgs.isHttp() ? HTTP : HTTPS;
            String host = parsedArgs.getServer();
            int port = parsedArgs.getPort();
            String username = parsedArgs.getUser();
            String password = parsedArgs.getPassword();

            NexusUser.login(clientConfig, protocol, host, port, username, password);

        } catch (FailedHttpConnection httpExc) {
            // A failed connection gets its own host/port message; other failures are prefixed with
            // "Login Failed:".
            throw new InvalidLoginException("Invalid Server: Unable to connect to server at specified Host/Port");
        } catch (IOException | CompletionException | UserInputException | URISyntaxException e) {
            throw new InvalidLoginException("Login Failed: " + e.getMessage());
        }
    }

    private void checkPrivileges() throws InvalidPrivilegeException {
        List<Privilege> privs = NexusUser.user().retrievePrivileges();
        boolean canUploadSamples = privs.contains(Privilege.upload_samples());
        boolean canProcessSamples = privs.contains(Privilege.process_samples());
        boolean canDeleteSamples = privs.contains(Privilege.delete_samples());
        boolean uploadOnly = parsedArgs.isUploadOnly();
        boolean overwriteSamples = parsedArgs.isOverwriteSamples();

        if (!canUploadSamples)
            throw new InvalidPrivilegeException("User does not have valid upload privilege");
        if (!uploadOnly && !canProcessSamples)
            throw new InvalidPrivilegeException("User does not have valid processing privilege");
        // In upload-only mode overwriting needs no delete privilege.
        if (!uploadOnly && (overwriteSamples && !canDeleteSamples))
            throw new InvalidPrivilegeException("User does not have valid delete sample privilege(overwrite samples enabled)");
    }

    /**
     * Prefixes the text, for example "Invalid Privilege: User does not have valid upload
     * privilege".
     */
    private static class InvalidPrivilegeException extends CompletionException {
        InvalidPrivilegeException(String errorMessage) {
            super("Invalid Privilege: " + errorMessage);
        }
    }

    private static class InvalidLoginException extends CompletionException {
        InvalidLoginException(String message) {
            super(message);
        }
    }
}
