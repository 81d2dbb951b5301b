/*
 * Serializable value object with four counters from an email archiving run: successful items,
 * errors, errors in the step after archiving, and processed attachments. The counters are boxed
 * Long values. After the no-argument constructor each one is null until its setter runs, so
 * readers must handle null before unboxing. The four-argument constructor sets all counters at
 * once, in the order success, error, after-archive error, attachments.
 */
package de.lorlero.archiver.email.worker;

import java.io.Serializable;

public class LorleRoEmailArchiverWorkerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long successCount;
    private Long errorCount;

    private Long actionAfterArchiveErrorCount;

    private Long processedAttachmentCount;

    public LorleRoEmailArchiverWorkerResult() {
    }

    public LorleRoEmailArchiverWorkerResult(Long successCount, Long errorCount,
            Long actionAfterArchiveErrorCount, Long processedAttachmentCount) {
        this.successCount = successCount;
        this.errorCount = errorCount;
        this.actionAfterArchiveErrorCount = actionAfterArchiveErrorCount;
        this.processedAttachmentCount = processedAttachmentCount;
    }

    public Long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }

    public Long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Long errorCount) {
        this.errorCount = errorCount;
    }


	public Long getActionAfterArchiveErrorCount() {
		return actionAfterArchiveErrorCount;
	}


	public void setActionAfterArchiveErrorCount(Long actionAfterArchiveErrorCount) {
		this.actionAfterArchiveErrorCount = actionAfterArchiveErrorCount;
	}

    public Long getProcessedAttachmentCount() {
        return processedAttachmentCount;
    }

    public void setProcessedAttachmentCount(Long processedAttachmentCount) {
        this.processedAttachmentCount = processedAttachmentCount;
    }
}
