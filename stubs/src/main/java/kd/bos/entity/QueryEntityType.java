// Stand-in for the platform's query entity type: a main entity joined with others, stored nowhere itself.
package kd.bos.entity;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.list.JoinEntity;
import kd.bos.servicehelper.MetadataServiceHelper;

public class QueryEntityType extends MainEntityType {

    private final String entityName;
    private final List<JoinEntity> joinEntitys;

    public QueryEntityType(String name, String entityName, List<JoinEntity> joinEntitys) {
        super(name, null);
        this.entityName = entityName;
        this.joinEntitys = joinEntitys;
        MetadataServiceHelper.getDataEntityType(entityName).getProperties().forEach(this::registerProperty);
    }

    public String getEntityName() {
        return entityName;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntitys.stream().map(join -> MetadataServiceHelper.getDataEntityType(join.getEntityName()))
                .collect(Collectors.toList());
    }
}
