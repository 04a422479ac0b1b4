// Stand-in for the MOLPay mobile xdk's com.molpay.molpayxdk.MOLPayActivity (the MOLPay xdk is not
// served on Maven Central, and its payment page is a remote service). It finishes at once as an
// unpaid transaction: RESULT_OK with "transactionResult", a JSON object whose status_code is "11"
// (failed), for the order, amount and channel given in "paymentDetails".
package com.molpay.molpayxdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class MOLPayActivity extends Activity {
    private static final String PAYMENT_DETAILS = "paymentDetails";
    private static final String TRANSACTION_RESULT = "transactionResult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<?, ?> details = (Map<?, ?>) getIntent().getSerializableExtra(PAYMENT_DETAILS);
        JSONObject result = new JSONObject();
        try {
            result.put("status_code", "11");
            result.put("amount", text(details, "mp_amount"));
            result.put("order_id", text(details, "mp_order_ID"));
            result.put("channel", text(details, "mp_channel"));
            result.put("txn_ID", "");
            result.put("paydate", "");
            result.put("err_desc", "Transaction not paid");
            result.put("app_code", "");
            result.put("chksum", "");
            result.put("pInstruction", "");
            result.put("msgType", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra(TRANSACTION_RESULT, result.toString()));
        finish();
    }

    private static String text(Map<?, ?> details, String key) {
        Object value = details == null ? null : details.get(key);
        return value == null ? "" : value.toString();
    }
}
