/*
 * Keeps downloads in the order they were added, one row each, with the row index equal to the list
 * index. Each download is observed so its row is redrawn when it notifies. Clearing a row shifts
 * later rows up by one.
 */
package gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

/**
 * Rows of downloads. Each added download is observed, so its row refreshes as it runs.
 */
public class DownloadsTableModel extends AbstractTableModel implements Observer {

    private static final String[] columnNames = {"Nombre", "URL", "Tamaño", "Progreso", "Estado"};
    /**
     * Progress is declared as JProgressBar so a renderer set for that class can draw it, while
     * getValueAt returns the Float percentage.
     */
    private static final Class<?>[] columnClasses = {String.class, String.class, String.class, JProgressBar.class, String.class};
    private final List<Download> downloadList = new ArrayList<>();

    public void addDownload(Download download) {
        download.addObserver(this);
        downloadList.add(download);
        // The new row is always last: with three downloads, row 2 is reported inserted.
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    public Download getDownload(int row) {
        return downloadList.get(row);
    }

    public void clearDownload(int row) {
        // Stops observing the removed download, so its later notifications never reach update,
        // where indexOf would give -1.
        downloadList.remove(row).deleteObserver(this);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return columnClasses[col];
    }

    public int getRowCount() {
        return downloadList.size();
    }

    public Object getValueAt(int row, int col) {
        Download download = downloadList.get(row);
        switch (col) {
            case 0:
                return download.getNombre();
            case 1:
                return download.getUrl();
            case 2:
                // An unknown size (-1) shows as an empty cell.
                return download.getSize() == -1 ? "" : Long.toString(download.getSize());
            case 3:
                return download.getProgress();
            default:
                // Column 4, the status text.
                return Download.STATUSES[download.getStatus()];
        }
    }

    public void update(Observable o, Object arg) {
        // Runs on the event thread, since Download notifies through invokeLater; Download keeps
        // Object's equals, so indexOf matches by identity.
        int index = downloadList.indexOf(o);
        fireTableRowsUpdated(index, index);
    }
}
