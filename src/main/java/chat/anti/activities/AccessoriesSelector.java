/*
 * Shows every accessory of one slot in a cover-flow carousel, shows the price of the focused item,
 * and returns the chosen id to the caller. The slot and the current pick's id arrive as intent
 * extras. Once the cached IAP catalog is delivered, the list is built from it, the carousel is
 * placed on the current pick and both listeners are attached, so nothing responds before then. OK
 * returns the slot and the focused item's id with RESULT_OK.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.helpers.KUtilsKt;
import chat.anti.newiap.Accessory;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AccesorieObject;
import chat.anti.views.AccesorieCFAdapter;
import chat.anti.views.CoverFlow;

import com.antiland.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AccessoriesSelector extends BaseDesignActivity {

    private Button okButton;
    private CoverFlow coverFlow;
    private TextView itemText;
    private String slot;
    private String selectedId;
    private AccesorieCFAdapter adapter;
    private IAPResponse iapResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesories_selector);
        okButton = findViewById(R.id.okbutton);
        coverFlow = findViewById(R.id.coverFlow);
        itemText = findViewById(R.id.accessoryItemText);
        coverFlow.bringToFront();

        Intent intent = getIntent();
        slot= intent.getStringExtra("slot");
        selectedId = intent.getStringExtra("selected");

        // Everything that follows needs iapResponse, so it runs inside the cache callback; without
        // a slot extra the screen stays empty.
        IAPRepository.Companion.getFromCache(this, new Function1<IAPResponse, Unit>() {
            @Override
            public Unit invoke(final IAPResponse iapResponse) {

                AccessoriesSelector.this.iapResponse = iapResponse;

                if (slot == null || slot.isEmpty()) {
                    return null;
                }

                List<AccesorieObject> values = buildAccessoryList(slot);

                // Focus stays on the first item when no id matches; selected 7 found at index 3
                // starts the carousel at 3.
                int position = 0;

                if (selectedId != null) {
                    for (int i = 0; i < values.size(); i++) {
                        String id = values.get(i).getId();
                        if (id != null && id.equals(selectedId)) {
                            position = i;
                            break;
                        }
                    }
                }

                adapter = new AccesorieCFAdapter(values, 300, AccessoriesSelector.this);
                coverFlow.setAdapter(adapter);
                coverFlow.setSelection(position);

                // Set listeners for work with views.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set result and data.
                        AccesorieObject selected = (AccesorieObject) coverFlow.getSelectedItem();
                        if (selected == null) return;
                        String id = selected.getId();
                        Intent returningIntent = new Intent();
                        returningIntent.putExtra("slot", slot);
                        returningIntent.putExtra("accesorie_id", id);
                        setResult(RESULT_OK, returningIntent);
                        // Return.
                        finish();
                    }
                });
                // Available items show the OK button and their karma price, which is zero when
                // already purchased; unavailable items hide OK and show LOCKED; items missing from
                // the catalog show a zero price and leave OK as it was.
                coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int position, long l) {

                        AccesorieObject object = (AccesorieObject) coverFlow.getSelectedItem();
                        Accessory accessory = iapResponse.getAccessories().getByPlaceAndId(object.getSlot(), object.getId());

                        String karma = getString(R.string.KARMASIGN);

                        if (accessory != null) {
                            if (accessory.isAvailable()) {
                                okButton.setVisibility(View.VISIBLE);
                                int price = accessory.isPurchased() ? 0 : accessory.getPrice("karma");
                                itemText.setText(KUtilsKt.formatThousands(price) + karma);
                            } else {
                                okButton.setVisibility(View.GONE);
                                itemText.setText(R.string.LOCKED);
                            }
                        } else {
                            itemText.setText("0" + karma);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        itemText.setText("");
                    }
                });
                return null;
            }
        });
    }

    /**
     * Maps the slot to the catalog's place name, head for hat, eye for eyes and custom for mouth,
     * and wraps each id in an AccesorieObject for this slot; an unknown slot gives an empty list.
     */
    private List<AccesorieObject> buildAccessoryList(String slot) {
        List<AccesorieObject> values = new ArrayList<>();

        List<String> items = null;
        switch (slot) {
            case "acc_hat": items = iapResponse.getAccessories().getWithNumberIndexStringList("head"); break;
            case "acc_eyes": items = iapResponse.getAccessories().getWithNumberIndexStringList("eye"); break;
            case "acc_mouth": items = iapResponse.getAccessories().getWithNumberIndexStringList("custom"); break;
        }

        if (items != null) {
            for (String id : items) {
                values.add(new AccesorieObject(null, id, slot));
            }
        }

        return values;
    }

}
