/*
 * End-to-end tests that write a sine tone to in.raw, launch the program through its main, and then
 * drive the real window and dialogs. The tests run in a fixed order and each relies on the state
 * left by the one before. For example, the activation dialog opened at launch is dismissed in test
 * 3, before the About and processing tests. The frame and its combo boxes are found once in
 * `start` and shared. Processing is judged by the length of out.raw.
 */
package com.ixtavik.humsuppressor;

import activation.AboutDialog;
import activation.ActivationDialog;
import activation.ActivationManager;
import activation.LicenseStatus;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.desktop.AboutHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Starts the program as its main does, on the audio device stand-in (see the surefire settings),
 * and works its window and dialogs as a user does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HUMSuppressorTest {

    /**
     * Processing counts as running while this file grows, and it is deleted before each run.
     */
    private static final File OUT = new File("out.raw");

    private static Frame window;
    /**
     * Indexed in tree order: 0 is the capture devices, 1 is the playback devices, 2 is the sample
     * rate and 3 is the bit depth.
     */
    private static List<JComboBox<?>> boxes;

    @BeforeAll
    static void start() throws Exception {
        // 5 s of a 1025 Hz tone, 16-bit stereo at 48000 Hz, for the stand-in's capture
        byte[] pcm = new byte[48000 * 5 * 4];
        // Each frame is 4 bytes, so the loop covers 48000 × 5 = 240000 frames.
        for (int i = 0; i < pcm.length / 4; i++) {
            // At i = 12 the phase is 2π·1025·12/48000 ≈ 1.61 rad, so s ≈ 9992.
            short s = (short) (10000 * Math.sin(2 * Math.PI * 1025 * i / 48000.0));
            // Low byte first, which is little-endian, and the left and right channels get the same
            // sample.
            pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
            pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
        }
        try (FileOutputStream in = new FileOutputStream("in.raw")) {
            in.write(pcm);
        }
        // `Gui.window` polls for up to 20 s, so the frame need not be showing yet when main
        // returns.
        HUMSuppressor.main(new String[0]);
        window = Gui.window(Frame.class, f -> "HUM Suppressor".equals(f.getTitle()));
        List<JComboBox<?>> found = new ArrayList<>();
        // `JComboBox.class` is a raw type, so the matches are copied into a typed list.
        for (JComboBox<?> box : Gui.all(window, JComboBox.class, b -> true)) {
            found.add(box);
        }
        boxes = found;
    }

    @Test
    @Order(1)
    void windowShowsItsControlsWithDevicesAndDefaults() {
        // Without a window manager, X may hand the frame another size; the program fixes 700x580.
        assertEquals(new Dimension(700, 580), window.getMinimumSize());
        assertEquals(new Dimension(700, 580), window.getMaximumSize());
        assertFalse(window.isResizable());
        // Each box must list the names of the mixers that support its line type, in `AudioSystem`
        // order.
        assertEquals(names(TargetDataLine.class), items(boxes.get(0)));
        assertEquals(names(SourceDataLine.class), items(boxes.get(1)));
        assertEquals(List.of("44100", "48000", "88200", "96000"), items(boxes.get(2)));
        // The selection is compared as an Integer, while `items` compares the entries as strings.
        assertEquals(48000, boxes.get(2).getSelectedItem());
        assertEquals(List.of("16", "24"), items(boxes.get(3)));
        assertEquals(16, boxes.get(3).getSelectedItem());
        assertEquals(4, window.getIconImages().size());
        assertNotNull(infoButton().getIcon());
    }

    @Test
    @Order(2)
    void activationDialogOpensWithoutStoredActivation() {
        // Opened by the program at launch with no stored activation, so this test only waits for
        // it to show.
        ActivationDialog dialog = Gui.window(ActivationDialog.class, d -> true);
        assertEquals(LicenseStatus.FREE, ActivationManager.getInstance().getState());
        assertTrue(Gui.button(dialog, "Free").isShowing());
    }

    @Test
    @Order(3)
    void freeClosesTheDialog() {
        // This is the same dialog instance the manager holds, the one seen in test 2.
        ActivationDialog dialog = ActivationManager.getInstance().getDialog();
        Gui.click(Gui.button(dialog, "Free"));
        Gui.waitFor(() -> !dialog.isVisible());
        assertEquals(LicenseStatus.FREE, ActivationManager.getInstance().getState());
    }

    @Test
    @Order(4)
    void infoButtonOpensAboutWithTheVersion() {
        // The click is queued, so the About dialog is waited for rather than expected at once.
        Gui.click(infoButton());
        AboutDialog about = Gui.window(AboutDialog.class, d -> true);
        // Takes the first label in the dialog's tree, and the version must appear in its text.
        String text = Gui.first(about, JLabel.class, l -> true).getText();
        assertTrue(text.contains("1.0.1.171105"), text);
        Gui.click(Gui.button(about, "OK"));
        Gui.waitFor(() -> !about.isVisible());
    }

    @Test
    @Order(5)
    void startRunsProcessingAndStopEndsIt() {
        // A second round checks that processing restarts after Stop.
        for (int run = 0; run < 2; run++) {
            OUT.delete();
            AbstractButton start = Gui.button(window, "Start");
            Gui.click(start);
            // Waits for the label change and for output past 100000 bytes, which shows sustained
            // writing rather than a single buffer.
            Gui.waitFor(() -> "Stop".equals(start.getText()) && OUT.length() > 100000);
            // The device box and the rate box stay locked while processing runs.
            assertFalse(boxes.get(0).isEnabled());
            assertFalse(boxes.get(2).isEnabled());

            Gui.click(start);
            // Waiting on the re-enabled box as well means the checks below begin only after the
            // controls are back.
            Gui.waitFor(() -> "Start".equals(start.getText()) && boxes.get(0).isEnabled());
            long written = OUT.length();
            Gui.pause(500);
            // A length that stays the same across 500 ms shows the output really stopped.
            assertEquals(written, OUT.length(), "the output line still receives data after Stop");
        }
    }

    @Test
    @Order(6)
    void freeModeStopsProcessingAndOpensTheDialog() throws Exception {
        AbstractButton start = Gui.button(window, "Start");
        Gui.click(start);
        Gui.waitFor(() -> "Stop".equals(start.getText()));
        // The free-mode time ran out: the last signal lies past the silence timeout.
        HUMSuppressor controls = (HUMSuppressor) start.getActionListeners()[0];
        Field last = HUMSuppressor.class.getDeclaredField("lastSignalTime");
        last.setAccessible(true);
        last.setLong(controls, System.currentTimeMillis() - 119000);

        ActivationDialog dialog = Gui.window(ActivationDialog.class, d -> true);
        // Processing must stop by itself, with the button back to Start and the controls
        // re-enabled.
        Gui.waitFor(() -> "Start".equals(start.getText()) && boxes.get(0).isEnabled());
        // Dismissing the dialog leaves no window open for the next test.
        Gui.click(Gui.button(dialog, "Free"));
        Gui.waitFor(() -> !dialog.isVisible());
    }

    @Test
    @Order(7)
    void macAboutMenuOpensAboutThroughThePlugin() throws Exception {
        Desktop desktop = mock(Desktop.class);
        // `Desktop` is mocked so the About handler can be captured without a desktop that supports
        // it.
        when(desktop.isSupported(Desktop.Action.APP_ABOUT)).thenReturn(true);
        ArgumentCaptor<AboutHandler> handler = ArgumentCaptor.forClass(AboutHandler.class);
        String os = System.getProperty("os.name");
        // The static mocks apply only inside this block, and `os.name` is faked so the Mac branch
        // runs.
        try (MockedStatic<Desktop> desktops = mockStatic(Desktop.class)) {
            desktops.when(Desktop::isDesktopSupported).thenReturn(true);
            desktops.when(Desktop::getDesktop).thenReturn(desktop);
            System.setProperty("os.name", "Mac OS X");
            HUMSuppressor.configureLookAndFeel();
        } finally {
            // The real OS name is restored even if configuration throws, since later code reads
            // this property.
            System.setProperty("os.name", os);
        }
        // Verifies that a handler was registered and captures it, then calls it with a null event,
        // which must open About.
        verify(desktop).setAboutHandler(handler.capture());
        handler.getValue().handleAbout(null);
        AboutDialog about = Gui.window(AboutDialog.class, d -> true);
        assertTrue(Gui.first(about, JLabel.class, l -> true).getText().contains("1.0.1.171105"));
        Gui.click(Gui.button(about, "OK"));
    }

    private static AbstractButton infoButton() {
        // The first button with no text whose listeners include the program object.
        return Gui.first(window, AbstractButton.class, b -> "".equals(b.getText())
                && List.of(b.getActionListeners()).stream().anyMatch(l -> l instanceof HUMSuppressor));
    }

    private static List<String> items(JComboBox<?> box) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) {
            // `String.valueOf` turns Integer items into strings so they compare with string lists.
            items.add(String.valueOf(box.getItemAt(i)));
        }
        return items;
    }

    private static List<String> names(Class<? extends Line> type) {
        List<String> names = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // A mixer counts if it supports any line of the given type.
            if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(type))) {
                names.add(info.getName());
            }
        }
        return names;
    }
}
