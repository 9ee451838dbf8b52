/*
 * Checks the first-run path: the launcher handing over to pairing, pairing with the demo or with
 * the agent that UiTest starts, a refused password, and the QR-code scanner filling the pairing
 * form. Pairing work ends off the main thread, so tests pump the main looper through waitUntil and
 * waitForFinish until a condition holds, then read the outcome from Preferences, the account
 * manager or the launcher's tile grid. connectPage, type and pair are the shared steps; pair fills
 * the form with CUSTOMER_ID and PASSWORD and the address 127.0.0.1.
 */
package com.dalvavik.mynotes;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.ui.ConnectDeviceActivity;
import com.dalvavik.mynotes.ui.ScanQRCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends UiTest {

    @Test
    public void aFreshStartGoesToPairing() {
        // With nothing stored, the launcher is expected to start the pairing screen and finish
        // itself.
        AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    /**
     * Opens the pairing screen and clicks next, idling the looper so whatever that click posts has
     * run before the caller looks for the form's fields and menu.
     */
    private Activity connectPage() {
        Activity activity = Robolectric.buildActivity(ConnectDeviceActivity.class).setup().get();
        activity.findViewById(R.id.next).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void thePairingScreenDescribesTheDemoAndConnectsToIt() throws Exception {
        Activity activity = connectPage();
        shadowOf(activity).clickMenuItem(R.id.demo);
        // The shadow WebView only records the URL it was given and renders nothing, so the test
        // also opens the asset behind that URL and checks it has at least one byte.
        String page = shadowOf((android.webkit.WebView) activity.findViewById(R.id.demo_description)).getLastLoadedUrl();
        assertEquals("file:///android_asset/demo/demo_en.html", page);
        // Stripping the asset prefix leaves the path inside the assets folder,
        // "demo/demo_en.html".
        java.io.InputStream in = activity.getAssets().open(page.substring("file:///android_asset/".length()));
        assertTrue(in.read() != -1);
        in.close();

        shadowOf(activity).clickMenuItem(R.id.connect);
        // Connecting to the demo is expected to finish the pairing screen once it is done.
        waitForFinish(activity);
        assertEquals("Demo User", Preferences.getString(context, Preferences.USER, null));
        // A fresh launcher fills its grid in the background; the demo account is expected to
        // produce exactly one tile.
        final PagedDragDropGrid grid = (PagedDragDropGrid) Robolectric.buildActivity(AppLauncher.class).setup().get().findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 1;
            }
        });
        assertEquals("Demo Mail", ((com.dalvavik.mynotes.data.data.LotusDB) grid.getChildAt(0).getTag()).getTitle());
    }

    /**
     * Focuses the field before setting its text, as typing into it would.
     */
    private static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Pumps the main looper until the screen finishes, which the pairing screen is expected to do
     * only after a pairing succeeds.
     */
    private static void waitForFinish(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Pairs through the form as a user would and returns the finished pairing screen, whose
     * recorded intents the caller can still read.
     */
    private Activity pair() throws Exception {
        Activity activity = connectPage();
        type(activity, R.id.customer_id, CUSTOMER_ID);
        type(activity, R.id.password, PASSWORD);
        type(activity, R.id.server_address, "127.0.0.1");
        activity.findViewById(R.id.connect).performClick();
        waitForFinish(activity);
        return activity;
    }

    @Test
    public void pairingWithTheAgentLandsOnTheWorkspaceWithItsTiles() throws Exception {
        Activity activity = pair();
        // A successful pairing starts the launcher next and stores the user name the agent sent.
        assertEquals(AppLauncher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann Lee", Preferences.getString(context, Preferences.USER, null));

        // workspace waits until all four tiles are laid out, so child 0 exists when it is read.
        PagedDragDropGrid grid = (PagedDragDropGrid) workspace().findViewById(R.id.list);
        // the main mail database's tile is named for what it is
        assertEquals(context.getString(R.string.application_mail), ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void pairingAgainKeepsTheNewAccountAlone() throws Exception {
        // Pairing twice with the same customer id must still leave that id stored and exactly one
        // account of the app's type.
        pair();
        pair();
        assertEquals(CUSTOMER_ID, Preferences.getString(context, Preferences.CUSTOMER_ID, null));
        assertEquals(1, android.accounts.AccountManager.get(context).getAccountsByType(Preferences.PACKAGE_NAME).length);
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheAgentsMessage() throws Exception {
        Activity activity = connectPage();
        type(activity, R.id.customer_id, CUSTOMER_ID);
        type(activity, R.id.password, "wrong");
        type(activity, R.id.server_address, "127.0.0.1");
        activity.findViewById(R.id.connect).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the refusal, not the progress dialog before it
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
            }
        });
        // The refusal text is the agent's own message, and no user is stored.
        assertEquals("The pairing password is wrong.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, Preferences.getString(context, Preferences.USER, null));
    }

    @Test
    public void theScannerReadsThePairingCodeInACameraFrame() throws Exception {
        // The camera is Robolectric's shadow, which supplies the preview size the frame has to
        // match.
        android.hardware.Camera camera = android.hardware.Camera.open();
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        String code = "{\"UniqueId\":\"" + CUSTOMER_ID + "\"}";
        // The code is a square with the preview's height as its side, so it fits in the leftmost
        // columns of the frame.
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(code, com.google.zxing.BarcodeFormat.QR_CODE, size.height, size.height);
        // a preview frame in NV21: the luminance plane, then the colour plane, grey
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Fills everything with 128, which is neutral for the colour plane; the luminance plane is
        // overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and light ones 255; columns to the right of the square are
                // white, giving the code a clear margin.
                frame[y * size.width + x] = (byte) (x < size.height && matrix.get(x, y) ? 0 : 255);
            }
        }
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        // The frame goes straight to the preview callback; the scanner is expected to finish with
        // RESULT_OK and the decoded text under "scanString".
        scanner.onPreviewFrame(frame, camera);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(code, shadowOf(scanner).getResultIntent().getStringExtra("scanString"));
    }

    @Test
    public void aScannedCodeFillsThePairing() throws Exception {
        Activity activity = connectPage();
        // With the camera permission granted, the scan button starts the scanner rather than
        // asking for permission.
        shadowOf(activity).grantPermissions(android.Manifest.permission.CAMERA);
        activity.findViewById(R.id.scan_qr_code).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());

        // The scanned text carries the id, the pairing password and a host list nested one array
        // deeper.
        String code = "{\"UniqueId\":\"" + CUSTOMER_ID + "\",\"PairingPwd\":\"" + PASSWORD + "\",\"Hosts\":[[\"127.0.0.1\"]]}";
        // Robolectric does not return results between screens, so the scanner's answer is
        // delivered by hand; the form is then expected to fill itself and start pairing.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scanString", code));
        assertEquals(CUSTOMER_ID, ((EditText) activity.findViewById(R.id.customer_id)).getText().toString());
        // and pairs with the code's host
        waitForFinish(activity);
        assertEquals(CUSTOMER_ID, Preferences.getString(context, Preferences.CUSTOMER_ID, null));
    }
}
