package ru.pelraro.logic.cmd.attachments;

/**
 * Uploads a queued mail's attachments before the mail is sent.
 */
public class UploadAttachments {

    /**
     * How far the upload is: the file being uploaded and the bytes done of the total.
     */
    public static class Progress {
        private final String fileName;
        private final long progress;
        private final long total;

        public Progress(String fileName, long progress, long total) {
            this.fileName = fileName;
            this.progress = progress;
            this.total = total;
        }

        public String getFileName() {
            return fileName;
        }

        public long getProgress() {
            return progress;
        }

        public boolean hasTotal() {
            return total > 0;
        }

        public long getTotal() {
            return total;
        }
    }
}
