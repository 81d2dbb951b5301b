package de.lorlero.archiver.email.worker;

import javax.activation.DataSource;

/**
 * One attachment of a parsed message: its content and its resolved file name.
 */
public class LorleRoEmailArchiverMimeAttachmentData {

    private DataSource dataSource = null;
    private String fileName = null;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
