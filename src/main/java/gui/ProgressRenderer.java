/*
 * Reuses one progress bar for every progress cell, setting it to the cell's percentage truncated
 * to an int, so 37.9 shows as 37.
 */
package gui;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a row's progress percentage as a progress bar.
 */
public class ProgressRenderer extends JProgressBar implements TableCellRenderer {

    public ProgressRenderer(int min, int max) {
        super(min, max);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The value must be a Float, as the model's progress column gives.
        setValue(((Float) value).intValue());
        return this;
    }
}
