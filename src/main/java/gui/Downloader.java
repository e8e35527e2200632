/*
 * Shows a list of downloads in a table with a progress bar per row, and lets the user pause,
 * resume, cancel or clear them from a button bar or a right-click menu. Selecting a row makes that
 * Download the selectedDownload and registers the panel as its observer. Each change that Download
 * reports then re-runs updateButtons, which sets which buttons are enabled from its status.
 * actionAdd is the public entry that checks a URL and appends a row. The clearing flag and
 * selectedDownload are shared between the selection listener and the clear action, so their order
 * of updates matters.
 */
package gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Downloader extends JPanel implements Observer {

    /**
     * The rows shown in the table; a row index is turned into its Download with getDownload, and
     * every action reads statuses from here.
     */
    private DownloadsTableModel tableModel = new DownloadsTableModel();
    /**
     * The Download that the single-row buttons act on; the panel observes only this one, and it is
     * set to null after a clear so updateButtons takes its no-selection branch.
     */
    private Download selectedDownload;
    /**
     * True only while actionClear removes rows, so that the selection events fired by those
     * removals do not select and observe a new download.
     */
    private boolean clearing;
    /**
     * Captured once while the panel is being built and not read again later; the error dialogs in
     * the popup menu use it as their parent.
     */
    private JRootPane rootPane = getRootPane();
    private JButton cancelButton;
    private JButton clearButton;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JButton pausarTodo;
    private JButton pauseButton;
    private JButton renaudarTodo;
    private JButton resumeButton;
    private JTable table;

    public Downloader() {
        // Must run first, since it creates the table and the buttons that the lines below use.
        initComponents();

        // Every change of selection, including the ones caused by removing rows or by a right
        // click, goes through tableSelectionChanged.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                tableSelectionChanged();
            }
        });

        // Installed for every column whose class is JProgressBar, with a range of 0 to 100, so the
        // values in that column are read against that scale.
        ProgressRenderer renderer = new ProgressRenderer(0, 100);
        renderer.setStringPainted(true);
        table.setDefaultRenderer(JProgressBar.class, renderer);
        // Row height follows the renderer's preferred height, so the bar is not clipped by the
        // default row height.
        table.setRowHeight(
                (int) renderer.getPreferredSize().getHeight());
    }

    /**
     * Detaches the panel from the old download before anything else, so it never observes two
     * downloads at once. When the selection becomes empty outside a clear, selectedDownload keeps
     * the old download and the buttons are left as they were.
     */
    private void tableSelectionChanged() {

        if (selectedDownload != null) {
            selectedDownload.deleteObserver(Downloader.this);
        }

        // getSelectedRow is passed straight to the model; no sorter is installed here, so view and
        // model row indices are the same.
        if (!clearing && table.getSelectedRow() != -1) {
            selectedDownload = tableModel.getDownload(table.getSelectedRow());
            selectedDownload.addObserver(Downloader.this);
            updateButtons();
        }
    }

    /**
     * Builds the table and six buttons that all start disabled, wires each button to its handler,
     * and lays out the table above a centred button bar.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        table = new JTable(tableModel);
        jPanel1 = new JPanel();
        pauseButton = new JButton();
        resumeButton = new JButton();
        cancelButton = new JButton();
        clearButton = new JButton();
        pausarTodo = new JButton();
        renaudarTodo = new JButton();

        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Single selection keeps the table in step with the one selectedDownload field.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                tablaMouseClicked(evt);
            }
        });


        jScrollPane1.setViewportView(table);

        pauseButton.setText("Pausar");

        // Stays disabled until a row is selected; the all-rows buttons are first enabled by
        // actionAdd or updateButtons.
        pauseButton.setEnabled(false);

        pauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                botonPausarActionPerformed(evt);
            }
        });

        resumeButton.setText("Renaudar");

        resumeButton.setEnabled(false);

        resumeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                renaudarActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancelar");

        cancelButton.setEnabled(false);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelarActionPerformed(evt);
            }
        });

        clearButton.setText("Limpiar");

        clearButton.setEnabled(false);

        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                botonLimpiarActionPerformed(evt);
            }
        });

        pausarTodo.setText("Pausar Todo");

        pausarTodo.setEnabled(false);

        pausarTodo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pausarTodoActionPerformed(evt);
            }
        });

        renaudarTodo.setText("Renaudar Todo");

        renaudarTodo.setEnabled(false);

        renaudarTodo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                renaudarTodoActionPerformed(evt);
            }
        });

        // The button bar places its six buttons in one row, in the order pause, pause all, resume,
        // resume all, cancel, clear, aligned on their text baseline.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);

        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(pauseButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(pausarTodo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(resumeButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(renaudarTodo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(clearButton).addContainerGap(-1, Short.MAX_VALUE)));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(pauseButton).addComponent(resumeButton).addComponent(cancelButton).addComponent(clearButton).addComponent(pausarTodo).addComponent(renaudarTodo)).addContainerGap()));

        // The scroll pane takes the full width and grows vertically; the button bar keeps its
        // preferred size below it, centred by two stretchable gaps of at least 83 and 82 pixels.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane1).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap(83, Short.MAX_VALUE).addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                GroupLayout.PREFERRED_SIZE).addContainerGap(82, Short.MAX_VALUE)));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addComponent(jScrollPane1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    }

    private void botonPausarActionPerformed(ActionEvent evt) {

        actionPause();
    }

    private void renaudarActionPerformed(ActionEvent evt) {

        actionResume();
    }

    private void cancelarActionPerformed(ActionEvent evt) {

        actionCancel();
    }

    private void botonLimpiarActionPerformed(ActionEvent evt) {

        actionClear();
    }

    /**
     * Pauses only the rows whose status is DOWNLOADING; rows in any other status are left alone,
     * then the buttons are refreshed for the current selection.
     */
    private void pausarTodoActionPerformed(ActionEvent evt) {

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (tableModel.getDownload(i).getStatus() == Download.DOWNLOADING) {
                tableModel.getDownload(i).pause();
            }
        }
        updateButtons();
    }

    /**
     * Resumes only the rows whose status is PAUSED, then refreshes the buttons; rows in error or
     * complete are not touched.
     */
    private void renaudarTodoActionPerformed(ActionEvent evt) {

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (tableModel.getDownload(i).getStatus() == Download.PAUSED) {
                tableModel.getDownload(i).resume();
            }
        }

        updateButtons();
    }

    /**
     * On a right click, selects the row under the pointer, which fires tableSelectionChanged and
     * makes that row the selectedDownload. It then builds a fresh popup whose enabled items match
     * the buttons for that row's status, so the single-row items act on the clicked row.
     */
    private void tablaMouseClicked(MouseEvent evt) {

        if (SwingUtilities.isRightMouseButton(evt)) {

            int rowSelected = table.rowAtPoint(evt.getPoint());
            table.setRowSelectionInterval(rowSelected, rowSelected);
            // Read once when the menu opens; the cancel item later compares the row's status
            // against this saved value.
            int estado = tableModel.getDownload(rowSelected).getStatus();

            JPopupMenu popup = new JPopupMenu();
            JMenuItem iPausar = new JMenuItem("Pausar");
            JMenuItem iPausarTodo = new JMenuItem("Pausar Todo");
            JMenuItem iRenaudar = new JMenuItem("Renaudar");
            JMenuItem iRenaudarTodo = new JMenuItem("Renaudar Todo");
            JMenuItem iCancelar = new JMenuItem("Cancelar");
            JMenuItem iLimpiar = new JMenuItem("Limpiar");

            // Same enable matrix as updateButtons; for example a PAUSED row enables resume and
            // disables pause, while an ERROR row leaves only resume all and clear enabled.
            switch (estado) {
                case Download.DOWNLOADING:
                    iPausar.setEnabled(true);
                    iPausarTodo.setEnabled(true);
                    iRenaudar.setEnabled(false);
                    iRenaudarTodo.setEnabled(true);
                    iCancelar.setEnabled(true);
                    iLimpiar.setEnabled(true);
                    break;
                case Download.PAUSED:
                    iPausar.setEnabled(false);
                    iPausarTodo.setEnabled(true);
                    iRenaudar.setEnabled(true);
                    iRenaudarTodo.setEnabled(true);
                    iCancelar.setEnabled(true);
                    iLimpiar.setEnabled(true);
                    break;
                case Download.ERROR:
                    iPausar.setEnabled(false);
                    iPausarTodo.setEnabled(false);
                    iRenaudar.setEnabled(false);
                    iRenaudarTodo.setEnabled(true);
                    iCancelar.setEnabled(false);
                    iLimpiar.setEnabled(true);
                    break;
                default:
                    iPausar.setEnabled(false);
                    iPausarTodo.setEnabled(false);
                    iRenaudar.setEnabled(false);
                    iRenaudarTodo.setEnabled(false);
                    iCancelar.setEnabled(false);
                    iLimpiar.setEnabled(true);

            }

            iPausar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {

                    // Each menu action runs on the event thread, like the buttons, since it
                    // changes the table and the buttons.
                    Runnable accion = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                actionPause();
                            } catch (Exception ex) {
                                System.out.println("error downloader3");
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            }
                        }
                    };
                    // invokeLater queues the action to run after the current menu event has been
                    // handled, instead of running it inside the listener.
                    SwingUtilities.invokeLater(accion);

                }
            });

            iPausarTodo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {

                    Runnable accion = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reuses the button handler and passes on the menu's event, which
                                // the handler does not read.
                                pausarTodoActionPerformed(ae);


                            } catch (Exception ex) {
                                System.out.println("error downloader4");
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            }
                        }
                    };
                    SwingUtilities.invokeLater(accion);
                }
            });

            iRenaudar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {

                    Runnable accion = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                actionResume();
                            } catch (Exception ex) {
                                System.out.println("error downloader5");
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            }
                        }
                    };
                    SwingUtilities.invokeLater(accion);
                }
            });

            iRenaudarTodo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {

                    Runnable accion = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                renaudarTodoActionPerformed(ae);


                            } catch (Exception ex) {
                                System.out.println("error downloader6");
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            }
                        }
                    };
                    SwingUtilities.invokeLater(accion);
                }
            });

            iCancelar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {

                    Runnable accion = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cancels only if the row still has the status it had when the
                                // menu opened. For example, a row that was DOWNLOADING and has
                                // become COMPLETE before the click is left as it is.
                                if (tableModel.getDownload(rowSelected).getStatus() == estado) {
                                    actionCancel();
                                }

                            } catch (Exception ex) {
                                System.out.println("error downloader7");
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            }
                        }
                    };
                    SwingUtilities.invokeLater(accion);
                }
            });

            iLimpiar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {

                    Runnable accion = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                actionClear();

                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            }
                        }
                    };
                    SwingUtilities.invokeLater(accion);
                }
            });

            popup.add(iPausar);
            popup.add(iPausarTodo);
            popup.add(iRenaudar);
            popup.add(iRenaudarTodo);
            popup.add(iCancelar);
            popup.add(iLimpiar);

            // The listener sits on the table, so the source is the table and the menu appears at
            // the click point in table coordinates.
            Component c = (Component) evt.getSource();
            popup.show(c, evt.getX(), evt.getY());
        }

    }

    /**
     * Checks the URL first; a valid one becomes a new row and enables pause all, and an invalid
     * one only shows an error dialog and adds nothing.
     */
    public void actionAdd(String nombre, String url) {

        URL verifiedUrl = verifyUrl(url);
        if (verifiedUrl != null) {
            tableModel.addDownload(new Download(nombre, verifiedUrl));
            pausarTodo.setEnabled(true);
        } else {
            System.out.println("error downloader1");
            JOptionPane.showMessageDialog(Downloader.this, "Invalid Download URL", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the parsed URL, or null if any of three checks fails, in this order: http prefix,
     * parse, then a file part of at least two characters.
     */
    private URL verifyUrl(String url) {

        if (!url.toLowerCase().startsWith("http://")) {
            return null;
        }

        URL verifiedUrl = null;
        try {
            // A malformed string makes the constructor throw, which is turned into a null result.
            verifiedUrl = new URL(url);
        } catch (Exception e) {
            return null;
        }

        if (verifiedUrl.getFile().length() < 2) {
            return null;
        }

        return verifiedUrl;
    }

    /**
     * Acts on selectedDownload, not on a row index. If it is null the call throws, and the catch
     * prints the stack trace and shows the message in a dialog with no parent.
     */
    private void actionPause() {
        try {
            selectedDownload.pause();
            updateButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }
    }

    /**
     * Resumes selectedDownload and refreshes the buttons; failures are reported the same way as in
     * actionPause.
     */
    private void actionResume() {
        try {
            selectedDownload.resume();
            updateButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage());

        }
    }

    /**
     * Cancels selectedDownload and refreshes the buttons; the row stays in the table until a clear
     * removes it.
     */
    private void actionCancel() {
        try {
            selectedDownload.cancel();
            updateButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }
    }

    /**
     * Removes every row that is complete, cancelled or in error. Other rows are kept.
     */
    private void actionClear() {
        try {
            // Set before any removal, because removing rows fires selection events, and while it
            // is true tableSelectionChanged only detaches the observer.
            clearing = true;

            // Walks from the last row down, so removing row i does not shift the rows still to be
            // visited. With four rows where 1 and 2 are complete, row 2 goes, then row 1, and row
            // 3 has already been checked.
            for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
                if (tableModel.getDownload(i).getStatus() == Download.CANCELLED || tableModel.getDownload(i).getStatus() == Download.COMPLETE || tableModel.getDownload(i).getStatus() == Download.ERROR) {

                    tableModel.clearDownload(i);
                }
            }

            // Cleared while clearing is still true, so this last selection event does not attach
            // the panel to another download.
            table.clearSelection();
            clearing = false;
            selectedDownload = null;
            // With selectedDownload null this takes the no-selection branch, which turns off the
            // single-row buttons.
            updateButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }

    }

    /**
     * With a selection, sets all six buttons from its status. Without one, it turns off pause,
     * resume and cancel, and turns on the all-rows buttons and clear only if rows exist; with zero
     * rows those three keep their previous state.
     */
    private void updateButtons() {
        if (selectedDownload != null) {
            int status = selectedDownload.getStatus();
            switch (status) {
                case Download.DOWNLOADING:
                    pauseButton.setEnabled(true);
                    pausarTodo.setEnabled(true);
                    resumeButton.setEnabled(false);
                    renaudarTodo.setEnabled(true);
                    cancelButton.setEnabled(true);
                    clearButton.setEnabled(true);

                    break;
                case Download.PAUSED:
                    pauseButton.setEnabled(false);
                    pausarTodo.setEnabled(true);
                    resumeButton.setEnabled(true);
                    renaudarTodo.setEnabled(true);
                    cancelButton.setEnabled(true);
                    clearButton.setEnabled(true);

                    break;
                case Download.ERROR:
                    pauseButton.setEnabled(false);
                    pausarTodo.setEnabled(false);
                    resumeButton.setEnabled(false);
                    renaudarTodo.setEnabled(true);
                    cancelButton.setEnabled(false);
                    clearButton.setEnabled(true);

                    break;
                // Covers every other status, such as COMPLETE or CANCELLED, where only clear stays
                // enabled.
                default:
                    pauseButton.setEnabled(false);
                    pausarTodo.setEnabled(false);
                    resumeButton.setEnabled(false);
                    renaudarTodo.setEnabled(false);
                    cancelButton.setEnabled(false);
                    clearButton.setEnabled(true);

            }
        } else {
            if (tableModel.getRowCount() != 0) {
                pausarTodo.setEnabled(true);
                renaudarTodo.setEnabled(true);
                clearButton.setEnabled(true);
            }

            pauseButton.setEnabled(false);
            resumeButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }
    }

    /**
     * Called by the observed Download. Since && binds tighter than |, the test is (selected and
     * equal to o) | (any rows), and the | evaluates both sides, so the buttons refresh whenever
     * the table has a row.
     */
    public void update(Observable o, Object arg) {
        if (selectedDownload != null && selectedDownload.equals(o) | tableModel.getRowCount() != 0) {
            updateButtons();
        }
    }
}
