/*
 * Checks how names and paths are validated, both over HTTP and by calling Backend and ResourceType
 * directly. The direct tests build a Files resource type on a Backend rooted at the shared test
 * root, using a Config.Backend the test can change. They cover refused names, paths that climb out
 * of the root, hidden entries and the sanitizing of uploaded file names.
 */
package connectortest;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.filesystem.Backend;
import com.ixmero.ckfinder.resourcetype.ResourceType;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Names and paths: PathUtils, Backend and WorkingFolder.
 */
class NamesAndPathsTest extends ConnectorTestSupport {

    /**
     * Points the given backend config at the test root and puts a Files type on it that allows
     * only txt and jpg. The sanitizing test depends on that allowed list.
     */
    static ResourceType files(Config.Backend backendConfig) {
        backendConfig.setRoot(root.toString());
        Config.ResourceType resourceTypeConfig = new Config.ResourceType();
        resourceTypeConfig.setName("Files");
        resourceTypeConfig.setDirectory("files");
        resourceTypeConfig.setAllowedExtensions("txt,jpg");
        return new ResourceType(resourceTypeConfig, new Backend(backendConfig, FileSystems.getDefault(), null));
    }

    @Test
    void invalidFolderAndFileNamesAreRefused() throws Exception {
        write("files/a.txt", new byte[1]);
        // A ".." segment in the folder, a file name starting with "..", and ':' in a folder name
        // each give error 102.
        assertEquals(102, errorNumber(getJson("command=GetFiles&type=Files&currentFolder=/docs/../")));
        assertEquals(102, errorNumber(getJson("command=DownloadFile&type=Files&currentFolder=/&fileName=..a.txt")));
        assertEquals(102, errorNumber(post("command=CreateFolder&type=Files&currentFolder=/", "&newFolderName=a:b")));
    }

    @Test
    void pathClimbingOutOfBackendRootIsRefused() {
        ResourceType resourceType = files(new Config.Backend());
        // A path that climbs out of the backend root makes the backend throw
        // IllegalArgumentException rather than return an error number.
        assertThrows(IllegalArgumentException.class, () -> resourceType.getBackend().hasFile(resourceType, "/../../", "a.txt"));
    }

    @Test
    void hiddenFoldersAndFilesAreNeitherListedNorReachable() throws Exception {
        ConfigListener.adjust = config -> {
            List<String> hideFiles = new ArrayList<>(config.getBackendConfig("default").getHideFiles());
            // The pattern is added to the existing hide list, not used in place of it. Its '?'
            // matches exactly one character, so secret1.txt is hidden but secret12.txt is not.
            hideFiles.add("secret?.txt");
            config.getBackendConfig("default").setHideFiles(hideFiles);
        };
        for (String name : List.of(".a.txt", "secret1.txt", "secret12.txt", "b.txt", "__thumbs/c.txt", "docs/d.txt")) {
            write("files/" + name, new byte[1]);
        }
        List<?> listed = (List<?>) getJson("command=GetFiles&type=Files&currentFolder=/").get("files");
        // .a.txt and secret1.txt are left out of the list. The listed names come back sorted.
        assertEquals(List.of("b.txt", "secret12.txt"), listed.stream().map(file -> ((Map<?, ?>) file).get("name")).toList());
        // __thumbs is not listed as a folder, and docs holds only a file, so its hasChildren is
        // false.
        assertEquals(List.of(Map.of("name", "docs", "hasChildren", false, "acl", 1023)),
                getJson("command=GetFolders&type=Files&currentFolder=/").get("folders"));
        // A hidden file cannot be reached by name either, and it answers 117 as if it did not
        // exist.
        assertEquals(117, errorNumber(getJson("command=DownloadFile&type=Files&currentFolder=/&fileName=secret1.txt")));
        // The hidden __thumbs folder cannot be opened and gives 109.
        assertEquals(109, errorNumber(getJson("command=GetFiles&type=Files&currentFolder=/__thumbs/")));
    }

    @Test
    void sanitizeFileNameReplacesDisallowedMiddleExtensionAndStripsAccents() {
        Config.Backend backendConfig = new Config.Backend();
        ResourceType resourceType = files(backendConfig);
        // With the double-extension check, the middle extension php is not in the allowed list, so
        // its dot becomes '_'. jpg is allowed, so it keeps its dot, giving "a_php.jpg.txt".
        assertEquals("a_php.jpg.txt", resourceType.getBackend().sanitizeFileName(resourceType, "a.php.jpg.txt"));

        backendConfig.setCheckDoubleExtension(false);
        backendConfig.setForceAscii(true);
        resourceType = files(backendConfig);
        // With the check off, php keeps its dot, and forceAscii strips the accents: 'ç' becomes
        // 'c' and 'í' becomes 'i'.
        assertEquals("acai.php.txt", resourceType.getBackend().sanitizeFileName(resourceType, "açaí.php.txt"));
    }
}
