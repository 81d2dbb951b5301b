package de.lorlero.archiver.file.worker;

import java.io.Serializable;

/**
 * Counters of one file archiver run.
 */
public class LorleRoFileArchiverWorkerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long successCount;
    private Long errorCount;

    /**
     * Files archived whose delete or move failed afterwards. They are counted as successes too.
     */
    private Long actionAfterArchiveErrorCount;

    public LorleRoFileArchiverWorkerResult(Long successCount, Long errorCount, Long actionAfterArchiveErrorCount) {
        this.successCount = successCount;
        this.errorCount = errorCount;
        this.actionAfterArchiveErrorCount = actionAfterArchiveErrorCount;
    }

    public Long getSuccessCount() {
        return successCount;
    }

    public Long getErrorCount() {
        return errorCount;
    }

    public Long getActionAfterArchiveErrorCount() {
        return actionAfterArchiveErrorCount;
    }
}
