/*
 * Wraps one multipart upload. It keeps a current file name that can differ from the client's
 * original name, an optional rename reason code, and an optional byte array. Once that byte array
 * is set, reading and size come from it instead of the multipart content.
 */
package com.ixmero.ckfinder.filesystem;

import com.ixmero.ckfinder.error.ErrorCode;
import com.ixmero.ckfinder.exception.InvalidUploadException;
import com.ixmero.ckfinder.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

public class UploadedFile {

    private MultipartFile multipartFile;
    private byte[] bytes;
    private String fileName;
    /**
     * Set only by the two-argument setFileName; the one-argument form leaves any earlier reason in
     * place.
     */
    private int renameReason;

    public UploadedFile(MultipartFile multipartFile) {
        if (multipartFile == null) {
            throw new InvalidUploadException("Invalid file upload");
        }

        this.multipartFile = multipartFile;

        this.fileName = this.multipartFile.getOriginalFilename();
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFileNameExtension() {
        return StringUtils.getFilenameExtension(this.fileName);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileName(String fileName, int renameReason) {
        this.fileName = fileName;
        this.renameReason = renameReason;
    }

    /**
     * Compares against the client's original name on every call, so renaming back to that name
     * reports false whatever renameReason holds.
     */
    public boolean wasRenamed() {
        return !this.fileName.equals(this.multipartFile.getOriginalFilename());
    }

    public int getRenameReason() {
        return this.renameReason;
    }

    public boolean hasReasonForRename() {
        // 0 means no rename reason was set
        return this.renameReason != ErrorCode.NONE;
    }

    public InputStream getInputStream() throws IOException {
        // Each call wraps the same array in a fresh ByteArrayInputStream, so replaced content can
        // be read more than once.
        return (this.bytes != null) ? new ByteArrayInputStream(this.bytes) : this.multipartFile.getInputStream();
    }

    public long getSize() {
        // After setBytes with a 2048-byte array this returns 2048, whatever size the client
        // uploaded.
        return (this.bytes != null) ? this.bytes.length : this.multipartFile.getSize();
    }

    public void setBytes(byte[] bytes) {
        // Null is rejected so that a null field keeps meaning "no replacement"; once set, the
        // replacement cannot be cleared.
        if (bytes == null) {
            throw new IllegalArgumentException();
        }

        this.bytes = bytes;
    }

}
