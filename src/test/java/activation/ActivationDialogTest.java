/*
 * Drives the activation dialog end to end. A local HTTP server on the loopback port records each
 * request URI, holds the reply until the answer latch opens, and then always answers "not
 * activated". open() starts that server, builds the dialog with the shared ActivationManager, and
 * shows it. The tests type into the mail and key fields, click buttons, and close the error popup
 * that the refusal raises. close() opens the latch before stopping the server, so no handler stays
 * blocked, and then disposes the dialog.
 */
package activation;

import com.ixtavik.humsuppressor.Gui;
import com.ixtavik.humsuppressor.system.activation.model.ActivationResponseModel;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The activation dialog as the program builds it, with ActivationManager as its predicate, against
 * a licence server started here on the address the settings name, which always refuses.
 */
class ActivationDialogTest {

    private static final String PATTERN =
            "(HS-[D|I]-[\\w]{8}-[\\w]{4}-[\\w]{4}-[\\w]{4}-[\\w]{12})";
    private static final String KEY = "HS-I-ABCDEFGH-1234-5678-9ABC-0123456789AB";
    private static final String MAIL = "user@example.com";

    private final ResourceBundle texts = ResourceBundle.getBundle("com/ixtavik/humsuppressor/gui/activation/Bundle");
    /**
     * The singleton manager, handed the new dialog in each open().
     */
    private final ActivationManager manager = ActivationManager.getInstance();
    /**
     * Written by the server thread and read by the test thread, which is why the list is
     * concurrent.
     */
    private final List<URI> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds every server reply until counted down, so a test can inspect the dialog while a
     * request is still pending; once opened it stays open.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;
    private ActivationDialog dialog;
    private JTextField mailField;
    private JTextField keyField;

    @BeforeEach
    void open() throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            try {
                // Waits at most 20 s, then answers anyway.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"activated\":false,\"instance\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        dialog = new ActivationDialog(null, false, "XI-0010", PATTERN, manager);
        manager.setDialog(dialog);
        dialog.setVisible(true);
        // The mail field comes first and the key field second, in the component order Gui.all
        // returns.
        List<JTextField> fields = Gui.all(dialog, JTextField.class, f -> true);
        mailField = fields.get(0);
        keyField = fields.get(1);
    }

    @AfterEach
    void close() {
        answer.countDown();
        server.stop(0);
        dialog.dispose();
    }

    @Test
    void activateSendsTheRequestAndShowsTheRefusal() {
        mailField.setText(MAIL);
        keyField.setText(KEY);
        Gui.click(Gui.button(dialog, "Activate"));

        JTextPane info = Gui.first(dialog, JTextPane.class, p -> true);
        // Waits for the request to reach the server; the latch still holds the reply, so the
        // dialog must be in its waiting state.
        Gui.waitFor(() -> requests.size() == 1);
        assertTrue(info.getText().contains(texts.getString("ActivationFormular.activation.pleaseWaitText")));
        assertFalse(Gui.button(dialog, "Activate").isEnabled());
        answer.countDown();

        // The refusal raises the error popup, which must be closed before Activate is enabled
        // again.
        closeErrorPopup();
        Gui.waitFor(() -> Gui.button(dialog, "Activate").isEnabled());
        assertEquals(LicenseStatus.FREE, manager.getState());
        // The decoded query must carry the key, the mail address and the product code as parameter
        // values.
        String query = URLDecoder.decode(requests.get(0).getRawQuery(), StandardCharsets.UTF_8);
        assertTrue(query.contains("=" + KEY) && query.contains("=" + MAIL) && query.contains("=XI-0010"), query);
        // The instance ID: edition, then the first 10 characters of the signature.
        assertTrue(Pattern.compile("=STANDARD-[0-9a-f]{10}(&|$)").matcher(query).find(), query);
    }

    @Test
    void emptyKeyIsRefusedWithoutRequest() {
        mailField.setText(MAIL);
        // No key is entered, so the refusal must come with the error popup and without any request
        // to the server.
        Gui.click(Gui.button(dialog, "Activate"));
        closeErrorPopup();
        assertTrue(requests.isEmpty());
    }

    @Test
    void unreachableServerCountsAsRefusal() {
        // With the server stopped, the request can't connect.
        server.stop(0);
        // Starts as true, so a callback that never ran would fail the check below.
        boolean[] result = {true};
        long start = System.currentTimeMillis();
        assertFalse(manager.test(new ActivationRequest("XI-0010", new LicenseKey(KEY), MAIL), ok -> result[0] = ok));
        assertFalse(result[0]);
        // The refusal has to arrive within 10 s.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(LicenseStatus.FREE, manager.getState());
    }

