/*
 * Returns public URLs for files in the working folder. Either a single file, optionally as a named
 * resized variant, or a batch of files. Batch mode is chosen whenever any request parameter key
 * starts with "fileNames[". In that case the "fileName" and "thumbnail" parameters are ignored.
 */
package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;
import com.ixmero.ckfinder.filesystem.WorkingFolder;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

@RequiredMethod("GET")
@RequiredPermissions(Permission.FILE_VIEW)
public class GetFileUrl implements Command {
    @Autowired
    WorkingFolder workingFolder;

    @Autowired
    HttpServletRequest request;

    @Override
    public ResponseEntity handle() {
        String fileName = request.getParameter("fileName");
        String thumbnail = request.getParameter("thumbnail");

        List<String> fileNames = getFileNames();
        Map<String, Object> data = new HashMap<>();
        if (fileNames.isEmpty()) {
            // Without a thumbnail parameter the plain file URL is returned. Otherwise the
            // thumbnail value is passed as the resized image name.
            if (thumbnail == null) {
                data.put("url", workingFolder.getFileUrl(fileName));
            } else {
                data.put("url", workingFolder.getResizedImageUrl(fileName, thumbnail));
            }
        } else {
            // Keys are file names, so a name requested twice appears once in the reply.
            Map<String, String> fileUrls = new HashMap<>();
            for (String batchFileName : fileNames) {
                fileUrls.put(batchFileName, workingFolder.getFileUrl(batchFileName));
            }
            data.put("urls", fileUrls);
        }
        return ResponseEntity.ok(data);
    }

    /**
     * Collects every value of every parameter whose key starts with "fileNames[". For example,
     * fileNames[0]=a.jpg and fileNames[1]=b.png give [a.jpg, b.png]. An empty list means
     * single-file mode.
     */
    private List<String> getFileNames() {
        Map<String, String[]> parametersMap = request.getParameterMap();
        List<String> fileNames = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : parametersMap.entrySet()) {
            String key = entry.getKey();
            String[] value = entry.getValue();
            if (key.startsWith("fileNames[") && value != null && value.length > 0) {
                Collections.addAll(fileNames, value);
            }
        }
        return fileNames;
    }

}
