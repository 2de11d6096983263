/*
 * Each test sets its rules through ConfigListener.adjust, which the support class resets before
 * every test. It then creates folders or files in the temporary storage and checks the connector's
 * JSON answers. Requests the rules deny are expected to answer with error number 103.
 */
package connectortest;

import com.ixmero.ckfinder.acl.AclRule;
import com.ixmero.ckfinder.acl.Permission;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Access rules: Acl, AclRule, AclRuleDeserializer and SessionRoleProvider.
 */
class AclTest extends ConnectorTestSupport {

    @Test
    void laterRuleOverridesEarlierAndRulesMatchOnRoleTypeAndFolder() throws Exception {
        // The first rule denies FILE_VIEW on the Files root to every role. The second grants it
        // back to "editor" from /docs/ down, in any resource type.
        ConfigListener.adjust = config -> {
            config.getAccessControl().add(new AclRule().setRole("*").setResourceType("Files").setFolder("/")
                    .setPermission(Permission.FILE_VIEW, false));
            config.getAccessControl().add(new AclRule().setRole("editor").setResourceType("*").setFolder("/docs/")
                    .setPermission(Permission.FILE_VIEW, true));
        };
        Files.createDirectories(root.resolve("files/docs/sub"));
        Files.createDirectories(root.resolve("files/docsx"));
        Files.createDirectories(root.resolve("images/docs"));

        // With no role, only the deny rule applies, and /docs/ inherits it from the root.
        assertEquals(103, errorNumber(getJson("command=GetFiles&type=Files&currentFolder=/docs/")));
        // /docsx/ only starts with the same letters as /docs/, so the editor rule does not reach
        // it.
        assertEquals(103, errorNumber(getJson("command=GetFiles&type=Files&currentFolder=/docsx/&role=editor")));
        // /docs/sub/ inherits the editor rule, so the listing succeeds and is empty.
        assertEquals(List.of(), getJson("command=GetFiles&type=Files&currentFolder=/docs/sub/&role=editor").get("files"));
        // The deny rule names only Files, so Images keeps FILE_VIEW at /docs/ without any role.
        assertEquals(List.of(), getJson("command=GetFiles&type=Images&currentFolder=/docs/").get("files"));
    }

    @Test
    void getFoldersLeavesOutFoldersWithoutView() throws Exception {
        ConfigListener.adjust = config -> config.getAccessControl().add(new AclRule().setRole("*").setResourceType("*")
                .setFolder("/private/").setPermission(Permission.FOLDER_VIEW, false));
        Files.createDirectories(root.resolve("files/private"));
        Files.createDirectories(root.resolve("files/public"));
        // acl 1023 is every permission bit set, 1 + 2 + ... + 512, so the rule on /private/ does
        // not touch the sibling folder.
        assertEquals(List.of(Map.of("name", "public", "hasChildren", false, "acl", 1023)),
                getJson("command=GetFolders&type=Files&currentFolder=/").get("folders"));
    }

    @Test
    void sizeOutsideImagesSizesNeedsCustomResize() throws Exception {
        ConfigListener.adjust = config -> config.getAccessControl().add(new AclRule().setRole("*").setResourceType("*")
                .setFolder("/").setPermission(Permission.IMAGE_RESIZE_CUSTOM, false));
        write("images/a.png", png(1000, 500));
        // 77x77 is expected to fall outside the configured image sizes, so it needs the
        // IMAGE_RESIZE_CUSTOM that the rule removes.
        assertEquals(103, errorNumber(post("command=ImageResize&type=Images&currentFolder=/&fileName=a.png&size=77x77", "")));
        // 480x320 is expected to pass without the custom permission. The 1000x500 image keeps its
        // 2:1 ratio, so 480 wide gives 240 high in the file name.
        assertEquals("/userfiles/images/__thumbs/a.png/a__480x240.png",
                post("command=ImageResize&type=Images&currentFolder=/&fileName=a.png&size=480x320", "").get("url"));
    }
}