    @Test
    void keyFieldKeepsOnlyTheKey() {
        keyField.setText("Your key: " + KEY + " - thank you");
        // A key release runs the field's filter, which keeps only the PATTERN match; text without
        // a match stays as typed.
        keyField.dispatchEvent(new KeyEvent(keyField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_V, 'v'));
        assertEquals(KEY, keyField.getText());

        keyField.setText("no key here");
        keyField.dispatchEvent(new KeyEvent(keyField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
        assertEquals("no key here", keyField.getText());
    }

    @Test
    void buyAndInfoLinkOpenTheBrowser() throws Exception {
        // Desktop is mocked statically only inside the try, so the Buy click and the hyperlink
        // event reach the mock rather than a browser.
        Desktop desktop = mock(Desktop.class);
        when(desktop.isSupported(Desktop.Action.BROWSE)).thenReturn(true);
        // The info link is the first href in the bundle text.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(texts.getString("ActivationFormular.activation.info"));
        assertTrue(link.find());
        JTextPane info = Gui.first(dialog, JTextPane.class, p -> true);
        try (MockedStatic<Desktop> desktops = mockStatic(Desktop.class)) {
            desktops.when(Desktop::isDesktopSupported).thenReturn(true);
            desktops.when(Desktop::getDesktop).thenReturn(desktop);
            Gui.button(dialog, "Buy").doClick();
            info.fireHyperlinkUpdate(new HyperlinkEvent(info, HyperlinkEvent.EventType.ACTIVATED, new URL(link.group(1))));
        }
        verify(desktop).browse(new URI(texts.getString("ActivationFormular.jButtonBuy.storeLink")));
        verify(desktop).browse(new URI(link.group(1)));
    }

    @Test
    void deactivateSendsItsRequestOnTheDeactivationRoute() throws Exception {
        // The latch is opened up front, so both requests get their refusal at once.
        answer.countDown();
        keyField.setText(KEY);
        Gui.click(Gui.button(dialog, "Activate"));
        closeErrorPopup();

        AbstractButton deactivate = Gui.button(dialog, "Deactivate");
        // After the refusal the state is FREE, so Deactivate must not be showing.
        assertFalse(deactivate.isShowing(), "Deactivate shows while FREE");
        // Deactivation is sent with the D form of the same key.
        keyField.setText(KEY.replace("HS-I-", "HS-D-"));
        Gui.click(deactivate);
        closeErrorPopup();

        assertEquals(2, requests.size());
        // Two requests on different paths: one on the activation route and one on the deactivation
        // route.
        assertNotEquals(requests.get(0).getPath(), requests.get(1).getPath());
        // lastClick is private, so it is read by reflection to confirm the dialog recorded the
        // deactivate click.
        Field lastClick = ActivationDialog.class.getDeclaredField("lastClick");
        lastClick.setAccessible(true);
        assertEquals(ButtonAction.CLICKED_DEACTIVATE, lastClick.get(dialog));
    }

    @Test
    void storedActivationOfAnotherMachineStaysFree() throws Exception {
        // The dialog is hidden first, so the visibility check below shows that showDialog opened
        // it.
        dialog.setVisible(false);
        File stored = Files.createTempFile("activation", ".dat").toFile();
        // buildSignature is private; its result is the key the stored model is encrypted with, so
        // the manager is able to decrypt the file.
        Method signature = ActivationManager.class.getDeclaredMethod("buildSignature");
        signature.setAccessible(true);
        ActivationResponseModel model = new ActivationResponseModel();
        model.setActivated(true);
        // An instance ID that isn't derived from this machine's signature.
        model.setInstance("STANDARD-0123456789");
        EncryptedStorage.writeEncrypted(stored.getPath(), model, (String) signature.invoke(manager));

        Field location = ActivationManager.class.getDeclaredField("serverUrl");
        location.setAccessible(true);
        // Points the manager's serverUrl field at the stored file for this one call; the finally
        // block sets it back to null.
        location.set(manager, stored.getPath());
        try {
            manager.showDialog();
        } finally {
            location.set(manager, null);
        }
        // The file decrypts but belongs elsewhere, so the state must stay FREE and the dialog must
        // be shown.
        assertEquals(LicenseStatus.FREE, manager.getState());
        assertTrue(dialog.isVisible());
    }

    private void closeErrorPopup() {
        // Finds the open dialog whose option pane shows the activation error text, clicks its OK
        // button, and waits until the popup is gone.
        JDialog popup = Gui.window(JDialog.class, d -> !Gui.all(d, JOptionPane.class,
                p -> texts.getString("Popup.activation.error").equals(p.getMessage())).isEmpty());
        Gui.click(Gui.button(popup, "OK"));
        Gui.waitFor(() -> !popup.isShowing());
    }
}
