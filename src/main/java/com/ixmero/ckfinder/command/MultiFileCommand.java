package com.ixmero.ckfinder.command;

import com.ixmero.ckfinder.acl.Acl;
import com.ixmero.ckfinder.acl.Permission;
import com.ixmero.ckfinder.filesystem.WorkingFolder;
import com.ixmero.ckfinder.image.ResizedImageManager;
import com.ixmero.ckfinder.resourcetype.ResourceTypeFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the commands that work on a list of files sent in the "files" key of the jsonData
 * parameter.
 */
public abstract class MultiFileCommand implements Command {

    @Autowired
    protected Acl acl;

    @Autowired
    protected ResourceTypeFactory resourceTypeFactory;

    @Autowired
    protected WorkingFolder workingFolder;

    @Autowired
    protected ResizedImageManager resizedImageManager;

    @Autowired
    protected HttpServletRequest request;

    /**
     * Errors of single files, reported in the answer while the other files are still handled.
     */
    protected List<Map<String, Object>> errors = new ArrayList<>();

    /**
     * Returns the files of the request, each a map with "type", "folder", "name" and optional
     * "options", as JsonDataResolver put them in the "ckfinder.files" request attribute.
     *
     * @return list of file descriptions, or null when the request has none
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, String>> getFiles() {
        // The unchecked cast holds only while the attribute holds string maps; any other type
        // fails later, when an item is read.
        return (List<Map<String, String>>) request.getAttribute("ckfinder.files");
    }

    /**
     * Returns the list of permissions required by this command to run on its source files.
     *
     * @return Permission list
     */
    public abstract Permission[] getRequiredFilePermissions();
}
