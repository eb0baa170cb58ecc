package app.telvanix.player;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import app.telvanix.stubs.AccountServiceStub;
import app.telvanix.stubs.AndroidKeyStoreStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The support report job: the dialog sends a report with diagnostics and shows its reference. */
@RunWith(RobolectricTestRunner.class)
public class SupportReportTest {
    @Test public void reportSentThroughTheDialogShowsItsReference() throws Exception {
        AndroidKeyStoreStub.install();
        AccountServiceStub service = AccountServiceStub.start(443);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SupportDiagnostics diagnostics = new SupportDiagnostics();
            diagnostics.event("player", "stall");
            AlertDialog dialog = SupportReportDialog.show(activity, Runnable::run, new EntitlementManager(activity)::send,
                    () -> diagnostics.snapshot(null, List.of(), 2_500));
            shadowOf(Looper.getMainLooper()).idle();
            ArrayList<View> types = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(types, "Problem type", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ((Spinner) types.get(0)).setSelection(1);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(dialog, sent);
            assertTrue(shadowOf(sent).getMessage().toString().matches("Thank you\\. Your reference is TPR-[a-f0-9]{24}\\. .*"));
        } finally {
            service.stop();
        }
    }
}
