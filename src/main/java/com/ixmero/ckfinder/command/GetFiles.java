/*
 * Lists the files of the current working folder as JSON, giving each file's name, formatted
 * modification date and formatted size. The files appear in the order the working folder returns
 * them.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.filesystem.node.File;
import com.ixmero.ckfinder.utils.FormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Return a list of files within the working folder.
 */
@RequiredMethod("GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class GetFiles implements Command {
    @Autowired
    private WorkingFolder workingFolder;

    @Override
    public ResponseEntity handle() throws IOException {
        Map<String, Object> data = new HashMap<>();
        List<Object> files = new ArrayList<>();
        // The list is attached to the reply before it is filled, so an empty folder still gives
        // "files": [].
        data.put("files", files);
        for (File file : workingFolder.listFiles()) {
            HashMap<String, Object> f = new HashMap<>();
            f.put("name", file.getName());
            // Date and size are sent as display strings from FormatUtils, not as raw timestamp or
            // byte values.
            f.put("date", FormatUtils.formatFileDate(file.getLastModifiedTime()));
            f.put("size", FormatUtils.formatFileSize(file.getSize()));
            files.add(f);
        }

        return ResponseEntity.ok(data);
    }

}
