package com.melnetia.owsoundboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

/**
 * Pro upgrade. "proVersion" becomes true only when the billing library reports the product as
 * bought. The screen that opens it finishes, so back starts MainActivity again, as Settings and
 * FAQ do.
 */
public class BillingActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    static final String PRO_VERSION_ID = "pro_version";

    private BillingProcessor bp;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        mStatus = findViewById(R.id.billing_status);
        bp = new BillingProcessor(this, this);

        // A purchase made before, on this or another device, is restored.
        if (bp.isPurchased(PRO_VERSION_ID)) {
            onProductPurchased(PRO_VERSION_ID);
        }

        findViewById(R.id.billing_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bp.purchase(BillingActivity.this, PRO_VERSION_ID);
            }
        });
    }

    @Override
    public void onProductPurchased(String productId) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        e.putBoolean("proVersion", true);
        e.apply();

        mStatus.setText(R.string.billing_pro);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        mStatus.setText(R.string.billing_not_paid);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
