package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.utils.FileSizeFormatter;

/**
 * Downloads one attachment of a message into a file of the target folder, named after it. The
 * bytes go to a ".part" file, which takes the name once complete; the progress listener hears of
 * each chunk, with the size the server announced. A cancelled download stops and leaves no file.
 */
public class LoadAttachCommand extends ServerCommand<LoadAttachCommand.Params, File> implements Cancellable {
    private volatile boolean cancelled;
    private File file;

    public LoadAttachCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/attaches/download";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return new JSONObject().put("message", getParams().mailId).put("attach", getParams().attach.getUri());
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    protected Response receive(HttpURLConnection connection, int code) throws IOException {
        if (code != 200) {
            return super.receive(connection, code);
        }
        file = download(connection.getInputStream(), connection.getContentLength());
        return new Response(code, "");
    }

    private File download(InputStream in, long total) throws IOException {
        File dir = getParams().targetDir;
        dir.mkdirs();
        File target = new File(dir, FileSizeFormatter.sanitizeFileName(getParams().attach.getFullName()));
        File part = new File(dir, target.getName() + ".part");
        long loaded = 0;
        try (InputStream stream = in; OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, n);
                loaded += n;
                if (getParams().progress != null) {
                    getParams().progress.updateProgress(new Progress(loaded, total));
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot keep " + target);
        }
        return target;
    }

    @Override
    protected File onResponseOk(Response response) {
        return file;
    }

    /**
     * The message whose attachment it is, the attachment, where it goes and who hears of the
     * progress (may be null).
     */
    public static class Params extends ServerCommandEmailParams {
        private final String mailId;
        private final AttachInformation attach;
        private final File targetDir;
        private final ProgressDetachable<?, Progress> progress;

        public Params(ContentDataManager mailbox, String mailId, AttachInformation attach, File targetDir,
                      ProgressDetachable<?, Progress> progress) {
            super(mailbox);
            this.mailId = mailId;
            this.attach = attach;
            this.targetDir = targetDir;
            this.progress = progress;
        }

        public AttachInformation getAttach() {
            return attach;
        }
    }

    /**
     * Bytes loaded of the total; the total is -1 when the server did not say.
     */
    public static class Progress {
        private final long loaded;
        private final long total;

        Progress(long loaded, long total) {
            this.loaded = loaded;
            this.total = total;
        }

        public long getLoaded() {
            return loaded;
        }

        public long getTotal() {
            return total;
        }
    }
}
