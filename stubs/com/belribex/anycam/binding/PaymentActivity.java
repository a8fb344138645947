/*
 * Stand-in for the billing service's purchase screen. No purchase can be made: the screen answers
 * "unpaid" (RESULT_CANCELED) and closes; the licence stays refused (LicenseChecker always
 * refuses). Opening it is recorded (AppInitializer.hasShownPayment).
 */
package com.belribex.anycam.binding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belribex.anycam.AppInitializer;

public class PaymentActivity extends Activity {

    /** Request code of the licence flow; CutpasteActivity refreshes on RESULT_OK for it (guess). */
    public static final int REQUEST_CODE = 1011;

    /**
     * @param source where the purchase was asked for ("auto", "从AD", "从滤镜", "从在线模板")
     */
    public static void launch(Activity activity, String source) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("source", source);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the edit screen's automatic offer (second entry) is skipped once the screen was shown
        AppInitializer.init(this);
        AppInitializer.setPaymentShown();
        Log.i("PaymentActivity", "purchase asked from " + getIntent().getStringExtra("source")
            + ", answered unpaid");
        setResult(RESULT_CANCELED);
        finish();
    }
}
