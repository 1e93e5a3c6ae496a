package bd.nexus.admin.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.amazonaws.SDKGlobalConfiguration;

import bd.domainentities.regions.RegionList;
import bd.nexus.admin.ResourceTreeItem;

/**
 * X3: Help > Check for Resource Updates (and the check after login) against the local S3
 * replacement: s3proxy with the stubs/s3 configuration on free ports, its filesystem bucket holding
 * one region list update, and the SDK's region override file sending S3 of us-east-1 to it. The
 * update is listed and read as ResourceDownloadWorker's check and download do. Runs in the surefire
 * execution "s3proxy" (pom.xml): s3proxy's jclouds needs Gson 2.8, the client has 2.10.
 */
public class AWSRegionsUpdateStoreTest {
    private static final Path STUBS = Paths.get("../stubs/s3");
    private static final String DIR = "bdi_regions/Human/hg19/Genes/Omim";
    private static final String DATA = "Chromosome\tStart\tEnd\tAnnotation\nchr1\t100\t500\tGENE1\n";
    private static S3Proxy s3Proxy;
    private static String notesUrl;

    @BeforeClass
    public static void startS3Proxy() throws Exception {
        // logback, under s3proxy, logs at DEBUG without a configuration
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.WARN);
        Path tmp = Files.createTempDirectory("s3");
        Path bucket = Files.createDirectories(tmp.resolve("data").resolve(AWSRegionsUpdateStore.RESOURCE_BUCKET));
        Path dir = Files.createDirectories(bucket.resolve(DIR));
        Files.write(dir.resolve("Omim.2"), DATA.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("meta.properties"), "description=OMIM genes\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bucket.resolve("notes.pdf"), new byte[]{'%'});
        Path keystore = tmp.resolve("keystore.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "s3proxy", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "s3proxy")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(STUBS.resolve("s3proxy.properties"))) {
            properties.load(reader);
        }
        String secureHost = URI.create(properties.getProperty("s3proxy.secure-endpoint")).getAuthority();
        String newSecureHost = "localhost:" + freePort();
        String endpoint = "http://localhost:" + freePort();
        properties.setProperty("s3proxy.secure-endpoint", "https://" + newSecureHost);
        properties.setProperty("s3proxy.endpoint", endpoint);
        properties.setProperty("s3proxy.keystore-path", keystore.toString());
        properties.setProperty("s3proxy.keystore-password", "s3proxy");
        properties.setProperty("jclouds.filesystem.basedir", tmp.resolve("data").toString());
        // as org.gaul.s3proxy.Main does with the properties file
        s3Proxy = S3Proxy.Builder.fromProperties(properties)
                .blobStore(ContextBuilder.newBuilder(properties.getProperty("jclouds.provider"))
                        .overrides(properties).build(BlobStoreContext.class).getBlobStore())
                .build();
        s3Proxy.start();
        notesUrl = endpoint + "/" + AWSRegionsUpdateStore.RESOURCE_BUCKET + "/notes.pdf";

        String regions = new String(Files.readAllBytes(STUBS.resolve("regions.xml")), StandardCharsets.UTF_8);
        Path override = Files.write(tmp.resolve("regions.xml"),
                regions.replace(secureHost, newSecureHost).getBytes(StandardCharsets.UTF_8));
        System.setProperty(SDKGlobalConfiguration.REGIONS_FILE_OVERRIDE_SYSTEM_PROPERTY, override.toString());
        System.setProperty(SDKGlobalConfiguration.DISABLE_CERT_CHECKING_SYSTEM_PROPERTY, "true");
    }

    @AfterClass
    public static void stopS3Proxy() throws Exception {
        s3Proxy.stop();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void regionListUpdateIsListedAndRead() throws Exception {
        AWSRegionsUpdateStore store = new AWSRegionsUpdateStore("NxClinical-resources", false, notesUrl);
        assertTrue(store.canConnect());

        // the listing getRegionDownloadList starts from (ResourceDownloadWorker.build)
        RegionsUpdateStore.LatestUpdates updates = store.latestUpdates(RegionList.BDI_REGION());
        assertEquals(Collections.singleton(DIR), updates.getResourceMap().keySet());
        ResourceTreeItem item = updates.getResourceMap().get(DIR);
        assertEquals("Omim", item.getLabel());
        assertEquals("2", item.getVersion());
        assertEquals(URI.create(notesUrl), updates.getReleaseNotes());

        // what the download reads (BackgroundDownload.downloadRegionData)
        String bucketDir = item.getPath() + "/";
        StringBuilder data = new StringBuilder();
        try (BufferedReader reader = store.getReader(bucketDir + item.getLabel() + "." + item.getVersion())) {
            for (String line; (line = reader.readLine()) != null; ) {
                data.append(line).append('\n');
            }
        }
        assertEquals(DATA, data.toString());
        assertEquals(Collections.singletonMap("description", "OMIM genes"), store.loadMetaFile(bucketDir));
    }
}
