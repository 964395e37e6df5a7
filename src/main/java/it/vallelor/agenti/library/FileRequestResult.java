package it.vallelor.agenti.library;

import java.io.InputStream;

/**
 * A file response from the gateway: HTTP code, content length (-1 when unknown), the unread body
 * stream (the caller closes it) and the file name from Content-Disposition ("" when absent).
 */
public class FileRequestResult {

    private int code;
    private int contentLength;
    private InputStream fileStream;
    private String fileName;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public InputStream getFileStream() {
        return fileStream;
    }

    public void setFileStream(InputStream fileStream) {
        this.fileStream = fileStream;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
