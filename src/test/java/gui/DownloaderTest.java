/*
 * Tests the download panel end to end against a local HTTP server. The server sends 48 KiB of
 * seeded random bytes in 4 KiB chunks every 40 ms, so a download lasts about half a second and can
 * be paused or cancelled midway. Each test builds a fresh panel, acts through real buttons, menu
 * items and right-clicks, and checks the table and the saved files. Swing is touched only through
 * edt, waiting goes through await, and every test checks that table events fire only on the event
 * thread.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Drives the panel through its own buttons, menu and table, against a slow local HTTP server that
 * honours Range requests.
 */
class DownloaderTest {

    /**
     * 49152 bytes: twelve 4096-byte chunks, about 480 ms at the server's pace.
     */
    static final byte[] DATA = new byte[48 * 1024];
    /** The first byte asked for by each request the server answered. */
    static final List<Integer> starts = new CopyOnWriteArrayList<>();
    static HttpServer server;
    /**
     * The base URL, built once the free port is known.
     */
    static String datos;

    /**
     * JUnit gives each test a fresh directory, so file names can repeat across tests.
     */
    @TempDir
    Path dir;
    JFrame frame;
    Downloader downloader;
    JTable table;
    /** Set when the table model tells of a change from a thread other than the event thread. */
    volatile boolean changedOffEventThread;

    @BeforeAll
    static void startServer() throws IOException {
        // The fixed seed gives the same bytes every run; random content shows any byte written at
        // the wrong offset.
        new Random(7).nextBytes(DATA);
        // Port 0 lets the system pick a free port, read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/datos", DownloaderTest::serve);
        // A cached pool answers requests at once, so a resumed request is served while an older
        // one may still be sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        datos = "http://127.0.0.1:" + server.getAddress().getPort() + "/datos";
    }

