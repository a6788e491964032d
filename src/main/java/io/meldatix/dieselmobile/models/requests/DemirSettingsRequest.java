/*
 * Wraps one integer amount, set once in the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class DemirSettingsRequest {
    public int amount;

    public DemirSettingsRequest(int amount){
        this.amount = amount;
    }
}
