/*
 * Builds the window on the event thread, then adds one download per pair of arguments, name before
 * URL.
 */
package gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Hosts the panel in a window and adds a download for each name/URL pair given.
 */
public class DownloaderExample {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Downloader");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            Downloader downloader = new Downloader();
            frame.add(downloader);
            frame.pack();
            frame.setVisible(true);
            // With args a.bin, url, b.bin, i takes only 0, and the unpaired last argument is
            // skipped.
            for (int i = 0; i + 1 < args.length; i += 2) {
                downloader.actionAdd(args[i], args[i + 1]);
            }
        });
    }
}
