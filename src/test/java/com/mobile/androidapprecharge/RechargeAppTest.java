/*
 * Runs the app under Robolectric against a local RechargeService, started on a free loopback port
 * before each test and stopped after it, so every test begins from the users and banks of the data
 * file. Helpers sign in, open pages through the menu and fill fields. waitFor polls while running
 * the main looper, so that replies from background requests reach the pages. The tests cover
 * sign-in, the change-PIN and change-password pages, the bank list and payment requests, including
 * what the app shows when the service has been stopped.
 */
package com.mobile.androidapprecharge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.RechargeService;

@RunWith(RobolectricTestRunner.class)
public class RechargeAppTest {
    /**
     * A new instance per test, so PIN, password and payment changes made in one test never carry
     * into the next.
     */
    private RechargeService service;

    @Before
    public void startService() throws Exception {
        service = new RechargeService("stubs/recharge-data.txt");
        // Port 0 makes the system pick a free port, and port() then reads back the chosen one.
        service.start(0);
        // The app's pages append their page name to this static base address, so their requests
        // reach this server.
        clsVariables.getservice = "http://127.0.0.1:" + service.port() + "/";
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Fails with the name of what was awaited once 10 seconds pass without the condition becoming
     * true.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Background replies are delivered to the main thread as queued tasks, and Robolectric
            // runs those only when the looper is idled, so without this the condition could never
            // become true.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Waits for the app's message dialog (my_dialog) and returns its text. */
    private static String dialogText() throws InterruptedException {
        // Only a showing dialog that has the tvDialogText view counts, so a dialog that was closed
        // earlier, or one without that layout, is not read as the message.
        waitFor("the message dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tvDialogText) != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(R.id.tvDialogText)).getText().toString();
        // Pressing OK as a user would; since the wait requires a showing dialog, the next call
        // waits for a new message.
        dialog.findViewById(R.id.buttonOk).performClick();
        return text;
    }

    private static void type(AppCompatActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void select(AppCompatActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idling lets the page react to the new selection before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> signedIn(String username, String password) {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        type(controller.get(), R.id.etUsername, username);
        type(controller.get(), R.id.etPassword, password);
        controller.get().findViewById(R.id.bttnLogin).performClick();
        // The fragment transaction is only scheduled by commit(), so idling here attaches
        // OneFragment before this returns.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static MainActivity signIn(String username, String password) {
        return signedIn(username, password).get();
    }

    /** Signs in as the stand-in's user demo and opens a page from the menu. */
    private static <T extends AppCompatActivity> T openFromMenu(Class<T> page, int menuId) {
        // The tests use demo with password demo123 and PIN 1234 as the data file's account.
        MainActivity main = signIn("demo", "demo123");
        Menu menu = new RoboMenu(main);
        // This is true only because signing in hid the form.
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(menuId, menu.findItem(menuId).getItemId());
        shadowOf(main).clickMenuItem(menuId);
        // Robolectric records the Intent instead of launching the page, so the page is built from
        // that same Intent here.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(page, started).setup().get();
    }

    private static MainActivity signInWithBanks() throws InterruptedException {
        MainActivity main = signIn("demo", "demo123");
        Spinner banks = main.findViewById(R.id.spBanks);
        // The test takes an adapter on the spinner as the sign that the bank list reply was
        // handled.
        waitFor("the bank list", () -> banks.getAdapter() != null);
        return main;
    }

    /**
     * Puts the same new value in both the new and confirm fields so the match check passes; it
     * works on both pages because they share these field ids.
     */
    private static void changeTo(AppCompatActivity page, String oldValue, String newValue) {
        type(page, R.id.etOldPwd, oldValue);
        type(page, R.id.etNewPwd, newValue);
        type(page, R.id.etConPwd, newValue);
        page.findViewById(R.id.bttnAdd).performClick();
    }

    @Test
    public void signInStoresCredentialsAndShowsPaymentPage() {
        // An empty username must give its error, no payment page and no menu.
        MainActivity empty = signIn("", "x");
        assertEquals("Please enter username", ((EditText) empty.findViewById(R.id.etUsername)).getError().toString());
        assertNull(empty.getSupportFragmentManager().findFragmentById(R.id.container));
        assertFalse(empty.onCreateOptionsMenu(new RoboMenu(empty)));

        MainActivity main = signIn("demo", "demo123");
        assertEquals("demo", main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("Username", null));
        assertEquals("demo123", main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("Password", null));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OneFragment);
        assertEquals(View.GONE, main.findViewById(R.id.llLogin).getVisibility());
    }

    @Test
    public void menuOpensChangePinAndChangePassword() {
        assertEquals("Change PIN", openFromMenu(ChangePIN.class, R.id.menuChangePIN).getTitle().toString());
        assertEquals("Change Password", openFromMenu(ChangePwd.class, R.id.menuChangePwd).getTitle().toString());
    }

    @Test
    public void changeWithAnEmptyOrUnconfirmedFieldShowsItsErrorAndSendsNothing() {
        ChangePIN page = openFromMenu(ChangePIN.class, R.id.menuChangePIN);
        // Only the old value is filled, so the new-PIN field must report the error.
        type(page, R.id.etOldPwd, "1234");
        page.findViewById(R.id.bttnAdd).performClick();
        assertEquals("Please enter new pin", ((EditText) page.findViewById(R.id.etNewPwd)).getError().toString());

        type(page, R.id.etNewPwd, "5678");
        // Differs from the new PIN in its last digit only, so just the confirm check fails.
        type(page, R.id.etConPwd, "5679");
        page.findViewById(R.id.bttnAdd).performClick();
        assertEquals("Confirm pin does not match new pin", ((EditText) page.findViewById(R.id.etConPwd)).getError().toString());

        ChangePwd pwd = openFromMenu(ChangePwd.class, R.id.menuChangePwd);
        type(pwd, R.id.etOldPwd, "demo123");
        type(pwd, R.id.etNewPwd, "s3cret");
        type(pwd, R.id.etConPwd, "s3cert");
        pwd.findViewById(R.id.bttnAdd).performClick();
        assertEquals("Confirm password does not match new password", ((EditText) pwd.findViewById(R.id.etConPwd)).getError().toString());
        // No message dialog was ever shown, so these rejected changes were not sent and got no
        // reply.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedChangeRequestHidesTheProgressAndIsReported() throws Exception {
        // Both pages are opened while the service runs; stopping it afterwards makes their change
        // requests fail to connect.
        AppCompatActivity[] pages = {openFromMenu(ChangePIN.class, R.id.menuChangePIN), openFromMenu(ChangePwd.class, R.id.menuChangePwd)};
        service.stop();
        for (AppCompatActivity page : pages) {
            changeTo(page, "1234", "5678");
            assertEquals("Error in request", dialogText());
            // After the failure no ProgressDialog may still be showing.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        }
    }

    @Test
    public void eyeIconsShowAndHideTextAndUpArrowClosesBothPages() {
        // Each pair is a text field and the eye icon that toggles it.
        int[][] fields = {{R.id.etOldPwd, R.id.imgPassword}, {R.id.etNewPwd, R.id.imgPassword2}, {R.id.etConPwd, R.id.imgPassword3}};
        AppCompatActivity[] pages = {openFromMenu(ChangePIN.class, R.id.menuChangePIN), openFromMenu(ChangePwd.class, R.id.menuChangePwd)};
        for (AppCompatActivity page : pages) {
            for (int[] field : fields) {
                EditText edit = page.findViewById(field[0]);
                ImageView eye = page.findViewById(field[1]);
                assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
                eye.performClick();
                assertFalse(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
                // Visible text goes with ic_show_password and masked text with ic_hide_password.
                assertEquals(R.drawable.ic_show_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
                eye.performClick();
                assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
                assertEquals(R.drawable.ic_hide_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
            }
            // android.R.id.home is the up arrow, which must close the page.
            page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void changePinChangesItAtTheServiceAndClearsTheFields() throws Exception {
        ChangePIN page = openFromMenu(ChangePIN.class, R.id.menuChangePIN);
        // 1234 is the account's PIN, so this succeeds and all three fields must be emptied.
        changeTo(page, "1234", "5678");
        assertEquals("PIN changed successfully", dialogText());
        assertEquals("", text(page, R.id.etOldPwd) + text(page, R.id.etNewPwd) + text(page, R.id.etConPwd));

        // The PIN is now 5678, so the old value 1234 is rejected and the fields are kept.
        changeTo(page, "1234", "9999");
        assertEquals("Old PIN is wrong", dialogText());
        assertEquals("1234", text(page, R.id.etOldPwd));

        // Using the current PIN 5678 as the old value succeeds again.
        changeTo(page, "5678", "9999");
        assertEquals("PIN changed successfully", dialogText());
    }

    @Test
    public void changePasswordStoresTheNewPasswordForLaterRequests() throws Exception {
        ChangePwd page = openFromMenu(ChangePwd.class, R.id.menuChangePwd);
        // On success the page must store the new password in MyPrefs.
        changeTo(page, "demo123", "s3cret");
        assertEquals("Password changed successfully", dialogText());
        assertEquals("s3cret", page.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("Password", null));

        // The service checks the Password sent with each request against the account, which is now
        // s3cret; this succeeds only if the page sends the newly stored password.
        changeTo(page, "s3cret", "other");
        assertEquals("Password changed successfully", dialogText());
    }

    @Test
    public void bankListIsFilledFromTheService() throws Exception {
        MainActivity main = signInWithBanks();
        Spinner banks = main.findViewById(R.id.spBanks);
        // The prompt at position 0 plus the banks from the service.
        assertEquals(4, banks.getCount());
        assertEquals(" - Select Bank - ", banks.getItemAtPosition(0));
        assertEquals("HDFC Bank 50100234567", banks.getItemAtPosition(2));
        // The progress bar must be hidden once the list has been filled.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void bankListFailureIsReported() throws Exception {
        service.stop();
        signIn("demo", "demo123");
        // With the service stopped, the bank fetch started by sign-in must end in this toast.
        waitFor("the failure toast", () -> "Failed to fetch data!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bankListArrivingAfterThePageClosedIsDropped() {
        List<Runnable> fetches = new ArrayList<>();
        // Background tasks are collected here instead of run, so the fetch can be run after the
        // page is gone.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<MainActivity> controller = signedIn("demo", "demo123");
        controller.pause().stop().destroy();
        // Sign-in must start exactly one background fetch.
        assertEquals(1, fetches.size());
        // Running the fetch and delivering its reply to the destroyed page must not throw; this
        // test asserts nothing more.
        fetches.get(0).run();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void upiModeShowsTheUpiButtonWhichStartsTheUpiIntent() throws Exception {
        MainActivity main = signInWithBanks();
        View upi = main.findViewById(R.id.bttnSend);
        // Payment mode 1 shows the UPI button and mode 2 hides it.
        select(main, R.id.spPaymentMode, 1);
        assertEquals(View.VISIBLE, upi.getVisibility());
        select(main, R.id.spPaymentMode, 2);
        assertEquals(View.GONE, upi.getVisibility());

        select(main, R.id.spPaymentMode, 1);
        upi.performClick();
        // With no bank chosen, the button must give this message instead of starting anything.
        assertEquals("Please select bank", dialogText());

        select(main, R.id.spBanks, 1);
        type(main, R.id.etAmount, "250");
        upi.performClick();
        // The test expects a view Intent with a upi: address whose am parameter carries the amount
        // typed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("upi", intent.getData().getScheme());
        assertEquals("250", intent.getData().getQueryParameter("am"));
    }

    @Test
    public void paymentRequestIsRecordedAndTheFormReset() throws Exception {
        MainActivity main = signInWithBanks();
        // Position 9 is taken as Pay Order, which requires a reference number.
        select(main, R.id.spPaymentMode, 9); // "Pay Order"
        select(main, R.id.spBanks, 2);
        type(main, R.id.etAmount, "500");
        type(main, R.id.etRemarks, "June top-up");
        ((RadioButton) main.findViewById(R.id.rbDMR)).setChecked(true);
        main.findViewById(R.id.bttnAdd).performClick();
        // The missing reference is caught before sending, so the service records no payment.
        assertEquals("Please enter reference no", dialogText());
        assertTrue(service.payments.isEmpty());

        type(main, R.id.etReference, "REF 77");
        main.findViewById(R.id.bttnAdd).performClick();
        // The service builds this reply from the amount and refno it received, so it shows that
        // both were sent.
        assertEquals("Payment request of Rs 500 with reference REF 77 sent", dialogText());
        Map<String, String> sent = service.payments.get(0);
        // The bank at spinner position 2 must go out as bankid 2, and the checked rbDMR button as
        // balancetype Utility.
        assertEquals("2", sent.get("bankid"));
        assertEquals("Pay Order", sent.get("mode"));
        assertEquals("Utility", sent.get("balancetype"));
        assertEquals("June top-up", sent.get("message"));

        // After a successful request the text fields must be empty, Main must be checked again,
        // and both spinners must be back at their prompts.
        assertEquals("", text(main, R.id.etAmount) + text(main, R.id.etReference) + text(main, R.id.etRemarks));
        assertTrue(((RadioButton) main.findViewById(R.id.rbMain)).isChecked());
        assertEquals(0, ((Spinner) main.findViewById(R.id.spBanks)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) main.findViewById(R.id.spPaymentMode)).getSelectedItemPosition());
    }
}
