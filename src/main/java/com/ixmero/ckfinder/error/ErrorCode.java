package com.ixmero.ckfinder.error;

public interface ErrorCode {

    /**
     * Zero means no error. The ranges group codes: 1 for plugins, 10s for setup, 100s for
     * commands, 200s for upload, 300s for operations, 500s for disabled features.
     */
    final int NONE = 0;
    // Custom error used in plugins
    final int CUSTOM_ERROR = 1;
    // Custom errors
    final int INVALID_COMMAND = 10;
    final int TYPE_NOT_SPECIFIED = 11;
    final int INVALID_TYPE = 12;
    final int INVALID_CONFIG = 13;
    final int INVALID_PLUGIN = 14;
    //the following errors can be returned by commands
    final int INVALID_NAME = 102;
    final int UNAUTHORIZED = 103;
    final int ACCESS_DENIED = 104;
    final int INVALID_EXTENSION = 105;
    final int INVALID_REQUEST = 109;
    final int UNKNOWN = 110;
    final int CREATED_FILE_TOO_BIG = 111;
    final int ALREADY_EXIST = 115;
    final int FOLDER_NOT_FOUND = 116;
    final int FILE_NOT_FOUND = 117;
    final int SOURCE_AND_TARGET_PATH_EQUAL = 118;
    //the following errors can be returned by the Upload command
    final int UPLOADED_FILE_RENAMED = 201;
    final int UPLOADED_INVALID = 202;
    final int UPLOADED_TOO_BIG = 203;
    final int UPLOADED_CORRUPT = 204;
    final int UPLOADED_NO_TMP_DIR = 205;
    final int UPLOADED_WRONG_HTML_FILE = 206;
    final int UPLOADED_INVALID_NAME_RENAMED = 207;
    //additional errors
    final int MOVE_FAILED = 300;
    final int COPY_FAILED = 301;
    final int DELETE_FAILED = 302;
    final int ZIP_FAILED = 303;
    //disabled features
    final int CONNECTOR_DISABLED = 500;
    final int THUMBNAILS_DISABLED = 501;

}
