/*
 * Tests ResourceType's extension and size checks directly, with no servlet involved. Each test
 * wraps a fresh Config.ResourceType in a ResourceType and then changes the config through setters.
 * The assertions expect every later setter call to show through the ResourceType that was already
 * built.
 */
package connectortest;

import com.ixmero.ckfinder.config.Config;
import com.ixmero.ckfinder.resourcetype.ResourceType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Extension and size rules of ResourceType.
 */
class ExtensionsAndSizesTest {

    @Test
    void extensionRules() {
        Config.ResourceType config = new Config.ResourceType();
        ResourceType resourceType = new ResourceType(config, null);
        // With no allowed list set, any extension passes, even one that is usually blocked such as
        // "exe".
        assertTrue(resourceType.isAllowedExtension("exe"), "a null allowed set allows every extension");

        config.setAllowedExtensions("txt");
        assertFalse(resourceType.isAllowedExtension(null), "a missing extension needs no_ext");
        config.setAllowedExtensions("txt, php, no_ext");
        config.setDeniedExtensions("php");
        // A leading space and upper case are expected to pass, so the check has to trim the
        // extension and ignore case before comparing it with "txt".
        assertTrue(resourceType.isAllowedExtension(" TXT"));
        // An empty extension is treated like a missing one, and it passes only because "no_ext" is
        // in the allowed list.
        assertTrue(resourceType.isAllowedExtension(""));
        // The marker "no_ext" only stands for a missing extension, so a real extension spelled
        // that way is refused.
        assertFalse(resourceType.isAllowedExtension("no_ext"));
        assertFalse(resourceType.isAllowedExtension("php"), "denied wins over allowed");
        assertFalse(resourceType.isAllowedExtension("jpg"));
    }

    @Test
    void maxSizeRule() {
        Config.ResourceType config = new Config.ResourceType();
        ResourceType resourceType = new ResourceType(config, null);
        // With no max size set there is no limit, so even Long.MAX_VALUE passes.
        assertTrue(resourceType.isAllowedFileSize(Long.MAX_VALUE));
        config.setMaxSize(1024);
        // The limit is inclusive: 1024 bytes pass and 1025 bytes fail.
        assertTrue(resourceType.isAllowedFileSize(1024));
        assertFalse(resourceType.isAllowedFileSize(1025));
    }
}
