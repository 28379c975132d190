/*
 * Runs a Swing window that routes audio from a chosen input mixer through hum-removing spectral
 * filters to a chosen output mixer. main sets the platform look and feel, then buildWindow
 * assembles the frame; its control panel fills the device and format lists. The Start button locks
 * the format controls, configures four SpectralSuppressor instances, opens input and output lines
 * through AudioLineFactory, and starts an AudioProcessingThread that feeds an AudioOutputWriter.
 * The fields hold the shared settings: listener methods update them and, when processing is
 * running, push each change into the live processor or writer. Stop signals the thread, waits,
 * closes both lines and unlocks the controls, and the activation dialog is shown at startup and
 * after a long silence.
 */
package com.ixtavik.humsuppressor;

import com.ixtavik.appleHandler.IHandlerCallback;
import com.ixtavik.appleHandler.IPlugin;

import activation.AboutDialog;
import activation.ActivationDialog;
import activation.ActivationManager;
import activation.FixedPriority;
import activation.LicenseStatus;
import activation.VersionParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the listener for every control it owns. Each handler compares the event source against
 * the control fields, so one event only updates the settings tied to that control.
 */
public class HUMSuppressor
extends JFrame
implements ActionListener, ItemListener, ChangeListener {

    /**
     * Shared by all instances and filled once in the static block below with four fixed values
     * keyed 0 to 3, under a FixedPriority ordering.
     */
    public static final VersionParser versionParser;

    static {
        versionParser = new VersionParser(new FixedPriority());
        versionParser.put(0, 1);
        versionParser.put(1, 0);
        versionParser.put(2, 1);
        versionParser.put(3, 171105);
    }

	/**
	 * Snapshot of the mixers present when the object is created. Devices added later do not appear
	 * in the combo boxes, and the index arrays below point into this array.
	 */
	private final Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo(); //array of Minfo objects representing available Mixers

	// Array to keep track of actual mixer number (not array number)
	private final int[] inputMixerIndices = new int[mixerInfos.length +1]; //need to use +1 on this and the next one since
	/**
	 * These arrays map a combo-box position to a position in mixerInfos. For example, with mixers
	 * [A output-only, B input-capable], the input box holds one item and inputMixerIndices[0] is
	 * 1. Unused slots stay 0.
	 */
	private final int[] outputMixerIndices = new int[mixerInfos.length +1]; // not all mixers might be supported

	/**
	 * The defaults match what populateSampleRates and populateBitDepths select: 48000 at index 1
	 * and 16 at index 0.
	 */
	private int sampleRate = 48000;                                  // SAMPLE RATE (M)
	private int bitDepth = 16;                                       // BIT DEPTH (M)
	private boolean leftChannel = true;                              // LEFT CHANNEL (M)
	private boolean rightChannel = true;                             // RIGHT CHANNEL (M)
	private boolean agcEnabled = true;                               // AGC (M)

	/**
	 * Held statically so that static helpers such as checkLicenseAsync can reach the manager
	 * without an instance.
	 */
	private static final ActivationManager licenseManager = ActivationManager.getInstance();
	/**
	 * Created in buildWindow and dereferenced by showAboutWindow, so the About path only works
	 * after buildWindow has run.
	 */
	private static AboutDialog aboutDialog;
	private boolean agcWarning = false;
	private boolean overloadWarned = false;

	private long lastSignalTime = 0;

	/**
	 * Silence timeout in milliseconds, computed once from a fixed expression and compared in
	 * monitorSignal against the time since the last signal.
	 */
	private final long silenceTimeoutMs = (long) (2.0 * Math.pow(38.9189638857088, 3.0));

	/**
	 * Colours the AGC checkbox label red while the flag is set and black otherwise, so the warning
	 * shows in the window itself.
	 */
	public void setAgcWarning(boolean value) {
	    this.agcWarning = value;
	    if (value) {
	        agcCheck.setForeground(Color.red);
	    } else {
	        agcCheck.setForeground(Color.black);
	    }
	}

	/**
	 * A true call records the current time. A false call stops processing and opens the activation
	 * dialog, but only when more than silenceTimeoutMs has passed since the last true call.
	 */
	public void monitorSignal(boolean signal) {
	    long now = System.currentTimeMillis();
	    if (signal) {
	        lastSignalTime = now;
	    } else if (now - lastSignalTime > silenceTimeoutMs) {
	        System.out.println("STOP!");
	        stopProcessing();
	        checkLicenseAsync();
	    }
	}

	/**
	 * Base hum frequency in Hz, set to 50 or 60 by the radio buttons and passed to every filter's
	 * configure.
	 */
	private int humFrequency = 50; // in 1/s                        // HUM FREQUENCY

	/**
	 * Passed unchanged to SpectralSuppressor.configure. The radio handlers set 1 for Brute Force
	 * and 0 for Normal.
	 */
	private int mode = 1; // 0 == Normal, 1 == Brute Force
	private int harmonics = 100; // 0 - 100                       // HARMONICS
	private boolean suppressionEnabled = true;
	/**
	 * When true, the processor filters with the narrow pair. The Wide and Narrow radios toggle
	 * it.
	 */
	private boolean narrowFilter = false;

	/**
	 * Holds the integer dB value from gainSlider as a double. 0 dB matches the slider's starting
	 * value.
	 */
	private double outputGain = 0.0; // dB

	private TargetDataLine inputLine;
	private SourceDataLine outputLine;

	/**
	 * Both meters are handed to the processing thread and the output writer as level listeners
	 * when processing starts.
	 */
	private final LevelMeter inputMeter = new LevelMeter("Input", 0.5);    // INPUT LEVELS
	private final LevelMeter outputMeter = new LevelMeter("Output", 0.5); // OUTPUT LEVELS

	/**
	 * One factory opens and closes both lines and lives as long as the frame, so stopProcessing
	 * can close the lines it opened.
	 */
	private final AudioLineFactory audioLineFactory = new AudioLineFactory();
	/**
	 * Null until the first Start. Listener methods check it before pushing live changes.
	 */
	private AudioProcessingThread processor;
	private AudioOutputWriter outputWriter;
	private SpectralSuppressor wideFilterLeft;
	private SpectralSuppressor wideFilterRight;
	private SpectralSuppressor narrowFilterLeft;
	private SpectralSuppressor narrowFilterRight;

	/**
	 * Builds two pairs of filters: a wide 2^15 = 32768 pair and a narrow 2^16 = 65536 pair, with
	 * one of each per channel. This must run before applyFilterSettings or startProcessing, because both
	 * dereference all four filters; buildControlPanel calls it first.
	 */
	private void initFilters() {
	    int bufferSize = (int) Math.pow(2, 15);
	    wideFilterLeft = new SpectralSuppressor(bufferSize);
	    wideFilterRight = new SpectralSuppressor(bufferSize);

	    narrowFilterLeft = new SpectralSuppressor((int) Math.pow(2, 16));
	    narrowFilterRight = new SpectralSuppressor((int) Math.pow(2, 16));
	}

	// GUI PANELS
	private final JLabel inputLabel = new JLabel("Input:");                       // INPUT LABEL
	private final JCheckBox leftCheck = new JCheckBox("Left", true);              // LEFT CHECKBOX
	private final JCheckBox rightCheck = new JCheckBox("Right", true);            // RIGHT CHECKBOX
	private final JComboBox inputDeviceBox = new JComboBox();                     // INPUT DEVICE
	private final JLabel outputLabel = new JLabel("Output:");                     // OUTPUT LABEL
    private final JComboBox outputDeviceBox = new JComboBox();                    // OUTPUT DEVICE
    private final JLabel sampleRateLabel = new JLabel("Sample Rate:");            // SAMPLE RATE LABEL
    private final JComboBox sampleRateBox = new JComboBox();                      // SAMPLE RATE
    private final JLabel bitDepthLabel = new JLabel("Bit Depth:");                // BIT DEPTH LABEL
    private final JComboBox bitDepthBox = new JComboBox();                        // BIT DEPTH
	private final JButton startButton = new JButton("Start");                     // START (STOP) BUTTON
	private final JButton infoButton = new JButton("");                           // INFO BUTTON
	private final JLabel gainLabel = new JLabel("Gain [dB]:");                    // OUTPUT GAIN LABEL
	private final JSlider gainSlider = new JSlider(JSlider.HORIZONTAL, -10, 60, 0);       // OUTPUT GAIN
	private final JCheckBox agcCheck = new JCheckBox("AGC", true);                // AUTOMATIC GAIN CONTROL
	private final JCheckBox suppressionCheck = new JCheckBox("Suppression", true);// MAIN HUM FILTER
	private final JRadioButton fiftyHzRadio = new JRadioButton("50 Hz", true);    // 50 Hz
	private final JRadioButton sixtyHzRadio = new JRadioButton("60 Hz", false);   // 60 Hz
	private final JLabel harmonicsLabel = new JLabel("Harmonics:");               // HARMONICS LABEL
	private final JSlider harmonicsSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);  // HARMONICS SLIDER
	private final JLabel modeLabel = new JLabel("Mode:");                         // MODE
	private final JRadioButton bruteForceRadio = new JRadioButton("Brute Force", true); // BRUTE FORCE
	private final JRadioButton normalRadio = new JRadioButton("Normal", false);   // NORMAL
	private final JLabel filterLabel = new JLabel("Filter:");                     // FILTER
	private final JRadioButton wideRadio = new JRadioButton("Wide", true);        // WIDE
	private final JRadioButton narrowRadio = new JRadioButton("Narrow", false);   // NARROW

    /**
     * Builds the panel as a vertical stack of row panels, wires this object as listener, then
     * fills the combo boxes. Listeners are attached before the populate calls, so setSelectedIndex
     * there also reaches actionPerformed.
     */
    private Component buildControlPanel() {
	    initFilters();
        // PANELS - GENERAL
        final JPanel panel = new JPanel();                                         // CONTROLS (M)
        final JPanel devices = new JPanel();                                       // INPUT / OUTPUT DEVICES
        final JPanel rates = new JPanel();                                         // SAMPLE RATES (M)
        final JPanel levels = new JPanel();                                        // INPUT LEVELS
        final JPanel dial = new JPanel();                                          // OUTPUT GAIN
        // The local names harmonics and mode shadow the fields of the same names inside this
        // method, so those field values are not touched here.
        final JPanel harmonics = new JPanel();                                     // HARMONICS
        final JPanel mode = new JPanel();                                          // MODE
        final JPanel outputLevels = new JPanel();                                  // OUPUT LEVELS
        // The Y_AXIS BoxLayout stacks the row panels below, top to bottom, in the order they are
        // added.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        //add panels to panel so that they stack on top of one another
        panel.add(devices);
        panel.add(rates);
        panel.add(levels);
        panel.add(dial);
        panel.add(harmonics);
        panel.add(mode);
        panel.add(outputLevels);

        // INPUT (GENERAL)
        devices.add(inputLabel); // input panel
        devices.add(leftCheck);
        leftCheck.addItemListener(this);
        devices.add(rightCheck);
        rightCheck.addItemListener(this);
        // A fixed preferred width keeps long mixer names from widening the row.
        inputDeviceBox.setPreferredSize(new Dimension(200, 20));
        devices.add(inputDeviceBox);
        devices.add(Box.createHorizontalStrut(10));
        devices.add(outputLabel);
        outputDeviceBox.setPreferredSize(new Dimension(200, 20));
        devices.add(outputDeviceBox);

        rates.add(sampleRateLabel);
        rates.add(sampleRateBox);
        sampleRateBox.addActionListener(this);
        rates.add(Box.createHorizontalStrut(10));
        rates.add(bitDepthLabel);
        rates.add(bitDepthBox);
        bitDepthBox.addActionListener(this);

        rates.add(Box.createHorizontalStrut(40));

        rates.add(startButton);
        startButton.addActionListener(this);

        rates.add(Box.createHorizontalStrut(50));

        // If ImageIO fails to read an icon, the exception is ignored and the button keeps its
        // empty text and no border.
        try {
            infoButton.setIcon(new ImageIcon(ImageIO.read(getClass().getResource("/images/infoIcon.png"))));
            infoButton.setPressedIcon(new ImageIcon(ImageIO.read(getClass().getResource("/images/infoIconSelected.png"))));
        } catch (IOException e) { }
        infoButton.setBorder(null);
        infoButton.setContentAreaFilled(false);
        rates.add(infoButton);
        infoButton.addActionListener(this);

        //INPUT LEVELS
        inputMeter.setPreferredSize(new Dimension(500, 70));
        levels.add(inputMeter);

        // OUTPUT GAIN
        dial.add(gainLabel);
        gainSlider.setName("Ouput Gain");
        gainSlider.setMajorTickSpacing(10);
        gainSlider.setMinorTickSpacing(1);
        gainSlider.setPaintTicks(true);
        gainSlider.setPaintLabels(true);
        gainSlider.setPaintTrack(true);
        gainSlider.addChangeListener(this);
        // Range is -10 to 60 dB with a tick every 1 dB. stateChanged copies the integer value into
        // outputGain.
        gainSlider.setSnapToTicks(true);
        gainSlider.setPreferredSize(new Dimension(350, 40));
        dial.add(gainSlider);

        dial.add(Box.createHorizontalStrut(10));

        dial.add(agcCheck);
        agcCheck.addItemListener(this);

        // Suppression / Harmonics
        harmonics.add(suppressionCheck);
        suppressionCheck.addItemListener(this);
        harmonics.add(Box.createHorizontalStrut(10));
        // The group only makes the two radios mutually exclusive; the humFrequency field changes
        // through actionPerformed.
        final ButtonGroup frequencyGroup = new ButtonGroup();
        frequencyGroup.add(fiftyHzRadio);
        fiftyHzRadio.addActionListener(this);
        frequencyGroup.add(sixtyHzRadio);
        sixtyHzRadio.addActionListener(this);
        harmonics.add(fiftyHzRadio);
        harmonics.add(sixtyHzRadio);
        harmonics.add(Box.createHorizontalStrut(10));

        harmonics.add(harmonicsLabel);
        harmonicsSlider.setName("Monitor Gain");
        harmonicsSlider.setMajorTickSpacing(50);
        harmonicsSlider.setMinorTickSpacing(10);
        harmonicsSlider.setPaintTicks(true);
        harmonicsSlider.setPaintLabels(true);
        harmonicsSlider.setPaintTrack(true);
        harmonicsSlider.addChangeListener(this);
        harmonicsSlider.setPreferredSize(new Dimension(200, 40));
        harmonics.add(harmonicsSlider);
        harmonicsSlider.addChangeListener(this);

        harmonics.add(Box.createHorizontalStrut(15));

        // Mode
        mode.add(modeLabel);
        final ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(normalRadio);
        normalRadio.addActionListener(this);

        modeGroup.add(bruteForceRadio);
        bruteForceRadio.addActionListener(this);
        mode.add(normalRadio);
        normalRadio.addActionListener(this);

        mode.add(bruteForceRadio);
        bruteForceRadio.addActionListener(this);

        mode.add(Box.createHorizontalStrut(15));

        mode.add(filterLabel);
        final ButtonGroup filterGroup = new ButtonGroup();
        filterGroup.add(wideRadio);
        wideRadio.addActionListener(this);

        filterGroup.add(narrowRadio);
        narrowRadio.addActionListener(this);
        mode.add(wideRadio);
        wideRadio.addActionListener(this);

        mode.add(narrowRadio);
        narrowRadio.addActionListener(this);

        //OUTPUT LEVELS
        outputMeter.setPreferredSize(new Dimension(500, 70));
        outputLevels.add(outputMeter);

        //Populate Combo Boxes and Labels
        populateDevices();
        populateSampleRates();
        populateBitDepths();

        return panel;
    }

	private void buildWindow() {
        // Registers the activation dialog, built with a product code string and a key-pattern
        // regular expression, with the shared manager. This happens before the frame is shown, so
        // checkLicenseAsync at the end has a dialog to display.
        licenseManager.setDialog(new ActivationDialog(this, true, "XI-0010", "(HS-[D|I]-[\\w]{8}-[\\w]{4}-[\\w]{4}-[\\w]{4}-[\\w]{12})", licenseManager));
        aboutDialog = new AboutDialog(this, true);
        Dimension dim = new Dimension(700, 580);


        setTitle("HUM Suppressor");
        setLocation(100, 100);
        this.setPreferredSize(dim);                                                // WINDOW SIZE
        this.setMinimumSize(dim);
        this.setMaximumSize(dim);
        this.setSize(dim);
        // Preferred, minimum, maximum and actual sizes are all 700x580 and resizing is off, so the
        // layout never has to adapt.
        this.setMaximizedBounds(new Rectangle(0, 0));
        this.setResizable(false);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // construct built in components and custom components
        final Component controlsPanel = new HUMSuppressor().buildControlPanel();
        getContentPane().add(controlsPanel, BorderLayout.CENTER);

        // Creates list of local images with size: 16x, 32x, 64x, 128x
        ArrayList<Image> icons = new ArrayList<>(0);
        // i doubles on each pass (16, 32, 64, 128), so four icon sizes are loaded from the
        // classpath.
        for (int i = 16; i <= 128; i *= 2) {
            icons.add(new ImageIcon(HUMSuppressor.class.getResource("/images/icon" + i + ".png")).getImage());
        }
        setIconImages(icons);

        this.setVisible(true);

        // Runs after setVisible, once the dialog's owner frame is on screen.
        checkLicenseAsync();
	}

	/**
	 * Shows the license dialog on a new thread, so the calling thread returns at once and the
	 * dialog is opened off the caller's thread.
	 */
	public static void checkLicenseAsync() {
	    new Thread(new Runnable() {
            @Override
            public void run() {
                licenseManager.showDialog();
            }
	    }).start();
	}

	/**
	 * Makes the About dialog visible from a new thread, so the calling thread returns immediately.
	 */
	public static void showAboutWindow() {
	    new Thread(new Runnable() {
            @Override
            public void run() {
                aboutDialog.setVisible(true);
            }
        }).start();
	}

	/**
	 * About button calls this function
	 */
	private static void showAbout() {
	    showAboutWindow();
	}

	/**
	 * Walks every mixer once. A mixer lands in both boxes if it supports both recording
	 * (TargetDataLine) and playback (SourceDataLine). Input item 2, for example, maps back to
	 * mixerInfos[inputMixerIndices[2]].
	 */
	private void populateDevices() {
		//iterate through and populate combo boxes with available soundcards
		int inputArrayIndex = 0;   //array indices will not necessarily be same as indices of Mixer.Info[] objects
		int outputArrayIndex = 0;

		// A Line.Info built from a class alone matches any line of that class, whatever its
		// format.
		Line.Info targetDataLine = new Line.Info(TargetDataLine.class); // info for lines that can record
		Line.Info sourceDataLine = new Line.Info(SourceDataLine.class); // info for lines that can be played back to

		for (int i = 0; i < mixerInfos.length; i++) {
			Mixer mixer = AudioSystem.getMixer(mixerInfos[i]);

			// Is a mixer is really supported by this library?
			// this serves as a filter for unsupported mixers
			if (mixer.isLineSupported(targetDataLine)) {
				inputDeviceBox.addItem(mixerInfos[i].getName());
				inputMixerIndices[inputArrayIndex] = i;   // save index for later use (not array index)
				inputArrayIndex++;  // increment array index only when an item is added to combo box
			}

			if (mixer.isLineSupported(sourceDataLine)) {
				outputDeviceBox.addItem(mixerInfos[i].getName());
				outputMixerIndices[outputArrayIndex] = i;   // save index
				outputArrayIndex++; // iterate index so it matches with the items in outputDeviceBox
			}
		}
	}

	private void populateSampleRates() {
		//sample rate options
		int[] rates = {44100, 48000, 88200, 96000};
		for (int i = 0; i < rates.length; i++) {
			sampleRateBox.addItem(rates[i]);
		}
		// Index 1 is 48000. The field is reread from the box so it holds the same value the combo
		// shows.
		sampleRateBox.setSelectedIndex(1);
		sampleRate = Integer.valueOf(sampleRateBox.getSelectedItem().toString());
	}

    private void populateBitDepths() {
        //bit depth options
        int[] depths = {16, 24};
        for (int i = 0; i < depths.length; i++) {
            bitDepthBox.addItem(depths[i]);
        }
        // Index 0 selects 16-bit.
        bitDepthBox.setSelectedIndex(0);
        bitDepth = Integer.valueOf(bitDepthBox.getSelectedItem().toString());
    }

    /**
     * Reconfigures all four filters from the current fields. The frequency, mode and harmonics
     * handlers call it whether or not processing is running.
     */
    private void applyFilterSettings() {
        wideFilterLeft.configure(sampleRate, humFrequency, harmonics, mode);
        wideFilterRight.configure(sampleRate, humFrequency, harmonics, mode);

        narrowFilterLeft.configure(sampleRate, humFrequency, harmonics, mode);
        narrowFilterRight.configure(sampleRate, humFrequency, harmonics, mode);
    }

    /**
     * Reverse of lockControls. The button text set here is what actionPerformed reads to choose
     * between start and stop.
     */
    private void unlockControls() {
        startButton.setText("Start");           //OFF BUTTON
        inputDeviceBox.setEnabled(true);
        outputDeviceBox.setEnabled(true);
        sampleRateBox.setEnabled(true);
        bitDepthBox.setEnabled(true);
    }

    private void lockControls() {
        startButton.setText("Stop");            //ON BUTTON
        inputDeviceBox.setEnabled(false);
        outputDeviceBox.setEnabled(false);
        sampleRateBox.setEnabled(false);        // DO NOT CHANGE SAMPLE RATE WHILE WORKING
        bitDepthBox.setEnabled(false);          // DO NOT CHANGE BIT DEPTH WHILE WORKING
    }

    /**
     * Order matters. Controls are locked first so rate and depth cannot change during setup, then
     * filters are configured and lines opened, and the writer and thread are wired before the
     * thread starts. monitorSignal(true) resets the silence clock before the thread starts; with
     * lastSignalTime still 0, the thread's first false call would exceed the timeout at once.
     */
    private void startProcessing() {
        // Pre-process settings
        int oldBitDepth = bitDepth;

        lockControls();

        // set filters
        wideFilterLeft.configure(sampleRate, humFrequency, harmonics, mode);
        wideFilterRight.configure(sampleRate, humFrequency, harmonics, mode);

        narrowFilterLeft.configure(sampleRate, humFrequency, harmonics, mode);
        narrowFilterRight.configure(sampleRate, humFrequency, harmonics, mode);

        //try to get audio lines
        inputLine = audioLineFactory.openInputLine(sampleRate, bitDepth, inputDeviceBox, inputMixerIndices);
        outputLine = audioLineFactory.openOutputLine(sampleRate, bitDepth, outputDeviceBox, outputMixerIndices);

        // set up AudioOutputWriter
        outputWriter = new AudioOutputWriter(sampleRate, bitDepth, outputLine);
        // The writer starts with the gain and limiter state currently shown. Later changes reach
        // it through stateChanged and itemStateChanged.
        outputWriter.setGainDb(outputGain);
        outputWriter.setLimiterEnabled(agcEnabled);

        // output level meter
        outputWriter.setLevelListener(outputMeter);
        outputWriter.setSuppressor(this);

        // Configure processing thread
        processor = new AudioProcessingThread(bitDepth, inputLine);
        processor.setSuppressor(this);
        processor.setOutputWriter(outputWriter);
        processor.setBlockProcessors(wideFilterLeft, wideFilterRight, narrowFilterLeft, narrowFilterRight);
        processor.setFilterEnabled(suppressionEnabled);
        processor.setNarrowFilter(narrowFilter);
        processor.setLevelListener(inputMeter);
        processor.setChannelGates(leftChannel, rightChannel);
        // License state is read only here, so a later activation has no effect on this flag until
        // the next Start.
        processor.setSuppressionActive(ActivationManager.getInstance().getState() == LicenseStatus.ACTIVE);

        monitorSignal(true);

        // Processing runs on its own thread, separate from the Swing event thread.
        new Thread(processor).start();

        if (oldBitDepth != bitDepth) {
            bitDepthBox.setSelectedIndex(0);
        }
    }

    /**
     * Sets the stop flag, then pauses the calling thread for 500 ms before closing the lines,
     * giving the thread that long to see the flag. Requires a prior Start, since processor is
     * dereferenced without a check.
     */
    private void stopProcessing() {
        processor.setStopped(true);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {}
        audioLineFactory.close(inputLine);
        audioLineFactory.close(outputLine);
        unlockControls();
    }

    /**
     * The look and feel is set before any component is created, so the frame and its controls pick
     * it up.
     */
    public static void main(String[] args) throws UnsupportedLookAndFeelException {
        configureLookAndFeel();
        new HUMSuppressor().buildWindow();
    }

    /**
     * Applies platform specific about behavior and visual elements.
     * <p>This method compares System.getProperty("os.name") to determine which elements
     * to create. If Mac is identified, it attempts to load an external plugin that registers
     * an about handler.
     * <p>If Windows is identified, it attempts to set the Look and Feel to Windows default.
     */
    public static void configureLookAndFeel() {
        // Lowercased once so both checks below ignore case. The Mac test is an exact match; the
        // Windows test is a substring match.
        String os = System.getProperty("os.name").toLowerCase();
        //Checks for Mac OS using System Property: "os.name"
        if ("mac os x".equals(os)) {
            // The relative path is resolved against the working directory.
            File handler = new File("lib/AppleAbout.jar");
            Class<?> clazz;
            try {
                // Loads the plugin class by name from that jar, casts it to IPlugin and routes its
                // about callback to showAbout. A missing jar or class is swallowed by the catch,
                // leaving no about handler.
                clazz = URLClassLoader.newInstance(
                        new URL[]{handler.toURI().toURL()}
                ).loadClass("com.ixtavik.appleHandler.HandlerPlugin");
                IPlugin plugin = (IPlugin) clazz.newInstance();
                plugin.addHandler(new IHandlerCallback() {
                    @Override
                    public void aboutHandlerCall() {
                        showAbout();
                    }
                });
            } catch (ClassNotFoundException | MalformedURLException | InstantiationException | IllegalAccessException e) {
            }
        }

        if (os.contains("win")) {
            // Microsoft Windows-specific code.
            try {
                // If the Windows look and feel cannot be loaded, the exception is ignored and
                // Swing keeps its default.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) { }
        }
    }

    // ActionListener
	@Override
	public void actionPerformed(ActionEvent ae) {
		// INFO BUTTON
        if (ae.getSource() == infoButton) {
            // Each branch below compares the source to a different control, so one event runs at
            // most one branch. The info button opens About on its own thread.
            showAbout();
        }

		// START / STOP BUTTON
		if (ae.getSource() == startButton) {
			// Toggles on the button's label: lockControls sets it to Stop and unlockControls sets
			// it back to Start.
			if ("Start".equals(startButton.getText())) {
			    startProcessing();
			} else {
			    stopProcessing();
			}
		}

		// SAMPLING RATES
		if (ae.getSource() == sampleRateBox) {
			// Combo items are Integers and are converted through toString. The new rate takes
			// effect at the next Start, because the box is disabled while running.
			sampleRate = Integer.valueOf(sampleRateBox.getSelectedItem().toString());
		}

        // BIT DEPTH
        if (ae.getSource() == bitDepthBox) {
            bitDepth = Integer.valueOf(bitDepthBox.getSelectedItem().toString());
        }

		// Humm Frequency
		if (ae.getSource() == fiftyHzRadio) {
			// Filters are reconfigured immediately, even during processing, because the processor
			// holds these same filter objects.
			humFrequency = 50;
			applyFilterSettings();
		}

		if (ae.getSource() == sixtyHzRadio) {
			humFrequency = 60;
			applyFilterSettings();
		}

		if (ae.getSource() == bruteForceRadio) {
			mode = 1;
			applyFilterSettings();
		}

		if (ae.getSource() == normalRadio) {
			mode = 0;
			applyFilterSettings();
		}

		// Wide or narrow is pushed to a live processor directly. If nothing is running, the field
		// is used at the next Start.
		if (ae.getSource() == wideRadio) {
			narrowFilter = false;
			if (processor != null) {
			    processor.setNarrowFilter(narrowFilter);
			}
		}

		if (ae.getSource() == narrowRadio) {
			narrowFilter = true;
			if (processor != null) {
			    processor.setNarrowFilter(narrowFilter);
			}
		}

	}

	// State Change events
	@Override
	public void stateChanged(ChangeEvent ce) {
		// OUTPUT GAIN
		if (ce.getSource() == gainSlider) {
			// Copies the integer slider value. It is applied live if a writer exists, otherwise at
			// the next Start.
			outputGain = gainSlider.getValue();
			if (outputWriter != null) {
			    outputWriter.setGainDb(outputGain);
			}
		}

		// HARMONICS
		if (ce.getSource() == harmonicsSlider) {
			// Value runs 0 to 100, and all four filters are reconfigured on every change event.
			harmonics = harmonicsSlider.getValue();
			applyFilterSettings();
		}
	}

	// ItemListener
	@Override
	public void itemStateChanged(ItemEvent ie) {
		if (ie.getSource() == leftCheck) {
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				leftChannel = true;
			} else {
				leftChannel = false;
			}
			if (processor != null) {
			    // Both flags are sent together, so the processor always receives the current pair.
			    processor.setChannelGates(leftChannel, rightChannel);
			}
		}
		if (ie.getSource() == rightCheck) {
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				rightChannel = true;
			} else {
				rightChannel = false;
			}
			if (processor != null) {
			    processor.setChannelGates(leftChannel, rightChannel);
			}
		}
		if (ie.getSource() == agcCheck) {
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				agcEnabled = true;
			} else {
				agcEnabled = false;
			}
			// processor and outputWriter are created together in startProcessing, so a non-null
			// processor means the writer exists too.
			if (processor != null) {
			    outputWriter.setLimiterEnabled(agcEnabled);
			}
		}
		if (ie.getSource() == suppressionCheck) {
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				suppressionEnabled = true;
			} else {
				suppressionEnabled = false;
			}
			if (processor != null) {
			    processor.setFilterEnabled(suppressionEnabled);
			}
		}
	}

}// End of HUMSuppressor
