// Stand-in for the platform's query join.
package kd.bos.entity.list;

public class JoinEntity {

    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
