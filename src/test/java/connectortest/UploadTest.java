/*
 * Checks the rules an upload must pass before it is stored: HTML content under an extension that
 * may not hold it, size limits before and after image scaling, images that cannot be read, and
 * name clashes or unsafe names. The tests use ConfigListener.adjust to change the limit, the
 * scaling check, the secure image setting and the overwrite setting.
 */
package connectortest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Upload rules of FileUpload, ValidationUtils and UploadedFile.
 */
class UploadTest extends ConnectorTestSupport {

    /**
     * Uploads to the root of Files, where files are stored without scaling.
     */
    static final String UPLOAD = "command=FileUpload&type=Files&currentFolder=/";

    @Test
    void htmlIsRefusedUnlessExtensionMayHoldIt() throws Exception {
        byte[] html = "<!DOCTYPE html><html><body>hi</body></html>".getBytes();
        // HTML content in a .txt file is refused with 206 and nothing is written. The same bytes
        // are accepted under .html.
        assertEquals(206, errorNumber(upload(UPLOAD, "a.txt", html)));
        assertFalse(Files.exists(root.resolve("files/a.txt")));
        assertEquals(1, upload(UPLOAD, "a.html", html).get("uploaded"));
    }

    @Test
    void sizeLimitAppliesBeforeOrAfterScaling() throws Exception {
        // Random pixels compress badly, so the PNG comes out large. The fixed seed 1 gives the
        // same bytes and the same limit on every run.
        BufferedImage noise = new BufferedImage(3200, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < noise.getWidth(); x++) {
            for (int y = 0; y < noise.getHeight(); y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", out);
        // The limit is half the PNG's size, so the original is too big. Scaling 3200x200 down to
        // 1600x100 keeps a quarter of the pixels, and the scaled file is expected to fit under the
        // limit.
        long limit = out.size() / 2;
        ConfigListener.adjust = config -> config.getResourceTypes().values().forEach(type -> type.setMaxSize(limit));

        assertEquals(1, upload("command=FileUpload&type=Images&currentFolder=/", "a.png", out.toByteArray()).get("uploaded"));
        assertTrue(Files.size(root.resolve("images/a.png")) <= limit);
        // A file one byte over the limit, with no scaling, is refused with 203.
        assertEquals(203, errorNumber(upload(UPLOAD, "a.txt", new byte[(int) limit + 1])));

        // andThen keeps the lower limit and also turns off checking after scaling. The same image
        // is then measured at its original size and refused.
        ConfigListener.adjust = ConfigListener.adjust.andThen(config -> config.setCheckSizeAfterScaling(false));
        assertEquals(203, errorNumber(upload("command=FileUpload&type=Images&currentFolder=/", "b.png", out.toByteArray())));
    }

    @Test
    void corruptImageIsRefusedOnlyWithSecureImageUploads() throws Exception {
        // Bytes that are not an image under a .png name are refused with 204 while secure image
        // uploads are on.
        assertEquals(204, errorNumber(upload(UPLOAD, "a.png", "not an image".getBytes())));
        ConfigListener.adjust = config -> config.setSecureImageUploads(false);
        assertEquals(1, upload(UPLOAD, "a.png", "not an image".getBytes()).get("uploaded"));
    }

    @Test
    void takenOrUnsafeNamesAreRenamedUnlessUploadsOverwrite() throws Exception {
        upload(UPLOAD, "a.txt", "1".getBytes());
        Map<String, Object> answer = upload(UPLOAD, "a.txt", "2".getBytes());
        // A taken name is expected to get the next free "(n)" suffix, with the file still stored
        // and warning 201 naming the new name.
        assertEquals("a(1).txt", answer.get("fileName"));
        assertEquals(Map.of("number", 201, "message",
                "A file with the same name already exists. The uploaded file was renamed to \"a(1).txt\"."), answer.get("error"));
        assertEquals("a(2).txt", upload(UPLOAD, "a.txt", "3".getBytes()).get("fileName"));

        answer = upload(UPLOAD, "b.php.txt", "4".getBytes());
        // The disallowed middle extension is made harmless as "b_php.txt", and warning 207 reports
        // the change.
        assertEquals("b_php.txt", answer.get("fileName"));
        assertEquals(207, errorNumber(answer));

        ConfigListener.adjust = config -> config.getBackendConfig("default").setOverwriteOnUpload(true);
        // An existing resized copy, which overwriting the source must remove.
        write("files/__thumbs/a.png/a__10x10.png", png(10, 10));
        upload(UPLOAD, "a.png", png(20, 20));
        assertEquals("a.png", upload(UPLOAD, "a.png", png(30, 30)).get("fileName"));
        assertArrayEquals(png(30, 30), Files.readAllBytes(root.resolve("files/a.png")));
        // With overwriteOnUpload, the same name is kept, the content is replaced, and the source's
        // old resized copies are deleted.
        assertFalse(Files.exists(root.resolve("files/__thumbs/a.png")));
    }
}
