package chat.anti.activities;

import android.os.Bundle;
import android.widget.ListView;

import chat.anti.adapters.PurchasesAdapter;
import chat.anti.helpers.DBHelper;
import chat.anti.interfaces.CustomCallback;

import com.antiland.R;

import java.util.List;

/**
 * The pending purchases of the store: the purchases stored in SQLite that the server has not
 * processed yet, one row each (PurchasesAdapter), or a "no purchases" line.
 */
public class PurchaseHistory extends BaseDesignActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);

        final ListView list = (ListView) findViewById(R.id.purchases_list);
        list.setEmptyView(findViewById(R.id.purchases_empty));

        DBHelper.getInstance(this).fetchUnprocessedPurchases(new CustomCallback() {
            @Override
            public void onProgress(Object purchases) {
                if (purchases instanceof List) {
                    runOnUiThread(() -> list.setAdapter(new PurchasesAdapter(PurchaseHistory.this, (List) purchases)));
                }
            }
        });
    }
}
