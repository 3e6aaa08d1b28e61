/*
 * Shows update progress in a small Swing window, or on the console when there is no display. The
 * constructor builds the window on the event thread, progress posts label and bar updates to that
 * thread, and close disposes the window. In a headless environment frame stays null, and every
 * method takes its console or no-op path.
 */
package pl.elnevex.migration.desktop.distribution;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Minimalne okno postępu aktualizacji; w trybie bez grafiki komunikaty trafiają na konsolę. */
final class UpdateWindow implements AutoCloseable {
    private JFrame frame;
    private JLabel text;
    private JProgressBar bar;

    UpdateWindow() {
        if (GraphicsEnvironment.isHeadless()) return;
        try {
            // invokeAndWait makes sure the fields are assigned before the constructor returns, so
            // progress never sees a half-built window.
            SwingUtilities.invokeAndWait(() -> {
                frame = new JFrame("Portable Islands — aktualizacja");
                text = new JLabel("Sprawdzanie wersji…");
                bar = new JProgressBar(0, 100);
                bar.setIndeterminate(true);
                JPanel panel = new JPanel(new BorderLayout(8, 16));
                panel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
                panel.add(text, BorderLayout.NORTH);
                panel.add(bar, BorderLayout.SOUTH);
                frame.setContentPane(panel);
                frame.setSize(510, 150);
                frame.setLocationRelativeTo(null);
                // The close button does nothing; only close() removes the window.
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.setVisible(true);
            });
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    void progress(String message, long received, long total) {
        // When headless, only calls with received 0 are printed, so per-chunk updates do not flood
        // the console.
        if (frame == null) { if (received == 0) System.out.println(message); return; }
        SwingUtilities.invokeLater(() -> {
            text.setText(message);
            bar.setIndeterminate(total <= 0);
            // A total of 0 or less shows an indeterminate bar; otherwise 512 of 2048 gives 25,
            // capped at 100.
            if (total > 0) bar.setValue((int) Math.min(100, received * 100 / total));
        });
    }

    @Override
    public void close() {
        if (frame != null) SwingUtilities.invokeLater(() -> frame.dispose());
    }
}
