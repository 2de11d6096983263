/*
 * Drives each connector command over HTTP against the running example server. Each test first lays
 * out files under the shared root, sends one command, and then checks both the JSON or binary
 * answer and the files left on disk. Resource type Files maps to the files/ folder and Images to
 * images/, and both are served publicly under /userfiles/. Some tests change the config through
 * ConfigListener.adjust before they send their requests.
 */
package connectortest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job of the connector, through the servlet as the example runs it.
 */
class JobsTest extends ConnectorTestSupport {

    @Test
    void getFoldersListsSubfolders() throws Exception {
        Files.createDirectories(root.resolve("files/docs/old"));
        Map<String, Object> answer = getJson("command=GetFolders&type=Files&currentFolder=/");
        // hasChildren is true because docs holds the subfolder old. Only direct subfolders are
        // listed, so old does not appear.
        assertEquals(List.of(Map.of("name", "docs", "hasChildren", true, "acl", 1023)), answer.get("folders"));
        // The folder's URL is the resource type's public URL followed by the folder path.
        assertEquals(Map.of("path", "/", "acl", 1023, "url", "/userfiles/files/"), answer.get("currentFolder"));
    }

    @Test
    void getFilesListsFiles() throws Exception {
        write("files/a.txt", new byte[3000]);
        List<?> files = (List<?>) getJson("command=GetFiles&type=Files&currentFolder=/").get("files");
        assertEquals(1, files.size());
        assertEquals("a.txt", ((Map<?, ?>) files.get(0)).get("name"));
        // The 3000-byte file is reported with size 3, so sizes are given in kilobytes, not bytes.
        assertEquals(3, ((Map<?, ?>) files.get(0)).get("size"));
    }

    @Test
    void createFolderMakesFolder() throws Exception {
        // The new folder name goes in the form body, not in the query string.
        assertEquals(1, post("command=CreateFolder&type=Files&currentFolder=/", "&newFolderName=docs").get("created"));
        assertTrue(Files.isDirectory(root.resolve("files/docs")));
    }

    @Test
    void deleteFolderRemovesFolder() throws Exception {
        write("files/docs/a.txt", new byte[1]);
        // DeleteFolder removes currentFolder itself, together with the files inside it.
        assertEquals(1, post("command=DeleteFolder&type=Files&currentFolder=/docs/", "").get("deleted"));
        assertFalse(Files.exists(root.resolve("files/docs")));
    }

    @Test
    void fileUploadStoresFileAndScalesDownLargeImage() throws Exception {
        // Files-type uploads are stored byte for byte.
        assertEquals(1, upload("command=FileUpload&type=Files&currentFolder=/", "a.txt", "hello".getBytes()).get("uploaded"));
        assertEquals("hello", Files.readString(root.resolve("files/a.txt")));

        // An upload to Images wider than the 1600x1200 maximum is scaled down with its ratio kept:
        // 3200x1000 times 0.5 gives 1600x500.
        upload("command=FileUpload&type=Images&currentFolder=/", "big.png", png(3200, 1000));
        assertEquals(1600, image(Files.readAllBytes(root.resolve("images/big.png"))).getWidth());
        assertEquals(500, image(Files.readAllBytes(root.resolve("images/big.png"))).getHeight());
    }

    @Test
    void downloadFileSendsContent() throws Exception {
        write("files/a.txt", "hello".getBytes());
        HttpResponse<byte[]> response = get("command=DownloadFile&type=Files&currentFolder=/&fileName=a.txt");
        assertEquals("hello", new String(response.body()));
        // The download is sent as an attachment, with the file name in quotes.
        assertEquals("attachment; filename=\"a.txt\"", response.headers().firstValue("Content-Disposition").get());
    }

    @Test
    void copyFilesCopiesIntoCurrentFolder() throws Exception {
        write("files/a.txt", "hello".getBytes());
        Files.createDirectories(root.resolve("files/docs"));
        // Each file entry names its own source type, folder and name, and currentFolder is the
        // target. Copying leaves the source in place.
        assertEquals(1, postFiles("command=CopyFiles&type=Files&currentFolder=/docs/", List.of(file("Files", "/", "a.txt"))).get("copied"));
        assertEquals("hello", Files.readString(root.resolve("files/docs/a.txt")));
        assertTrue(Files.exists(root.resolve("files/a.txt")));
    }

