/*
 * Wraps the ActiveFeatureListModel returned by UserService.getActiveFeatures in one features
 * field.
 */
package ir.fennolin.psp.mana.model;

public class ActiveFeatureModel {

    private ActiveFeatureListModel features;

    public ActiveFeatureListModel getFeatures() {
        return features;
    }
    public void setFeatures(ActiveFeatureListModel features) {
        this.features = features;
    }

}
