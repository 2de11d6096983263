package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.annotation.RequiredMethod;
import com.ixmero.ckfinder.annotation.RequiredPermissions;

import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * The upload of {@link FileUpload} for editors that insert the file right away: its answer also
 * carries the URL of the stored file.
 */
@RequiredMethod("POST")
@RequiredPermissions(Permission.FILE_CREATE)
public class QuickUpload extends FileUpload {

    @Override
    @SuppressWarnings("unchecked")
    public ResponseEntity handle() throws Exception {
        // The parent must answer with a mutable map that holds "fileName"; otherwise the cast or
        // the put below fails.
        ResponseEntity responseEntity = super.handle();
        Map<String, Object> data = (Map<String, Object>) responseEntity.getBody();
        // The URL is built from the name in the parent's answer.
        data.put("url", workingFolder.getFileUrl((String) data.get("fileName")));

        return responseEntity;
    }
}
