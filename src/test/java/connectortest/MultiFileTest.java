/*
 * Checks how CopyFiles, MoveFiles and DeleteFiles handle a list of file entries in one request.
 * Each entry is handled on its own, so one failed entry does not stop the others. The answer
 * counts the files that succeeded and gathers the failures under a single error, with one entry
 * per file in its errors list.
 */
package connectortest;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Rules of CopyFiles, MoveFiles and DeleteFiles.
 */
class MultiFileTest extends ConnectorTestSupport {

    /**
     * Builds a file entry for a file in the root of Files, with an options value such as
     * "overwrite" or "autorename" that controls what happens when the target name is taken.
     */
    static Map<String, String> withOptions(String name, String options) {
        return Map.of("type", "Files", "folder", "/", "name", name, "options", options);
    }

    @Test
    void copyOntoItsOwnFolderGives118() throws Exception {
        write("files/a.txt", new byte[1]);
        // Copying a file into the folder it is already in is refused for that file with 118.
        Map<String, Object> answer = postFiles("command=CopyFiles&type=Files&currentFolder=/", List.of(file("Files", "/", "a.txt")));
        assertEquals(0, answer.get("copied"));
        // The wrapping number 301 belongs to CopyFiles, and each failed file appears with its
        // number, name, type and folder.
        assertEquals(Map.of("number", 301, "errors", List.of(Map.of("number", 118, "name", "a.txt", "type", "Files", "folder", "/"))),
                answer.get("error"));
    }

    @Test
    void takenTargetNeedsOverwriteOrAutorename() throws Exception {
        write("files/a.txt", "new".getBytes());
        write("files/b.txt", "new".getBytes());
        write("files/c.txt", "new".getBytes());
        for (String name : List.of("a.txt", "b.txt", "c.txt")) {
            write("files/docs/" + name, "old".getBytes());
        }
        // a.txt has no option, so it is refused with 115 and the old content stays. b.txt is
        // overwritten. c.txt keeps its old file, and the copy is written as c(1).txt, so two files
        // count as copied.
        Map<String, Object> answer = postFiles("command=CopyFiles&type=Files&currentFolder=/docs/",
                List.of(file("Files", "/", "a.txt"), withOptions("b.txt", "overwrite"), withOptions("c.txt", "autorename")));
        assertEquals(2, answer.get("copied"));
        assertEquals(115, firstFileErrorNumber(answer));
        assertEquals("old", Files.readString(root.resolve("files/docs/a.txt")));
        assertEquals("new", Files.readString(root.resolve("files/docs/b.txt")));
        assertEquals("old", Files.readString(root.resolve("files/docs/c.txt")));
        assertEquals("new", Files.readString(root.resolve("files/docs/c(1).txt")));
    }

    @Test
    void missingSourceGives117WhileOthersAreHandled() throws Exception {
        for (String name : List.of("a.txt", "b.txt", "c.txt")) {
            write("files/" + name, new byte[1]);
        }
        Files.createDirectories(root.resolve("files/docs"));
        Map<String, Object> copied = postFiles("command=CopyFiles&type=Files&currentFolder=/docs/",
                List.of(file("Files", "/", "x.txt"), file("Files", "/", "a.txt")));
        Map<String, Object> moved = postFiles("command=MoveFiles&type=Files&currentFolder=/docs/",
                List.of(file("Files", "/", "x.txt"), file("Files", "/", "b.txt")));
        Map<String, Object> deleted = postFiles("command=DeleteFiles&type=Files&currentFolder=/",
                List.of(file("Files", "/", "x.txt"), file("Files", "/", "c.txt")));

        // The missing x.txt does not stop the other entry, so each command counts exactly one
        // success.
        assertEquals(List.of(1, 1, 1), List.of(copied.get("copied"), moved.get("moved"), deleted.get("deleted")));
        for (Map<String, Object> answer : List.of(copied, moved, deleted)) {
            assertEquals(117, firstFileErrorNumber(answer));
        }
        // Each command has its own wrapping error number: 301 for copy, 300 for move and 302 for
        // delete.
        assertEquals(List.of(301, 300, 302), List.of(errorNumber(copied), errorNumber(moved), errorNumber(deleted)));
        assertFalse(Files.exists(root.resolve("files/b.txt")));
        assertFalse(Files.exists(root.resolve("files/c.txt")));
        assertEquals(List.of(true, true), List.of(Files.exists(root.resolve("files/docs/a.txt")), Files.exists(root.resolve("files/docs/b.txt"))));
    }
}
