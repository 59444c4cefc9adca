/*
 * Lets the user pick an accessory for one avatar slot from a cover-flow carousel and hands the
 * choice back to the calling screen. The slot and the currently selected id arrive as intent
 * extras. Once IAPRepository delivers the cached purchase data, the slot is mapped to an accessory
 * category, its item ids become carousel entries, and the carousel opens on the previously
 * selected item. Moving through the carousel updates a price or locked label and hides the OK
 * button for unavailable items. Pressing OK returns the slot and the chosen id with RESULT_OK.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chat.anti.helpers.Utils;
import chat.anti.helpers.ParseConverter;
import chat.anti.newiap.Accessory;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AccesorieObject;
import chat.anti.views.CoverFlow;
import chat.anti.views.AccesorieCFAdapter;
import chat.anti.views.CoverFlowAdapter;

import com.antiland.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public class AccesoriesSelector extends AppCompatActivity {

    /**
     * Slot name from the intent extra; it is also written into the result so the caller knows
     * which slot the returned id belongs to.
     */
    private String slot;
    private String selected;
    private Button okButton;
    private CoverFlow coverFlow;
    private CoverFlowAdapter adapter;
    private TextView accessoryText;
    /**
     * Set inside the cache callback before loadAccessories runs, which reads it without a null
     * check.
     */
    private IAPResponse accessoryResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesories_selector);

        okButton = findViewById(R.id.okbutton);
        coverFlow = findViewById(R.id.coverFlow);
        accessoryText = findViewById(R.id.accessoryItemText);

        coverFlow.bringToFront();

        slot = getIntent().getStringExtra("slot");
        selected = getIntent().getStringExtra("selected");
        Utils.getCurrentUser();

        // All carousel setup happens inside this callback, so until it runs the carousel has no
        // adapter and the OK button has no click listener.
        IAPRepository.Companion.getFromCache(this, new Function1<IAPResponse, Unit>() {
            @Override
            public Unit invoke(final IAPResponse response) {

                accessoryResponse = response;

                // With no slot there is nothing to list, so the carousel stays without an adapter
                // and OK stays inert.
                if (slot == null || slot.isEmpty()) return null;

                List<AccesorieObject> items = loadAccessories(slot);
                // Falls back to the first item when selected is null or no id matches; for items
                // [a, b, c] and selected "b" the loop stops at position 1.
                int selectedPosition = 0;
                if (selected != null) {
                    for (int i = 0; i < items.size(); i++) {
                        String itemId = items.get(i).getId();
                        if (itemId != null && itemId.equals(selected)) {
                            selectedPosition = i;
                            break;
                        }
                    }
                }

                adapter = new AccesorieCFAdapter(items, 300, AccesoriesSelector.this);
                coverFlow.setAdapter(adapter);
                coverFlow.setSelection(selectedPosition);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccesorieObject selectedItem = (AccesorieObject) coverFlow.getSelectedItem();
                        // An empty carousel has no selected item, so no result is set and the
                        // screen stays open.
                        if (selectedItem == null) return;
                        String selectedId = selectedItem.getId();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("slot", slot);
                        returnIntent.putExtra("accesorie_id", selectedId);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });

                coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        AccesorieObject accessoryItem = (AccesorieObject) coverFlow.getSelectedItem();
                        // The lookup uses the item's own slot string (for example "acc_hat")
                        // together with its id.
                        Accessory accessory = response.getAccessories().getByPlaceAndId(accessoryItem.getSlot(), accessoryItem.getId());
                        String currency = getString(R.string.KARMASIGN);

                        // Items missing from the purchase data show a zero price, and the OK
                        // button keeps whatever visibility the previously selected item left it
                        // in.
                        if (accessory == null) {
                            accessoryText.setText("0" + currency);
                            return;
                        }

                        if (!accessory.isAvailable()) {
                            okButton.setVisibility(View.GONE);
                            accessoryText.setText(R.string.LOCKED);
                            return;
                        }

                        okButton.setVisibility(View.VISIBLE);
                        // Owned items display 0; otherwise the price in the "karma" currency is
                        // formatted and followed by the karma sign.
                        Integer price = accessory.isPurchased() ? 0 : accessory.getPrice("karma");
                        accessoryText.setText(ParseConverter.formatPrice(price) + currency);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        accessoryText.setText("");
                    }
                });
                return null;
            }
        });
    }

    /**
     * Maps the three known slot names to the categories "head", "eye" and "custom" and wraps each
     * id in an AccesorieObject carrying the slot; any other slot yields an empty list.
     */
    private List<AccesorieObject> loadAccessories(String slot) {

        List<AccesorieObject> items = new ArrayList<>();
        List<String> itemIds = null;

        // The caller rules out a null slot before this point, since switching on a null String
        // throws NullPointerException.
        switch (slot) {
            case "acc_hat":
                itemIds = accessoryResponse.getAccessories().getWithNumberIndexStringList("head");
                break;
            case "acc_eyes":
                itemIds = accessoryResponse.getAccessories().getWithNumberIndexStringList("eye");
                break;
            case "acc_mouth":
                itemIds = accessoryResponse.getAccessories().getWithNumberIndexStringList("custom");
                break;
        }


        if (itemIds != null) {
            for (String id : itemIds) {
                items.add(new AccesorieObject(null, id, slot));
            }
        }


        return items;

    }
}
