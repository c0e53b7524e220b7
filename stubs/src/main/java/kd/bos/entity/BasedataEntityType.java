// Stand-in for the platform's basedata entity type.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String alias) {
        super(name, alias);
    }

    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }

    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }
}
