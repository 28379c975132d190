/*
 * Shows a dialog where the user enters an e-mail address and a license key, runs the activation
 * check on a background thread, and reports the result in a popup. The constructor builds the
 * Swing layout, then stores the product code, the VersionPredicate that performs the check, and
 * the compiled key pattern. An activate or deactivate click builds an ActivationRequest and calls
 * updateView(false) to disable the inputs. It then starts a thread that hands the request to the
 * predicate, whose ActivationCallback shows a success or error popup and calls updateView(true).
 * Each time the dialog is shown, setVisible reads the ActivationManager state to choose the button
 * panel, and lastClick records the button last pressed.
 */
package activation;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.OverlayLayout;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ActivationDialog extends JDialog
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts as CLICKED_FREE, so closing the window without pressing any button leaves the free
	 * choice recorded.
	 */
	private ButtonAction lastClick = ButtonAction.CLICKED_FREE;
	
	/**
	 * Assigned on the event thread before the worker thread starts; the worker reads it through
	 * the outer instance when it calls the predicate.
	 */
	private ActivationRequest activationTask = null;
	
	private final String productCode;
	
	/**
	 * When null, the worker thread returns at once without running any check or callback.
	 */
	private final VersionPredicate predicate;
	
	/**
	 * Compiled once from the caller's regex; onKeyReleased uses it to cut the key field down to
	 * its first match.
	 */
	private final Pattern keyPattern;
	
	/**
	 * Event handlers and updateView read all popup and info texts from this field; initComponents
	 * loads the same bundle into a local variable.
	 */
	private final ResourceBundle bundle = ResourceBundle
			.getBundle("com/ixtavik/humsuppressor/gui/activation/Bundle");
	private JButton activateButton;
	private JButton buyButton;
	private JButton deactivateButton;
	private JButton freeButton;
	private JLabel keyLabel;
	private JLabel mailLabel;
	private JPanel keyPanel;
	private JPanel buttonsPanel;
	private JPanel mailPanel;
	private JPanel wrapPanel;
	private JPanel freeButtonsPanel;
	private JPanel formPanel;
	private JPanel deactivatePanel;
	private JScrollPane infoScroll;
	private JTextField keyField;
	private JTextField mailField;
	private JTextPane infoPane;

	/** Creates new form ActivationFormular */
	public ActivationDialog(Frame parent, boolean modal,
			String prodCode, String keyPattern, VersionPredicate predicate)
	{
		// initComponents runs before the final fields are assigned, which works because the layout
		// code reads none of them.
		super(parent, modal);
		this.initComponents();
		// Passing null centers the dialog on the screen rather than over the parent; the size is
		// already known because initComponents ended with pack.
		this.setLocationRelativeTo(null);
		this.productCode = prodCode;
		this.predicate = predicate;
		// Compiled last, so an invalid regex throws PatternSyntaxException only after all
		// components exist.
		this.keyPattern = Pattern.compile(keyPattern);
	}
	
	/** This method is called from within the constructor to initialize the form. */
	private void initComponents()
	{
		// Builds the content pane from top to bottom: an HTML info pane inside a scroll pane,
		// formPanel with the mail and key rows, then wrapPanel holding the button area.
		formPanel = new JPanel();
		mailPanel = new JPanel();
		mailLabel = new JLabel();
		mailField = new JTextField();
		keyPanel = new JPanel();
		keyLabel = new JLabel();
		keyField = new JTextField();
		wrapPanel = new JPanel();
		buttonsPanel = new JPanel();
		freeButtonsPanel = new JPanel();
		buyButton = new JButton();
		activateButton = new JButton();
		freeButton = new JButton();
		deactivatePanel = new JPanel();
		deactivateButton = new JButton();
		infoScroll = new JScrollPane();
		infoPane = new JTextPane();
		// Closing by the window decoration disposes the dialog without going through
		// onFreeClicked, so lastClick keeps whatever value it already had.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle
				.getBundle("com/ixtavik/humsuppressor/gui/activation/Bundle");
		this.setTitle(bundle.getString("ActivationFormular.title"));
		this.setResizable(false);
		// Two rows and zero columns, so the column count comes from the component count: mail
		// above key, in one column, each row the same height.
		formPanel.setLayout(new GridLayout(2, 0));
		mailLabel.setText(bundle
				.getString("ActivationFormular.jLabel9.text"));
		mailField.setText(bundle
				.getString("ActivationFormular.jTextFieldMail.text"));
		GroupLayout mailPanelLayout = new GroupLayout(mailPanel);
		mailPanel.setLayout(mailPanelLayout);
		mailPanelLayout.setHorizontalGroup(mailPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						mailPanelLayout.createSequentialGroup().addGap(0, 0, 0)
								.addGroup(mailPanelLayout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addGroup(mailPanelLayout
												.createSequentialGroup()
												.addComponent(mailLabel)
												.addContainerGap())
										.addComponent(mailField))));
		mailPanelLayout
				.setVerticalGroup(mailPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								mailPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(mailLabel)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(mailField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap()));
		formPanel.add(mailPanel);
		keyLabel.setText(bundle
				.getString("ActivationFormular.jLabel8.text"));
		keyField.setHorizontalAlignment(JTextField.LEFT);
		keyField.setText(bundle
				.getString("ActivationFormular.jTextFieldKeyA.text"));
		// Every key release, including the release after a paste shortcut, runs the pattern filter
		// on the key field.
		keyField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt)
			{
				onKeyReleased(evt);
			}
		});
		GroupLayout keyPanelLayout = new GroupLayout(keyPanel);
		keyPanel.setLayout(keyPanelLayout);
		keyPanelLayout
				.setHorizontalGroup(keyPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								keyPanelLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												keyPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																keyPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				keyLabel)
																		.addGap(0,
																				0,
																				Short.MAX_VALUE))
														.addComponent(keyField)	)));
		keyPanelLayout.setVerticalGroup(keyPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				keyPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(keyLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(keyField, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).addContainerGap()));
		formPanel.add(keyPanel);
		// OverlayLayout stacks freeButtonsPanel and deactivatePanel in the same area; setVisible
		// makes only the one matching the license state visible.
		buttonsPanel.setLayout(new OverlayLayout(buttonsPanel));
		buyButton.setText(bundle
				.getString("ActivationFormular.jButtonBuy.text"));
		buyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onBuyClicked(evt);
			}
		});
		activateButton.setText(bundle
				.getString("ActivationFormular.jButtonActivate.text"));
		activateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onActivateClicked(evt);
			}
		});
		freeButton.setText(bundle
				.getString("ActivationFormular.jButtonFree.text"));
		freeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onFreeClicked(evt);
			}
		});
		GroupLayout freeButtonsPanelLayout = new GroupLayout(freeButtonsPanel);
		freeButtonsPanel.setLayout(freeButtonsPanelLayout);
		// Buy sits on the left edge; the stretchable gap, preferring 417 pixels, pushes the free
		// and activate buttons to the right, with 18 pixels between them.
		freeButtonsPanelLayout
				.setHorizontalGroup(freeButtonsPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								freeButtonsPanelLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(buyButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED,
												417, Short.MAX_VALUE)
										.addComponent(freeButton)
										.addGap(18, 18, 18)
										.addComponent(activateButton)
										.addGap(0, 0, 0)));
		freeButtonsPanelLayout
				.setVerticalGroup(freeButtonsPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								freeButtonsPanelLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												freeButtonsPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																activateButton)
														.addComponent(
																freeButton)
														.addComponent(buyButton))
										.addGap(0, 0, 0)));
		buttonsPanel.add(freeButtonsPanel);
		deactivateButton.setText(bundle
				.getString("ActivationFormular.jButtonDeactivate.text"));
		deactivateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onDeactivateClicked(evt);
			}
		});
		GroupLayout deactivatePanelLayout = new GroupLayout(deactivatePanel);
		deactivatePanel.setLayout(deactivatePanelLayout);
		// A container gap preferring 535 pixels pushes the deactivate button, fixed at 119 pixels
		// wide, to the right edge.
		deactivatePanelLayout
				.setHorizontalGroup(deactivatePanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								deactivatePanelLayout
										.createSequentialGroup()
										.addContainerGap(535, Short.MAX_VALUE)
										.addComponent(deactivateButton,
												GroupLayout.PREFERRED_SIZE, 119,
												GroupLayout.PREFERRED_SIZE)
										.addGap(0, 0, 0)));
		deactivatePanelLayout
				.setVerticalGroup(deactivatePanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								deactivatePanelLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(deactivateButton)
										.addGap(0, 0, 0)));
		buttonsPanel.add(deactivatePanel);
		GroupLayout wrapPanelLayout = new GroupLayout(wrapPanel);
		wrapPanel.setLayout(wrapPanelLayout);
		wrapPanelLayout.setHorizontalGroup(wrapPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(buttonsPanel,
				GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE,
				GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		wrapPanelLayout.setVerticalGroup(wrapPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				wrapPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(buttonsPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)));
		infoScroll.setBorder(null);
		// Hyperlink events only fire while the pane is not editable, so this is required for
		// onHyperlink to receive clicks.
		infoPane.setEditable(false);
		infoPane.setBackground(new Color(240, 240, 240));
		infoPane.setBorder(null);
		infoPane.setContentType("text/html");
		infoPane.setText(bundle
				.getString("ActivationFormular.activation.info"));
		// Not focusable, so tabbing moves between the fields and buttons and skips the info text.
		infoPane.setFocusable(false);
		infoPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt)
			{
				onHyperlink(evt);
			}
		});
		infoScroll.setViewportView(infoPane);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addGap(19, 19, 19)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.TRAILING)
										.addComponent(infoScroll,
												GroupLayout.PREFERRED_SIZE, 0,
												Short.MAX_VALUE)
										.addComponent(wrapPanel,
												GroupLayout.Alignment.LEADING,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(formPanel,
												GroupLayout.Alignment.LEADING,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)).addGap(19, 19,
								19)));
		// The info scroll takes the spare vertical space, starting from 209 pixels, while the form
		// and button rows keep their preferred heights.
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(infoScroll, GroupLayout.DEFAULT_SIZE,
								209, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(formPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(wrapPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		// pack sizes the non-resizable dialog from the preferred sizes set above.
		this.pack();
	}
	
	/**
	 * Hides without disposing, so the dialog and lastClick remain for a later setVisible(true).
	 */
	private void onFreeClicked(ActionEvent evt)
	{
		this.lastClick = ButtonAction.CLICKED_FREE;
		this.setVisible(false);
	}

	/**
	 * Builds an ActivationRequest from the trimmed key and mail texts and runs the predicate on a
	 * new thread, which leaves the event thread free to paint the wait text. Deactivation uses
	 * this same flow.
	 */
	private void onActivateClicked(ActionEvent evt)
	{
		// Captured so the popups created inside the anonymous classes get this dialog as their
		// parent.
		final ActivationDialog dialog = this;
		this.setTitle(this.bundle.getString("ActivationFormular.title"));
		this.lastClick = ButtonAction.CLICKED_ACTIVATE;
		this.formPanel.setEnabled(false);
		
		// Lizenz anlegen
		LicenseKey licenseKey = new LicenseKey(this.keyField.getText().trim());
		
		// Request anlegen
		this.activationTask = new ActivationRequest(this.productCode,
				licenseKey,
				this.mailField.getText().trim());
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (ActivationDialog.this.predicate != null)
				{
					ActivationDialog.this.predicate
							.test(ActivationDialog.this.activationTask,
									new ActivationCallback() {
										@Override
										public void onResult(boolean success)
										{
											// On success the popup blocks until acknowledged, then
											// the dialog hides with lastClick still holding the
											// value set by the click.
											if (success)
											{
												JOptionPane
														.showMessageDialog(
																dialog,
																ActivationDialog.this.bundle
																		.getString("Popup.activation.success"),
																ActivationDialog.this.bundle
																		.getString("Popup.title"),
																JOptionPane.DEFAULT_OPTION,
																null);
												
												ActivationDialog.this.setVisible(false);
											} else
											{
												JOptionPane
														.showMessageDialog(
																dialog,
																ActivationDialog.this.bundle
																		.getString("Popup.activation.error"),
																ActivationDialog.this.bundle
																		.getString("Popup.title"),
																JOptionPane.DEFAULT_OPTION,
																null);
												
												// On failure only formPanel is re-enabled here; the
												// fields and buttons come back through
												// updateView(true) below.
												ActivationDialog.this.formPanel
														.setEnabled(true);
											}
											
											// Runs for both outcomes: it re-enables the inputs and
											// restores the info text for the license state that
											// ActivationManager reports at that moment.
											ActivationDialog.this
													.updateView(true);
										}
									});
				}
			}
		});
		
		// Disables the inputs and shows the wait text before the thread starts, so the check never
		// runs while the form is still editable.
		this.updateView(false);
		thread.start();
	}

	/**
	 * Opens the store link from the bundle in the system browser when Desktop browsing is
	 * supported. If it is not, or if the URL is malformed or browsing fails, nothing happens and
	 * no message appears.
	 */
	private void onBuyClicked(ActionEvent evt)
	{
		
		try
		{
			URL entry = new URL(this.bundle
					.getString("ActivationFormular.jButtonBuy.storeLink"));
			Desktop iDesktop = null;
			if (Desktop.isDesktopSupported())
			{
				iDesktop = Desktop.getDesktop();
			}
			if (iDesktop != null && iDesktop.isSupported(Desktop.Action.BROWSE))
			{
				iDesktop.browse(entry.toURI());
			}
		} catch (Exception e)
		{
		}
		
	}

	private void onHyperlink(HyperlinkEvent evt)
	{
		// Only ACTIVATED events, which are clicks, open a link; hover ENTERED and EXITED events
		// fall through.
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			try
			{
				Desktop iDesktop = null;
				if (Desktop.isDesktopSupported())
				{
					iDesktop = Desktop.getDesktop();
				}
				if (iDesktop != null
						&& iDesktop.isSupported(Desktop.Action.BROWSE))
				{
					// A link whose URL cannot be resolved makes getURL return null; the exception
					// this throws is caught below and the click is ignored.
					iDesktop.browse(evt.getURL()
							.toURI());
				}
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Runs the same flow as activate, which sets lastClick to CLICKED_ACTIVATE, then overwrites it
	 * with CLICKED_DEACTIVATE; the callback never reads lastClick.
	 */
	private void onDeactivateClicked(ActionEvent evt)
	{
		this.onActivateClicked(evt);
		this.lastClick = ButtonAction.CLICKED_DEACTIVATE;
	}
	
	/**
	 * Replaces the field text with the first substring matching keyPattern and drops everything
	 * around it; if nothing matches, the text stays as typed. Example: with the pattern
	 * [A-Z0-9]{4}(-[A-Z0-9]{4})*, pasting "key: ABCD-EFGH " leaves "ABCD-EFGH".
	 */
	private void onKeyReleased(KeyEvent e)
	{
		JTextField field = (JTextField) e.getSource();
		// Skipped when the whole text is selected, as after select-all, so setText does not
		// discard the selection. An empty field also returns here, since start, end and length are
		// all 0.
		if (field.getSelectionStart() == 0
				&& field.getSelectionEnd() == field.getText()
						.length())
		{
			return;
		}
		
		String text = field.getText();
		
		Matcher matcher = this.keyPattern.matcher(text);
		if (matcher.find())
		{
			field.setText(matcher.group());
		}
	}
	
	/**
	 * Enables or disables all inputs and buttons together, then picks the info text by license
	 * state. FREE uses the activation texts and ACTIVE the deactivation texts: centered wait text
	 * while disabled, left-aligned info when enabled. Any other state leaves the pane text
	 * unchanged.
	 */
	private void updateView(boolean enabled)
	{
		ActivationManager act = ActivationManager.getInstance();
		LicenseStatus status = act.getState();
		
		this.keyField.setEnabled(enabled);
		this.mailField.setEnabled(enabled);
		
		this.freeButton.setEnabled(enabled);
		this.activateButton.setEnabled(enabled);
		this.deactivateButton.setEnabled(enabled);
		
		switch (status)
		{
			case FREE:
			{
				if (!enabled)
				{
					this.infoPane
							.setText(this.bundle.getString("ActivationFormular.activation.pleaseWaitText"));
					
					// Alignment is applied after setText because setText replaces the document
					// content; the range from 0 to getLength covers every paragraph of the new
					// text.
					StyledDocument doc = this.infoPane
							.getStyledDocument();
					SimpleAttributeSet center = new SimpleAttributeSet();
					StyleConstants.setAlignment(center,
							StyleConstants.ALIGN_CENTER);
					doc.setParagraphAttributes(0, doc.getLength(),
							center,
							false);
				} else
				{
					this.infoPane.setText(this.bundle
							.getString("ActivationFormular.activation.info"));
					
					StyledDocument doc = this.infoPane
							.getStyledDocument();
					SimpleAttributeSet left = new SimpleAttributeSet();
					StyleConstants.setAlignment(left,
							StyleConstants.ALIGN_LEFT);
					doc.setParagraphAttributes(0, doc.getLength(),
							left,
							false);
				}
				break;
			}
			case ACTIVE:
			{
				if (!enabled)
				{
					this.infoPane
							.setText(this.bundle.getString("ActivationFormular.deactivation.pleaseWaitText"));
					
					StyledDocument doc = this.infoPane
							.getStyledDocument();
					SimpleAttributeSet center = new SimpleAttributeSet();
					StyleConstants.setAlignment(center,
							StyleConstants.ALIGN_CENTER);
					doc.setParagraphAttributes(0, doc.getLength(),
							center,
							false);
				} else
				{
					this.infoPane.setText(this.bundle
							.getString("ActivationFormular.deactivation.info"));
					
					StyledDocument doc = this.infoPane
							.getStyledDocument();
					SimpleAttributeSet left = new SimpleAttributeSet();
					StyleConstants.setAlignment(left,
							StyleConstants.ALIGN_LEFT);
					doc.setParagraphAttributes(0, doc.getLength(),
							left,
							false);
				}
				
				break;
			}
			default:
			{
				break;
			}
		}
		
	}
	
	/**
	 * Each time the dialog is shown, it picks the overlaid button panel from the current license
	 * state and resets the view. With a state other than FREE or ACTIVE, both panels are hidden.
	 * Hiding skips all of this.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			ActivationManager act = ActivationManager.getInstance();
			
			LicenseStatus status = act.getState();
			this.freeButtonsPanel.setVisible(status == LicenseStatus.FREE);
			this.deactivatePanel.setVisible(status == LicenseStatus.ACTIVE);
			
			this.updateView(true);
		}
		
		// super is called last so the panels are set up before a modal dialog blocks inside this
		// call.
		super.setVisible(visible);
	}
	
}
