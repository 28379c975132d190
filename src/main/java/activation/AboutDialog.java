/*
 * Shows a fixed-size About box with the bundle's title and text, the program version filled into
 * that text, and a Close button. The dialog is built once in the constructor and can be hidden and
 * shown again.
 */
package activation;

import com.ixtavik.humsuppressor.HUMSuppressor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the program's name and version.
 */
public class AboutDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final ResourceBundle bundle = ResourceBundle
            .getBundle("com/ixtavik/humsuppressor/gui/activation/Bundle");

    public AboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(bundle.getString("AboutDialog.title"));
        setResizable(false);
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        // MessageFormat fills the {0} placeholder of the bundle text with the version parts joined
        // by dots.
        JLabel text = new JLabel(MessageFormat.format(bundle.getString("AboutDialog.text"),
                HUMSuppressor.versionParser.toString()));
        text.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(text, BorderLayout.CENTER);

        JButton closeButton = new JButton(bundle.getString("AboutDialog.close"));
        // Close only hides the dialog, like the window's close box set to HIDE_ON_CLOSE, so the
        // same instance can be shown again.
        closeButton.addActionListener(evt -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(closeButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // pack() must come first so the size is known when the dialog is centred on the parent; a
        // null parent centres it on the screen.
        pack();
        setLocationRelativeTo(parent);
    }
}
