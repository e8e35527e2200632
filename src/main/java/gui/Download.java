/*
 * Downloads a URL into a local file on a background thread, one thread per run. Each run asks for
 * the bytes from the count already written onward. Resume starts a new run whose thread replaces
 * hilo. An older thread still blocked in a read then sees it is no longer current and stops.
 * Buffer writes share the object's lock with pause, resume and cancel, so once one of those
 * returns the old run adds no more bytes.
 */
package gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

import javax.swing.SwingUtilities;

/**
 * One download, saved to the file named nombre. Each run asks the server for the bytes not yet
 * written, so resume continues where pause stopped. Observers are notified on the event thread as
 * bytes arrive and on every status change.
 */
public class Download extends Observable implements Runnable {

    /**
     * Indexed by the status constants below, so their order must match values 0 to 4.
     */
    public static final String STATUSES[] = {"Descargando", "Pausado", "Completo", "Cancelado", "Error"};
    public static final int DOWNLOADING = 0;
    public static final int PAUSED = 1;
    public static final int COMPLETE = 2;
    public static final int CANCELLED = 3;
    public static final int ERROR = 4;
    /**
     * Each read, and so each progress notification, covers at most this many bytes.
     */
    private static final int MAX_BUFFER_SIZE = 1024;

    private final String nombre;
    private final URL url;
    /**
     * Set only by the first run that connects; getContentLengthLong gives -1 when the server sends
     * no length, which leaves the size unknown.
     */
    private volatile long size = -1;
    /**
     * Bytes written so far; also the start of the next Range request and the length the file is
     * trimmed to.
     */
    private volatile long downloaded;
    private volatile int status = DOWNLOADING;
    /** The thread of the current run; a run that is no longer current writes nothing more. */
    private volatile Thread hilo;

    public Download(String nombre, URL url) {
        this.nombre = nombre;
        this.url = url;
        // Starts the first run at once, so a new download needs no resume call.
        download();
    }

    public String getNombre() {
        return nombre;
    }

    public String getUrl() {
        return url.toString();
    }

    /** The size in bytes, or -1 while it is not known. */
    public long getSize() {
        return size;
    }

    public float getProgress() {
        // For example 12288 of 49152 bytes gives 25.0; an unknown or zero size gives 0 instead of
        // dividing by it.
        return size > 0 ? (float) downloaded / size * 100 : 0;
    }

    public int getStatus() {
        return status;
    }

    public synchronized void pause() {
        status = PAUSED;
        stateChanged();
    }

    /**
     * Status is set before the new thread starts, so that thread passes isCurrentRun while any
     * older thread does not.
     */
    public synchronized void resume() {
        status = DOWNLOADING;
        stateChanged();
        download();
    }

    public synchronized void cancel() {
        status = CANCELLED;
        stateChanged();
    }

    private void download() {
        // Assigned before start, so the new thread finds itself in hilo.
        hilo = new Thread(this);
        hilo.start();
    }

    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The first run asks for "bytes=0-"; after 12288 bytes, a resumed run asks for
            // "bytes=12288-".
            connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            connection.connect();
            // Both 200 and 206 pass; a 404, for example, ends the run in ERROR.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Only the first response's length is the whole size; a resumed one gives only the
            // rest, such as 36864 of 49152.
            if (size == -1) {
                size = connection.getContentLengthLong();
                stateChanged();
            }

            try (InputStream stream = connection.getInputStream();
                    RandomAccessFile file = new RandomAccessFile(nombre, "rw")) {
                // Trims anything past the counted bytes so the file length matches downloaded
                // before appending.
                file.setLength(downloaded);
                file.seek(downloaded);
                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                int read;
                // The status is checked before each blocking read, so a paused run can still wait
                // in read for one more chunk.
                while (status == DOWNLOADING && (read = stream.read(buffer)) != -1) {
                    synchronized (this) {
                        if (!isCurrentRun()) {
                            // Returns without calling end, keeping the status set by pause, cancel
                            // or a newer run.
                            return;
                        }
                        file.write(buffer, 0, read);
                        downloaded += read;
                    }
                    stateChanged();
                }
            }
            // Reached at end of stream or after the status left DOWNLOADING; end ignores the
            // second case.
            end(COMPLETE);
        } catch (Exception e) {
            end(ERROR);
        }
    }

    private boolean isCurrentRun() {
        // The status test catches pause and cancel; the thread test catches a run replaced by
        // resume while still DOWNLOADING.
        return status == DOWNLOADING && hilo == Thread.currentThread();
    }

    /** Ends the current run with the given status, unless it was paused, cancelled or replaced. */
    private synchronized void end(int newStatus) {
        if (isCurrentRun()) {
            status = newStatus;
            stateChanged();
        }
    }

    private void stateChanged() {
        // Observers run on the event thread, so the table model fires its events there; each call
        // queues its own notification.
        SwingUtilities.invokeLater(() -> {
            setChanged();
            notifyObservers();
        });
    }
}
