package kd.isc.iscb.util.flow.core;

import java.util.List;

/**
 * A flow as the engine runs it; its input variables in their order.
 */
public class Flow {
    private final List<Variable> inputVariables;

    public Flow(List<Variable> inputVariables) {
        this.inputVariables = inputVariables;
    }

    public List<Variable> getInputVariables() {
        return inputVariables;
    }
}