    @Test
    void moveFilesMovesIntoCurrentFolder() throws Exception {
        write("files/a.txt", "hello".getBytes());
        Files.createDirectories(root.resolve("files/docs"));
        // Moving puts the content at the target and removes the source.
        assertEquals(1, postFiles("command=MoveFiles&type=Files&currentFolder=/docs/", List.of(file("Files", "/", "a.txt"))).get("moved"));
        assertEquals("hello", Files.readString(root.resolve("files/docs/a.txt")));
        assertFalse(Files.exists(root.resolve("files/a.txt")));
    }

    @Test
    void deleteFilesDeletesFiles() throws Exception {
        write("files/a.txt", new byte[1]);
        assertEquals(1, postFiles("command=DeleteFiles&type=Files&currentFolder=/", List.of(file("Files", "/", "a.txt"))).get("deleted"));
        assertFalse(Files.exists(root.resolve("files/a.txt")));
    }

    @Test
    void getFileUrlGivesPublicUrl() throws Exception {
        write("files/docs/a b.txt", new byte[1]);
        // The URL is the public type URL plus the folder and the file name, with the space
        // percent-encoded as %20.
        assertEquals("/userfiles/files/docs/a%20b.txt", getJson("command=GetFileUrl&type=Files&currentFolder=/docs/&fileName=a b.txt").get("url"));
    }

    @Test
    void imageInfoGivesSize() throws Exception {
        write("images/a.png", png(40, 30));
        Map<String, Object> answer = getJson("command=ImageInfo&type=Images&currentFolder=/&fileName=a.png");
        assertEquals(40, answer.get("width"));
        assertEquals(30, answer.get("height"));
    }

    @Test
    void imagePreviewSendsScaledImage() throws Exception {
        write("images/a.png", png(400, 200));
        // The 400x200 image fitted into a 100x100 box scales by 0.25 to 100x50. The preview is
        // sent as PNG bytes.
        HttpResponse<byte[]> response = get("command=ImagePreview&type=Images&currentFolder=/&fileName=a.png&size=100x100");
        assertEquals("image/png", response.headers().firstValue("Content-Type").get());
        assertEquals(100, image(response.body()).getWidth());
        assertEquals(50, image(response.body()).getHeight());
    }

    @Test
    void imageResizeStoresResizedCopy() throws Exception {
        write("images/a.png", png(1000, 500));
        Map<String, Object> answer = post("command=ImageResize&type=Images&currentFolder=/&fileName=a.png&size=600x480", "");
        assertEquals("/userfiles/images/__thumbs/a.png/a__600x300.png", answer.get("url"));
        assertEquals(600, image(Files.readAllBytes(root.resolve("images/__thumbs/a.png/a__600x300.png"))).getWidth());
    }

    @Test
    void getResizedImagesListsCopies() throws Exception {
        write("images/a.png", png(1000, 500));
        // This file name does not have the numeric WxH form, and it is expected to be left out of
        // the list.
        write("images/__thumbs/a.png/a__1xlarge.png", png(1, 1));
        write("images/__thumbs/a.png/a__600x300.png", png(600, 300));
        Map<String, Object> answer = getJson("command=GetResizedImages&type=Images&currentFolder=/&fileName=a.png");
        // The 600x300 copy is expected under the name "medium".
        assertEquals(Map.of("medium", "a__600x300.png"), answer.get("resized"));
    }

