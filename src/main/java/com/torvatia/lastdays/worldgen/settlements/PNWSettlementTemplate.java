/*
 * Holds a template id with its selection weight.
 */
package com.torvatia.lastdays.worldgen.settlements;

/**
 * Template selection entry with weight.
 */
public class PNWSettlementTemplate {
    private final String templateId;
    private final int weight;

    public PNWSettlementTemplate(String templateId, int weight) {
        this.templateId = templateId;
        // Weights below one, including zero and negatives, are stored as one.
        this.weight = Math.max(1, weight);
    }

    public String getTemplateId() {
        return templateId;
    }

    public int getWeight() {
        return weight;
    }
}
