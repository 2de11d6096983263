/*
 * Lists the subfolders of the current working folder as JSON. For each one it gives the name,
 * whether it has children and its ACL mask, so the client can show expand markers and allowed
 * actions without further requests.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Acl;
import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.filesystem.node.Folder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

@RequiredMethod("GET")
@RequiredPermissions(Permission.FOLDER_VIEW)

public class GetFolders implements Command {

    @Autowired
    private WorkingFolder workingFolder;

    @Autowired
    Acl acl;

    @Override
    public ResponseEntity handle() throws Exception {
        Map<String, Object> data = new HashMap<>();
        List<Object> folders = new ArrayList<>();
        // The list is attached first, so a folder without subfolders still returns "folders": [].
        data.put("folders", folders);

        for (Folder folder : workingFolder.listFolders()) {
            HashMap<String, Object> f = new HashMap<>();
            f.put("name", folder.getName());
            f.put("hasChildren", folder.hasChildren());
            // The mask comes from each child folder itself, not from the working folder, so
            // children may carry different permissions than their parent.
            f.put("acl", folder.getAclMask());
            folders.add(f);
        }

        return ResponseEntity.ok(data);
    }

}