    @Test
    void staticResourceIsServed() throws Exception {
        // Files under /ckfinder/static/ are served directly, with a content type that follows the
        // extension.
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(URI.create(base + "/ckfinder/static/ckfinder.html")));
        assertEquals(200, response.statusCode());
        assertEquals("text/html", response.headers().firstValue("Content-Type").get());
    }

    @Test
    void optionsRequestGetsEmptyAnswer() throws Exception {
        // An OPTIONS request is answered with status 200 and an empty body, whatever command it
        // carries.
        HttpResponse<byte[]> response = send(request("command=GetFiles").method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, response.statusCode());
        assertArrayEquals(new byte[0], response.body());
    }

    @Test
    void unknownCommandGivesError10() throws Exception {
        HttpResponse<byte[]> response = get("command=Unknown");
        // An unknown command gives HTTP 400 with error number 10 in the JSON body.
        assertEquals(400, response.statusCode());
        assertEquals(Map.of("error", Map.of("number", 10, "message", "Invalid command.")), json(response));
    }

    @Test
    void initListsResourceTypesAndSettings() throws Exception {
        Files.createDirectories(root.resolve("images/holidays"));
        Map<String, Object> answer = getJson("command=Init");
        // Init reports the configured thumbnail sizes and the image maximum. The holidays folder
        // makes hasChildren true for Images.
        assertEquals(List.of("150x150", "300x300", "500x500"), answer.get("thumbs"));
        assertEquals("1600x1200", ((Map<?, ?>) answer.get("images")).get("max"));
        List<?> resourceTypes = (List<?>) answer.get("resourceTypes");
        // Resource types are listed in a fixed order, Files first and then Images, so reading them
        // by index is safe here.
        Map<?, ?> images = (Map<?, ?>) resourceTypes.get(1);
        assertEquals("Files", ((Map<?, ?>) resourceTypes.get(0)).get("name"));
        assertEquals("Images", images.get("name"));
        assertEquals("bmp,gif,jpeg,jpg,png", images.get("allowedExtensions"));
        assertEquals(true, images.get("hasChildren"));
        assertEquals(1023, images.get("acl"));
        assertEquals("/userfiles/images/", images.get("url"));
        // Init is not tied to a folder, so its answer has no currentFolder.
        assertEquals(false, answer.containsKey("currentFolder"));
    }

    @Test
    void thumbnailIsScaledToConfiguredSizeAndCached() throws Exception {
        write("images/a.png", png(400, 200));
        HttpResponse<byte[]> response = get("command=Thumbnail&type=Images&currentFolder=/&fileName=a.png&size=100x100");
        assertEquals("image/png", response.headers().firstValue("Content-Type").get());
        assertEquals("public, max-age=31536000", response.headers().firstValue("Cache-Control").get());
        // The requested 100x100 is replaced by the configured 150x150 thumbnail size. The 400x200
        // image then scales by 0.375 to 150x75, so the width is 150.
        assertEquals(150, image(response.body()).getWidth());

        byte[] cached = png(7, 7);
        // A thumbnail already in .ckfinder/cache/thumbs/ is sent as it is. These 7x7 bytes could
        // not have come from scaling the source, which shows the cache is read first.
        write(".ckfinder/cache/thumbs/Images/a.png/a__150x150.png", cached);
        assertArrayEquals(cached, get("command=Thumbnail&type=Images&currentFolder=/&fileName=a.png&size=100x100").body());

        write("files/a.txt", new byte[1]);
        // Thumbnail is refused with 109 for the Files type.
        assertEquals(109, errorNumber(getJson("command=Thumbnail&type=Files&currentFolder=/&fileName=a.txt")));
    }

    @Test
    void proxyStreamsFileOrResizedCopy() throws Exception {
        write("images/a.png", png(40, 20));
        byte[] resized = png(20, 10);
        write("images/__thumbs/a.png/a__20x10.png", resized);
        // The cache parameter sets the max-age of the Cache-Control header, 60 here.
        HttpResponse<byte[]> response = get("command=Proxy&type=Images&currentFolder=/&fileName=a.png&cache=60");
        assertEquals("image/png", response.headers().firstValue("Content-Type").get());
        assertEquals("public, max-age=60", response.headers().firstValue("Cache-Control").get());
        assertArrayEquals(Files.readAllBytes(root.resolve("images/a.png")), response.body());

        // The thumbnail parameter streams a resized copy from __thumbs. A copy that does not exist
        // gives 117.
        assertArrayEquals(resized, get("command=Proxy&type=Images&currentFolder=/&fileName=a.png&thumbnail=a__20x10.png").body());
        assertEquals(117, errorNumber(getJson("command=Proxy&type=Images&currentFolder=/&fileName=a.png&thumbnail=a__30x15.png")));
    }

    @Test
    void getFileUrlThroughProxyCommandDownloadsFile() throws Exception {
        // This switches the default backend to URLs that go through the Proxy command for this
        // test only.
        ConfigListener.adjust = config -> config.getBackendConfig("default").setUseProxyCommand(true);
        write("files/docs/a b.txt", "hello".getBytes());
        String url = (String) getJson("command=GetFileUrl&type=Files&currentFolder=/docs/&fileName=a b.txt").get("url");
        // The proxy URL is absolute and points back at the connector, so it can be fetched as it
        // is.
        assertTrue(url.startsWith(base + "/ckfinder/connector?command=Proxy&"));
        assertEquals("hello", new String(send(HttpRequest.newBuilder(URI.create(url))).body()));

        write("files/Q&A+notes=1.txt", "answers".getBytes());
        // The name holds '&', '+' and '=', sent percent-encoded. The proxy URL must encode them
        // the same way, or fetching it would not find the file.
        url = (String) getJson("command=GetFileUrl&type=Files&currentFolder=/&fileName=Q%26A%2Bnotes%3D1.txt").get("url");
        assertEquals("answers", new String(send(HttpRequest.newBuilder(URI.create(url))).body()));
    }

    @Test
    void renameFileMovesResizedCopies() throws Exception {
        write("images/a.png", png(1000, 500));
        post("command=ImageResize&type=Images&currentFolder=/&fileName=a.png&size=600x480", "");
        // The names go in the form body. Renaming a.png also renames its resized copies, so
        // a__600x300.png becomes b__600x300.png.
        Map<String, Object> answer = post("command=RenameFile&type=Images&currentFolder=/", "&fileName=a.png&newFileName=b.png");
        assertEquals("b.png", answer.get("newName"));
        assertEquals(1, answer.get("renamed"));
        assertTrue(Files.exists(root.resolve("images/b.png")));
        Map<String, Object> resized = getJson("command=GetResizedImages&type=Images&currentFolder=/&fileName=b.png");
        assertEquals(Map.of("medium", "b__600x300.png"), resized.get("resized"));
        // originalSize is taken from the renamed source image.
        assertEquals("1000x500", resized.get("originalSize"));

        write("images/c.png", png(1, 1));
        // Renaming onto a name that is already taken gives 115.
        assertEquals(115, errorNumber(post("command=RenameFile&type=Images&currentFolder=/", "&fileName=b.png&newFileName=c.png")));
    }

    @Test
    void renameFolderRenamesCurrentFolder() throws Exception {
        Files.createDirectories(root.resolve("files/docs"));
        Map<String, Object> answer = post("command=RenameFolder&type=Files&currentFolder=/docs/", "&newFolderName=papers");
        // newPath is the renamed current folder, ending with a slash.
        assertEquals("/papers/", answer.get("newPath"));
        assertEquals("papers", ((Map<?, ?>) ((List<?>) getJson("command=GetFolders&type=Files&currentFolder=/").get("folders")).get(0)).get("name"));

        // The root folder cannot be renamed, and the attempt gives 109.
        assertEquals(109, errorNumber(post("command=RenameFolder&type=Files&currentFolder=/", "&newFolderName=x")));
    }

    @Test
    void quickUploadAnswersFileUrl() throws Exception {
        Map<String, Object> answer = upload("command=QuickUpload&type=Files&currentFolder=/", "a.txt", "hello".getBytes());
        // The whole answer is checked, so QuickUpload returns exactly the file name, the uploaded
        // count and the public URL.
        assertEquals(Map.of("fileName", "a.txt", "uploaded", 1, "url", "/userfiles/files/a.txt"), answer);
        assertEquals("hello", Files.readString(root.resolve("files/a.txt")));
    }
}
