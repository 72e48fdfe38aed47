/*
 * Runs two self-checks of the object contract and returns the first failure as a message, or "ok"
 * when both pass. The first parses a sample object reference and checks its type and token. The
 * second builds a sample rich block and checks the card model's title and type code.
 */
package com.fennora.android.gxobject.diagnostics;

import com.fennora.android.gxobject.model.GxObjectCardModel;
import com.fennora.android.gxobject.model.GxObjectRef;

import org.json.JSONObject;

public final class GxObjectContractSmoke {
    private GxObjectContractSmoke() {
    }

    public static String run() {
        GxObjectRef ref = GxObjectRef.parse("@OBJECT:PERSON:ABC-123&view:compact");
        if (ref == null || !"PERSON".equals(ref.typeCode()) || !"ABC-123".equals(ref.token())) {
            return "GxObjectRef parse failed";
        }

        try {
            // JSONObject.put declares a checked JSONException, so building and parsing the block
            // share one try that turns any exception into a failure message.
            JSONObject block = new JSONObject()
                    .put("id", "object_card_fallback")
                    .put("type", "card")
                    .put("props", new JSONObject()
                            .put("object_ref", "@OBJECT:PERSON:ABC-123")
                            .put("object_type", "PERSON")
                            .put("title", "Иван")
                            .put("subtitle", "Клиент"));
            GxObjectCardModel model = GxObjectCardModel.fromRichBlock(block);
            if (!"Иван".equals(model.title) || !"PERSON".equals(model.typeCode)) {
                return "GxObjectCardModel rich block parse failed";
            }
        } catch (Exception e) {
            return "GxObject rich block smoke failed: " + e.getMessage();
        }
        return "ok";
    }
}
