package connectortest;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Resized copies and cached image data: Image, ResizedImage, ThumbManager, ResizedImageManager
 * and BackendCache.
 */
class ImagesAndCacheTest extends ConnectorTestSupport {

    @Test
    void unnamedSizesAreListedUnderCustom() throws Exception {
        write("images/a.png", png(1000, 500));
        // Each size is a box the image is fitted into with its ratio kept. For the 1000x500
        // source, 77x77 scales by 0.077 to 77x38.5, which rounds to 77x39, and 800x600 scales by
        // 0.8 to 800x400.
        post("command=ImageResize&type=Images&currentFolder=/&fileName=a.png&size=77x77", "");
        post("command=ImageResize&type=Images&currentFolder=/&fileName=a.png&size=800x600", "");
        // The 800x400 copy is expected under the name "large". The 77x39 copy matches no name, so
        // it is listed under "__custom".
        assertEquals(Map.of("large", "a__800x400.png", "__custom", List.of("a__77x39.png")),
                getJson("command=GetResizedImages&type=Images&currentFolder=/&fileName=a.png").get("resized"));
    }

    @Test
    void deletingFileOrFolderDropsResizedCopiesAndCachedData() throws Exception {
        write("images/a.png", png(1000, 500));
        write("images/docs/b.png", png(1000, 500));
        post("command=ImageResize&type=Images&currentFolder=/&fileName=a.png&size=480x320", "");
        post("command=ImageResize&type=Images&currentFolder=/docs/&fileName=b.png&size=480x320", "");
        // Resizing is expected to store a .cache entry for each source image, and the entry for an
        // image in a subfolder sits in a matching subfolder.
        assertTrue(Files.exists(root.resolve(".ckfinder/cache/data/Images/a.png.cache")));
        assertTrue(Files.exists(root.resolve(".ckfinder/cache/data/Images/docs/b.png.cache")));

        postFiles("command=DeleteFiles&type=Images&currentFolder=/", List.of(file("Images", "/", "a.png")));
        post("command=DeleteFolder&type=Images&currentFolder=/docs/", "");

        // Deleting a.png removes its __thumbs/a.png folder along with the file.
        assertFalse(Files.exists(root.resolve("images/__thumbs/a.png")));
        assertFalse(Files.exists(root.resolve(".ckfinder/cache/data/Images/a.png.cache")));
        // DeleteFolder removes the whole cache subtree of the folder, not just the entry for
        // b.png.
        assertFalse(Files.exists(root.resolve(".ckfinder/cache/data/Images/docs")));
    }
}
