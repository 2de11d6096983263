/*
 * Reads a JSON object into an AclRule. The whole object is read as a tree first. Role,
 * resourceType and folder are copied as text. Each known permission key found in the object then
 * sets that Permission on the rule.
 */
package com.ixmero.ckfinder.serialization;

import com.ixmero.ckfinder.acl.AclRule;
import com.ixmero.ckfinder.acl.Permission;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class AclRuleDeserializer extends JsonDeserializer<AclRule> {

    /**
     * Each name goes to Permission.valueOf, so it must match an enum constant exactly. JSON keys
     * outside this list are ignored.
     */
    private static final String[] KNOWN_PERMISSIONS = {"FOLDER_VIEW", "FOLDER_CREATE", "FOLDER_RENAME", "FOLDER_DELETE",
            "FILE_VIEW", "FILE_CREATE", "FILE_RENAME", "FILE_DELETE", "IMAGE_RESIZE", "IMAGE_RESIZE_CUSTOM"};

    @Override
    public AclRule deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        ObjectCodec objectCodec = jsonParser.getCodec();
        JsonNode node = objectCodec.readTree(jsonParser);
        AclRule aclEntry = new AclRule();
        aclEntry
                .setRole(node.get("role").asText())
                .setResourceType(node.get("resourceType").asText())
                .setFolder(node.get("folder").asText());
        for (String permissionName : KNOWN_PERMISSIONS) {
            JsonNode permissionNode = node.get(permissionName);
            // A missing key leaves that permission at the rule's default. A present key sets it
            // through asBoolean, so JSON true gives true.
            if (permissionNode != null) {
                aclEntry.setPermission(Permission.valueOf(permissionName), permissionNode.asBoolean());
            }
        }
        return aclEntry;
    }
}
