/*
 * Holds named values that query conditions can refer to. The constructor, setter and getter all
 * copy the map, so no caller shares the internal one. resolveVariable looks up a name, resolves an
 * Expression value against this same map, then checks the requested type.
 */
package ch.schiller.persistence.spi.criteria;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class VariableMap implements IVariableMap {

    @Nonnull
    private Map<String, Object> variableMap;

    public VariableMap() {
        variableMap = new HashMap<>();
    }

    public VariableMap(Map<String, Object> variableMap) {
        this.variableMap = new HashMap<>(variableMap);
    }

    public Map<String, Object> getVariableMap() {
        return new HashMap<>(variableMap);
    }

    public void setVariableMap(Map<String, Object> variableMap) {
        this.variableMap = new HashMap<>(variableMap);
    }

    public void addVariable(String name, Object value) {
        // Duplicate names are rejected rather than overwritten.
        if (variableMap.containsKey(name)) {
            throw new IllegalArgumentException("Variable with name " + name
                    + " already in map");
        } else {
            variableMap.put(name, value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T resolveVariable(String name, Class<T> valueClass) {
        Object value = variableMap.get(name);
        // A stored Expression may itself refer to other variables in this map.
        if (value instanceof Expression) {
            value = ((Expression<?>) value).resolveValue(this);
        }
        // A missing name gives null, which fails isInstance, so it also throws
        // NoSuchElementException.
        if (valueClass.isInstance(value)) {
            return (T) value;
        } else {
            throw new NoSuchElementException(String.format("Variable %s is not of type %s", name, valueClass));
        }
    }

}