    static void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Strips every non-digit, so "bytes=12288-" gives 12288; only a start offset is
        // understood, and no header means 0.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        starts.add(from);
        // 206 with only the rest as length: from 12288 the body is 36864 bytes.
        exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = from; i < DATA.length; i += 4096) {
                out.write(DATA, i, Math.min(4096, DATA.length - i));
                out.flush();
                // The pause spreads the transfer out; when the client stops reading, the write
                // fails and the response just ends.
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            // The client stopped reading.
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void openPanel() throws Exception {
        edt(() -> {
            frame = new JFrame();
            downloader = new Downloader();
            frame.add(downloader);
            frame.pack();
            frame.setVisible(true);
            table = find(downloader, JTable.class, null);
            // The flag only ever goes from false to true, so one off-thread event fails the test.
            table.getModel().addTableModelListener(e -> changedOffEventThread |= !SwingUtilities.isEventDispatchThread());
            return table;
        });
    }

    @AfterEach
    void closePanel() throws Exception {
        edt(() -> {
            frame.dispose();
            return null;
        });
        // Checked after the window is gone, covering every table event during the test.
        assertFalse(changedOffEventThread);
    }

    @Test
    void addDownloadsTheFile() throws Exception {
        add("a.bin", datos);
        awaitEstado(0, "Completo");
        // The size column shows the full length as text.
        assertEquals(Integer.toString(DATA.length), edt(() -> table.getValueAt(0, 2)));
        assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("a.bin")));
    }

    @Test
    void invalidUrlShowsDialogAndAddsNoRow() throws Exception {
        // Posted without waiting, so the test thread stays free to find and close the dialog.
        SwingUtilities.invokeLater(() -> downloader.actionAdd("x.bin", "ftp://127.0.0.1/datos"));
        // Polls until the dialog is showing.
        await(() -> edt(() -> find(JOptionPane.class, null)) != null);
        JOptionPane pane = edt(() -> find(JOptionPane.class, null));
        assertEquals("Invalid Download URL", pane.getMessage());
        edt(() -> {
            SwingUtilities.getWindowAncestor(pane).dispose();
            return null;
        });
        // The rejected URL leaves the table empty.
        assertEquals(0, (int) edt(table::getRowCount));
    }

    @Test
    void pauseThenResumeContinuesWhereItStopped() throws Exception {
        add("a.bin", datos);
        select(0);
        // Waits for some progress, so the pause falls in the middle of the transfer.
        await(() -> (Float) edt(() -> table.getValueAt(0, 3)) > 0);
        click(JButton.class, "Pausar");
        assertEquals("Pausado", estado(0));
        // Long enough for several more chunks; an old run that kept going would grow the file or
        // change the status.
        Thread.sleep(300);
        long written = Files.size(dir.resolve("a.bin"));
        assertTrue(written < DATA.length);
        assertEquals("Pausado", estado(0));
        click(JButton.class, "Renaudar");
        awaitEstado(0, "Completo");
        // The resumed request started exactly at the paused file length, so nothing was fetched
        // twice.
        assertTrue(starts.contains((int) written));
        assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("a.bin")));
    }

    @Test
    void cancelStopsTheDownload() throws Exception {
        add("a.bin", datos);
        select(0);
        // Cancels right after adding, well before the last chunk arrives.
        click(JButton.class, "Cancelar");
        assertEquals("Cancelado", estado(0));
        Thread.sleep(300);
        assertEquals("Cancelado", estado(0));
        // The bytes written before the cancel are left in the file.
        assertTrue(Files.size(dir.resolve("a.bin")) < DATA.length);
    }

    @Test
    void notFoundEndsInError() throws Exception {
        // No server context matches /nada, so the server answers 404 and the run ends in Error.
        add("a.bin", datos.replace("datos", "nada"));
        awaitEstado(0, "Error");
    }

    @Test
    void clearRemovesCompleteCancelledAndErrorRows() throws Exception {
        add("a.bin", datos);
        awaitEstado(0, "Completo");
        add("b.bin", datos);
        add("c.bin", datos.replace("datos", "nada"));
        add("d.bin", datos);
        select(1);
        click(JButton.class, "Cancelar");
        select(3);
        click(JButton.class, "Pausar");
        awaitEstado(2, "Error");
        click(JButton.class, "Limpiar");
        assertEquals(1, (int) edt(table::getRowCount));
        // The name column shows the full path given to actionAdd.
        assertEquals(dir.resolve("d.bin").toString(), edt(() -> table.getValueAt(0, 0)));
        assertEquals("Pausado", estado(0));
    }

    @Test
    void pauseAllAndResumeAllButtons() throws Exception {
        add("a.bin", datos);
        add("b.bin", datos);
        // The all-rows buttons need no selection.
        click(JButton.class, "Pausar Todo");
        assertEquals("Pausado", estado(0));
        assertEquals("Pausado", estado(1));
        click(JButton.class, "Renaudar Todo");
        awaitEstado(0, "Completo");
        awaitEstado(1, "Completo");
        assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("b.bin")));
    }

    @Test
    void buttonsFollowTheSelectedDownload() throws Exception {
        add("a.bin", datos);
        select(0);
        assertTrue(button("Pausar").isEnabled());
        assertFalse(button("Renaudar").isEnabled());
        assertTrue(button("Cancelar").isEnabled());
        awaitEstado(0, "Completo");
        // The buttons change only after the completion notification reaches the event thread,
        // hence the wait.
        await(() -> !button("Pausar").isEnabled());
        assertFalse(button("Renaudar").isEnabled());
        assertFalse(button("Cancelar").isEnabled());
        assertTrue(button("Limpiar").isEnabled());
    }

    @Test
    void menuPauseAllAndResumeAllLeaveCompleteRowsAlone() throws Exception {
        add("a.bin", datos);
        awaitEstado(0, "Completo");
        add("b.bin", datos);
        rightClick(1);
        click(JMenuItem.class, "Pausar Todo");
        awaitEstado(1, "Pausado");
        assertEquals("Completo", estado(0));
        rightClick(1);
        click(JMenuItem.class, "Renaudar Todo");
        awaitEstado(1, "Completo");
        assertEquals("Completo", estado(0));
        assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("b.bin")));
    }

    @Test
    void menuCancelAndClearActOnTheTable() throws Exception {
        add("a.bin", datos);
        add("b.bin", datos);
        // Selects row 0 but right-clicks row 1, showing that the menu acts on the clicked row.
        select(0);
        rightClick(1);
        click(JMenuItem.class, "Cancelar");
        awaitEstado(1, "Cancelado");
        assertEquals("Descargando", estado(0));
        rightClick(1);
        click(JMenuItem.class, "Limpiar");
        // Waits for the cancelled row to be cleared.
        await(() -> edt(table::getRowCount) == 1);
        assertEquals(1, (int) edt(table::getRowCount));
        assertEquals("Descargando", estado(0));
    }

    void add(String nombre, String url) throws Exception {
        edt(() -> {
            // The file goes in the test's temporary directory.
            downloader.actionAdd(dir.resolve(nombre).toString(), url);
            return null;
        });
    }

    void select(int row) throws Exception {
        edt(() -> {
            table.setRowSelectionInterval(row, row);
            return null;
        });
    }

    void rightClick(int row) throws Exception {
        edt(() -> {
            Rectangle cell = table.getCellRect(row, 0, true);
            // A button-3 click marked as popup trigger, 2 pixels inside the cell's corner.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
            return null;
        });
    }

    static <T extends AbstractButton> void click(Class<T> type, String text) throws Exception {
        edt(() -> {
            // The component must be showing; doClick runs its action on the event thread before
            // returning.
            find(type, text).doClick();
            return null;
        });
    }

    static JButton button(String text) throws Exception {
        return edt(() -> find(JButton.class, text));
    }

    String estado(int row) throws Exception {
        // Finds the status column by its header, not by position.
        return edt(() -> (String) table.getValueAt(row, table.getColumnModel().getColumnIndex("Estado")));
    }

    void awaitEstado(int row, String expected) throws Exception {
        await(() -> expected.equals(estado(row)));
        // await gives up silently, so this assert reports the failure.
        assertEquals(expected, estado(row));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Tries at most 200 times, 50 ms apart: about 10 seconds.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    static <T> T edt(Callable<T> callable) throws Exception {
        // The test thread blocks in get until the task has run on the event thread, and exceptions
        // come back wrapped; calling this on the event thread itself would never return.
        FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    /** The showing component of that type, and with that text if one is given, in any window. */
    static <T extends Component> T find(Class<T> type, String text) {
        // Searches every window, so dialogs and popup menus are found too.
        for (Window window : Window.getWindows()) {
            T found = find(window, type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends Component> T find(Component c, Class<T> type, String text) {
        // The text is compared only when given, and only button types can have one.
        if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        // Depth first, returning the first match in component order.
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
