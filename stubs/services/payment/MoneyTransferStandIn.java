package payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.data.entities.AttachMoney;

/**
 * Stand-in for the payment service's money screen, which is not rebuilt: it answers "not paid"
 * (cancelled) unless a test set the transfer it pays with.
 */
public class MoneyTransferStandIn extends Activity {
    public static AttachMoney paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (paid != null) {
            setResult(RESULT_OK, new Intent().putExtra("money_result", (android.os.Parcelable) paid));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
